/*
 * Plain data holder for a module's numeric id, name and full path; lookups elsewhere match name
 * and path together.
 */
package com.renledex.model;

public class Module {
	private Long id;
	private String name;
	private String fullpath;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullpath() {
		return fullpath;
	}

	public void setFullpath(String fullpath) {
		this.fullpath = fullpath;
	}
}
