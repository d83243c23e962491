/*
 * Static byte-array helpers: concatenation into a new array, right padding up to a length, and
 * splitting into fixed-size blocks, each wrapped in its own ByteBuffer.
 */
package com.brilavio.utils;

import com.brilavio.exception.DataException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Joining, padding and splitting byte arrays.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	public static byte[] concatByteArrays(byte[] first, byte[] second) {
		// copyOf makes the result first.length + second.length long with first already in place,
		// so only second needs copying.
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Right-pads value with pad up to len bytes; a longer value is returned unchanged. */
	public static byte[] padByteArray(byte[] value, byte pad, int len) {
		if (value.length >= len) {
			// Returns the same array object, not a copy, when no padding is needed.
			return value;
		}
		byte[] result = Arrays.copyOf(value, len);
		Arrays.fill(result, value.length, len, pad);
		return result;
	}

	/** One buffer of exactly the block's bytes per block of blockSize; an empty array gives one empty block. */
	public static ArrayList<ByteBuffer> splitByteArray(byte[] data, int blockSize) throws DataException {
		if (data == null || blockSize <= 0) {
			throw new DataException("nothing to split");
		}
		ArrayList<ByteBuffer> blocks = new ArrayList<ByteBuffer>();
		int offset = 0;
		do {
			// For 10 bytes and blockSize 4, the loop yields blocks of 4, 4 and 2 bytes, the last
			// one short.
			int end = Math.min(offset + blockSize, data.length);
			blocks.add(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, end)));
			offset = end;
		} while (offset < data.length);
		return blocks;
	}
}
