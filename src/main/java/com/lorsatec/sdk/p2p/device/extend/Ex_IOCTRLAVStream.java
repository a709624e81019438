package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The payload of the stream requests (video, audio, speaker start/stop, manual record, audio
 * output mode), 8 bytes:
 *
 * <pre>
 * channel  : offset 0, 4 bytes, little endian (camera index, or the audio output mode)
 * param1   : offset 4, 1 byte (video resolution / stream type)
 * param2   : offset 5, 1 byte (call answer / audio type)
 * reserved : offset 6, 2 bytes
 * </pre>
 */
public class Ex_IOCTRLAVStream
{
	public static final int LEN_HEAD = 8;

	private int channel = 0;
	private int param1 = 0;
	private int param2 = 0;

	public Ex_IOCTRLAVStream(int channel)
	{
		this.channel = channel;
	}

	public Ex_IOCTRLAVStream(int channel, int param1, int param2)
	{
		this.channel = channel;
		this.param1 = param1;
		this.param2 = param2;
	}

	public byte[] getBytes()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte) 0);

		System.arraycopy(Packet.intToByteArray_Little(channel), 0, byts, 0, 4);
		byts[4] = (byte) param1;
		byts[5] = (byte) param2;

		return byts;
	}
}
