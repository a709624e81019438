/*
 * Encodes and decodes the small relay records used by the external doorbell relay commands, and
 * maps raw relay codes to list positions. getData fills relay_1 to relay_4 from the first four
 * reply bytes. setData only builds a fresh 8-byte request and leaves those fields unchanged.
 */
package com.lorsatec.sdk.p2p.device.extend;

import java.util.Arrays;

public class Ex_IOCTRLExtensionDoorbellFunctions {

	public int relay_1 = 0;// 00:一次有效，,01:反复开关 11:信号恢复后要驱动继电器多久才停止
	public int relay_2 = 0;// 打开后多久自动关闭(秒)
	public int relay_3 = 0;// 00:关闭，,01:打开,10:跟随v, 11:反复开关
	/**
	 *  定时器功能：0：关闭， 1：开关
	 */
	public int relay_4 = 0;

	public static final int LEN_HEAD = 8;
	// 设置远端继电器 请求 命令: SET_RVDP_EXTERN_RELAY_REQ
	// 设置远端继电器 响应 命令: SET_RVDP_EXTERN_RELAY_RESP
	public static final int SET_RVDP_EXTERN_RELAY_REQ = 0xC2;
	public static final int SET_RVDP_EXTERN_RELAY_RESP = 0xC3;
	// 获取远端继电器 请求 命令: GET_RVDP_EXTERN_RELAY_REQ
	// 获取远端继电器 响应 命令: GET_RVDP_EXTERN_RELAY_RESP
	public static final int GET_RVDP_EXTERN_RELAY_REQ = 0xC4;
	public static final int GET_RVDP_EXTERN_RELAY_RESP = 0xC5;

	public Ex_IOCTRLExtensionDoorbellFunctions() {
	}

	public void getData(byte[] data) {
		// Java bytes are signed, so a code above 127 is stored as a negative int and falls to the
		// default case in the mappings below.
		relay_1 = data[0];
		relay_2 = data[1];
		relay_3 = data[2];
		relay_4 = data[3];
	}

	/**
	 * 
	 * @param state
	 *            : 0：关闭， 1：开关 (定时器功能)
	 * @param time
	 *            : 打开后多久自动关闭(秒)
	 */
	public byte[] setData(int state, int time, int expand) {
		byte[] data = new byte[LEN_HEAD];
		Arrays.fill(data, (byte) 0);
		// Request layout is byte 0 time, byte 1 expand and byte 2 state, with bytes 3 to 7 zero.
		data[0] = (byte) time;
		data[1] = (byte) expand;
		data[2] = (byte) state;

		return data;
	}

	public int getRelay_1Pos() {
		// 0x01 maps to 0 and 0x03 to 1; any other code, including 0, maps to 2.
		int ret = 2;
		switch (relay_1) {
		case 0x01:
			ret = 0;
			break;
		case 0x03:
			ret = 1;
			break;
		}

		return ret;
	}

	public int getRelay_2Pos() {
		// Unlisted codes fall back to 0, the same position as code 0.
		int ret = 0;
		switch (relay_2) {
		case 0:
			ret = 0;
			break;
		case 0x03:
			ret = 1;
			break;
		case 0x05:
			ret = 2;
			break;
		}

		return ret;
	}

	public int getRelay_3Pos() {
		// Codes 0, 1, 2 and 5 map to positions 0 to 3; any other code gives 2, the position of
		// code 2.
		int ret = 2;
		switch (relay_3) {
		case 0:
			ret = 0;
			break;
		case 0x01:
			ret = 1;
			break;
		case 0x02:
			ret = 2;
			break;
		case 0x05:
			ret = 3;
			break;
		}

		return ret;
	}
}
