/*
 * The three calls share position, valueOffset and valueLength. getTag sets only the last two, and
 * only jumpCurrentTagData moves position, so getTag can be tried with other tags at the same spot
 * before jumping.
 */
package com.brilavio.utils;

import java.util.Arrays;

/**
 * Walks a run of simple TLVs in order: getTag tells whether the next TLV has the given tag,
 * grabCurrentTagData gives its value and jumpCurrentTagData moves past it.
 */
public class TagParser {

	private final byte[] data;
	private int position;
	private int valueOffset;
	private int valueLength;

	public TagParser(byte[] data) {
		this.data = data;
	}

	public boolean getTag(byte[] tag) {
		int end = position + tag.length;
		if (end >= data.length || !Arrays.equals(Arrays.copyOfRange(data, position, end), tag)) {
			return false;
		}
		int len = data[end] & 0xFF;
		int lenBytes = 1;
		// Above 0x80, the low bits count the length bytes that follow: 82 01 2C means two more
		// bytes and a value length of 300.
		if (len > 0x80) {
			lenBytes += len & 0x7F;
			len = 0;
			for (int i = end + 1; i < end + lenBytes; i++) {
				len = (len << 8) | (data[i] & 0xFF);
			}
		}
		valueOffset = end + lenBytes;
		valueLength = len;
		return true;
	}

	public byte[] grabCurrentTagData() {
		return Arrays.copyOfRange(data, valueOffset, valueOffset + valueLength);
	}

	public void jumpCurrentTagData() {
		position = valueOffset + valueLength;
	}
}
