/*
 * Universal SET with tag 0x31 that shares ImplicitConstructedSequence's code, so children keep
 * their given or parsed order unless sort is called.
 */
package com.brilavio.icc.asn1.type;

import java.util.Arrays;
import java.util.List;

public class ConstructedSet extends ImplicitConstructedSequence
{
	public static final BerTag TAG = new BerTag(0x31);
	
    public ConstructedSet(List<DataElement> elementList)
    {
    	super(TAG, elementList);
    }
    
    public ConstructedSet(DataElement[] elementArray)
    {
    	super(TAG, Arrays.asList(elementArray));
    }
	
    public ConstructedSet(byte[] valBuf, int valOff, int valLen)
    {
    	super(TAG, valBuf, valOff, valLen);
    }
}
