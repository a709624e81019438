package com.lorsatec.sdk.p2p.device.extend;

/**
 * The customer a device was built for, as the OV-series device info reports it (one byte, the
 * ordinal of these constants: 0 None, 1 Smartware).
 */
public enum CustomerNameEnum
{
	None,
	Smartware
}
