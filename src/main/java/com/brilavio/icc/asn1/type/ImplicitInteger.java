/*
 * INTEGER-style element under a caller-chosen tag, keeping both the two's-complement value bytes
 * and the BigInteger they stand for.
 */
package com.brilavio.icc.asn1.type;

import com.brilavio.icc.util.ByteArrays;

import java.math.BigInteger;
import java.util.Arrays;

public class ImplicitInteger extends DataElement
{

    private byte[] bytes;
    private BigInteger value;

    public ImplicitInteger( BerTag tag, BigInteger value )
    {
        super(tag);
        // toByteArray gives the shortest two's-complement form, so 128 becomes 00 80 and -1
        // becomes FF.
        this.bytes = value.toByteArray();
        this.value = value;
    }

    public ImplicitInteger( BerTag tag, byte[] buffer, int offset, int length )
    {
        super(tag);
        this.bytes = new byte[length];
        ByteArrays.copy(buffer, offset, this.bytes, 0, length);
        // The slice is read as signed big-endian, so FF gives -1. A zero length makes BigInteger
        // throw NumberFormatException.
        this.value = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + length));
    }

    @Override
    public int getBerValueLength()
    {
        return this.bytes.length;
    }

    @Override
    public int getBerValue( byte[] buffer, int offset )
    {
        return ByteArrays.copy(this.bytes, 0, buffer, offset, bytes.length);
    }

    public BigInteger getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return getValue().toString();
    }
}
