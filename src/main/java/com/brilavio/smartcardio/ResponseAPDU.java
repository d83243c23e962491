/*
 * Holds a response of at least two bytes and reads the status word from its last two. getSW joins
 * them as SW1 * 256 + SW2, so bytes 90 00 give 0x9000 and isOk is true.
 */
package com.brilavio.smartcardio;

import java.util.Arrays;

/**
 * A response APDU: the response data followed by the two status bytes SW1 SW2.
 */
public class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu) {
		if (apdu.length < 2) {
			throw new IllegalArgumentException("a response APDU holds at least SW1 SW2");
		}
		this.apdu = apdu.clone();
	}

	public byte[] getData() {
		return Arrays.copyOf(apdu, apdu.length - 2);
	}

	public int getSW1() {
		return apdu[apdu.length - 2] & 0xFF;
	}

	public int getSW2() {
		return apdu[apdu.length - 1] & 0xFF;
	}

	public int getSW() {
		return (getSW1() << 8) | getSW2();
	}

	public boolean isOk() {
		return getSW() == 0x9000;
	}

	public byte[] getBytes() {
		return apdu.clone();
	}
}
