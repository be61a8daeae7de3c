/*
 * Holds the error text that any web API reply may carry; subclasses such as ListMessageResponse
 * add their payload beside it.
 */
package com.ralveto.web;

/**
 * Base of the web API replies. A non-empty errorMessage means the call failed.
 */
public class ApiResponse {

	private String errorMessage;


	public String getErrorMessage() {

		return errorMessage;
	}


	public void setErrorMessage(String errorMessage) {

		this.errorMessage = errorMessage;
	}
}
