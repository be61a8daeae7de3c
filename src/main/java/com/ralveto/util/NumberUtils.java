package com.ralveto.util;

import com.ralveto.Constants;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Number tools.
 */
public class NumberUtils {
	/**
	 * Read once at class load from the shared format, so it follows that format's locale.
	 */
	public static final char DECIMAL_SEPARATOR = ((DecimalFormat) Constants.NUMBER_FORMAT)
			.getDecimalFormatSymbols().getDecimalSeparator();

	/**
	 * Useful to convert like 1.2345 within precision of 4 to 2345.
	 */
	public static long decimalFraction(double value, long precision) {
		// The fraction keeps the sign of value; the final abs makes -1.25 with precision 2 give
		// 25.
		double fraction = value - (long) value;
		long p = 1;
		for (int i = 0; i < precision; i++) {
			p *= 10;
		}
		// For 1.2345 and precision 4, about 0.2345 * 10000 gives 2345; rounding absorbs binary
		// error such as 2344.9999.
		return Math.abs(Math.round(fraction * p));
	}

	/**
	 * @return the same value rounded to the specified number of decimal digits.
	 */
	public static float round(float value, int digits) {
		float d = 1;
		for (int i = 0; i < digits; i++) {
			d *= 10.0f;
		}
		// round(1.236f, 2): 123.6 rounds to 124, and 124 / 100 gives 1.24 as the nearest float.
		return Math.round(value * d) / d;
	}

	public static double toDouble(CharSequence s, double defaultValue) {
		try {
			// Plain Java syntax is tried first; the locale format handles text such as a comma
			// decimal separator.
			return s != null ? Double.parseDouble(s.toString()) : defaultValue;
		} catch (NumberFormatException e) {
			try {
				// NumberFormat.parse reads a leading numeric prefix and ignores trailing text.
				return Constants.NUMBER_FORMAT.parse(s.toString())
						.doubleValue();
			} catch (ParseException e1) {
				return defaultValue;
			}
		}
	}

	public static float toFloat(CharSequence s, float defaultValue) {
		try {
			return s != null ? Float.parseFloat(s.toString()) : defaultValue;
		} catch (NumberFormatException e) {
			try {
				return Constants.NUMBER_FORMAT.parse(s.toString()).floatValue();
			} catch (ParseException e1) {
				return defaultValue;
			}
		}
	}

