package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The OV-series (sensor cam) GET_DEVINFO_RESP payload, DATA_LENGTH = 176 bytes. Multi-byte
 * numbers are little endian; text fields are NUL-padded.
 *
 * <pre>
 * model            : offset 0,   16 bytes, text
 * device type      : offset 16,  16 bytes, text (the product name, for example "SAPP-HS")
 * fw version       : offset 32,  4 bytes, digits lowest first: {9,3,6,0} is "0.6.3.9", int 639
 * mcu version      : offset 36,  4 bytes, same form as fw version
 * total            : offset 40,  4 bytes, SD card size in MB
 * free             : offset 44,  4 bytes, SD card free space in MB
 * width            : offset 48,  2 bytes, video width
 * height           : offset 50,  2 bytes, video height
 * framerate        : offset 52,  1 byte, frames per second
 * resolution       : offset 53,  1 byte
 * brightness       : offset 54,  1 byte, 0-255
 * record cycle     : offset 55,  1 byte, seconds
 * record mode      : offset 56,  1 byte
 * sensor frequency : offset 57,  1 byte (environment mode, from 1)
 * saving time      : offset 58,  1 byte, power saving time in seconds
 * battery mode     : offset 59,  1 byte (0 battery powered)
 * battery volume   : offset 60,  1 byte, percent
 * notify enable    : offset 61,  1 byte (1 on)
 * motion detect    : offset 62,  1 byte (1 on)
 * white light      : offset 63,  1 byte (1 on, night mode)
 * sdcard overwrite : offset 64,  1 byte (1 on)
 * wifi wake up     : offset 65,  1 byte (1 on, remote access)
 * doorbell track   : offset 66,  1 byte (from 1)
 * doorbell volume  : offset 67,  1 byte
 * relay trigger    : offset 68,  3 bytes, seconds (lock 1, lock 2, doorbell)
 * customer name    : offset 71,  1 byte, CustomerNameEnum ordinal
 * mac              : offset 72,  6 bytes
 * reserved         : offset 78,  2 bytes
 * ssid             : offset 80,  32 bytes, text
 * password         : offset 112, 64 bytes, text
 * </pre>
 */
public class Ex_IOCTRLSensorCamDeviceInfoResp
{
	public final static int DATA_LENGTH = 176;

	byte[] model = new byte[16];
	byte[] device_type = new byte[16];
	byte[] fw_version = new byte[4];
	byte[] mcu_version = new byte[4];
	long total = 0;
	long free = 0;
	int width = 0;
	int height = 0;
	int framerate = 0;
	int resolution = 0;
	int brightness = 0;
	int rec_cycle = 0;
	int record_mode = 0;
	int sensor_frequency = 0;
	int saving_time = 0;
	int battery_mode = 0;
	int battery_volume = 0;
	int notify_enable = 0;
	int motion_detect = 0;
	int white_light = 0;
	int sdcard_overwrite = 0;
	int wifi_wakeup = 0;
	int doorbell_track = 0;
	int doorbell_volume = 0;
	int[] relay_trigger = new int[3];
	int customer_name = 0;
	byte[] mac = new byte[6];
	byte[] ssid = new byte[32];
	byte[] password = new byte[64];

	public Ex_IOCTRLSensorCamDeviceInfoResp()
	{
		this.reset();
	}

	/**
	 * Reads DATA_LENGTH bytes from offset. Null or short input clears every field instead.
	 */
	public void setData(byte[] byts, int offset)
	{
		if(null == byts || byts.length - offset < DATA_LENGTH)
		{
			this.reset();
			return;
		}

		System.arraycopy(byts, offset, this.model, 0, 16);
		System.arraycopy(byts, offset + 16, this.device_type, 0, 16);
		System.arraycopy(byts, offset + 32, this.fw_version, 0, 4);
		System.arraycopy(byts, offset + 36, this.mcu_version, 0, 4);

		this.total = Packet.byteArrayToInt_Little(byts, offset + 40) & 0xFFFFFFFFL;
		this.free = Packet.byteArrayToInt_Little(byts, offset + 44) & 0xFFFFFFFFL;
		this.width = (byts[offset + 48] & 0xFF) | ((byts[offset + 49] & 0xFF) << 8);
		this.height = (byts[offset + 50] & 0xFF) | ((byts[offset + 51] & 0xFF) << 8);

		this.framerate = byts[offset + 52] & 0xFF;
		this.resolution = byts[offset + 53] & 0xFF;
		this.brightness = byts[offset + 54] & 0xFF;
		this.rec_cycle = byts[offset + 55] & 0xFF;
		this.record_mode = byts[offset + 56] & 0xFF;
		this.sensor_frequency = byts[offset + 57] & 0xFF;
		this.saving_time = byts[offset + 58] & 0xFF;
		this.battery_mode = byts[offset + 59] & 0xFF;
		this.battery_volume = byts[offset + 60] & 0xFF;
		this.notify_enable = byts[offset + 61] & 0xFF;
		this.motion_detect = byts[offset + 62] & 0xFF;
		this.white_light = byts[offset + 63] & 0xFF;
		this.sdcard_overwrite = byts[offset + 64] & 0xFF;
		this.wifi_wakeup = byts[offset + 65] & 0xFF;
		this.doorbell_track = byts[offset + 66] & 0xFF;
		this.doorbell_volume = byts[offset + 67] & 0xFF;
		for(int i = 0; i < 3; i++)
		{
			this.relay_trigger[i] = byts[offset + 68 + i] & 0xFF;
		}
		this.customer_name = byts[offset + 71] & 0xFF;

		System.arraycopy(byts, offset + 72, this.mac, 0, 6);
		System.arraycopy(byts, offset + 80, this.ssid, 0, 32);
		System.arraycopy(byts, offset + 112, this.password, 0, 64);
	}

