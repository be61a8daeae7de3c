/*
 * Produces lowercase hex digests with the JDK MessageDigest, and derives from text a dashed
 * 19-character serial and a small bounded number. generateSerialNumber joins three hex digests and
 * picks characters at fixed positions, while uniqueHashNumber only sums characters.
 */
package com.ralveto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public class DigestUtils
{
	public static final String ALGORITHM_MD5 = "MD5";
	public static final String ALGORITHM_SHA1 = "SHA1";
	public static final String ALGORITHM_SHA256 = "SHA-256";

	public static String hash(final String text, final String alg)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance(alg);
		}
		catch (final NoSuchAlgorithmException e)
		{
			// An unknown algorithm name surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
		// getBytes without a charset uses the platform default, so the digest of non-ASCII text
		// depends on it.
		md.update(text.getBytes());
		final byte[] raw = md.digest();
		String hash = "";
		for (int i = 0; i < raw.length; i++)
		{
			// Masking turns a negative byte into 0 to 255, e.g. -1 becomes 255, printed "ff".
			final int unsigned16 = (int) raw[i] & 0xFF;
			// Single hex digits get a leading zero, e.g. 10 becomes "0a", keeping two characters
			// per byte.
			if (Integer.toHexString(unsigned16).length() == 1)
				hash = hash + "0";
			hash = hash + Integer.toHexString(unsigned16);
		}
		return hash;
	}

	/**
	 * Generates a 19-char upper-case serial number picked from the MD5, SHA1 and SHA-256 hashes of the text.
	 */
	public static String generateSerialNumber(final String text)
	{
		// The joined string is 32 + 40 + 64 = 136 hex characters, so every index below, at most
		// 102, is in range.
		final String hash = hash(text, ALGORITHM_MD5) + hash(text, ALGORITHM_SHA1) + hash(text, ALGORITHM_SHA256);
		final StringBuilder sn = new StringBuilder(19);
		// Sixteen picked characters plus three dashes make the 19.
		sn.append(hash.charAt(32)).append(hash.charAt(76)).append(hash.charAt(100)).append(hash.charAt(50)).append('-');
		sn.append(hash.charAt(2)).append(hash.charAt(91)).append(hash.charAt(73)).append(hash.charAt(72)).append('-');
		sn.append(hash.charAt(47)).append(hash.charAt(65)).append(hash.charAt(18)).append(hash.charAt(85)).append('-');
		sn.append(hash.charAt(27)).append(hash.charAt(53)).append(hash.charAt(102)).append(hash.charAt(15));
		return sn.toString().toUpperCase();
	}

	/**
	 * @param text
	 * @param length
	 * @return The sum of the text's characters modulo length; always the same for the same text.
	 */
	public static int uniqueHashNumber(final String text, final int length)
	{
		if (StringUtils.isEmpty(text) || length <= 0)
			return 0;

		// e.g. "ab" sums 97 + 98 = 195, and with length 10 returns 5.
		int value = 0;
		char[] chars = text.toCharArray();
		for (char c : chars)
		{
			value += c;
		}
		// Results stay in 0 to length-1 unless the int sum wraps past Integer.MAX_VALUE on very
		// long text, which can make the result negative.
		return value % length;
	}
}
