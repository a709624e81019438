/*
 * Parses a device info reply into model, vendor, firmware version, API version, storage totals, SD
 * card status and an upgrade flag. Where the remote and MCU versions sit depends on the reply
 * length. setData fills the fields, and the getters turn the byte arrays into text with
 * bytesToString or fwverToString. The firmware checks treat the last of the 4 version bytes as the
 * most significant part.
 */
package com.lorsatec.sdk.p2p.device.extend;

import android.util.Log;

public class Ex_IOCTRLDeviceInfoResp {
	
	public static final int SDCARD_STATUS_NORMAL 	= 0x00;
	
	public static final int SDCARD_STATUS_BUSY 		= 0x20;
	public static final int SDCARD_STATUS_SLOW 		= 0x40;
	
	public static final int SDCARD_STATUS_NOCARD 	= 0x30;
	public static final int SDCARD_STATUS_ERROR 	= 0xF0;
	
	byte[] model;
	byte[] vendor;
	byte[] fw_version;
	int api_version;
	long total;
	long free;
	
	int sd_card_status;
	int need_upgrade;
	byte[] remote_version;
	byte[] padding;
	byte[] MCU_version;        /* 16  byte */
	byte[] reserved;
	
	public Ex_IOCTRLDeviceInfoResp() {
		this.model = new byte[16];
		this.vendor = new byte[16];
		this.fw_version = new byte[4];
		this.api_version = 0;
		this.total = 0;
		this.free = 0;
		
		this.sd_card_status = 0;
		this.need_upgrade = 0;
		this.remote_version = new byte[4];
		this.padding = new byte[2];
		this.MCU_version = new byte[16];
		this.reserved = new byte[16];
		
		this.reset();
	}
	
	/**
	 * Reads up to the first zero byte, or the whole array if there is none, and decodes with the
	 * platform default charset; a leading zero gives "".
	 */
	public static String bytesToString(byte[] byts)
	{
		int i = 0;
		
		for(i = 0; i < byts.length; i++)
		{
			if(byts[i] == 0)
				break;
		}

		if(i == 0)
		{
			return "";
		}
		
		return new String(byts, 0, i);
	}
	
