package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The payload of PLAYBACK_CONTROL_RESP, 12 bytes. The device sends it with a command; P2PDev also
 * builds one, with the command 0, to report download progress to its listeners.
 *
 * <pre>
 * command    : offset 0, 4 bytes, little endian (the request's command, or a device event:
 *              16 or 0 file starts, 20 or 4 file ends, 19 cancelled)
 * percentage : offset 4, 4 bytes, little endian (download progress, 0-100)
 * file size  : offset 8, 4 bytes, little endian (bytes of the file; in a progress report, bytes
 *              received so far)
 * </pre>
 */
public class Ex_IOCTRLPlayRecordResp
{
	public static final int LEN_HEAD = 12;

	private int cmd = 0;
	private int percentage = 0;
	private int fileSize = 0;

	/**
	 * Reads the 12 bytes at offset.
	 */
	public Ex_IOCTRLPlayRecordResp(byte[] data, int offset)
	{
		cmd = Packet.byteArrayToInt_Little(data, offset);
		percentage = Packet.byteArrayToInt_Little(data, offset + 4);
		fileSize = Packet.byteArrayToInt_Little(data, offset + 8);
	}

	/**
	 * A progress report. receivedSize keeps only its low 32 bits.
	 */
	public Ex_IOCTRLPlayRecordResp(int percentage, long receivedSize)
	{
		this.percentage = percentage;
		this.fileSize = (int) receivedSize;
	}

	public int getCmd()
	{
		return cmd;
	}

	public int getPercentage()
	{
		return percentage;
	}

	public int getFileSize()
	{
		return fileSize;
	}

	public byte[] getByte()
	{
		byte[] byts = new byte[LEN_HEAD];
		System.arraycopy(Packet.intToByteArray_Little(cmd), 0, byts, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(percentage), 0, byts, 4, 4);
		System.arraycopy(Packet.intToByteArray_Little(fileSize), 0, byts, 8, 4);
		return byts;
	}
}
