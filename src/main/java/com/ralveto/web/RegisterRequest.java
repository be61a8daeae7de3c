/*
 * Bean for a registration call, built field by field with setters. Unlike the other requests it
 * does not extend LoginRequest, so it carries its own email and password.
 */
package com.ralveto.web;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A new web account: the names, the email, the SHA1 password hash and where the device is.
 */
public class RegisterRequest {

	/**
	 * name sits beside firstName and lastName; the test registration fills only the latter two and
	 * leaves name null.
	 */
	private String name;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * Sent as set. The test passes the SHA1 hash of the email followed by the plain password, and
	 * after a logged-in registration it stores that same hash as the web password.
	 */
	private String password;
	private String referralCode;
	/**
	 * locale and timeZone stay null unless a caller sets them; nothing in this class reads them
	 * from the device.
	 */
	private Locale locale;
	private TimeZone timeZone;
	private String deviceEmail;
	/**
	 * os stays null unless set, and AND is its only non-null value.
	 */
	private OS os;


	public String getName() {

		return name;
	}


	public void setName(String name) {

		this.name = name;
	}


	public String getFirstName() {

		return firstName;
	}


	public void setFirstName(String firstName) {

		this.firstName = firstName;
	}


	public String getLastName() {

		return lastName;
	}


	public void setLastName(String lastName) {

		this.lastName = lastName;
	}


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


	public String getReferralCode() {

		return referralCode;
	}


	public void setReferralCode(String referralCode) {

		this.referralCode = referralCode;
	}


	public Locale getLocale() {

		return locale;
	}


	public void setLocale(Locale locale) {

		this.locale = locale;
	}


	public TimeZone getTimeZone() {

		return timeZone;
	}


	public void setTimeZone(TimeZone timeZone) {

		this.timeZone = timeZone;
	}


	public String getDeviceEmail() {

		return deviceEmail;
	}


	public void setDeviceEmail(String deviceEmail) {

		this.deviceEmail = deviceEmail;
	}


	public OS getOs() {

		return os;
	}


	public void setOs(OS os) {

		this.os = os;
	}
}
