package com.elrilix.mobile.mobileauth;

/**
 * Checked exception with no message or code; its type alone is the signal.
 */
public class BadPasswordException extends Exception {

	/**
	 * Declares only a serialVersionUID, as every Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
