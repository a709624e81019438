/*
 * Sends feature-tagged debug lines to the Android log at debug level; the two Debug overloads
 * differ only in whether a message follows the method name.
 */
package com.lorsatec.sdk.p2p.device.extend;

import android.util.Log;

/**
 * Debug logging grouped by feature. Each category is the log tag; the line reads
 * "className.methodName: message".
 */
public class DebugName
{
	/**
	 * These strings are passed as category and become the log tag, so filtering the log by one of
	 * them shows a single feature.
	 */
	public static final String ACTIVITY_LIFE_CYCLE = "ActivityLifeCycle";
	public static final String AUDIO_NOTIFICATION = "AudioNotification";
	public static final String DETECT_MODE = "DetectMode";
	public static final String LIGHTING = "Lighting";
	public static final String LONG_CLICK_TO_CENTER = "LongClickToCenter";
	public static final String MELODY_SETTING = "MelodySetting";
	public static final String NOTIFICATION_SETTING = "NotificationSetting";
	public static final String SENSITIVITY_SETTING = "SensitivitySetting";
	public static final String SENSOR_INFO = "SensorInfo";
	public static final String SIREN = "Siren";
	public static final String VIDEO_DISPLAY = "VideoDisplay";

	/**
	 * methodName comes before className in the arguments but after it in the line: Debug(SIREN,
	 * "start", "Player") logs "Player.start" under tag "Siren".
	 */
	public static void Debug(String category, String methodName, String className)
	{
		Log.d(category, className + "." + methodName);
	}

	/**
	 * A null message is written as the text "null" by string concatenation.
	 */
	public static void Debug(String category, String methodName, String className, String message)
	{
		Log.d(category, className + "." + methodName + ": " + message);
	}
}
