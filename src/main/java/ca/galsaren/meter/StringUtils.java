package ca.galsaren.meter;

import java.util.ArrayList;
import java.util.List;

final class StringUtils {
	private static final String[] EMPTY = new String[0];

	/**
	 * Prefixes a string with the character '2'
	 *
	 * @param s String to prefix
	 * @return Prefixed String
	 */
	public static final String addPrefix(String s) {
		// A null s throws NullPointerException.
		return new StringBuilder(s.length() + 1).append("2").append(s).toString();
	}

	/**
	 * Splits a string into separate strings based off a set of sizes
	 *
	 * @param formatted The string to split
	 * @param formatLengths String lengths with which to base split operations
	 * @return A string array of the split input string
	 */
	public static final String[] splitFields(String formatted, int[] formatLengths) {
		if (formatLengths.length == 0) {
			return EMPTY;
		}

		List<String> tokenized = new ArrayList<>();

		int i = 0, index = 0;

		// Any exception is swallowed, and the tokens collected so far are returned.
		try {
			while (i < formatLengths.length && formatLengths[i] + index < formatted.length()) {
				tokenized.add(formatted.substring(index, index + formatLengths[i]));
				index += formatLengths[i];
				i++;
			}

			if (tokenized.size() != formatLengths.length) {
				tokenized.add(formatted.substring(index));
			}
		} catch (Exception e) {
		}

		return tokenized.toArray(new String[tokenized.size()]);
	}

	/**
	 * Attempts to parse a string to an int, returning 0 if an exception occurs
	 *
	 * @param s String to parse
	 * @return Parsed int or zero
	 */
	public static final int parseInt(String s) {
		// Null, empty, non-numeric or out-of-range input all give 0.
		int result = 0;

		if (s != null && !s.isEmpty()) {
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		}

		return result;
	}
}
