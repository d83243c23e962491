package com.brilavio.utils;

import com.brilavio.exception.DataException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splitting byte arrays into blocks.
 */
public final class ByteArrayUtils2 {

	private ByteArrayUtils2() {
	}

	/** One buffer of exactly the block's bytes per block of blockSize; an empty array gives one empty block. */
	public static ArrayList<ByteBuffer> splitByteArray(byte[] data, int blockSize) throws DataException {
		if (data == null || blockSize <= 0) {
			throw new DataException("nothing to split");
		}
		ArrayList<ByteBuffer> blocks = new ArrayList<ByteBuffer>();
		int offset = 0;
		do {
			int end = Math.min(offset + blockSize, data.length);
			blocks.add(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, end)));
			offset = end;
		} while (offset < data.length);
		return blocks;
	}
}
