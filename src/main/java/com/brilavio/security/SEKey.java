/*
 * Wraps a KeyRecord as a java.security.Key whose algorithm name is the record's alias; encoded
 * form and format are returned as null.
 */
package com.brilavio.security;

import com.brilavio.smartcards.IsoSmartcard;

import java.security.Key;

/**
 * SECryptoKey secret key manipulation
 *
 */
public class SEKey implements Key {
	
	private String algo;
	public String id;
	public IsoSmartcard smartcard;
	
	public SEKey(KeyRecord aKey) {
		algo = aKey.getAlias();
	}
	@Override
	public String getAlgorithm() {
		return algo;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}

}
