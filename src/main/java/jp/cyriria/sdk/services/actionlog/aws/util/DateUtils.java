package jp.cyriria.sdk.services.actionlog.aws.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Reads a date written in the given pattern as UTC; an unreadable date gives null.
	 */
	public static Date parse(String pattern, String dateString) {
		// Locale.US, so month and day names parse the same whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// The date is read as UTC, not in the device's time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(dateString);
		} catch (ParseException e) {
			return null;
		}
	}
}
