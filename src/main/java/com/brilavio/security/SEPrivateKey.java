/*
 * Wraps a card key record as a java.security.PrivateKey, keeping the record, its smartcard and an
 * optional PIN; the algorithm name is the record's alias. SEKeyStore creates it and SECipher reads
 * its card and record to decipher.
 */
package com.brilavio.security;

import com.brilavio.smartcards.ISmartcard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SEPrivateKey manipulation
 *
 */
public class SEPrivateKey implements java.security.PrivateKey {
	
	private String algo;
	/** This key's record on its card. */
	public KeyRecord key;
	static Logger LOG = null;
	/**
	 * Null until setPIN; setPIN stores a copy, but getPIN returns this array itself.
	 */
	private char[] pin;
	public ISmartcard smartcard;
	
	public SEPrivateKey(KeyRecord aKey) {
		LOG = LoggerFactory.getLogger(SEPrivateKey.class);
		this.algo = aKey.getAlias();
		this.smartcard = aKey.getSmartcard();
		if(smartcard == null){
			LOG.debug("c'est VIDE!!!!");
		}	
		key =  aKey;
		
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
	
	 public ISmartcard getSmartCard() {
		return smartcard;
	}
	 
	public KeyRecord getKey() {
		return key;
	}
	
	public void setPIN(char[] pin) {
		this.pin = new char[pin.length];
		System.arraycopy(pin, 0, this.pin, 0, this.pin.length);
	}
	
	public char[] getPIN() {
		return pin;
	}
	
	/** @see com.brilavio.security.KeyRecord#isNonRepudiation() */
	public boolean isNonRepudiation() { return key.isNonRepudiation(); }
	
	/** @see com.brilavio.security.KeyRecord#getLength() */
	public int getLength() { return key.getLength(); }
	

}
