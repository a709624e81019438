/*
 * Tracks a camera's motion-detection mode as a raw code and translates between that code and a
 * spinner position whose meaning depends on which detection kinds the device parameters report.
 * fetchMotionDetect sends GETDETECTMODE_REQ, and setData decodes a reply into sensitivity.
 * getMotionDetectPos turns the cached code into a position, and setMotionDetect goes the other way
 * and sends SETDETECTMODE_REQ. In both directions the mode code sits at payload offset 4 of an
 * 8-byte record.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;

/**
 * 移动侦测设置
 * 
 */
public class Ex_IOCTRLGetMotionDetectResp {
	// nSensitivity = 0 关闭
	// nSensitivity = 1 PIR
	// nSensitivity = 3 软件比较
	// nSensitivity = 11 IPD

	private int spin_pos = 0;
	private int off = 0;
	private int pir = 1;
	private int software = 3;
	private int ipd = 11;

	int sensitivity = 0;
	private P2PDev m_curCamera = null;
	public final static int LEN_HEAD = 8;

	public final static int SETDETECTMODE_REQ = 0x41;
	public final static int SETDETECTMODE_RESP = 0x42;
	public final static int GETDETECTMODE_REQ = 0x43; // struct SDetectMode
	public final static int GETDETECTMODE_RESP = 0x44;

	public Ex_IOCTRLGetMotionDetectResp(P2PDev dev) {
		m_curCamera = dev;
	}

	public void setData(byte[] buf, int offset) {
		if (buf == null || buf.length < LEN_HEAD) {
			reset();
			return;
		}

		offset += 4;
		// Reads a little-endian 32-bit int from bytes offset+4 to offset+7; the first four bytes
		// are skipped.
		sensitivity = (buf[offset + 3] & 255) << 24
				| (buf[offset + 2] & 255) << 16 | (buf[offset + 1] & 255) << 8
				| buf[offset + 0] & 255;
	}

	private void reset() {
		sensitivity = 0;
	}

	public void fetchMotionDetect() {
		DebugName.Debug(DebugName.DETECT_MODE, "fetchMotionDetect",
				"Ex_IOCTRLGetMotionDetectResp", "m_curCamera=" + m_curCamera);
		if (m_curCamera != null) {
			byte[] tmp = new byte[8];
			Arrays.fill(tmp, (byte) 0);
			m_curCamera.sendIOCtrl_outer(GETDETECTMODE_REQ, tmp, tmp.length);
			DebugName.Debug(DebugName.DETECT_MODE, "fetchMotionDetect",
					"Ex_IOCTRLGetMotionDetectResp", "GETDETECTMODE_REQ");
		}
	}

	public int getMotionDetectPos() {
		int nValue = getSensitivity();
		DebugName.Debug(DebugName.DETECT_MODE, "getMotionDetectPos",
				"Ex_IOCTRLGetMotionDetectResp", "nValue=" + nValue);
		// Capability cases are tested in order: software and PIR (off, PIR and software as 0, 1,
		// 2), PIR only (0, 1), software with IPD but no PIR (off, software and IPD as 0, 1, 2),
		// then software only (0, 1). The IPD case must stay before the software-only case, because
		// its condition also satisfies that one. m_curCamera must be non-null here.
		if (m_curCamera.getParam().isSupportSwMotionDetect()
				&& m_curCamera.getParam().isSupportPirMotionDetect()) {
			if (nValue == off) {
				spin_pos = 0;
			} else if (nValue == pir) {
				spin_pos = 1;
			} else if (nValue == software) {
				spin_pos = 2;
			}
		} else if (!m_curCamera.getParam().isSupportSwMotionDetect()
				&& m_curCamera.getParam().isSupportPirMotionDetect()) {
			if (nValue == off) {
				spin_pos = 0;
			} else if (nValue == pir) {
				spin_pos = 1;
			}

		} else if (m_curCamera.getParam().isSupportSwMotionDetect()
				&& !m_curCamera.getParam().isSupportPirMotionDetect()
				&& m_curCamera.getParam().isSupportIpdMotionDetect()) {
			if (nValue == off) {
				spin_pos = 0;
			} else if (nValue == software) {
				spin_pos = 1;
			} else if (nValue == ipd) {
				spin_pos = 2;
			}

		} else if (m_curCamera.getParam().isSupportSwMotionDetect()
				&& !m_curCamera.getParam().isSupportPirMotionDetect()) {
			if (nValue == off) {
				spin_pos = 0;
			} else if (nValue == software) {
				spin_pos = 1;
			}

		}

		return spin_pos;
	}

	public void setMotionDetect(int pos) {
		byte[] tmp = new byte[8];
		Arrays.fill(tmp, (byte) 0);
		// Does the inverse of getMotionDetectPos for the same capability cases, and any position
		// not listed maps to off. For example, with software and IPD but no PIR, pos 2 writes 11
		// to byte 4. sensitivity is updated before sending, so the getters reflect the request
		// without waiting for a reply.
		if (m_curCamera.getParam().isSupportSwMotionDetect()
				&& m_curCamera.getParam().isSupportPirMotionDetect()) {
			if (pos == 2) {
				tmp[4] = (byte) software;
				sensitivity = software;
			} else if (pos == 1) {
				tmp[4] = (byte) pir;
				sensitivity = pir;
			} else {
				tmp[4] = (byte) off;
				sensitivity = off;
			}
		} else if (!m_curCamera.getParam().isSupportSwMotionDetect()
				&& m_curCamera.getParam().isSupportPirMotionDetect()) {
			if (pos == 1) {
				tmp[4] = (byte) pir;
				sensitivity = pir;
			} else {
				tmp[4] = (byte) off;
				sensitivity = off;
			}

		} else if (m_curCamera.getParam().isSupportSwMotionDetect()
				&& !m_curCamera.getParam().isSupportPirMotionDetect()
				&& m_curCamera.getParam().isSupportIpdMotionDetect()) {
			if (pos == 2) {
				tmp[4] = (byte) ipd;
				sensitivity = ipd;
			} else if (pos == 1) {
				tmp[4] = (byte) software;
				sensitivity = software;
			} else {
				tmp[4] = (byte) off;
				sensitivity = off;
			}

		} else if (m_curCamera.getParam().isSupportSwMotionDetect()
				&& !m_curCamera.getParam().isSupportPirMotionDetect()) {
			if (pos == 1) {
				tmp[4] = (byte) software;
				sensitivity = software;
			} else {
				tmp[4] = (byte) off;
				sensitivity = off;
			}

		}

		// If no capability case matched, the request is still sent with all eight bytes zero and
		// sensitivity is left unchanged.
		DebugName.Debug(DebugName.DETECT_MODE, "setMotionDetect",
				"Ex_IOCTRLGetMotionDetectResp", "req=" + Arrays.toString(tmp));
		m_curCamera.sendIOCtrl_outer(SETDETECTMODE_REQ, tmp, tmp.length);
	}

	/**
	 * 是否是软件移动侦测
	 * 
	 * @return
	 */
	public boolean isSoftwareMode() {
		// Compares the cached code, so the result reflects the last reply or the last
		// setMotionDetect call.
		return getSensitivity() == software;
	}

	/**
	 * 获取灵敏度的值
	 * 
	 * @return
	 */
	public int getSensitivity() {
		return sensitivity;
	}
}
