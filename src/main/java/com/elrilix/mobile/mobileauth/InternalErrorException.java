/*
 * Checked exception with no extra state; constructors pass an optional detail message to
 * Exception.
 */
package com.elrilix.mobile.mobileauth;

public class InternalErrorException extends Exception 
{
	private static final long	serialVersionUID	= 2530529112102590543L;

	public InternalErrorException() 
	{
		super();
	}

	public InternalErrorException(String detailMessage) 
	{
		super(detailMessage);
	}
}
