/*
 * Authenticates the card's "APPLICATION PIN" credential before a private key is used. authenticate
 * picks a path from the key: non-repudiation keys send the PIN on every call, while other keys
 * reuse an already authenticated card. Both paths take the PIN stored with the key first, and
 * otherwise call login(null, null) on an SEAuthProvider and read getPin. Unknown-credential and
 * login failures end as false, while CredentialValueException and SWException reach the caller.
 */
package com.brilavio.provider;

import com.brilavio.credential.Credential;
import com.brilavio.exception.CredentialUnknown;
import com.brilavio.exception.CredentialValueException;
import com.brilavio.exception.SWException;
import com.brilavio.security.SEPrivateKey;
import com.brilavio.smartcards.ISmartcard;

import java.io.UnsupportedEncodingException;
import java.security.Provider;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SEPinManagement {
	
	private static Logger LOG = null;

	/**
	 * A null key returns false without touching the card.
	 */
	public static boolean authenticate(Provider provider, ISmartcard smartcard, SEPrivateKey prKey) throws CredentialValueException, SWException {
		if (prKey != null) {
			try {
				// Test if the signature is with No-Repudiation credential
				if (prKey.isNonRepudiation()) {
					return pinAlwaysAuthenticate(provider, smartcard, prKey);
				} else {
					return standardAuthenticate(provider, smartcard, prKey);
				}
			} catch (CredentialUnknown e) {
				e.printStackTrace();
			} catch (LoginException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * No isAuthenticate check here, so the PIN is sent even when the card is already
	 * authenticated.
	 */
	private static boolean pinAlwaysAuthenticate(Provider provider, ISmartcard smartcard, SEPrivateKey prKey) throws CredentialUnknown, CredentialValueException, SWException, LoginException {
		LOG = LoggerFactory.getLogger(SEPinManagement.class);
		byte[] pinValue;
		Credential pin = null;
		pin = smartcard.getCredential("APPLICATION PIN");
		try {
			char[] pinTmp = prKey.getPIN();
			if (pinTmp!=null) {
				LOG.debug("PIN value already set in Keystore");
				// The PIN text is sent as UTF-8 bytes: "1234" gives four bytes, while a character
				// like 'é' gives two.
				pinValue = new String(pinTmp).getBytes("UTF-8");
				return smartcard.authenticate(pin, pinValue);
			} else if (provider instanceof SEAuthProvider) {
				SEAuthProvider authProv = (SEAuthProvider) provider;
				try {
					// Passing nulls makes login use the handler registered with
					// setCallbackHandler.
					authProv.login(null, null);
					if (authProv.getPin()==null)
						throw new LoginException("No PIN founded");
					LOG.debug("pin récupéré");
					pinValue = new String(authProv.getPin()).getBytes("UTF-8");
					return smartcard.authenticate(pin, pinValue);
				} catch (LoginException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				LOG.debug("Provider is not an instance of SEAuthProvider - Impossible to call the callback handler");
				throw new LoginException("Provider is not an instance of SEAuthProvider - Impossible to call the callback handler");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return false;
	}

	/**
	 * Used for keys without non-repudiation; an existing authenticated state is reused.
	 */
	private static boolean standardAuthenticate(Provider provider, ISmartcard smartcard, SEPrivateKey prKey) throws CredentialUnknown, LoginException, SWException, CredentialValueException {

		LOG = LoggerFactory.getLogger(SEPinManagement.class);
		byte[] pinValue;
		Credential pin = null;
		pin = smartcard.getCredential("APPLICATION PIN");
		try {
			char[] pinTmp = prKey.getPIN();
			if (pinTmp!=null) {
				pinValue = new String(pinTmp).getBytes("UTF-8");
				// The stored PIN is sent only when the card is not yet authenticated.
				if (!smartcard.isAuthenticate(pin)) {
					return smartcard.authenticate(pin, pinValue);
				} else {
					return true;
				}
			} else {
				// The handler is asked for a PIN only when the card is not already authenticated.
				if (smartcard.isAuthenticate(pin)) {
					return true;
				} else if (provider instanceof SEAuthProvider) {
					SEAuthProvider authProv = (SEAuthProvider) provider;
					try {
						// Unlike the non-repudiation path, a LoginException here propagates to
						// authenticate, which turns it into false.
						authProv.login(null, null);
						if (authProv.getPin()==null)
							throw new LoginException("No PIN founded");
						LOG.debug("pin récupéré");
						// A handler that sets no password counts as a failed login on this path too.
						pinValue = new String(authProv.getPin()).getBytes("UTF-8");
						return smartcard.authenticate(pin, pinValue);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					throw new LoginException("Provider is not an instance of SEAuthProvider - Impossible to call the callback handler");
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return false;
	}
}
