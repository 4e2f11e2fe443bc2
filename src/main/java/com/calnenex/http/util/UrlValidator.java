/*
 * Stateless text checks: blank and empty tests, a length count that can weigh non-ASCII characters
 * double, and whole-string regular-expression matches for phone and e-mail.
 */
package com.calnenex.http.util;

import java.util.regex.Pattern;

/**
 * Field checks for the requests and UserInfo.
 */
public final class UrlValidator {
	/** 手机号码：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	/**
	 * A local part, an @, then at least two labels joined by dots; matches requires the whole text
	 * to fit.
	 */
	private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");

	/**
	 * True for null, empty or blank text: the callers send or store only the values for which it
	 * is false.
	 */
	public static boolean isValid(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Unlike isValid, whitespace alone counts as not empty: "  " gives false here.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Null is never too long. With wideAsTwo a character outside ASCII, such as a Chinese one,
	 * counts as two.
	 */
	public static boolean isTooLong(String text, int maxLength, boolean wideAsTwo) {
		if (text == null) {
			return false;
		}
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			// With wideAsTwo, "ab" followed by one Chinese character counts 4, so a maxLength of 3
			// makes it too long; without it, it counts 3.
			length += (wideAsTwo && text.charAt(i) > 0x7f) ? 2 : 1;
		}
		return length > maxLength;
	}

	public static boolean isPhone(String text) {
		// Null gives false; matches rejects any character before or after the 11 digits.
		return text != null && PHONE.matcher(text).matches();
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}
}
