/*
 * Two static helpers for the ASN.1 types: lower-case hex text of a byte array, and a copy that
 * returns the next write offset so encoders can chain their writes.
 */
package com.brilavio.icc.util;

/**
 * Byte array helpers of the ASN.1 types.
 */
public final class ByteArrays {

	private ByteArrays() {
	}

	/** Two hex digits a byte, no separators. */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/** Copies len bytes and returns the offset after them in dst. */
	public static int copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
		return dstOff + len;
	}
}
