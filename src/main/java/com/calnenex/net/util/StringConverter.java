package com.calnenex.net.util;

/**
 * Turns the "\\uXXXX" escapes that a server message may carry into their characters; other text is
 * kept as it is.
 */
public final class StringConverter {
	public static String convert(String text) {
		StringBuilder builder = new StringBuilder();
		int pos = 0;
		int i;
		// The scan stops at an escape with fewer than four characters after it, and the rest is
		// copied as it is.
		while ((i = text.indexOf("\\u", pos)) != -1 && i + 6 <= text.length()) {
			builder.append(text, pos, i);
			try {
				builder.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
			} catch (NumberFormatException e) {
				// When the digits are not hex, the six characters are kept unchanged.
				builder.append(text, i, i + 6);
			}
			pos = i + 6;
		}
		builder.append(text.substring(pos));
		return builder.toString();
	}
}
