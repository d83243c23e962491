/*
 * Base of the BER elements: it owns the tag and builds the full tag-length-value encoding from two
 * subclass hooks, the value length and a value writer. Equality, hash and hex text all work on
 * freshly encoded bytes, so each call re-encodes the element.
 */
package com.brilavio.icc.asn1.type;

import com.brilavio.icc.util.ByteArrays;

import java.util.Arrays;

public abstract class DataElement
{
    private BerTag tag;

    public DataElement( BerTag tag )
    {
        this.tag = tag;
    }

    public BerTag getTag()
    {
        return tag;
    }

    public int getBerTag( byte[] buffer, int offset )
    {
        return tag.getBytes(buffer, offset);
    }

    public abstract int getBerValue( byte[] buffer, int offset );

    public abstract int getBerValueLength();

    public byte[] getBerValue()
    {
        byte[] buffer = new byte[getBerValueLength()];
        getBerValue(buffer, 0);
        return buffer;
    }

    /**
     * Total encoded size: a 200-byte value with tag 30 takes 1 + 2 + 200 = 203 bytes.
     */
    public int getBerElementLength()
    {
        int valueLength = getBerValueLength();
        BerLength length = new BerLength(valueLength);
        return tag.getLength() + length.getLength() + valueLength;
    }

    public int getBerElement( byte[] buffer, int offset )
    {
        int valueLength = getBerValueLength();
        BerLength length = new BerLength(valueLength);
        // Writes the tag, then the length, then the value, each call starting at the offset the
        // previous one returned. The value writer's result is the offset after the whole element.
        return getBerValue(buffer, length.getBytes(buffer, tag.getBytes(buffer, offset)));
    }

    public byte[] getBerElement()
    {
        byte[] result = new byte[getBerElementLength()];
        getBerElement(result, 0);
        return result;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(getBerElement());
    }

    @Override
    public boolean equals( Object other )
    {
        return (other != null) && (other instanceof DataElement) ? Arrays.equals(getBerElement(),
                ((DataElement) other).getBerElement()) : false;
    }

    @Override
    public String toString()
    {
        // Shows only the value bytes, without tag or length, as upper-case hex.
        return ByteArrays.toHexString(getBerValue()).toUpperCase();
    }

}
