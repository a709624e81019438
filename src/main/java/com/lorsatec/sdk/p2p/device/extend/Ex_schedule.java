package com.lorsatec.sdk.p2p.device.extend;

/**
 * A time of day in a lighting schedule, 2 bytes in Ex_IOCTRL_LIGHTING: hour (0-23), then minute.
 */
public class Ex_schedule
{
	public int hour = 0;
	public int minute = 0;
}
