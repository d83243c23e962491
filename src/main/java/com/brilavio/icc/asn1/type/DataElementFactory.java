/*
 * Turns an encoded element into a DataElement object, with subclasses choosing the class for each
 * tag. make with a tag finds a public constructor by reflection; make without one first splits the
 * header off a whole TLV.
 */
package com.brilavio.icc.asn1.type;

import java.lang.reflect.Constructor;
import java.util.Set;

public abstract class DataElementFactory {
	
	public abstract Set<BerTag> getTagSet();
	
	protected abstract Class<? extends DataElement> getCls(BerTag tag);
	
	public DataElement make(BerTag tag, byte[] buffer, int offset, int length)
	{
		Class<? extends DataElement> cls = getCls(tag);
		if (cls == null)
			throw new RuntimeException("unexpected tag 0x" + Integer.toHexString(tag.getValue()));
		try
		{
			DataElement element;
			try
			{
		    	// Prefers a (byte[], int, int) constructor, which supplies its own tag; a class
		    	// without one gets the tag as an extra first argument. Any other reflection
		    	// failure becomes a RuntimeException.
		    	Constructor<? extends DataElement> ctor = cls.getConstructor(byte[].class, int.class, int.class);
		    	element = ctor.newInstance(buffer, offset, length);
			}
			catch (NoSuchMethodException e)
			{
		    	Constructor<? extends DataElement> ctor = cls.getConstructor(BerTag.class, byte[].class, int.class, int.class);
		    	element = ctor.newInstance(tag, buffer, offset, length);
			}
			return element;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public DataElement make(byte[] buffer, int offset, int length)
	{
		int tagLen = BerTag.getLength(buffer, offset);
		int lenLen = BerLength.getLength(buffer, offset + tagLen);
		int valLen = BerLength.getValueLength(buffer, offset + tagLen, lenLen);
		// The slice must be exactly one TLV. For example, 02 01 05 with length 3 passes the value
		// on at offset 2 with length 1.
		if (length != tagLen + lenLen + valLen)
			throw new RuntimeException("length");
		BerTag tag = new BerTag(buffer, offset, tagLen);
		return make(tag, buffer, offset + tagLen + lenLen, length - tagLen - lenLen);
	}
}
