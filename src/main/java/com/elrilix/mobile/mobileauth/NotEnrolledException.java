/*
 * Checked exception with no message or code; its type alone signals the condition.
 */
package com.elrilix.mobile.mobileauth;

public class NotEnrolledException extends Exception {

	private static final long serialVersionUID = 7161396402680136342L;
}
