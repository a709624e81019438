package com.lorsatec.sdk.general;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a UTC time in milliseconds as the date or the time of day in the phone's time zone.
 */
public class DateFormat {

	/**
	 * @param utcTime milliseconds since 1970-01-01 UTC
	 * @return the local date, for example "2024/03/05"
	 */
	public static String getLocalDate(long utcTime) {
		return format("yyyy/MM/dd", utcTime);
	}

	/**
	 * @param utcTime milliseconds since 1970-01-01 UTC
	 * @return the local time of day, for example "14:07:09"
	 */
	public static String getLocalTime(long utcTime) {
		return format("HH:mm:ss", utcTime);
	}

	private static String format(String pattern, long utcTime) {
		// A new formatter each call: SimpleDateFormat is not thread safe, and the zone is read
		// again so a change of the phone's zone shows at once.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(new Date(utcTime));
	}
}
