/*
 * Builds the 8-byte payloads that turn push notification on or off for a device and that query its
 * setting. It sends them through the P2PDev given to the constructor and keeps the last setting
 * parsed by setData. The getters return false and 0 until setData is called.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

public class EX_IOCTRL_APNS_SERVER_PUSH 
{
	public static final int SET_APNS_SERVER_PUSH_REQ 	= 69;
	public static final int SET_APNS_SERVER_PUSH_RESP 	= 70;
	
	public static final int GET_APNS_SERVER_PUSH_REQ 	= 71;
	public static final int GET_APNS_SERVER_PUSH_RESP 	= 72;
	
	private P2PDev m_curCamera = null;
	private boolean notifyEnable = false;
	private int language = 0;
	
	public EX_IOCTRL_APNS_SERVER_PUSH(P2PDev p2pdev) {
		m_curCamera = p2pdev;
	}
	
	public void setNotification(boolean enable, int locale)
	{
		DebugName.Debug(
			DebugName.NOTIFICATION_SETTING, 
			"setNotification", 
			"EX_IOCTRL_APNS_SERVER_PUSH", 
			"enable=" + 
			enable + 
			" locale=" + 
			locale);
		
		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		// Byte 0 carries the flag and byte 1 the locale cut to its low 8 bits; the other six bytes
		// stay zero.
		byts[0] = (byte) (enable ? 1:0);
		byts[1] = (byte) locale;
		
		m_curCamera.sendIOCtrl_outer(SET_APNS_SERVER_PUSH_REQ, byts, byts.length);
	}
	
	public int getNotification()
	{
		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		return m_curCamera.sendIOCtrl_outer(GET_APNS_SERVER_PUSH_REQ, byts, byts.length);
	}
	
	public void setData(byte[] byts)
	{
		// Any nonzero first byte counts as enabled; byte 1 is read as a signed byte, so 200 comes
		// back as -56.
		notifyEnable = (byts[0] == 0) ? false : true;
		language = byts[1];
	}
	
	public boolean getNotifyEnable()
	{
		return notifyEnable;
	}
	
	public int getNotificationLanguage()
	{
		return language;
	}
}
