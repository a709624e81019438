package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The 16-byte head of a media packet (stream IO type 2 video, 3 audio, 5 file data), after the
 * 4-byte AVStreamIOHead. The frame data follows it.
 *
 * <pre>
 * codec id      : offset 0,  2 bytes, little endian (3 H.264, 1280 ADPCM 4-bit mono, 1279 PCM 16-bit mono)
 * online number : offset 2,  1 byte (viewers connected to the device)
 * flag          : offset 3,  1 byte (video: 0 I-frame, 1 P-frame)
 * xor key       : offset 4,  1 byte (the frame data is XORed with it when AES is on)
 * byte 5        : offset 5,  1 byte (video: remote recording state; audio: ADPCM step index)
 * bytes 6-7     : offset 6,  2 bytes (audio: ADPCM pre-sample, little endian signed;
 *                                     file data: byte 6 is the download percentage)
 * data size     : offset 8,  4 bytes, little endian (frame bytes after this head)
 * timestamp     : offset 12, 4 bytes, little endian unsigned, milliseconds
 * </pre>
 */
public class AVFrameHead
{
	public static final int LEN_HEAD = 16;

	private int codecID = 0;
	private int onlineNum = 0;
	private int flag = 0;
	private byte xorKey = 0;
	private int remoteRecording = 0;
	private byte adpcmAudioIndex = 0;
	private short adpcmPreSample = 0;
	private int percentage = 0;
	private int dataSize = 0;
	private long timeStamp = 0;

	public AVFrameHead()
	{
	}

	/**
	 * Reads the head from data at offset. Needs offset + 16 bytes.
	 */
	public void setData(byte[] data, int offset)
	{
		codecID = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
		onlineNum = data[offset + 2] & 0xFF;
		flag = data[offset + 3] & 0xFF;
		xorKey = data[offset + 4];
		remoteRecording = data[offset + 5] & 0xFF;
		adpcmAudioIndex = data[offset + 5];
		adpcmPreSample = (short) ((data[offset + 6] & 0xFF) | ((data[offset + 7] & 0xFF) << 8));
		percentage = data[offset + 6] & 0xFF;
		dataSize = Packet.byteArrayToInt_Little(data, offset + 8);
		timeStamp = Packet.byteArrayToInt_Little(data, offset + 12) & 0xFFFFFFFFL;
	}

	public int getCodecID()
	{
		return codecID;
	}

	public int getOnlineNum()
	{
		return onlineNum;
	}

	public int getFlag()
	{
		return flag;
	}

	public byte getXorKey()
	{
		return xorKey;
	}

	/**
	 * The remote (SD card) recording state the device reports with each video frame.
	 */
	public int isRemoteRecording()
	{
		return remoteRecording;
	}

	public byte getAdpcmAudioIndex()
	{
		return adpcmAudioIndex;
	}

	public short getAdpcmPreSample()
	{
		return adpcmPreSample;
	}

	public int getPercentage()
	{
		return percentage;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}
}
