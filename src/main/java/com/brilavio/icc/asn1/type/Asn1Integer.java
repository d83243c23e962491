/*
 * ASN.1 INTEGER with the universal tag 0x02, built either from a BigInteger or by parsing a value
 * slice through ImplicitInteger.
 */
package com.brilavio.icc.asn1.type;

import java.math.BigInteger;

public class Asn1Integer extends ImplicitInteger
{
	public static final BerTag TAG = new BerTag(0x02);
	
    public Asn1Integer(BigInteger value)
    {
    	super(TAG, value);
    }
	
	public Asn1Integer(byte[] valBuf, int valOff, int valLen)
    {
    	super(TAG, valBuf, valOff, valLen);
    }
}
