/*
 * Parses a 128-byte network report into WAN, LAN and WLAN addresses, MAC text, location, link
 * state and signal level, and formats them as strings through Packet helpers. Parsing happens once
 * in the constructor, and the WLAN values are logged right after.
 */
package com.lorsatec.sdk.p2p.device.extend;

import android.util.Log;

import com.lorsatec.sdk.general.Packet;

public class Ex_IOCTRLNetworkExtendInfo {

	private byte[] wanIp;// int32 wan_ip; // IP地址(网络字节序)

	private byte[] location;// char location[64]; // 摄像机位置(sensor)

	private byte[] lanIp;// int32 ip; // IP地址(网络字节序)

	private byte[] lanMac;// byte mac[20]; // 接口的MAC地址
	private byte[] wlanIp;// int32 ip; // IP地址(网络字节序)
	private byte[] wlanMac;// byte mac[20]; // 接口的MAC地址
	private int link; // LINK状态。0：没有连接，1：已经连接。(void)- 本字段对于WAN接口无效。
	private int level; // 信号强度。0-100。(void)- 本字段对于WAN接口和有线接口无效
	
	private int pos = 0;
	
	
	public final static int LEN_HEAD = 128;
	
	public Ex_IOCTRLNetworkExtendInfo(byte[] buf) {
		// A shorter buffer leaves every array field null and both ints 0.
		if(buf.length<LEN_HEAD){
			return;
		}
		setData(buf);
		Log.i(Ex_IOCTRLNetworkExtendInfo.class.getSimpleName(), "wlan IP:"+getWlanIP()+" MAC:"+getWlanMac()+" RSSI:"+getLevel());
	}

	private void setData(byte[] buf) {
		// pos must restart at 0 because arrCopy advances it. Offsets are WAN 0, location 4, LAN IP
		// 68, LAN MAC 72, WLAN IP 92, WLAN MAC 96, link 116 and level 120, so 124 of the 128 bytes
		// are used.
		pos = 0;
		wanIp = arrCopy(buf, 0, 4);
		location = arrCopy(buf, pos, 64);
		lanIp = arrCopy(buf, pos, 4);
		lanMac = arrCopy(buf, pos, 20);
		wlanIp = arrCopy(buf, pos, 4);
		wlanMac = arrCopy(buf, pos, 20);
		link = Packet.byteArrayToInt_Little(buf, pos);
		pos += 4;
		level = Packet.byteArrayToInt_Little(buf, pos);
	}

	// copies len bytes from start and advances the read position
	private byte[] arrCopy(byte[] buf, int start, int len) {
		byte[] arr = new byte[len];
		// If the range check fails, the array stays zero-filled, but pos still advances so later
		// fields keep their fixed offsets.
		if (buf.length + 1 >= start + len) {
			System.arraycopy(buf, start, arr, 0, len);
		}
		pos += len;
		return arr;
	}

	public String getWanIP() {
		return Packet.getIpAddress(wanIp);
	}
	
	public String getLocation(){
		return Packet.getString(location);
	}
	
	public String getLanIP() {
		return Packet.getIpAddress(lanIp);
	}
	
	public String getLanMac() {
		return Packet.getString(lanMac).toUpperCase();
	}

	public String getWlanIP() {
		return Packet.getIpAddress(wlanIp);
	}

	public String getWlanMac() {
		return Packet.getString(wlanMac).toUpperCase();
	}

	public String getLink() {
		return link+"";
	}

	public String getLevel() {
		return level + " %";
	}

	public String getRSSI() {
		// Shifts the level down by 110, so a level of 60 yields "-50dBm".
		return (level - 110) + "dBm";
	}
	
	
}
