/*
 * Formats bytes as upper-case hex text and reads an int from four big-endian bytes.
 */
package com.brilavio.utils;

/**
 * Hex and integer conversions.
 */
public final class HexUtils {

	private HexUtils() {
	}

	/** Contiguous upper-case hex; "null" for a null array. */
	public static String byte2HexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** Four bytes, big-endian, signed. */
	public static int byte2int(byte[] bytes) {
		// Uses only the first four bytes; FF FF FF FE gives -2, since the top byte lands in the
		// sign bit.
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
}
