/*
 * Checked exception, with or without a detail message passed to Exception, for a required key that
 * cannot be read.
 */
package com.elrilix.mobile.mobileauth;

/**
 * Handles the exceptions related to the cipher key access.
 */
public class RequiredKeyNotReadableException extends Exception
{
	private static final long serialVersionUID = -9134511701481000745L;

	public RequiredKeyNotReadableException()
	{

	}

	public RequiredKeyNotReadableException(String detailMessage)
	{
		super(detailMessage);
	}
}
