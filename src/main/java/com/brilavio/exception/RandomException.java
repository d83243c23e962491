/*
 * Status-word exception that uses SWException's message unchanged.
 */
package com.brilavio.exception;

public class RandomException extends SWException
{
    private static final long serialVersionUID = 7588562288761424577L;

    public RandomException( int sw )
    {
        super(sw);

    }

}
