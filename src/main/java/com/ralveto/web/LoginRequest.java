/*
 * Base request holding the login fields. The message, list and messaging-registration requests
 * extend it, so each call carries these fields beside its own payload.
 */
package com.ralveto.web;

/**
 * Credentials sent with every web API call: the email and the SHA1 password hash, plus a summary
 * of the app settings.
 */
public class LoginRequest {

	private String email;
	/**
	 * Whatever string the caller sets is sent unchanged; this class computes no hash.
	 */
	private String password;
	/**
	 * Stays false when never set, as does every primitive field.
	 */
	private boolean askAutoStartOption;
	private String appSettings;


	public String getEmail() {

		return email;
	}


	public void setEmail(String email) {

		this.email = email;
	}


	public String getPassword() {

		return password;
	}


	public void setPassword(String password) {

		this.password = password;
	}


	public boolean isAskAutoStartOption() {

		return askAutoStartOption;
	}


	public void setAskAutoStartOption(boolean askAutoStartOption) {

		this.askAutoStartOption = askAutoStartOption;
	}


	public String getAppSettings() {

		return appSettings;
	}


	public void setAppSettings(String appSettings) {

		this.appSettings = appSettings;
	}
}
