/*
 * Base exception for a failing card status word. It keeps the int code, which getMessage and the
 * subclasses print in decimal, so 0x6A80 appears as 27264.
 */
package com.brilavio.exception;

public class SWException extends GenericServiceException
{
    private static final long serialVersionUID = 6852997999797410728L;
    protected int errorCode;

    public SWException( int sw )
    {
        this.errorCode = sw;
    }

     

    @Override
    public String getMessage()
    {
        String result = " SW returned : " + errorCode;

        return result;

    }

    public int getSW()
    {
        return errorCode;
    }

}
