/*
 * Tests a local cleanupASCII that removes adapter framing from raw OBD reply text and keeps only
 * the hex data. It also tests a loop that splits a hex string into byte values.
 */
package com.ralveto.vel.module.obd;

import com.ralveto.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class OBDUtilsTest {
	@Test
	public void testCleanupASCII() {
		Assert.assertEquals("4A544D5A44333556343835303838343638", cleanupASCII("014\r0:4902014A544D\r1:5A443335563438\r2:35303838343638\r\r", "0902"));
		
		Assert.assertEquals("000000364732565831324739344C323131323931", cleanupASCII("49 02 01 00 00 00 36\r49 02 02 47 32 56 58\r49 02 03 31 32 47 39\r49 02 04 34 4C 32 31\r49 02 05 31 32 39 31 ", "0902"));
		
		Assert.assertEquals("5742414B503943353245445A3334383938", cleanupASCII("7E81014490201574241\r7E8214B503943353245\r7E822445A3334383938\r\r", "0902"));
		Assert.assertEquals("0227", cleanupASCII("41310227\r\r", "0131"));
		Assert.assertEquals("01D4", cleanupASCII("0131\r41 31 01 D4\r\r", "0131"));
		Assert.assertEquals("072A", cleanupASCII("7EA0441310759\r7E8044131071F\r7E9044131072A\r\r", "0131"));
		Assert.assertEquals("D5DF", cleanupASCII("7E8044131E54F\r7EA044131D5DF", "0131"));
		Assert.assertEquals("06B0", cleanupASCII("0131\r41 31 06 DA \r41 31 06 A1 \r41 31 06 B0\r\r", "0131"));
	}

	static String cleanupASCII(String rawData, String command) {
		rawData = StringUtils.remove(StringUtils.trim(rawData), ' ');
		
		// For 0131 only the text after the last line break is kept, so with several replies the
		// last one wins: three 41 31 lines give 06B0.
		if ("0131".equals(command)) {
			int lastLine = rawData.lastIndexOf('\r');
			if (lastLine != -1) {
				rawData = rawData.substring(lastLine + 1);
			}
		}
		
		// The expected response replaces the command's first digit with 4, so 0902 expects 4902
		// and 0131 expects 4131.
		String cmdRsp = '4' + command.substring(1);
		int commandBegin = rawData.indexOf(cmdRsp);
		// Trims only for a positive index: 0 means nothing comes before it, and -1 means it was
		// not found.
		if (commandBegin > 0) {
			// "014\r0:4902014A544D\r1:5A443335563438\r2:35303838343638\r\r",
			// rawData include extra stuff.
			rawData = rawData.substring(commandBegin);
		}
		
		// Read before line breaks are removed. In multi-line replies each line carries a two-digit
		// sequence after the response code, such as 490201, and the final replace removes it along
		// with the code.
		boolean multiLines = rawData.indexOf('\r') != -1;
		
		/*"012 E00E Speed (KPH) 0 rpm
		v5.10.2
		>0131
		7EA0441310759
		7E8044131071F
		7E9044131072A

		>
				
		012 E00E Accel. Pedal Pos. -346 rpm
		v5.10.2
		>0131
		7E8043F12E54F
		7EA044131D593
		7EA044131D593*/
		rawData = rawData.replaceAll("7E[0-9A-F]{3}", "");
		// Removes the line break and digit-colon frame numbers such as "\r1:" before the remaining
		// breaks are stripped.
		rawData = rawData.replaceAll("\\r[0-9]:", "");
		rawData = StringUtils.remove(rawData, '\r');

		// Single-line example: 41310227 loses 4131 and gives 0227.
		return rawData.replaceAll(cmdRsp + (multiLines ? "0[0-9]" : ""), "");
	}

	@Test
	public void testReadNumber() {
		String obd = "AF2B7EA044131AF2B";
		Assert.assertTrue(obd.matches("[0-9A-F]+"));
		List<Integer> result = new ArrayList<>();
		int from = 0;
		int len = obd.length();
		// Reads two hex digits per step, so AF gives 175; an odd last digit would be skipped
		// because to never passes len.
		for (int to = 2; to <= len; to += 2, from += 2) {
			result.add(Integer.decode("0x" + obd.substring(from, to)));
		}
		Assert.assertEquals(Arrays.asList(175, 43, 126, 160, 68, 19, 26, 242), result);
	}
}
