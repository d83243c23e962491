/*
 * Status-word exception that also keeps the tag bytes of the failed request.
 */
package com.brilavio.exception;

import com.brilavio.utils.HexUtils;

public class GetDataException extends SWException
{
    private static final long serialVersionUID = 6831573481091047870L;
    private byte[] tag = null;

    public GetDataException( int sw, byte[] tag )
    {
        super(sw);
        this.tag = tag;
    }

    /**
     * Names the tag in hex. getMessage is still SWException's, so this text appears only where
     * fromCommand is called.
     */
    protected String fromCommand()
    {
        String result = "Get data on tag " + HexUtils.byte2HexString(tag) + " failed.";
        return result;
    }

}
