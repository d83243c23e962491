/*
 * Encodes one-byte-tag TLVs in the shortest BER length form: a 200-byte value gets length 81 C8,
 * and a 300-byte value gets 82 01 2C.
 */
package com.brilavio.utils;

import java.io.ByteArrayOutputStream;

/**
 * BER-TLV encoding of a one-byte tag.
 */
public final class TLVUtils {

	private TLVUtils() {
	}

	/** tag, then the length (one byte up to 127, else 81 xx or 82 xx xx), then the value. */
	public static byte[] wrapDataObject(byte tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = value.length;
		if (len > 0xFF) {
			out.write(0x82);
			// write keeps only the low byte of its int, so len >> 8 and len give the two length
			// bytes.
			out.write(len >> 8);
			out.write(len);
		} else if (len > 0x7F) {
			out.write(0x81);
			out.write(len);
		} else {
			out.write(len);
		}
		out.write(value, 0, len);
		return out.toByteArray();
	}
}
