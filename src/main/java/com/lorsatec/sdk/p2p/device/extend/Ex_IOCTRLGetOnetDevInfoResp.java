/*
 * Decodes a 32-byte device status reply into user, CPU, memory, SD card and IP fields, and formats
 * IPv4 bytes as dotted text. Multi-byte counters are little-endian, and single-byte fields are
 * read as signed bytes. A null or short buffer resets the fields instead of being parsed.
 */
package com.lorsatec.sdk.p2p.device.extend;

import java.util.Arrays;

public class Ex_IOCTRLGetOnetDevInfoResp {

	int user_login = 0;
	int user_active = 0;
	byte[] user_reserve = new byte[6];
	int device_CPU_used = 0;
	int device_IO_used = 0;
	int device_mem_used = 0;
	int device_mem_free = 0;
	byte[] device_reserve = new byte[2];
	int SD_file_count = 0;
	int SD_overwrite_count = 0;
	int SD_reserve = 0;
	byte[] net_lanIP = new byte[4];
	byte[] net_wanIP = new byte[4];

	public final static int LEN_HEAD = 32;

	public Ex_IOCTRLGetOnetDevInfoResp() {
		reset();
	}

	public Ex_IOCTRLGetOnetDevInfoResp(byte[] buf, int offset) {
		setData(buf, offset);
	}

	public void setData(byte[] buf, int offset) {
		if (buf == null || buf.length < LEN_HEAD) {
			reset();
			return;
		}

		// Layout from offset: 0 login, 1 active, 2-7 reserve, 8 CPU, 9 IO, 10-11 memory used,
		// 12-13 memory free, 14-15 reserve, 16-17 SD file count, 18-19 SD overwrite count, 20-23
		// SD reserve, 24-27 LAN IP, 28-31 WAN IP.
		user_login = buf[offset++];
		user_active = buf[offset++];
		System.arraycopy(buf, offset, user_reserve, 0, user_reserve.length);
		offset += user_reserve.length;
		device_CPU_used = buf[offset++];
		device_IO_used = buf[offset++];
		// Java evaluates left to right, so buf[offset + 1] is read before offset++ moves on,
		// giving the high byte at offset+1 and the low byte at offset; the extra increment
		// completes the 2-byte step. For example, bytes 0x10, 0x02 give 0x0210 = 528.
		device_mem_used = ((buf[offset + 1] & 0xff) << 8)
				| (buf[offset++] & 0xff);
		offset++;
		device_mem_free = ((buf[offset + 1] & 0xff) << 8)
				| (buf[offset++] & 0xff);
		offset++;
		System.arraycopy(buf, offset, device_reserve, 0, device_reserve.length);
		offset += device_reserve.length;
		SD_file_count = ((buf[offset + 1] & 0xff) << 8)
				| (buf[offset++] & 0xff);
		offset++;
		SD_overwrite_count = ((buf[offset + 1] & 0xff) << 8)
				| (buf[offset++] & 0xff);
		offset++;
		SD_reserve = (buf[offset + 3] & 0xff) << 24
				| (buf[offset + 2] & 0xff) << 16
				| (buf[offset + 1] & 0xff) << 8 | (buf[offset] & 0xff);
		offset += 4;
		System.arraycopy(buf, offset, net_lanIP, 0, 4);
		offset += net_lanIP.length;
		System.arraycopy(buf, offset, net_wanIP, 0, 4);
	}

	/**
	 * Returns the bytes before the first zero, decoded with the default charset; an empty array or
	 * a leading zero gives "".
	 */
	public static String bytesToString(byte[] buffer) {
		int nPos = 0;
		for (int i = 0; i < buffer.length && buffer[i] != 0; i++) {
			nPos = i + 1;
		}

		if (nPos == 0) {
			return "";
		}

		return new String(buffer, 0, nPos);
	}

	public static String ipToString(byte[] buffer) {
		String ipStr = "";
		for (int i = 0; i < buffer.length; i++) {
			int nIpV = 0x000000FF & buffer[i];
			if (i < (buffer.length - 1)) {
				ipStr = ipStr + nIpV + ".";
			} else {
				ipStr = ipStr + nIpV;
			}
		}

		return ipStr;
	}

	private void reset() {
		user_login = 0;
		user_active = 0;
		Arrays.fill(user_reserve, (byte) 0);
		Arrays.fill(device_reserve, (byte) 0);
		SD_file_count = 0;
		SD_overwrite_count = 0;
		SD_reserve = 0;
		Arrays.fill(net_lanIP, (byte) 0);
		Arrays.fill(net_wanIP, (byte) 0);
	}

	public int getUser_login() {
		return user_login;
	}

	public int getUser_active() {
		return user_active;
	}

	public int getSD_file_count() {
		return SD_file_count;
	}

	public int getSD_overwrite_count() {
		return SD_overwrite_count;
	}

	public String getNetLanIP() {
		return ipToString(net_lanIP);
	}

	public String getNetWanIP() {
		return ipToString(net_wanIP);
	}
}
