/*
 * Supplies audio parameters chosen by the inherited enabled flag. With it set, the recording
 * source is VOICE_COMMUNICATION and getAmpDtoA, getAmpDtoAOneWay and getAmpAtoD return 3.25, 3.25
 * and 4.25. Otherwise the source is MIC with 1.0, 2.25 and 3.0. getAudioMode returns STREAM_MUSIC
 * either way.
 */
package com.lorsatec.sdk.p2p.device.intercom;

import android.media.AudioManager;
import android.media.MediaRecorder;

public class Default extends AudioRecordPara {
	@Override
	public int getAudioMode() {
		if (this.enabled) {
		}
		return AudioManager.STREAM_MUSIC;
	}

	@Override
	public float getAmpDtoA() {
		if (this.enabled) {
			return 3.25f;
		}
		return 1.0f;
	}

	@Override
	public float getAmpDtoAOneWay() {
		if (this.enabled) {
			return 3.25f;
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
			return 4.25f;
		}
		return 3.0f;
	}
}
