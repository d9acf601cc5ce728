package com.rallerel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** Reads text in the given pattern; gives fallback when the text is no such date. */
	public static Date getDate(String text, String pattern, Date fallback) {
		if (text == null) {
			return fallback;
		}
		// A new format on each call, since SimpleDateFormat keeps parse state between uses.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict: "20261332" is refused instead of rolling over into the next year, and gives the
		// fallback.
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return fallback;
		}
	}
}
