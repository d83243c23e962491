/*
 * Checked exception with an optional message and no behaviour beyond Exception's.
 */
package com.elrilix.mobile.mobileauth;

public class DeviceUncompatibilityException extends Exception
{
	private static final long	serialVersionUID	= 1830961199253579954L;

	/**
	 * Leaves the message null, so getMessage returns null.
	 */
	public DeviceUncompatibilityException()
	{
		;
	}

	
	public DeviceUncompatibilityException( String _message )
	{
		super( _message );
	}


}
