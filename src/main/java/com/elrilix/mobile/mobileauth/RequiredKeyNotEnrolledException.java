/*
 * Checked exception, with or without a detail message passed to Exception, for a required key that
 * is not enrolled.
 */
package com.elrilix.mobile.mobileauth;

/**
 * Handles the cryptographic exceptions raised from the SDK.
 */
public class RequiredKeyNotEnrolledException extends Exception
{
	private static final long serialVersionUID = 2927095025390600934L;

	public RequiredKeyNotEnrolledException()
	{

	}

	public RequiredKeyNotEnrolledException(String detailMessage)
	{
		super(detailMessage);
	}
}
