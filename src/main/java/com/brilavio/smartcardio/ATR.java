/*
 * Keeps a private copy of the ATR bytes, and getBytes returns a fresh copy, so callers can never
 * change the stored bytes.
 */
package com.brilavio.smartcardio;

/**
 * Answer To Reset of a card, kept as the raw bytes the terminal gave.
 */
public final class ATR {

	private final byte[] atr;

	public ATR(byte[] atr) {
		this.atr = atr.clone();
	}

	public byte[] getBytes() {
		return atr.clone();
	}
}