	public void setData(byte[] byts, int offset)
	{
		// The check uses the whole array length and does not count offset.
		if(null == byts || byts.length < Ex_IOCTRLDeviceInfoResp.DATA_LENGTH_MINIMUM)
		{
			this.reset();
			return;
		}
		
		int curIndex = offset;
		
		// With offset 0 the layout is model 0-15, vendor 16-31, firmware 32-35, API 36-39, total
		// 40-43, free 44-47, SD status 48 and upgrade flag 49.
		System.arraycopy(byts, curIndex , this.model, 0, 16);
		curIndex +=16;
		
		System.arraycopy(byts, curIndex, this.vendor, 0, 16);
		curIndex +=16;
		
		System.arraycopy(byts, curIndex, this.fw_version, 0, 4);
		curIndex +=4;
		
		// Little-endian: bytes 01 00 00 00 give 1, and 00 01 00 00 give 256.
		this.api_version = (int)((byts[curIndex+3] & 0xFF) << 24) 
							| ((byts[curIndex+2] & 0xFF) << 16) 
							| ((byts[curIndex+1] & 0xFF) << 8) 
							| (byts[curIndex] & 0xFF);
		
		curIndex +=4;
		
		this.total = (long)((byts[curIndex+3] & 0xFF) << 24) 
							| ((byts[curIndex+2] & 0xFF) << 16) 
							| ((byts[curIndex+1] & 0xFF) << 8) 
							| (byts[curIndex] & 0xFF);
		
		curIndex +=4;
		
		this.free = (long)((byts[curIndex+3] & 0xFF) << 24) 
							| ((byts[curIndex+2] & 0xFF) << 16) 
							| ((byts[curIndex+1] & 0xFF) << 8) 
							| (byts[curIndex] & 0xFF);
		
		curIndex +=4;
		
		this.sd_card_status = (int)(byts[curIndex] & 0xFF);
		curIndex++;
		
		this.need_upgrade = (int)(byts[curIndex] & 0xFF);
		curIndex++;
		
		// The reply length picks the tail layout; any length other than 56 or 88 leaves the remote
		// version, MCU version and showMCU_Version as they were.
		switch(byts.length)
		{
			case Ex_IOCTRLDeviceInfoResp.DATA_LENGTH_MINIMUM:
			{
				// At 56 bytes the two padding bytes at 50-51 are skipped, and the remote version
				// fills 52-55, the last bytes of the minimum reply.
				System.arraycopy(byts, curIndex + 2, this.remote_version, 0, 4);
				this.showMCU_Version = false;
				break;
			}
			
			case DATA_LENGTH:
			{
				// At 88 bytes padding is 50-51, the remote version 52-55 and the MCU version
				// 56-71; the last 16 reserved bytes are not copied.
				System.arraycopy(byts, curIndex, this.padding, 0, 2);
				curIndex +=2;
				
				System.arraycopy(byts, curIndex, this.remote_version, 0, 4);
				curIndex +=4;
											
				System.arraycopy(byts, curIndex, this.MCU_version, 0, 16);
				
				showMCU_Version = true;
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
	
	public static String fwverToString(byte[] byts)
	{
		String str = "";
		
		int i, digit;
		
		for(i = (byts.length - 1); i >= 0; i--)
		{
			digit = (int)(byts[i] & 0xFF);
			if(i >= 1)
			{
				str += (digit + ".");
			}
			else
			{
				str += digit;
			}
		}
		
		return str;
	}

	public static boolean FirmwareIsNew(byte[] byts){

        int firstDigit = 0;
        if(byts.length >= 1) {
            // The last byte is the leading version part, so {0,0,0,1} counts as new and {9,9,9,0}
            // does not.
            firstDigit = byts[byts.length - 1] & 0xFF;
            Log.v("firmware version first bit", String.valueOf(firstDigit));
        }
		return firstDigit >= 1;

	}

	public static boolean FirmwareIsSupportMultiHD(byte[] byts){

		int firstDigit = 0;
		if(byts.length == 4) {
			// Example: {7,3,0,1} gives 1*1000 + 0*100 + 3*10 + 7 = 1037, the lowest value that
			// passes; any length other than 4 leaves 0 and returns false.
			firstDigit = ((byts[3] & 0xFF) * 1000) + ((byts[2] & 0xFF) * 100) + ((byts[1] & 0xFF) * 10) + (byts[0] & 0xFF);
			Log.v("firmware version first bit", String.valueOf(firstDigit));
		}
		return firstDigit >= 1037; //此版本才开启MultiHD

	}

	/**
	 * Clears only the first six fields; SD status, upgrade flag, remote version and MCU version
	 * keep their values.
	 */
	protected void reset()
	{
		java.util.Arrays.fill(this.model, (byte)0);
		java.util.Arrays.fill(this.vendor, (byte)0);
		java.util.Arrays.fill(this.fw_version, (byte)0);
		this.api_version = 0;
		this.total = 0;
		this.free = 0;
	}
	
	public String getModel()
	{
		return Ex_IOCTRLDeviceInfoResp.bytesToString(this.model);
	}
	
	public String getVendor()
	{
		return Ex_IOCTRLDeviceInfoResp.bytesToString(this.vendor);
	}
	
	public String getMCU_Version()
	{
		return Ex_IOCTRLDeviceInfoResp.bytesToString(this.MCU_version);
	}
	
	
	public String getFWVersion()
	{
		return Ex_IOCTRLDeviceInfoResp.fwverToString(this.fw_version);
	}

    public FWVersion getFWVersionObj() {
        return FWVersion.create(true, this.fw_version);
    }

	public boolean getIsNewFirmware(){
		return Ex_IOCTRLDeviceInfoResp.FirmwareIsNew(this.fw_version);
	}

	public boolean getIsSupportMultiHD(){
		return Ex_IOCTRLDeviceInfoResp.FirmwareIsSupportMultiHD(this.fw_version);
	}
	
	public int getAPIVersion()
	{
		return this.api_version;
	}
	
	public long getTotal()
	{
		return this.total;
	}
	
	
	public long getFree()
	{
		return this.free;
	}
	
	public int getSdCardStatus()
	{
		return this.sd_card_status;
	}
	
	public boolean firmwareNeedUpgrade()
	{
		return (this.need_upgrade == 1);
	}
	
	public String getServerFwVersion()
	{
		return Ex_IOCTRLDeviceInfoResp.fwverToString(this.remote_version);
	}
	
	/**
	 * Length of a reply without an MCU version: the 50 bytes up to the upgrade flag, plus 2
	 * padding bytes and the 4-byte remote version.
	 */
	public final static int DATA_LENGTH_MINIMUM = 56;

	/**
	 * 16 + 16 + 4 + 4 + 4 + 4 + 1 + 1 + 2 + 4 + 16 + 16 = 88 
	 */
	public final int DATA_LENGTH 				= 16 + 16 + 4 + 4 + 4 + 4 + 1 + 1 + 2 + 4 + 16 + 16;
	
	/**
	 * setData sets this to true for an 88-byte reply and to false for a 56-byte one.
	 */
	public boolean showMCU_Version = false;
	public boolean showMCU_Version(){
		return showMCU_Version;
	}

	
}
