package com.lorsatec.sdk.general;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file against the MD5 published for it.
 */
public class VerifyMD5 {

	/**
	 * @param md5 the expected digest as 32 hex digits, either case
	 * @param file the file to check
	 * @return true only when the file's MD5 equals md5; false for a null or empty md5, or a
	 *         file that cannot be read
	 */
	public static boolean checkMD5(String md5, File file) {
		if (md5 == null || md5.length() == 0) {
			return false;
		}
		String calculated = calculateMD5(file);
		if (calculated == null) {
			return false;
		}
		return calculated.equalsIgnoreCase(md5.trim());
	}

	// lower-case hex MD5 of the file, or null when it cannot be read
	private static String calculateMD5(File file) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		byte[] md5sum = digest.digest();
		StringBuilder sb = new StringBuilder();
		for (byte b : md5sum) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
