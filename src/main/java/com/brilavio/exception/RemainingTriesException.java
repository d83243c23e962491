/*
 * Status-word exception whose message reports the remaining attempts, taken from the low four bits
 * of a byte.
 */
package com.brilavio.exception;

public class RemainingTriesException extends SWException
{
    private static final long serialVersionUID = -5490352509059412803L;

    private byte remainingTries;

    public RemainingTriesException( byte remainingTries )
    {
        // The byte widens with sign extension, so (byte)0xC3 stores -61 as the SW, while the tries
        // count below is 3.
        super(remainingTries);
        this.remainingTries = (byte) (remainingTries & 0x0F);
    }

    @Override
    public String getMessage()
    {
        String result = remainingTries + " trie(s) left";
        return result;
    }

    public byte getRemainingTries()
    {
        return remainingTries;
    }

}
