/*
 * Stand-in for the Samsung Pass SDK's SpassInvalidStateException (the fingerprint device refused an
 * identify request), with its type.
 */
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	private final int type;

	public SpassInvalidStateException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
