/*
 * Audio parameters paired with an isMe test that accepts the brand "samsung" in any letter case.
 * With enabled set, the source is VOICE_COMMUNICATION and getAmpDtoA, getAmpDtoAOneWay and
 * getAmpAtoD return 2.5, 2.5 and 3.5. Otherwise the source is MIC with 1.0, 2.25 and 3.0, and
 * STREAM_MUSIC in both cases.
 */
package com.lorsatec.sdk.p2p.device.intercom;

import android.media.AudioManager;
import android.media.MediaRecorder;

public class SamsungBrand extends AudioRecordPara {
	/**
	 * "SAMSUNG" and "Samsung" both match; a null brand throws NullPointerException.
	 */
	protected static boolean isMe(String brand) {
		return brand.equalsIgnoreCase("samsung");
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
