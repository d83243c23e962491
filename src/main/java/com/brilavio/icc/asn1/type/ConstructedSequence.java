/*
 * Universal SEQUENCE with the constructed tag 0x30. Its constructors pass that tag, with a child
 * list, a child array or a value slice to parse, on to ImplicitConstructedSequence.
 */
package com.brilavio.icc.asn1.type;

import java.util.Arrays;
import java.util.List;

public class ConstructedSequence extends ImplicitConstructedSequence
{
	public static final BerTag TAG = new BerTag(0x30);
	
    public ConstructedSequence(List<DataElement> elementList)
    {
    	super(TAG, elementList);
    }
    
    public ConstructedSequence(DataElement[] elementArray)
    {
    	super(TAG, Arrays.asList(elementArray));
    }
	
    public ConstructedSequence(byte[] valBuf, int valOff, int valLen)
    {
    	super(TAG, valBuf, valOff, valLen);
    }
}
