package com.brilavio.utils;

import java.util.Arrays;

/**
 * Joining and padding byte arrays.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	public static byte[] concatByteArrays(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Right-pads value with pad up to len bytes; a longer value is returned unchanged. */
	public static byte[] padByteArray(byte[] value, byte pad, int len) {
		if (value.length >= len) {
			return value;
		}
		byte[] result = Arrays.copyOf(value, len);
		Arrays.fill(result, value.length, len, pad);
		return result;
	}
}
