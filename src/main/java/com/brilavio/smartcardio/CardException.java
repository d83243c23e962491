/*
 * Checked exception for card failures, built from either a message or an underlying cause.
 */
package com.brilavio.smartcardio;

/**
 * Raised when a card, a terminal or the communication with them fails.
 */
public class CardException extends Exception {

	private static final long serialVersionUID = 1L;

	public CardException(String message) {
		super(message);
	}

	public CardException(Throwable cause) {
		super(cause);
	}
}
