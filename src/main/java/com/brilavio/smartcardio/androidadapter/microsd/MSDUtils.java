/*
 * Converts between Java bytes and chars holding byte values 0..255, and formats such chars as
 * upper-case hex. The len arguments take only a leading part of the array.
 */
package com.brilavio.smartcardio.androidadapter.microsd;

/**
 * Conversions for the microSD card library, which passes bytes as chars holding 0..255.
 */
public final class MSDUtils {

	private MSDUtils() {
	}

	public static String To_Hex(char[] values, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", values[i] & 0xFF));
		}
		return sb.toString();
	}

	public static char[] byteArrToCharArr(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF maps byte -1 to char 255 rather than sign-extending it to 0xFFFF.
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	public static byte[] charArrToByteArr(char[] chars, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	public static byte[] charArrToByteArr(char[] chars) {
		return charArrToByteArr(chars, chars.length);
	}
}
