package com.calmenia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for reading the app server's answers.
 */
public class IKnowResponse {

	/** The time in the given format; null when the text is empty or not in that format. */
	public static Date parseDate(String str, String format) {
		if (str == null || str.length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.CHINA).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
