/*
 * Builds PKCS#1 v1.5 type-1 blocks for signing and strips type-2 blocks after decryption, working
 * on raw byte arrays sized to the key.
 */
package com.brilavio.utils;

import com.brilavio.exception.DataException;

import java.util.Arrays;

/**
 * PKCS#1 v1.5 padding for the card's raw RSA operations.
 */
public final class PadderUtils {

	private PadderUtils() {
	}

	/** 00 01 FF..FF 00 || data, keyLenBytes long. */
	public static byte[] addRsaPkcs1Signature(byte[] data, short keyLenBytes) throws DataException {
		// Three bytes go to 00, 01 and the 00 separator. For a 256-byte key and 51 bytes of data
		// the pad is 202 FF bytes; a pad under 8 bytes is refused.
		int padLen = keyLenBytes - data.length - 3;
		if (padLen < 8) {
			throw new DataException("data too long for the key");
		}
		byte[] result = new byte[keyLenBytes];
		// result[0] and the separator after the pad stay 0 from array creation.
		result[1] = 0x01;
		Arrays.fill(result, 2, 2 + padLen, (byte) 0xFF);
		System.arraycopy(data, 0, result, keyLenBytes - data.length, data.length);
		return result;
	}

	/** Strips 00 02 PS 00 and returns the message; input that is not so padded is returned unchanged. */
	public static byte[] removeRsaPkcs1Ciphering(byte[] padded) {
		if (padded.length < 11 || padded[0] != 0x00 || padded[1] != 0x02) {
			return padded;
		}
		// The first zero after the two header bytes ends the padding; with no zero, the input
		// comes back unchanged.
		for (int i = 2; i < padded.length; i++) {
			if (padded[i] == 0x00) {
				return Arrays.copyOfRange(padded, i + 1, padded.length);
			}
		}
		return padded;
	}
}
