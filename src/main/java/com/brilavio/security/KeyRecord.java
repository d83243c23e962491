package com.brilavio.security;

import com.brilavio.CryptographicConstants;
import com.brilavio.smartcards.ISmartcard;

/**
 * This abstract class is used to keep an association between a key's smartcard
 *   and its cryptographic informations.
 * It is also used to transport the specifics of the key.
 */
public abstract class KeyRecord {
	/**
	 * Single-byte identifier of the key on its card; getID and getKeyID both return it.
	 */
	protected byte keyId;
	protected String alias;
	/**
	 * Card holding the key; PrivateKey operations refuse to run while this is null.
	 */
	protected ISmartcard smartcard;
	
	/** Returns the ID of the key. */
	public final byte getID() { return keyId; }
	/** Returns the ID of the key. */
	public final byte getKeyID() { return keyId; }
	/** Returns the alias of the key (if it has one).
	 *   Null if it hasn't one. */
	public final String getAlias() { return alias; }
	/** Sets the alias of the key. */
	public void setAlias(String alias) { this.alias = alias; }
	
	/** Returns the length of the key. */
	public abstract short getLength();
	
	/** Returns the cryptographic algorithm of key. */
	public abstract CryptographicConstants.KeyAlgoType getKeyAlgo();
	
	/** Returns the name of the cryptographic algorithm of key. */
	public abstract String getKeyAlgoName();
	
	/** Returns whether the key is non-repudiable or not. */
	public abstract boolean isNonRepudiation();
	
	/** Returns the smartcard object containing the key. */
	public final ISmartcard getSmartcard() { return smartcard; }
}
