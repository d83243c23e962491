/*
 * Holds a primitive element's value as its own copy of the given bytes. getBerValueLength reports
 * that copy's length, and getBerValue writes the same bytes out when the element is encoded.
 */
package com.brilavio.icc.asn1.type;

import com.brilavio.icc.util.ByteArrays;

import java.util.Arrays;

/**
 * A primitive element whose value is kept as raw bytes.
 */
public class ImplicitOctetString extends DataElement
{
    private final byte[] value;

    public ImplicitOctetString( BerTag tag, byte[] value )
    {
        super(tag);
        this.value = value.clone();
    }

    public ImplicitOctetString( BerTag tag, byte[] buffer, int offset, int length )
    {
        super(tag);
        this.value = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    @Override
    public int getBerValueLength()
    {
        return value.length;
    }

    @Override
    public int getBerValue( byte[] buffer, int offset )
    {
        // Returns the offset just past the copied value, so the caller can go on writing after it.
        return ByteArrays.copy(value, 0, buffer, offset, value.length);
    }
}
