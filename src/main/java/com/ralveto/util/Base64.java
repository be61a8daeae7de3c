/*
 * Wraps android.util.Base64 so that encoding produces one unbroken line and bad input on decoding
 * becomes the checked Base64DecodeException; decode first checks the text against VALID, then lets
 * Android decode it.
 */
package com.ralveto.util;

import java.util.regex.Pattern;

/** Standard Base64 with '=' padding and no line breaks. */
public class Base64 {

    /**
     * Allows alphabet letters, digits, '+', '/' and whitespace, then at most two '=' and trailing
     * whitespace; length is left to Android's decoder.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9+/\\s]*=?=?\\s*");

    /** Thrown when the text is not valid Base64. */
    public static class Base64DecodeException extends Exception {
        private static final long serialVersionUID = 1L;

        public Base64DecodeException(Throwable cause) {
            super(cause);
        }
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /** Throws on a character outside the alphabet or a bad length; line breaks are skipped. */
    public static byte[] decode(String text) throws Base64DecodeException {
        try {
            if (!VALID.matcher(text).matches()) {
                throw new IllegalArgumentException("bad base-64 character");
            }
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Both the pattern failure and Android's own IllegalArgumentException for bad input
            // arrive here as the cause.
            throw new Base64DecodeException(e);
        }
    }
}
