/*
 * Tries each pattern in FORMATS in order and returns the first date that parses; a missed match
 * costs only one more attempt.
 */
package com.mivorio.dev455392.app1038549;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feeds and tags: RFC 822 ("Mon, 01 Jan 2024 09:00:00 +0000", the day name
 * optional), "2024-01-01" (anything after it is ignored) and a plain year.
 */
final class DateParser {

	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd", "yyyy"
	};

	/** Null when the text matches none of the formats. */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// Order matters: with "yyyy" before "yyyy-MM-dd", the text "2024-05-10" would parse as 1
		// January 2024.
		for (String pattern : FORMATS) {
			// A new format is made per pattern and call, so no instance is shared between threads.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			// This overload returns null instead of throwing, and only a prefix of the text has to
			// match.
			Date date = format.parse(text.trim(), new ParsePosition(0));
			if (date != null) {
				return date;
			}
		}
		return null;
	}
}
