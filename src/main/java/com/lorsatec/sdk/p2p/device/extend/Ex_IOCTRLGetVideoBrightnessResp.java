/*
 * Decodes a brightness reply, with the night flag at byte 0 and an unsigned level at byte 1, and
 * maps the level to an index in a five-step table.
 */
package com.lorsatec.sdk.p2p.device.extend;

// 获取视频亮度 响应 命令: GET_VIDEO_BRIGHTNESS_RESP
public class Ex_IOCTRLGetVideoBrightnessResp {

	short is_night = 0;
	int value = 0;

	public final static int LEN_HEAD = 8;
	int[] mBrightnessArray = { 63, 66, 69, 72, 75 };

	public Ex_IOCTRLGetVideoBrightnessResp() {
	}

	public void setData(byte[] buf, int offset) {
		if (buf == null || buf.length < LEN_HEAD) {
			reset();
			return;
		}
		is_night = (short) (buf[offset++] & 255);
		value = buf[offset] & 255;
	}

	private void reset() {
		is_night = 0;
		value = 0;
	}

	public boolean isNight() {
		return is_night == 1 ? true : false;
	}

	public int getBrightnessValue() {
		// Returns the index of value in the table, or 0 when it is absent; for example, 72 gives 2
		// and 70 gives 0.
		int pos = 0;
		for (int i = 0; i < mBrightnessArray.length; i++) {
			if (mBrightnessArray[i] == value) {
				pos = i;
			}
		}

		return pos;
	}

	public int getBrightnessArrayValue(int pos) {
		// pos must be 0 to 4, or an ArrayIndexOutOfBoundsException is thrown.
		return mBrightnessArray[pos];
	}

}
