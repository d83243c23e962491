/*
 * Builds key records from the card's key container. getInstances unwraps the outer TLV, cuts the
 * value into 12-byte records and hands each to getInstance. getInstance yields a PivPrivateKey
 * only when the record's usable bit is set and its algorithm byte is one of five codes, so other
 * records are dropped.
 */
package com.brilavio.piv;

import com.brilavio.security.KeyRecord;
import com.brilavio.security.piv.PivPrivateKey;
import com.brilavio.smartcards.ISmartcard;

import java.util.ArrayList;

public abstract class PIVKeyFactory {

	/**
	 * @param keyInfo the key info
	 * @param card the card
	 * @return the key
	 */
	public static final KeyRecord getInstance(byte[] keyInfo, ISmartcard card) {
		PivPrivateKey pivKey = null;
		if ((keyInfo[PIVConstants.TransportKeyAlgoKeyUsage] & PIVConstants.KeyUsableMask) == PIVConstants.KeyUsableMask) {
			// These are the codes PIVUtils.getKeyAlgo maps to RSA (0x06, 0x07) and ECC (0x0E,
			// 0x11, 0x14); DES, AES and unknown codes return null.
			switch (keyInfo[PIVConstants.KeyAlgoTypeIndex]) {
			case (byte) 0x06:
			case (byte) 0x07:
			case (byte) 0x14:
			case (byte) 0x0E:
			case (byte) 0x11:
				pivKey = new PivPrivateKey(keyInfo, card);
				break;
			}
		}
		return pivKey;
	}

	/**
	 * @param keyContainer the container
	 * @param card the card
	 * @return the list of keys
	 */
	public static final ArrayList<KeyRecord> getInstances(byte[] keyContainer, ISmartcard card) {
		byte[] tmpContainer = new byte[PIVConstants.KEY_CONTAINER_SIZE];
		ArrayList<KeyRecord> otKeys = new ArrayList<KeyRecord>();
		byte[] keyContainerValue = PIVUtils.extractValue(keyContainer);
		// Integer division drops a partial trailing record: a 30-byte value yields 2 records, and
		// the last 6 bytes are ignored.
		int nbofKey = keyContainerValue.length / PIVConstants.KEY_CONTAINER_SIZE;
		int offset = 0;
		for (int i = 0; i < nbofKey; ++i, offset += PIVConstants.KEY_CONTAINER_SIZE) {
			System.arraycopy(keyContainerValue, offset, tmpContainer, 0, PIVConstants.KEY_CONTAINER_SIZE);
			KeyRecord tmpKey = getInstance(tmpContainer, card);
			if (tmpKey != null)
				otKeys.add(tmpKey);
		}
		return otKeys;
	}
}
