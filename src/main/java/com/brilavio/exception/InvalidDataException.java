/*
 * Status-word exception for invalid data: getMessage prints a fixed phrase and the stored code
 * instead of the base text.
 */
package com.brilavio.exception;

public class InvalidDataException extends SWException
{

    private static final long serialVersionUID = -3433789819731731865L;

    public InvalidDataException( int sw )
    {
        super(sw);
    }

    @Override
    public String getMessage()
    {
        String result = "invalid data. Error code returned : " + errorCode;
        return result;
    }
}
