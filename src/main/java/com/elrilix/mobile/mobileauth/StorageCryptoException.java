/*
 * Checked exception with no message or extra state, for failed cryptographic steps during storage.
 */
package com.elrilix.mobile.mobileauth;

/**
 * Used when the cryptographic operations made during a storage operation go wrong.
 */
public class StorageCryptoException extends Exception
{
	private static final long serialVersionUID = 7834762707062216604L;
}
