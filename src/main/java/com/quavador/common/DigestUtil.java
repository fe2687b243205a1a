/*
 * Hashes a string with a named MessageDigest algorithm and returns the digest as lowercase hex,
 * two characters per byte.
 */
package com.quavador.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * digest tools
 *
 */
public final class DigestUtil {

	public static String digest(String str, String algorithmName) {
		byte[] input = str.getBytes();
		String hashedStr = "";
		MessageDigest algorithm;
		int i;
		try {
			// An empty algorithm name falls back to MD5, and an unknown name is printed and
			// returns null.
			if (algorithmName.equals(""))
				algorithmName = "MD5";
			algorithm = MessageDigest.getInstance(algorithmName);
			algorithm.update(input);
			byte[] output = algorithm.digest();
			for (i = 0; i < output.length; i++) {
				String hex = Integer.toHexString(0xFF & output[i]);
				// Pads single digits, so byte 0x0A becomes "0a", not "a".
				if (hex.length() == 1)
					hashedStr += "0";
				hashedStr += hex;
			}
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Invalid algorithm.\n" + e.getMessage());
			return null;
		}
		return hashedStr;
	}
}
