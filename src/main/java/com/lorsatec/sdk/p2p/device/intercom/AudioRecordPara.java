package com.lorsatec.sdk.p2p.device.intercom;

import android.os.Build;

/**
 * Audio parameters for the intercom, chosen once for the phone this runs on. The subclasses give
 * the values with and without enabled (echo cancelling, see P2PDev.setAec), which starts false.
 */
public abstract class AudioRecordPara {
	protected boolean enabled = false;

	/**
	 * The Galaxy S5 and S6 model lists are checked before the Samsung and Sony brands, so such a
	 * phone gets its own values; every other phone gets Default.
	 */
	public static AudioRecordPara getAudioRecordPara() {
		if (SamsungGalaxyS5.isMe(Build.MODEL)) {
			return new SamsungGalaxyS5();
		} else if (SamsungGalaxyS6.isMe(Build.MODEL)) {
			return new SamsungGalaxyS6();
		} else if (SamsungBrand.isMe(Build.BRAND)) {
			return new SamsungBrand();
		} else if (SonyBrand.isMe(Build.BRAND)) {
			return new SonyBrand();
		}
		return new Default();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Stream type of the AudioTrack that plays the device audio.
	 */
	public abstract int getAudioMode();

	/**
	 * Gain applied to the device audio while talking both ways.
	 */
	public abstract float getAmpDtoA();

	/**
	 * Gain applied to the device audio otherwise.
	 */
	public abstract float getAmpDtoAOneWay();

	/**
	 * Audio source of the AudioRecord that records the phone microphone.
	 */
	public abstract int getRecordMode();

	/**
	 * Gain applied to the microphone audio sent to the device.
	 */
	public abstract float getAmpAtoD();
}