	/**
	 * Convert prepared String to int, such as "123" to 123
	 */
	public static int toInt(CharSequence value, int defaultValue) {
		try {
			return value != null ? Integer.parseInt(value.toString())
					: defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int[] toIntArray(String[] strings) {
		int[] result = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			// Unparsable entries become 0, so the result length always equals the input length.
			result[i] = toInt(strings[i], 0);
		}
		return result;
	}

	public static long toLong(CharSequence value, long defaultValue) {
		try {
			return value != null ? Long.parseLong(value.toString())
					: defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Integer toInteger(CharSequence value) {
		try {
			return value != null ? Integer.valueOf(value.toString()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long toLong(CharSequence value) {
		try {
			return value != null ? Long.valueOf(value.toString()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static List<Long> toLongList(CharSequence longs){
		List<Long> result = new ArrayList<>();
		if (StringUtils.isEmpty(longs)) {
			return result;
		}
		for (String item : StringUtils.split(longs.toString(), ", ")) {
			Long id = toLong(item);
			// Items that don't parse as a long are dropped, so the list can be shorter than the
			// input.
			if (id != null) {
				result.add(id);
			}
		}
		return result;
	}


	public static Float toFloat(CharSequence value) {
		try {
			return value != null ? Float.valueOf(value.toString()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double toDouble(CharSequence value) {
		try {
			return value != null ? Double.valueOf(value.toString()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String toString(Number value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Example: for number=5, width=2 it prepare "05".
	 */
	public static String toString(int number, int width) {
		return StringUtils.leftPad(String.valueOf(number), width, '0');
	}

	/**
	 * Formats the number with exactly the given number of fraction digits,
	 * using Constants.NUMBER_FORMAT.
	 */
	public static String toString(double number, int precision) {
		NumberFormat format = Constants.NUMBER_FORMAT;
		format.setMinimumFractionDigits(precision);
		format.setMaximumFractionDigits(precision);
		return format.format(number);
	}

	/**
	 * Example: for number=1234.54, precision=3 it prepare "1234.540".
	 */
	public static String toScientificString(double number, int precision) {
		// Zero or negative precision yields a whole number with no decimal point.
		if (precision <= 0) {
			return String.valueOf(Math.round(number));
		}
		long p = 1;
		for (int i = 0; i < precision; i++) {
			p *= 10;
		}
		// For 1.05 and precision 2, 105 / 100 gives 1.05, and the fraction 5 is padded to "05" so
		// the result reads "1.05", not "1.5".
		double n = Math.round(number * p);
		n = n / p;
		long fractional = decimalFraction(n, precision);
		return new StringBuilder(n < 0 && (long) n == 0 ? "-0" : String.valueOf((long) n)).append(".")
				.append(StringUtils.leftPad(String.valueOf(fractional),
						precision, '0')).toString();
	}

	public static boolean isEven(long number) {
		// % keeps the sign of a negative operand, giving -1 for odd negatives, so isOdd tests != 0
		// rather than == 1.
		return (number % 2) == 0;
	}

	public static boolean isOdd(long number) {
		return (number % 2) != 0;
	}

	public static boolean isPositive(Number number) {
		return number != null && number.doubleValue() > 0;
	}

	public static boolean isNegative(Number number) {
		return number != null && number.doubleValue() < 0;
	}

	public static Number abs(Number number) {
		return new Double(Math.abs(number.doubleValue()));
	}

	/**
	 * Compare two doubles, like {@link Double#compare(double, double)}.
	 */
	public static int compare(double a, double b) {
		if (a < b)
			return -1; // Neither val is NaN, thisVal is smaller
		if (a > b)
			return 1; // Neither val is NaN, thisVal is larger

		// Reached only for equal values or when NaN is involved; bit order puts -0.0 before 0.0
		// and NaN after everything, and NaN equals NaN.
		long thisBits = Double.doubleToLongBits(a);
		long anotherBits = Double.doubleToLongBits(b);

		return (thisBits == anotherBits ? 0 : // Values are equal
				(thisBits < anotherBits ? -1 : // (-0.0, 0.0) or (!NaN, NaN)
						1)); // (0.0, -0.0) or (NaN, !NaN)
	}

	/**
	 * Compare two floats, like {@link Float#compare(float, float)}.
	 */
	public static int compare(float a, float b) {
		if (a < b)
			return -1; // Neither val is NaN, thisVal is smaller
		if (a > b)
			return 1; // Neither val is NaN, thisVal is larger

		int thisBits = Float.floatToIntBits(a);
		int anotherBits = Float.floatToIntBits(b);

		return (thisBits == anotherBits ? 0 : // Values are equal
				(thisBits < anotherBits ? -1 : // (-0.0, 0.0) or (!NaN, NaN)
						1)); // (0.0, -0.0) or (NaN, !NaN)
	}

	/**
	 * Like {@link #compare(double, double)} but places number 0 at the end.
	 */
	public static int compareZeroAtTheEnd(double a, double b) {
		// Zero sorts after every nonzero value, positive ones included; -0.0 also counts as zero
		// here.
		if (a == 0 && b == 0) {
			return 0;
		}
		if (a == 0) {
			return 1;
		}
		if (b == 0) {
			return -1;
		}
		return compare(a, b);
	}
	/**
	 * Prepare some hash, based on input value. The first three MD5 characters
	 * of the reversed base-36 value are put at the start, middle and end,
	 * which is used to detect a valid hash during unscrambling.
	 */
	public static String scramble(long value) {
		if (value < 0) {
			return null;
		}
		String number = Long.toString(value, 36);
		number = StringUtils.reverse(number);
		String hash = DigestUtils.hash(number, "MD5");
		// Reversed digits "abcde" become h0 + "ab" + h1 + "cde" + h2, so the output is always
		// three characters longer.
		number = new StringBuilder().append(hash.charAt(0))
				.append(number.substring(0, number.length() / 2))
				.append(hash.charAt(1))
				.append(number.substring(number.length() / 2, number.length()))
				.append(hash.charAt(2)).toString();

		return number;
	}

	/**
	 * Restore value, scrambled by {@link #scramble(long)} method. In case this
	 * value can't be restored, 0 is returned.
	 */
	public static long unscramble(String number) {
		// The shortest scrambled form is one digit plus three hash characters.
		if(number == null || number.length() < 4){
			return 0;
		}
		// With n digits, halfLength - 1 equals 1 + n / 2, the index where scramble put the second
		// hash character.
		int halfLength = (number.length() + 1) / 2;
		String reversed = number.substring(1, halfLength - 1)
				+ number.substring(halfLength, number.length() - 1);
		String hashHead = "" + number.charAt(0)
				+ number.charAt((halfLength - 1)) + number.charAt(number.length() - 1);
		String hash = DigestUtils.hash(reversed, "MD5");
		// 0 doubles as the rejection value, so a scrambled 0 can't be told apart from a string
		// that fails the check.
		if (!hash.startsWith(hashHead)) {
			return 0;
		}
		reversed = StringUtils.reverse(reversed);
		try{
			return Long.valueOf(reversed, 36);
		}
		catch (NumberFormatException ex){
			return 0;
		}
	}
	public static float divide(float a, float b){
		// Division by zero yields 0 instead of infinity or NaN.
		return b != 0 ? a / b : 0;
	}
	public static float divide(int a, int b){
		return b == 0 ? 0 : (float)a / b;
	}
	/**
	 * Join number from two integers, where second contains decimal digits. for
	 * example toFloat(12, 345, 3) will join to 12.345
	 */
	public static float toFloat(int integer, int decimalDigitsNumber,
			int precision) {
		long pr = 1;
		for (int i = 0; i < precision; i++) {
			pr *= 10;
		}
		// decimalDigitsNumber is scaled by precision, so toFloat(12, 5, 3) gives 12.005, not 12.5.
		return integer + decimalDigitsNumber * 1.0f / pr;
	}

}
