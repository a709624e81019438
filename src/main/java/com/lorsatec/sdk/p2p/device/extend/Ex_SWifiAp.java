package com.lorsatec.sdk.p2p.device.extend;

/**
 * Class-Name: Ex_SWifiAp
 * 
 * this class is used to represent a SWifiAp information
 * contains ssid, signal, status information of the WiFi AP
 * 
 *
 */
public class Ex_SWifiAp {
	public byte ssid[];/*!< SSID of WIFI */
	public byte mode;  /*!< mode */
	public byte enctype;/*!< encryption type */
	public byte signal; /*!< receive signal strength */
	public byte status;	/*!< connection status */
	
	/**
	 * Constructor of this <code>Ex_SWifiAp</code> class
	 * 
	 * @param ssid <code>byte[]</code> <br/> 
	 * the ssid to be set
	 *  
	 * @param mode <code>byte</code> <br/> 
	 * the mode to be set
	 * 
	 * @param enctype <code>byte</code> <br/> 
	 * the enctype to be set
	 * 
	 * @param signal <code>byte</code> <br/> 
	 * the signal to be set
	 * 
	 * @param status <code>byte</code> <br/> 
	 * the status to be set
	 */
	public Ex_SWifiAp(byte ssid[], byte mode, byte enctype, byte signal, byte status) {
		// The SSID is zero-padded to 32 bytes. An input longer than 32 bytes makes the copy throw.
		this.ssid = new byte[32];
		System.arraycopy(ssid, 0, this.ssid, 0, ssid.length);			
		this.mode = mode;
		this.enctype = enctype;
		this.signal = signal;
		this.status = status;		
	}
	
	/**
	 * Constructor of this class
	 * 
	 * @param data <code>byte[]</code> <br/>
	 * used to set the value of the fields of the class
	 * note that the structure of the data should be same as SWifiAp
	 */
	public Ex_SWifiAp(byte data[]) {
		// Layout: the SSID is in bytes 0-31, then mode, enctype, signal and status at 32-35. data
		// needs at least 36 bytes, which is the size getTotalSize returns.
		this.ssid = new byte[32];
		System.arraycopy(data, 0, this.ssid, 0, this.ssid.length);
		this.mode = data[32];
		this.enctype = data[33];
		this.signal = data[34];
		this.status = data[35];		
	}
	
	/**
	 * function to get the total size of this class
	 * Size in bytes 
	 * 
	 * @return <code>int</code> <br/>
	 * the size of this class in bytes
	 */
	public static int getTotalSize() {
		return 36;		
	}
}
