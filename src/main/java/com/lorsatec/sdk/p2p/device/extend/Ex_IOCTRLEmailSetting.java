/*
 * Holds a camera's SMTP alert settings and converts them to and from a fixed 264-byte
 * little-endian record sent over device IO control commands. setData(byte[], int) decodes a reply
 * buffer, and the six-argument setData stores values typed by a user. getBytes re-encodes the
 * current fields, and setEmailArmInfomation sends that record with SET_EMAIL_REQ through the
 * camera given to the constructor. fetchEmailInfo only sends GET_EMAIL_REQ and reads no reply
 * itself.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;

public class Ex_IOCTRLEmailSetting {
	private P2PDev m_curCamera;

	/**
	 * Record size is server 64 + port 4 + SSL flag 1 + reserve 3 + username 80 + password 32 +
	 * receiver 80 = 264 bytes.
	 */
	public static final int LEN_HEAD = 264;

	public static final int SET_EMAIL_REQ = 43;
	public static final int SET_EMAIL_RESP = 44;
	public static final int GET_EMAIL_REQ = 45;
	public static final int GET_EMAIL_RESP = 46;

	// char smtp_svr[64]; // SMTP邮件服务器
	String smtp_svr = "";
	// int smtp_port; // SMTP邮件服务器端口，默认为25
	int smtp_port = 25;
	// unsigned char bSSL; // 是否使用安全连接， 0：否， 1：是
	byte bSSL = 0;
	// unsigned char reserve[3];
	// char username[80]; // SMTP服务器用户名(不需要加“@xxx.com”)
	String username = "";
	// char password[32]; // 登录密码
	String password = "";
	// char receiver_email[80];
	String receiver_email = "";

	public String getEmailSvr() {
		return smtp_svr;
	}

	public int getEmailSvrPort() {
		return smtp_port;
	}

	public boolean isSSL() {
		return bSSL == 0 ? false : true;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getRecverMail() {
		return receiver_email;
	}

	public Ex_IOCTRLEmailSetting(P2PDev cam) {
		m_curCamera = cam;
	}

	public void setData(byte[] data, int offset) {
		if (data == null || data.length < LEN_HEAD) {
			reset();
			return;
		}

		smtp_svr = bytesToString(data, offset, 64);
		offset += 64;

		smtp_port = Packet.byteArrayToInt_Little(data, offset);
		offset += 4;

		// A port of zero in the reply is treated as unset and replaced by 25, the same value reset
		// uses.
		if (smtp_port == 0) {
			smtp_port = 25;
		}
		bSSL = data[offset++];

		// Skips the three reserve bytes so that username starts at record offset 72.
		offset += 3;
		username = bytesToString(data, offset, 80);
		offset += 80;

		password = bytesToString(data, offset, 32);
		offset += 32;

		receiver_email = bytesToString(data, offset, 80);
	}

	public void setData(String svr, int port, boolean bSsl, String username,
			String pwd, String receiver) {
		smtp_svr = svr;
		smtp_port = port;
		bSSL = (byte) (bSsl ? 1 : 0);
		this.username = username;
		password = pwd;
		receiver_email = receiver;
	}

	/**
	 * Scans at most maxLength bytes from offset and stops at the first zero, so a field with no
	 * terminator yields all maxLength bytes; the result is decoded with the platform default
	 * charset. For example, "abc\0" in a 64-byte field gives "abc".
	 */
	public static String bytesToString(byte[] b, int offset, int maxLength) {
		int len = offset;
		for (int i = offset; i < offset + maxLength && b[i] != 0; i++, len++) {
		}

		if (len == offset) {
			return "";
		}

		return new String(b, offset, len - offset);
	}

	public void reset() {
		smtp_svr = "";
		smtp_port = 25;
		bSSL = 0;
		username = "";
		password = "";
		receiver_email = "";
	}

	/**
	 * Sends an 8-byte all-zero payload through the given device rather than m_curCamera, then
	 * blocks the calling thread for 200 ms; an interrupt is printed and not rethrown.
	 */
	public void fetchEmailInfo(P2PDev cam) {
		if (cam != null) {
			byte[] tmp = new byte[8];
			Arrays.fill(tmp, (byte) 0);

			cam.sendIOCtrl_outer(GET_EMAIL_REQ, tmp, tmp.length);
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setEmailArmInfomation() {
		if (m_curCamera == null) {
			return;
		}

		byte[] data = getBytes();
		m_curCamera.sendIOCtrl_outer(SET_EMAIL_REQ, data, data.length);
	}

	public byte[] getBytes() {
		byte[] req = new byte[LEN_HEAD];
		int len = 0;

		Arrays.fill(req, (byte) 0);

		byte[] svr = smtp_svr.getBytes();
		// Copies at most 63 bytes so byte 63 stays zero and the string is always terminated; a
		// longer value is cut without notice. Username, password and receiver follow the same rule
		// with 79, 31 and 79 bytes.
		len = svr.length <= 63 ? svr.length : 63;
		System.arraycopy(svr, 0, req, 0, len);

		byte[] port = Packet.intToByteArray_Little(smtp_port);
		len = 4;
		System.arraycopy(port, 0, req, 64, len);

		// Bytes 69 to 71 are the reserve and stay zero from the fill above.
		req[68] = bSSL;

		// reserve3

		byte[] user = username.getBytes();
		len = user.length <= 79 ? user.length : 79;
		// Username goes at 72, password at 152 (72 + 80) and receiver at 184 (152 + 32), which are
		// the offsets setData reads.
		System.arraycopy(user, 0, req, 72, len);

		byte[] pwd = password.getBytes();
		len = pwd.length <= 31 ? pwd.length : 31;
		System.arraycopy(pwd, 0, req, 72 + 80, len);

		byte[] recv = receiver_email.getBytes();
		len = recv.length <= 79 ? recv.length : 79;
		System.arraycopy(recv, 0, req, 72 + 80 + 32, len);

		return req;
	}

}
