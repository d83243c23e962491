/*
 * Checked service exception that wraps a lower-level card failure together with a message.
 */
package com.brilavio.exception;

public class SmartCardException extends GenericServiceException
{
    private static final long serialVersionUID = 5199322269365569215L;

    public SmartCardException( String message, Exception e )
    {
        super(message, e);
    }

}
