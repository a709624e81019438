/*
 * Reads the seven flag bytes of a reply buffer, where any nonzero byte means true.
 */
package com.lorsatec.sdk.p2p.device.extend;

public class Ex_IOCTRLOnOffValue {

	boolean bEmailAlert = false;
	// 预留
	boolean bEventNotify = false;

	boolean bAutoDelRec = false;
	boolean bSoftAP = false;
	boolean bWiFiCtrl = false;

	public final static int LEN_HEAD = 8;

	public Ex_IOCTRLOnOffValue(byte[] buf, int offset) {
		// Byte layout is 0 email, 1 event, 3 auto delete, 4 soft AP and 6 Wi-Fi control, with
		// bytes 2 and 5 skipped; buf must hold at least offset + 7 bytes.
		bEmailAlert = buf[offset++] == 0 ? false : true;
		bEventNotify = buf[offset++] == 0 ? false : true;
		offset+=1;
		bAutoDelRec = buf[offset++] == 0 ? false : true;
		bSoftAP = buf[offset++] == 0 ? false : true;
		offset+=1;
		bWiFiCtrl = buf[offset++] == 0 ? false : true;
	}

	public boolean isEmailAlert() {
		return bEmailAlert;
	}

	public boolean isEventNotify() {
		return bEventNotify;
	}

	public boolean isAutoDelRec() {
		return bAutoDelRec;
	}

	public boolean isSoftAP() {
		return bSoftAP;
	}

	public boolean isWiFiCtrl() {
		return bWiFiCtrl;
	}

}
