package com.lorsatec.sdk.general;

/**
 * Conversions between numbers, strings and the byte layouts of the device protocol. "Little"
 * puts the lowest byte first (the devices' own structures), "Big" the highest byte first
 * (network byte order, used by the LAN search).
 */
public class Packet {

	/**
	 * @return the 4 bytes of value, lowest first: 0x12345678 gives 78 56 34 12
	 */
	public static byte[] intToByteArray_Little(int value) {
		return new byte[] {
				(byte) value,
				(byte) (value >>> 8),
				(byte) (value >>> 16),
				(byte) (value >>> 24) };
	}

	/**
	 * @return the 4 bytes of value, highest first: 0x12345678 gives 12 34 56 78
	 */
	public static byte[] intToByteArray_Big(int value) {
		return new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value };
	}

	/**
	 * @return the 2 bytes of value, highest first: 32 gives 00 20
	 */
	public static byte[] shortToByteArray_Big(short value) {
		return new byte[] {
				(byte) (value >>> 8),
				(byte) value };
	}

	/**
	 * @return the 8 bytes of value, lowest first
	 */
	public static byte[] longToByteArray_Little(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >>> (8 * i));
		}
		return b;
	}

	/**
	 * Reads a 32-bit int stored lowest byte first at offset pos: 78 56 34 12 gives 0x12345678.
	 */
	public static int byteArrayToInt_Little(byte[] b, int pos) {
		return (b[pos] & 0xff)
				| ((b[pos + 1] & 0xff) << 8)
				| ((b[pos + 2] & 0xff) << 16)
				| ((b[pos + 3] & 0xff) << 24);
	}

	/**
	 * Reads a 32-bit int from the first 4 bytes, highest byte first: 12 34 56 78 gives
	 * 0x12345678.
	 */
	public static int byteArrayToInt_Big(byte[] b) {
		return ((b[0] & 0xff) << 24)
				| ((b[1] & 0xff) << 16)
				| ((b[2] & 0xff) << 8)
				| (b[3] & 0xff);
	}

	/**
	 * The text in length bytes from offset, cut at the first NUL: 'A','B',0,'C' gives "AB".
	 */
	public static String byteArrayToString(byte[] b, int offset, int length) {
		int len = 0;
		while (len < length && b[offset + len] != 0) {
			len++;
		}
		return new String(b, offset, len);
	}

	/**
	 * The text of a NUL-terminated field, cut at the first NUL (or the whole array if there is
	 * none).
	 */
	public static String getString(byte[] b) {
		return byteArrayToString(b, 0, b.length);
	}

	/**
	 * Dotted form of an IPv4 address held in network byte order: C0 A8 01 0A gives
	 * "192.168.1.10".
	 */
	public static String getIpAddress(byte[] b) {
		return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
	}
}
