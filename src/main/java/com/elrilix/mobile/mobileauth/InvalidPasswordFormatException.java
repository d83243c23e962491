/*
 * Checked exception that carries either a detail message or an integer resource ID.
 * mMessageResourceId stays 0 when the message or no-argument constructor is used.
 */
package com.elrilix.mobile.mobileauth;

public class InvalidPasswordFormatException extends Exception {

	private static final long serialVersionUID = -4589443316406694102L;

	public int mMessageResourceId = 0;
	
	public InvalidPasswordFormatException() {
	}
	
	public InvalidPasswordFormatException(int _resid) {
		mMessageResourceId = _resid;
	}

	public InvalidPasswordFormatException(String detailMessage) {
		super(detailMessage);
	}

}
