/*
 * Audio parameters for the model strings that isMe accepts. With enabled set, the source is
 * VOICE_COMMUNICATION and getAmpDtoA, getAmpDtoAOneWay and getAmpAtoD return 2.5, 2.5 and 3.5.
 * Otherwise the source is MIC with 1.0, 2.25 and 3.0, with STREAM_MUSIC either way.
 */
package com.lorsatec.sdk.p2p.device.intercom;

import android.media.AudioManager;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.List;

public class SamsungGalaxyS6 extends AudioRecordPara {
	private static List<String> specialDeviceName = Arrays.asList("SAMSUNG-SM-G920AZ",
			"SAMSUNG-SM-G920A", "SM-S906L", "SM-S907VL");

	/**
	 * Accepts any string starting with SM-G920, such as "SM-G920F", plus exact, case-sensitive
	 * entries from the list, so "SM-S906L" matches only through the list. A null argument throws
	 * NullPointerException.
	 */
	protected static boolean isMe(String deviceName) {
		return deviceName.startsWith("SM-G920")
				|| specialDeviceName.contains(deviceName);
	}

	@Override
	public int getAudioMode() {
		if (this.enabled) {
		}
		return AudioManager.STREAM_MUSIC;
	}

	@Override
	public float getAmpDtoA() {
		if (this.enabled) {
			return 2.5f;
		}
		return 1.0f;
	}

	@Override
	public float getAmpDtoAOneWay() {
		if (this.enabled) {
			return 2.5f;
		}
		return 2.25f;
	}

	@Override
	public int getRecordMode() {
		if (this.enabled) {
			return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}
		return MediaRecorder.AudioSource.MIC;
	}

	@Override
	public float getAmpAtoD() {
		if (this.enabled) {
			return 3.5f;
		}
		return 3.0f;
	}
}
