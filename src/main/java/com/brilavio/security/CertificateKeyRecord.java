package com.brilavio.security;

import com.brilavio.smartcards.IsoSmartcard;

import java.security.cert.X509Certificate;

/**
 * This helper class associates each X509Certificate with its KeyRecord (found in the same smartcard).
 */
public class CertificateKeyRecord {
	
	/** Certificat */
	X509Certificate cert;

	/** Associated Key if any. */
	KeyRecord aKey;
	
	/**
	 * Card the certificate was read from, kept alongside the key record; nothing shown reads it
	 * back.
	 */
	IsoSmartcard sc;

	/** The only available constructor. */
	public CertificateKeyRecord(X509Certificate cert, KeyRecord aKey, IsoSmartcard sc) {
		this.aKey = aKey;
		this.cert = cert;
		this.sc = sc;
	}
	
	/** Gets the certificate. */
	public X509Certificate getCert() {
		return cert;
	}
	
	/** Gets the key, null if there isn't any. */
	public KeyRecord getKey() {
		// Callers must handle null, since a certificate on the card need not have a matching key.
		return aKey;
	}
}
