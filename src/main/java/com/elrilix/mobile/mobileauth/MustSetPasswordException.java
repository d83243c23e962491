/*
 * Checked exception signalling that a password must be set; it carries only an optional detail
 * message.
 */
package com.elrilix.mobile.mobileauth;

public class MustSetPasswordException extends Exception{

	private static final long serialVersionUID = 3288805186291998897L;
	
	public MustSetPasswordException() {
		super();
	}
	
	public MustSetPasswordException(String _detailMessage) {
		super(_detailMessage);
	}
}
