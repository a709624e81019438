/*
 * Decodes a video parameter reply whose first five bytes are camera index, extension flag,
 * quality, orientation and environment, each read as unsigned.
 */
package com.lorsatec.sdk.p2p.device.extend;

public class Ex_IOCTRLGetVideoParameterResp {

	short cam_index = 0;// 摄像机索引号。不同的摄像机对应不同的索引号，0表示第1个摄像机
	short bit_field = 0;// 扩展的参数设置，自动适应所有的环境（暂无设置条件），0：关，1：开；
	short quality = 0;// 视频质量
	short orientation = 0;// 视频翻转
	short environment = 0;// 工作环境

	public final static int LEN_HEAD = 8;

	public Ex_IOCTRLGetVideoParameterResp() {

	}

	public void setData(byte[] buf, int offset) {
		if (buf == null || buf.length < LEN_HEAD) {
			reset();
			return;
		}

		cam_index = (short) (buf[offset++] & 255);
		bit_field = (short) (buf[offset++] & 255);
		quality = (short) (buf[offset++] & 255);
		orientation = (short) (buf[offset++] & 255);
		environment = (short) (buf[offset] & 255);
	}

	private void reset() {
		cam_index = 0;
		bit_field = 0;
		quality = 0;
		orientation = 0;
		environment = 0;
	}

	public int getQuality() {
		return quality;
	}

	public int getOrientation() {
		// An orientation outside 0 to 3 is replaced by 0 and the field itself is overwritten, so
		// later calls also return 0; for example, 5 becomes 0.
		if (orientation < 0 || orientation > 3) {
			this.orientation = 0;
		}

		return orientation;
	}

	public int getEnvironment() {
		// Same rule as orientation, with the range 0 to 2.
		if (environment < 0 || environment > 2) {
			this.environment = 0;
		}

		return environment;
	}
}
