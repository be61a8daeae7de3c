/*
 * A single-field bean: the email is set before sending and read back through getEmail.
 */
package com.ralveto.web;

/**
 * Asks the server to reset the password of the account with this email.
 */
public class DontKnowPasswordRequest {

	private String email;


	public String getEmail() {

		return email;
	}


	public void setEmail(String email) {

		this.email = email;
	}
}
