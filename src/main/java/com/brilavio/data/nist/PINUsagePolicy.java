/*
 * Holds the two policy bytes from a discovery object. It answers questions about them by comparing
 * the first byte with fixed values, and it reads the second byte for the preference.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.util.ByteArrays;

/**
 *
 * Class representing the NIST PIN Usage Policy data
 */
public class PINUsagePolicy {

	public static final byte PIVCardAppPINAlone						= (byte)0x40;
	public static final byte BothPIVCardAppPINAndGlobal 			= (byte)0x60;

	public static final byte PIVCardAppPINisPrimary					= (byte)0x10;
	public static final byte GlobalPINisPrimary						= (byte)0x20;

	/**
	 * The caller's array is kept as given, without a copy, so later changes to it show through
	 * here.
	 */
	byte[] rawData;

	public PINUsagePolicy(byte[] data) {
		// Null, or any length other than 2, is rejected, so the index reads below stay in bounds.
		if (data == null || data.length != 2)
			throw new IllegalArgumentException("PIN usage policy must be 2 bytes long");
		rawData = data;
	}

	public byte getCardHolderPINPreference() {
		// Example: a first byte of 0x40 gives 0x00 whatever the second byte is, while a first byte
		// of 0x60 with a second byte of 0x10 gives 0x10.
		return (byte) ((rawData[0]==PIVCardAppPINAlone)? 0x00 : rawData[1]);
	}

	public boolean doesPIVCardAppPINAloneSatisifyACR() {
		return rawData[0] == PIVCardAppPINAlone;
	}

	public boolean doesBothPInsSatisifiesACR() {
		return rawData[0] == BothPIVCardAppPINAndGlobal;
	}


	@Override
	public String toString() {
		return ByteArrays.toHexString(rawData);
	}
}
