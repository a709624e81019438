package com.lorsatec.sdk.p2p.device.extend;

/**
 * The lighting control payload (sent with command 208), 8 bytes:
 *
 * <pre>
 * auto mode     : offset 0, 1 byte (0 follows the schedule)
 * on hour       : offset 1, 1 byte
 * on minute     : offset 2, 1 byte
 * off hour      : offset 3, 1 byte
 * off minute    : offset 4, 1 byte
 * reserved      : offset 5, 3 bytes
 * </pre>
 */
public class Ex_IOCTRL_LIGHTING
{
	public static final int LEN_HEAD = 8;

	private int autoMode = 0;
	private Ex_schedule scheduleOn = new Ex_schedule();
	private Ex_schedule scheduleOff = new Ex_schedule();

	public void setAutoMode(int autoMode)
	{
		this.autoMode = autoMode;
	}

	public void setScheduleOn(Ex_schedule scheduleOn)
	{
		this.scheduleOn = scheduleOn;
	}

	public void setScheduleOff(Ex_schedule scheduleOff)
	{
		this.scheduleOff = scheduleOff;
	}

	public byte[] getBytes()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		byts[0] = (byte) autoMode;
		byts[1] = (byte) scheduleOn.hour;
		byts[2] = (byte) scheduleOn.minute;
		byts[3] = (byte) scheduleOff.hour;
		byts[4] = (byte) scheduleOff.minute;

		return byts;
	}
}