	private void reset()
	{
		java.util.Arrays.fill(this.model, (byte)0);
		java.util.Arrays.fill(this.device_type, (byte)0);
		java.util.Arrays.fill(this.fw_version, (byte)0);
		java.util.Arrays.fill(this.mcu_version, (byte)0);
		this.total = 0;
		this.free = 0;
		this.width = 0;
		this.height = 0;
		this.framerate = 0;
		this.resolution = 0;
		this.brightness = 0;
		this.rec_cycle = 0;
		this.record_mode = 0;
		this.sensor_frequency = 0;
		this.saving_time = 0;
		this.battery_mode = 0;
		this.battery_volume = 0;
		this.notify_enable = 0;
		this.motion_detect = 0;
		this.white_light = 0;
		this.sdcard_overwrite = 0;
		this.wifi_wakeup = 0;
		this.doorbell_track = 0;
		this.doorbell_volume = 0;
		java.util.Arrays.fill(this.relay_trigger, 0);
		this.customer_name = 0;
		java.util.Arrays.fill(this.mac, (byte)0);
		java.util.Arrays.fill(this.ssid, (byte)0);
		java.util.Arrays.fill(this.password, (byte)0);
	}

	/**
	 * {d0,d1,d2,d3} gives d3*1000 + d2*100 + d1*10 + d0.
	 */
	private static int versionToInt(byte[] byts)
	{
		return ((byts[3] & 0xFF) * 1000) + ((byts[2] & 0xFF) * 100) + ((byts[1] & 0xFF) * 10) + (byts[0] & 0xFF);
	}

	public String getModel()
	{
		return Packet.getString(this.model);
	}

	public String getDeviceType()
	{
		return Packet.getString(this.device_type);
	}

	public String getFWVersion()
	{
		return Ex_IOCTRLDeviceInfoResp.fwverToString(this.fw_version);
	}

	public int getFWVersionInt()
	{
		return versionToInt(this.fw_version);
	}

	public String getMcuVersion()
	{
		return Ex_IOCTRLDeviceInfoResp.fwverToString(this.mcu_version);
	}

	public int getMcuVersionInt()
	{
		return versionToInt(this.mcu_version);
	}

	public long getTotal()
	{
		return this.total;
	}

	public long getFree()
	{
		return this.free;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public int getFramerate()
	{
		return this.framerate;
	}

	public int getResolution()
	{
		return this.resolution;
	}

	public int getBrightness()
	{
		return this.brightness;
	}

	public int getRecCycle()
	{
		return this.rec_cycle;
	}

	public int getRecordMode()
	{
		return this.record_mode;
	}

	public int getSensorFrequency()
	{
		return this.sensor_frequency;
	}

	public int getSavingTime()
	{
		return this.saving_time;
	}

	public int getBatteryMode()
	{
		return this.battery_mode;
	}

	public int getBatteryVolume()
	{
		return this.battery_volume;
	}

	public boolean isNotifyEnable()
	{
		return (this.notify_enable == 1);
	}

	public boolean isMotionDetect()
	{
		return (this.motion_detect == 1);
	}

	public boolean isWhiteLightEnabled()
	{
		return (this.white_light == 1);
	}

	public boolean isSdcardOverwrite()
	{
		return (this.sdcard_overwrite == 1);
	}

	public boolean getWifiWakeUpSwitch()
	{
		return (this.wifi_wakeup == 1);
	}

	public int getDoorBellTrack()
	{
		return this.doorbell_track;
	}

	public int getDoorBellVolume()
	{
		return this.doorbell_volume;
	}

	/**
	 * index 0 lock 1, 1 lock 2, 2 doorbell.
	 */
	public int getRelayTrigger(int index)
	{
		return this.relay_trigger[index];
	}

	/**
	 * An ordinal with no constant gives None.
	 */
	public CustomerNameEnum getCustomerName()
	{
		CustomerNameEnum[] names = CustomerNameEnum.values();
		if(this.customer_name < names.length)
		{
			return names[this.customer_name];
		}
		return CustomerNameEnum.None;
	}

	/**
	 * The MAC in lower-case hex with colons, for example "00:1a:2b:3c:4d:5e".
	 */
	public String getLowerMac()
	{
		StringBuilder str = new StringBuilder();
		for(int i = 0; i < this.mac.length; i++)
		{
			if(i > 0)
			{
				str.append(':');
			}
			str.append(String.format(java.util.Locale.US, "%02x", this.mac[i] & 0xFF));
		}
		return str.toString();
	}

	public String getSsid()
	{
		return Packet.getString(this.ssid);
	}

	public String getPassword()
	{
		return Packet.getString(this.password);
	}
}
