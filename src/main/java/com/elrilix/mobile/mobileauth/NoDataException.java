/*
 * Checked exception with no message or code; its type alone signals the condition.
 */
package com.elrilix.mobile.mobileauth;

public class NoDataException extends Exception {

	private static final long serialVersionUID = -2187297831449307929L;
}
