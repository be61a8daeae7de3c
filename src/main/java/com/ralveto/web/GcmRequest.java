/*
 * Adds the registration id to the login fields inherited from LoginRequest, so one request carries
 * both.
 */
package com.ralveto.web;

/**
 * Registers the device's cloud messaging id with the account.
 */
public class GcmRequest
		extends LoginRequest {

	private String regId;


	public String getRegId() {

		return regId;
	}


	public void setRegId(String regId) {

		this.regId = regId;
	}
}
