/*
 * Audio parameters paired with an isMe test accepting the brand "sony" in any letter case. With
 * enabled set, the source is VOICE_COMMUNICATION and getAmpDtoA, getAmpDtoAOneWay and getAmpAtoD
 * return 3.0, 3.0 and 4.0. Otherwise the source is MIC with 1.0, 2.25 and 3.0, and STREAM_MUSIC in
 * both cases.
 */
package com.lorsatec.sdk.p2p.device.intercom;

import android.media.AudioManager;
import android.media.MediaRecorder;

public class SonyBrand extends AudioRecordPara {
	protected static boolean isMe(String brand) {
		return brand.equalsIgnoreCase("sony");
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
			return 3.0f;
		}
		return 1.0f;
	}

	@Override
	public float getAmpDtoAOneWay() {
		if (this.enabled) {
			return 3.0f;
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
			return 4.0f;
		}
		return 3.0f;
	}
}
