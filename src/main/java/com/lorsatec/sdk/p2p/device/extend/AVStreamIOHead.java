package com.lorsatec.sdk.p2p.device.extend;

/**
 * The 4-byte head in front of every packet on a P2P channel. It tells what follows and how long
 * it is.
 *
 * <pre>
 * data size     : offset 0, 3 bytes, little endian (bytes after this head: 16-byte inner head + payload)
 * stream IO type: offset 3, 1 byte (1 auth, 2 video, 3 audio, 4 IO control, 5 file data, 6 auth request)
 * </pre>
 * A sender writes (size) as a little-endian int and then overwrites byte 3 with the type.
 */
public class AVStreamIOHead
{
	public static final int LEN_HEAD = 4;

	private int dataSize = 0;
	private int streamIOType = 0;

	public AVStreamIOHead()
	{
	}

	/**
	 * Reads the head from the first 4 bytes of data.
	 */
	public void setData(byte[] data)
	{
		dataSize = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16);
		streamIOType = data[3] & 0xFF;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public int getStreamIOType()
	{
		return streamIOType;
	}
}
