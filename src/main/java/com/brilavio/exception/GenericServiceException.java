/*
 * Common checked base of the service exceptions. Each constructor forwards to Exception, and the
 * no-argument form supplies the text "Default Exception".
 */
package com.brilavio.exception;

public class GenericServiceException extends Exception
{
    private static final long serialVersionUID = -4808890229074930461L;

    public GenericServiceException()
    {
        super("Default Exception");
    }

    public GenericServiceException( String message )
    {
        super(message);
    }

    public GenericServiceException( String message, Exception e )
    {
        super(message, e);
    }
}
