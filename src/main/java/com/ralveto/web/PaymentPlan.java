/*
 * Lists the billing plans, each with a display code and a description, and maps strings back to
 * plans by constant name or by display code.
 */
package com.ralveto.web;

import com.ralveto.util.ObjectUtils;

public enum PaymentPlan {

	FREE("FREE", "App Only, Limited Features"),
	PERSONAL("BASIC", "App Only, No Web"),
	BUSINESS("PROFESSIONAL", "App & Web, Single User"),
	ENTERPRISE("ENTERPRISE", "App & Web, Multiple Drivers");


	/**
	 * Tries the constant name first; when that yields null the display codes are compared with
	 * equals, so "BASIC" maps to PERSONAL, and a string matching neither leaves null.
	 */
	public static PaymentPlan fromString(String string) {

		PaymentPlan plan = ObjectUtils.valueOf(PaymentPlan.class, string);
		if (plan == null) {
			for (PaymentPlan plan2 : values()) {
				if (plan2.display.equals(string)) {
					plan = plan2;
					break;
				}
			}
		}
		return plan;
	}


	public final String display;
	public final String description;


	private PaymentPlan(String display, String description) {

		this.display = display;
		this.description = description;
	}


	@Override
	public String toString() {

		// Returns the display code rather than the constant name, so PERSONAL prints as "BASIC".
		return display;
	}
}
