/*
 * Audio parameters for the model strings that isMe accepts. Every getter returns the same value
 * whether or not enabled is set: STREAM_MUSIC, MIC, and 1.0, 2.25 and 3.0 from getAmpDtoA,
 * getAmpDtoAOneWay and getAmpAtoD.
 */
package com.lorsatec.sdk.p2p.device.intercom;

import android.media.AudioManager;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.List;

public class SamsungGalaxyS5 extends AudioRecordPara {
	private static List<String> specialDeviceName = Arrays.asList("SC-04F",
			"SCL23", "SAMSUNG-SM-G900AZ", "SAMSUNG-SM-G900A", "SM-S903VL");

	/**
	 * The prefix tests and the list lookup are case-sensitive. "SM-G900F" matches by prefix, but
	 * "SAMSUNG-SM-G900A" matches only because it is listed exactly. A null argument throws
	 * NullPointerException.
	 */
	protected static boolean isMe(String deviceName) {
		return deviceName.startsWith("SM-G900")
				|| deviceName.startsWith("SM-G906")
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
		}
		return 1.0f;
	}

	@Override
	public float getAmpDtoAOneWay() {
		if (this.enabled) {
		}
		return 2.25f;
	}

	@Override
	public int getRecordMode() {
		if (this.enabled) {
		}
		return MediaRecorder.AudioSource.MIC;
	}

	@Override
	public float getAmpAtoD() {
		if (this.enabled) {
		}
		return 3.0f;
	}
}
