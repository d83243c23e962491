/*
 * Encodes and parses BER definite lengths from 0 to 0xFFFF, in short form or in the 0x81 and 0x82
 * long forms. The static methods read a length field in place: getLength(buf, off) sizes the field
 * from its first byte, and getValueLength then decodes it. Instances hold the encoded bytes for
 * writing into a buffer. Longer length forms and the indefinite form are rejected with
 * RuntimeException.
 */
package com.brilavio.icc.asn1.type;

import java.util.Arrays;

public class BerLength
{

    /**
     * Size of the length field needed for len: 100 needs 1 byte, 200 needs 2 bytes (81 C8), and
     * 300 needs 3.
     */
    public static int getLength( int len )
    {
        int result;
        if( len <= 0x7F )
        {
            result = 1;
        }
        else if( len <= 0xFF )
        {
            result = 2;
        }
        else if( len <= 0xFFFF )
        {
            result = 3;
        }
        else
        {
            throw new RuntimeException();
        }
        return result;
    }

    public static int getLength( byte[] buf, int off )
    {
        int result;
        if( (buf[off] & 0xFF) <= 0x7F )
        {
            result = 1;
        }
        else if( (buf[off] & 0xFF) == 0x81 )
        {
            result = 2;
        }
        else if( (buf[off] & 0xFF) == 0x82 )
        {
            result = 3;
        }
        else
        {
            throw new RuntimeException();
        }
        return result;
    }

    public static int getValueLength( byte[] buf, int off, int len )
    {
        int result;
        // A single byte counts only when its top bit is clear, which the signed test checks. For
        // example, 82 01 2C decodes to 300.
        if( len == 1 && (buf[off] >= 0) )
        {
            result = (buf[off] & 0xFF);
        }
        else if( len == 2 && ((buf[off] & 0xFF) == 0x81) )
        {
            result = (buf[off + 1] & 0xFF);
        }
        else if( len == 3 && ((buf[off] & 0xFF) == 0x82) )
        {
            result = ((buf[off + 1] & 0xFF) << 8) | (buf[off + 2] & 0xFF);
        }
        else
        {
            throw new RuntimeException();
        }
        return result;
    }

    private byte[] len;

    /**
     * Builds the shortest form: 127 gives 7F, 128 gives 81 80, and 0x1234 gives 82 12 34.
     */
    public BerLength( int len )
    {
        if( 0 <= len && len <= 0xFFFF )
        {
            if( len <= 0x7F )
            {
                this.len = new byte[]
                        { (byte) len };
            }
            else if( len <= 0xFF )
            {
                this.len = new byte[]
                        { (byte) 0x81, (byte) len };
            }
            else
            {
                this.len = new byte[]
                        { (byte) 0x82, (byte) (len >> 8), (byte) len };
            }
        }
        else
        {
            throw new RuntimeException("range");
        }
    }

    public BerLength( byte[] lenBuf, int lenOff, int lenLen )
    {
        // Copies the raw bytes without checks. Equality is byte-wise, so 81 05 and 05 are
        // different to equals.
        len = Arrays.copyOfRange(lenBuf, lenOff, lenOff + lenLen);
    }

    public int getLength()
    {
        return len.length;
    }

    public int getBytes( byte[] buffer, int offset )
    {
        System.arraycopy(len, 0, buffer, offset, len.length);
        // Returns the offset just past the written bytes, so writes can be chained.
        return offset + len.length;
    }

    public byte[] getBytes()
    {
        byte[] ret = new byte[getLength()];
        getBytes(ret, 0);
        return ret;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(len);
    }

    @Override
    public boolean equals( Object other )
    {
        return (other != null) && (other instanceof BerLength) && (Arrays.equals(len, ((BerLength) other).len));
    }
}
