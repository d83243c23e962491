package com.brilavio.security;

import com.brilavio.CryptographicConstants;
import com.brilavio.exception.DataException;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.smartcards.IsoSmartcard;

/**
 * This class represents a private key object. Extends KeyRecord.
 */
public abstract class PrivateKey extends KeyRecord {

	/**
	 * Sign with this private key, using this cyphering algorithm.
	 */
	public final byte[] sign(String algoRSA, byte[] dataSign) throws GenericServiceException {
		// Signing runs on the card itself, so there is nothing to do without one.
		if (smartcard == null) {
			throw new GenericServiceException("fail to sign. Smrtcard object null.");
		} else {
			try {
				// Passes null for the third argument and casts to IsoSmartcard, so any other
				// ISmartcard implementation fails here with ClassCastException.
				return ((IsoSmartcard)smartcard).___sign(algoRSA, null, dataSign);
			} catch (DataException e) {
				// Card data errors are rewrapped so callers only see GenericServiceException.
				throw new GenericServiceException("fail to sign.",e);
			}
		}
	}
	
	/**
	 * Sign with this private key, using this signature algorithm and this hash algorithm.
	 */
	public final byte[] sign(CryptographicConstants.SignAlgo signAlgo, CryptographicConstants.hash userhash, byte[] dataSign) throws GenericServiceException {
		if (smartcard == null) {
			throw new GenericServiceException("fail to sign. Smrtcard object null.");
		} else {
			try {
				// Same cast and null third argument as the string-algorithm overload, with
				// algorithm and hash given as constants.
				return ((IsoSmartcard)smartcard).sign(signAlgo, userhash, null, dataSign);
			} catch (DataException e) {
				throw new GenericServiceException("fail to sign.",e);
			}
		}
	}
	
	/**
	 * Decipher with this private key, using this cypher and padding algorithm and mode.
	 */
	public final byte[] decipher(CryptographicConstants.CipherAlgo cipher, CryptographicConstants.mode modeDecipher, CryptographicConstants.padding paddingDecipher, byte[] dataDecipher) throws GenericServiceException {
		if (smartcard == null) {
			throw new GenericServiceException("fail to decipher. Smrtcard object null."); 
		} else {
			try {
				// Deciphering also happens on the card; the private key never leaves it.
				return ((IsoSmartcard)smartcard).decipher(cipher, modeDecipher, paddingDecipher, null, dataDecipher);
			} catch (DataException e) {
				throw new GenericServiceException("fail to decipher.", e);
			}
		}
	}
}
