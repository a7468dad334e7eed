/*
 * Plain data holder for a locale's numeric id and ISO name, with unchecked setters.
 */
package com.renledex.model;

public class Locale {
	private Long id;
	private String isoName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIsoName() {
		return isoName;
	}

	public void setIsoName(String isoName) {
		this.isoName = isoName;
	}
}
