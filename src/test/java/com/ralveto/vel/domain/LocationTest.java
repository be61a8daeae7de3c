/*
 * Checks that format writes a coordinate with exactly six decimals and a dot separator, so 0
 * becomes "0.000000".
 */
package com.ralveto.vel.domain;

import java.text.DecimalFormat;

import org.junit.Assert;
import org.junit.Test;

public class LocationTest {
	private static final DecimalFormat numberFormat = new DecimalFormat();
	static {
		numberFormat.setMinimumFractionDigits(6);
		numberFormat.setMaximumFractionDigits(6);
	}

	public static String format(double latlng) {
		// Replacing commas forces a dot in locales whose decimal separator is a comma.
		return numberFormat.format(latlng).replace(',', '.');
	}

	@Test
	public void testFormat() {
		Assert.assertEquals("0.000000", format(0));
	}
}
