/*
 * Static String helpers for null input, trimming, CSV records, escaping, number extraction,
 * splitting and substrings. They share no state; both next-number parsers start from the private
 * indexOfDigit, and toCsv uses indexOfAny to decide on quoting. Most return null for null, but
 * several return "", an empty list or false instead, as each method's code shows.
 */
package com.ralveto.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Null-safe String helpers. Unless a method says otherwise it behaves like the commons-lang method
 * of the same name.
 */
public class StringUtils {

    /** Characters a plain decimal number is made of; no exponent, so key text is never read as one. */
    public static final String REAL_NUMBERS = "-.0123456789";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(CharSequence s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // Character.isWhitespace does not count the no-break space U+00A0, so text made of
                // such spaces is not blank.
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static String trim(String s) {
        // String.trim removes every char up to U+0020 from both ends, control characters included,
        // not only spaces.
        return s == null ? null : s.trim();
    }

    /** Trimmed text, or null when that is empty. */
    public static String trimToNull(CharSequence s) {
        String t = s == null ? null : s.toString().trim();
        // Whitespace-only input trims to "" and so gives null.
        return isEmpty(t) ? null : t;
    }

    /** Trimmed text; null gives "". */
    public static String trimToEmpty(CharSequence s) {
        return s == null ? "" : s.toString().trim();
    }

    public static String toLowerCase(String s) {
        // Uses the device locale, so the result can differ between devices: in a Turkish locale
        // "I" becomes a dotless i.
        return s == null ? null : s.toLowerCase(Locale.getDefault());
    }

    /** Compares ignoring case; null or empty sorts after any text, and two of them are equal. */
    public static int compareIgnoreCaseEmptyAtTheEnd(String s1, String s2) {
        // Example: a stable sort of ["b", "", "A", null] with this gives A, b, then the empty
        // string and null in their earlier order.
        if (isEmpty(s1)) {
            return isEmpty(s2) ? 0 : 1;
        }
        return isEmpty(s2) ? -1 : s1.compareToIgnoreCase(s2);
    }

    public static int count(String s, char c) {
        int n = 0;
        // A null string counts 0.
        for (int i = 0; s != null && i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /** For text put between single quotes in SQL: each ' is doubled. */
    public static String escapeSql(String s) {
        // Only single quotes change; backslashes and every other character pass through as they
        // are.
        return s == null ? null : s.replace("'", "''");
    }

    /** For text put between single quotes in a script literal. */
    public static String escapeQuote(String s) {
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again; carriage returns are dropped and each newline becomes a backslash
        // followed by n.
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
    }

    /** Keeps the digits only: "12,345 miles" gives "12345". */
    public static String extractNumbers(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, such as Arabic-Indic ones,
            // and they are kept as they are.
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Parses one CSV record: quoted values may hold commas, doubled quotes and line breaks. An
     * empty value gives "", so "a," gives [a, ""].
     */
    public static List<String> fromCsvLine(String line) {
        List<String> ret = new ArrayList<String>();
        // A null line gives an empty list, while "" gives a list with one empty value.
        if (line == null) {
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes every character, commas and line breaks included, is data until a
            // single closing quote.
            if (quoted) {
                if (c != '"') {
                    sb.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append(c);
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                // A quote outside quotes starts quoting even in the middle of a value and is
                // itself dropped, so ab"c,d" gives the single value abc,d.
                quoted = true;
            } else if (c == ',') {
                // Spaces around a comma stay part of the values.
                ret.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last value is added after the loop, so a trailing comma yields a final empty value
        // and an unclosed quote keeps the rest of the line as one value.
        ret.add(sb.toString());
        return ret;
    }

    /** One CSV value, quoted when it holds a comma, a quote or a line break; null gives "". */
    public static String toCsv(String s) {
        if (s == null) {
            return "";
        }
        // Quotes are doubled inside the wrapping quotes, the form fromCsvLine reads back; a value
        // with none of these characters, leading spaces included, is written bare.
        if (indexOfAny(s, ",\"\r\n") == -1) {
            return s;
        }
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    public static int indexOfAny(String s, String chars) {
        // Empty text or an empty character set never matches.
        if (isEmpty(s) || isEmpty(chars)) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first character not in chars, or -1. */
    public static int indexOfAnyBut(String s, String chars) {
        if (isEmpty(s) || isEmpty(chars)) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            // Example: "--12" with "-" gives 2.
            if (chars.indexOf(s.charAt(i)) == -1) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isValidEmail(String s) {
        // Null is never valid.
        return s != null && EMAIL.matcher(s).matches();
    }

    public static String join(Collection<?> c, String separator) {
        if (c == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = c.iterator(); it.hasNext(); ) {
            // Null elements appear as "null"; an empty collection gives "" while a null one gives
            // null.
            sb.append(String.valueOf(it.next()));
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** Joins the non-empty lines with "\n". */
    public static String joinLines(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Null and empty lines are skipped, so no blank lines or leading or trailing breaks
            // appear, but a line of spaces is kept.
            if (isNotEmpty(line)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }

    public static String leftPad(String s, int size, char c) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Pads only up to size and never cuts: "7" padded to 3 with '0' gives "007", and "1234"
        // stays as it is.
        for (int i = s.length(); i < size; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    /**
     * The first number at or after from; a '-' or '.' just before its first digit belongs to it.
     * "center":[-122.4,37.7] gives -122.4. Null when there is none.
     */
    public static Double nextDouble(String s, int from) {
        // A null s, or no digit at or after from, gives null.
        int i = indexOfDigit(s, from);
        if (i == -1) {
            return null;
        }
        // A negative from counts as 0; the sign and dot are looked for only back to this start, so
        // a '-' before from is not taken.
        int start = Math.max(from, 0);
        int begin = i;
        // The dot is checked before the minus so "-.5" gives -0.5: begin moves back over '.', then
        // over '-'.
        if (begin > start && s.charAt(begin - 1) == '.') {
            begin--;
        }
        if (begin > start && s.charAt(begin - 1) == '-') {
            begin--;
        }
        // The sign is stepped over so the scan takes only digits and at most one dot; "1.2.3"
        // stops after 1.2.
        int end = s.charAt(begin) == '-' ? begin + 1 : begin;
        boolean dot = false;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || !dot && s.charAt(end) == '.')) {
            dot |= s.charAt(end) == '.';
            end++;
        }
        try {
            return Double.valueOf(s.substring(begin, end));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first run of digits at or after from: "130th" gives 130. Null when there is none. */
    public static Integer nextInteger(String s, int from) {
        int i = indexOfDigit(s, from);
        if (i == -1) {
            return null;
        }
        int end = i;
        // Example: "130th" from 0 scans 1, 3 and 0 and stops at t; a '-' is never included, so
        // "-5" gives 5.
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        try {
            return Integer.valueOf(s.substring(i, end));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int indexOfDigit(String s, int from) {
        // A null s or a from past the end gives -1; a negative from starts at 0.
        for (int i = Math.max(from, 0); s != null && i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public static String remove(String s, char c) {
        // Removes every occurrence of c, not only the first.
        return s == null ? null : s.replace(String.valueOf(c), "");
    }

    /** Removes every character that is in chars. */
    public static String removeAny(String s, String chars) {
        // With empty chars, s itself is returned.
        if (isEmpty(s) || isEmpty(chars)) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) == -1) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** Drops characters outside the Basic Multilingual Plane (every surrogate char). */
    public static String removeNonBMP(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Each char is tested alone, so lone surrogates are dropped too, and an emoji, which
            // is a surrogate pair, disappears entirely.
            if (!Character.isSurrogate(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    public static String reverse(String s) {
        // StringBuilder.reverse keeps surrogate pairs together, so characters outside the Basic
        // Multilingual Plane survive reversal.
        return s == null ? null : new StringBuilder(s).reverse().toString();
    }

    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator));
    }

    /** Any character of separators splits; runs collapse and no token is empty. "" gives []. */
    public static String[] split(String s, String separators) {
        if (s == null) {
            return null;
        }
        List<String> ret = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // Running i up to the length lets the end of the text close the last token as a
            // separator would; ",a,,b," split on "," gives [a, b].
            if (i == s.length() || separators.indexOf(s.charAt(i)) != -1) {
                // Skipping i == start drops the empty tokens between adjacent separators and at
                // both ends.
                if (i > start) {
                    ret.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /** Strips any of chars from both ends. */
    public static String strip(String s, String chars) {
        if (isEmpty(s)) {
            return s;
        }
        int start = 0, end = s.length();
        // chars must not be null once s is non-empty; empty chars strips nothing.
        while (start < end && chars.indexOf(s.charAt(start)) != -1) {
            start++;
        }
        // end > start stops this loop where the first one ended, so text made only of chars gives
        // "".
        while (end > start && chars.indexOf(s.charAt(end - 1)) != -1) {
            end--;
        }
        return s.substring(start, end);
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        // Bounds are clamped rather than checked: ("abc", -1, 10) gives "abc" and ("abc", 2, 1)
        // gives "".
        end = Math.min(end, s.length());
        start = Math.max(start, 0);
        return start >= end ? "" : s.substring(start, end);
    }

    /** Text after the first separator; "" when it is not found. */
    public static String substringAfter(String s, String separator) {
        if (isEmpty(s) || separator == null) {
            // Empty text gives "" and null gives null; a null separator with non-empty text also
            // gives "".
            return s == null ? null : "";
        }
        int i = s.indexOf(separator);
        // An empty separator matches at 0, so the whole text comes back.
        return i == -1 ? "" : s.substring(i + separator.length());
    }

    /** Text before the first separator; the whole text when it is not found. */
    public static String substringBefore(String s, String separator) {
        if (isEmpty(s) || separator == null) {
            // With a null separator the whole text comes back.
            return s;
        }
        int i = s.indexOf(separator);
        // An empty separator matches at 0 and gives "".
        return i == -1 ? s : s.substring(0, i);
    }

    /** "42_3.jpg" between "_" and "." gives "3"; null when not found. */
    public static String substringBetween(String s, String open, String close) {
        if (s == null || open == null || close == null) {
            return null;
        }
        int start = s.indexOf(open);
        if (start != -1) {
            // The close is looked for only after the open, so "a.b_c.d" between "_" and "." gives
            // "c".
            int end = s.indexOf(close, start + open.length());
            if (end != -1) {
                return s.substring(start + open.length(), end);
            }
        }
        return null;
    }

    /** "true" and "false" in any case; anything else gives null. */
    public static Boolean toBooleanObject(String s) {
        // Null matches neither, since equalsIgnoreCase(null) is false, and so gives null; " true"
        // with a space also gives null.
        return "true".equalsIgnoreCase(s) ? Boolean.TRUE : "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }

    /**
     * Plain text for an HTML cell: line breaks become &lt;br&gt;. Other markup is left as it is, so
     * the links the HTML reports put in cells stay links.
     */
    public static String toHtml(String s) {
        // Replacing "\r\n" first keeps its \r out of the output; a lone \r is left as it is.
        return s == null ? null : s.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    public static void toHtml(Writer writer, String s) throws IOException {
        // A null text writes nothing, not "null".
        if (s != null) {
            writer.write(toHtml(s));
        }
    }
}
