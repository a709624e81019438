package com.lorsatec.sdk.p2p.device.extend;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A date and time as the device sends and takes it, 8 bytes:
 *
 * <pre>
 * year   : offset 0, 2 bytes, little endian
 * month  : offset 2, 1 byte (1-12)
 * day    : offset 3, 1 byte (1-31)
 * wday   : offset 4, 1 byte (Calendar.DAY_OF_WEEK, 1 Sunday - 7 Saturday)
 * hour   : offset 5, 1 byte (0-23)
 * minute : offset 6, 1 byte
 * second : offset 7, 1 byte
 * </pre>
 *
 * The sensor-cam form (parseContentSensorCam, used to set the OV-series clock) has no wday:
 * year at 0 (2 bytes), month 2, day 3, hour 4, minute 5, second 6, byte 7 reserved.
 */
public class Ex_DayTime_t
{
	public static final int LEN_HEAD = 8;

	public short year;
	public byte month;
	public byte day;
	public byte wday;
	public byte hour;
	public byte minute;
	public byte second;

	/**
	 * Reads the 8-byte form from the start of data.
	 */
	public Ex_DayTime_t(byte[] data)
	{
		year = (short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8));
		month = data[2];
		day = data[3];
		wday = data[4];
		hour = data[5];
		minute = data[6];
		second = data[7];
	}

	/**
	 * The time in epoch milliseconds, reading the fields in UTC or in the default time zone. month
	 * is taken as Calendar's month (0-11), so callers decrement it after parsing.
	 */
	public long getTimeInMillis(boolean isUTC)
	{
		Calendar calendar = Calendar.getInstance(isUTC ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		calendar.set(year, month, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second)
	{
		byte[] byts = new byte[LEN_HEAD];
		byts[0] = (byte) year;
		byts[1] = (byte) (year >>> 8);
		byts[2] = (byte) month;
		byts[3] = (byte) day;
		byts[4] = (byte) wday;
		byts[5] = (byte) hour;
		byts[6] = (byte) minute;
		byts[7] = (byte) second;
		return byts;
	}

	/**
	 * The 8-byte form of an epoch time, with the fields taken in UTC or in the default time zone.
	 */
	public static byte[] parseContent(long timeInMillis, boolean isUTC)
	{
		Calendar calendar = Calendar.getInstance(isUTC ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return parseContent(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	public static byte[] parseContentSensorCam(int year, int month, int day, int hour, int minute, int second)
	{
		byte[] byts = new byte[LEN_HEAD];
		byts[0] = (byte) year;
		byts[1] = (byte) (year >>> 8);
		byts[2] = (byte) month;
		byts[3] = (byte) day;
		byts[4] = (byte) hour;
		byts[5] = (byte) minute;
		byts[6] = (byte) second;
		return byts;
	}
}
