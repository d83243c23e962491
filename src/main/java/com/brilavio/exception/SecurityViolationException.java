/*
 * Status-word exception for a security violation: getMessage prints a fixed phrase followed by the
 * stored code.
 */
package com.brilavio.exception;

public class SecurityViolationException extends SWException
{
    private static final long serialVersionUID = 1217804331493097563L;

    public SecurityViolationException( int sw )
    {
        super(sw);
    }

    @Override
    public String getMessage()
    {
        return " Security violation. Error code : " + errorCode;
    }
}
