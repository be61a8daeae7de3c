/*
 * Reversibly encrypts strings for storage and tags each result with its algorithm's prefix, so
 * later reads can tell encrypted text from plain text. Each Algorithm constant builds one
 * encrypting and one decrypting Cipher at class load and reuses them, serializing calls on each
 * because Cipher objects are not thread-safe. encrypt Base64-encodes the cipher output after the
 * prefix. smartDecrypt strips a known prefix and decrypts, and alwaysDecrypt also decrypts
 * unprefixed text. Every failure returns the input text instead of throwing.
 */
package com.ralveto.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Insecure crypto methods.
 */
public class CryptoUtils
{
	public enum Algorithm
	{
		AES("AES/CBC/PKCS5Padding", "[ENC!]"),
		;

		/**
		 * Initialization vector, also used as the key. With the same key and IV, the same input always
		 * gives the same encrypted data.
		 */
		private final byte[] IV = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};// placeholder key
		/**
		 * Created once per constant; doFinal returns a cipher to its initialized state, so the
		 * same instances serve every call.
		 */
		private Cipher encryptCipher, decryptCipher;

		/** Prepended to encrypted text. */
		public String prefix;

		private Algorithm(final String transformation, final String prefix)
		{
			try
			{
				// The key is built from the same bytes as the IV, with the constant's name as the
				// key algorithm.
				final SecretKeySpec secret = new SecretKeySpec(IV, this.name());
				final IvParameterSpec paramSpec = new IvParameterSpec(IV);
				this.encryptCipher = Cipher.getInstance(transformation);
				this.encryptCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secret, paramSpec);
				this.decryptCipher = Cipher.getInstance(transformation);
				this.decryptCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret, paramSpec);
			}
			catch (final Exception supressed)
			{
			}
			this.prefix = prefix;
		}

		/**
		 * @param pwd
		 * @return A key derived from the password with a random salt.
		 * @throws Exception
		 */
		private static final byte[] generateSecretKey(final String pwd) throws Exception
		{
			final byte[] salt = SecureRandom.getSeed(8);
			final PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, 65536, 128);
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			return factory.generateSecret(spec).getEncoded();
		}
	}

	/** Encrypts a string if its not emtpy or already encrypted. We will always generate the same encrypted val for the same input. */
	public static String encrypt(final String text, final Algorithm alg)
	{
		// Just quit if empty string or already encrypted.
		if (StringUtils.isEmpty(text) || text.startsWith(alg.prefix))
			return text;

		// Returning prefixed values as they are means encrypting twice never wraps the text again.
		try
		{
			final byte[] encrypted;
			// Locking the shared cipher keeps concurrent doFinal calls from interleaving.
			synchronized (alg.encryptCipher)
			{
				encrypted = alg.encryptCipher.doFinal(text.getBytes("UTF-8"));
			}

			// The text was encoded as UTF-8 before encryption, and decrypt decodes with the same
			// charset.
			return alg.prefix + Base64.encode(encrypted);
		}
		catch (final Exception supressed)
		{
			return text;
		}
	}

	/**
	 * Checks if this string needs to be decrypted. If so, it uses the proper 
	 * algorithm to decrypt and return a non-null string. 
	 */
	public static String smartDecrypt(final String text)
	{
		// Just quit if empty string or not encrypted with one of our algs.
		if (StringUtils.isEmpty(text))
			return text;

		// The first constant whose prefix matches decides the algorithm, so no prefix may begin
		// another.
		for (final Algorithm alg : Algorithm.values())
		{
			if (text.startsWith(alg.prefix))
			{
				return decrypt(text.substring(alg.prefix.length()), alg);
			}
		}
		return text;
	}

	/**
	 * Decrypts the text whether or not it starts with an algorithm prefix.
	 */
	public static String alwaysDecrypt(final String text, final Algorithm alg)
	{
		if (StringUtils.isEmpty(text))
			return text;

		final String smartDecrypt = smartDecrypt(text);
		// smartDecrypt hands back its own argument only when no prefix matched, so this identity
		// check detects unprefixed text and decrypts it with alg.
		return smartDecrypt == text ? decrypt(text, alg) : smartDecrypt;
	}

	/** Use a preexisting cipher object to decrypt an encrypted string. */
	private static String decrypt(final String text, final Algorithm alg)
	{
		try
		{
			final byte[] bytes = Base64.decode(text);
			synchronized (alg.decryptCipher)
			{
				return new String(alg.decryptCipher.doFinal(bytes), "UTF-8");
			}
		}
		catch (final Exception supressed)
		{
			// Invalid Base64 or a failed decryption returns the text given, which is already
			// stripped of its prefix when called from smartDecrypt.
			return text;
		}
	}
}
