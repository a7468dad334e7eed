/*
 * Plain data holder for a status reply: a message, a list of error texts and a detail text, each
 * null until set.
 */
package com.renledex.model;

import java.util.List;

public class StatusMessage {
	private String message;
	private List<String> errors;
	private String detail;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
