/*
 * Checked exception with no extra state; constructors forward an optional detail message.
 */
package com.elrilix.mobile.mobileauth;

public class InvalidCodeException extends Exception 
{
	private static final long	serialVersionUID	= 6939286821176671585L;

	public InvalidCodeException() 
	{
		super();
	}

	public InvalidCodeException(String detailMessage) 
	{
		super(detailMessage);
	}
}
