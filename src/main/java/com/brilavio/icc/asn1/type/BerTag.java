/*
 * Holds a BER identifier of one to three bytes and converts between its encoded bytes, an int
 * value, and the class, constructed flag and tag number. Tags come from an int checked by
 * checkTag, from a class, flag and number, or from a raw slice whose size getLength reads in
 * place. getBytes writes the tag, optionally stretched to a longer form. compareTo orders tags by
 * class, then primitive before constructed, then number, while equals and hashCode compare the raw
 * bytes.
 */
package com.brilavio.icc.asn1.type;

import java.util.Arrays;

public class BerTag implements Comparable<BerTag>
{
    /**
     * The top two bits of the first byte give the class, and bit 0x20 marks a constructed
     * encoding.
     */
    public static final int ASN1_CLS_MASK = 0xC0;

    public static final int ASN1_CLS_UNIVERSAL = 0x00;

    public static final int ASN1_CLS_APPLICATION = 0x40;

    public static final int ASN1_CLS_CONTEXTUAL = 0x80;

    public static final int ASN1_CLS_PROPRIETARY = 0xC0;

    public static final int ASN1_CONS_MASK = 0x20;

    /**
     * Accepts any one-byte value from 0x01 to 0xFF. A two-byte value needs all five low bits of
     * its first byte set, so 0x5F20 passes and 0x5E20 fails. A three-byte value also needs the top
     * bit of its middle byte set, as in 0x9F8101. Zero and negatives are rejected.
     */
    public static void checkTag( int tag )
    {
        if( 0x0 < tag && tag <= 0xFF )
        {
            // prim universal
        }
        else if( 0xFF < tag && tag <= 0xFFFF )
        {
            // The mask isolates the low five bits of the first byte; a result below 0x1F00 means
            // the long-form marker is absent.
            if( ((tag & 0x1F00) < 0x1F00) )
            {
                throw new RuntimeException("invalid first byte");
            }
        }
        else if( 0xFFFF < tag )
        {
            if( ((tag & 0x1F0000) < 0x1F0000) )
            {
                throw new RuntimeException("invalid first byte");
            }
            else if( ((tag & 0x8000) != 0x8000) )
            {
                throw new RuntimeException("invalid second byte");
            }
        }
        else
        {
            throw new RuntimeException("invalid range");
        }
    }

    /**
     * Sizes a tag in place. If the low five bits are not all set, the tag is one byte. Otherwise
     * each following byte with its top bit set means another byte follows, so 9F 81 01 is 3 bytes.
     * A fourth byte is not supported and throws.
     */
    public static int getLength( byte[] buf, int off )
    {
        int result;
        if( (buf[off] & 0x1F) != 0x1F )
        {
            result = 1;
        }
        else if( (buf[off + 1] & 0xFF) < 0x80 )
        {
            result = 2;
        }
        else if( (buf[off + 2] & 0xFF) < 0x80 )
        {
            result = 3;
        }
        else
        {
            throw new RuntimeException();
        }
        return result;
    }

    private byte[] tag; // 1..3 bytes

    /**
     * Splits the int big-endian into as few bytes as its magnitude needs, so 0x5F20 becomes 5F 20.
     */
    public BerTag( int tv )
    {
        checkTag(tv);
        if( tv <= 0xFF )
        {
            this.tag = new byte[]
                    { (byte) tv };
        }
        else if( tv <= 0xFFFF )
        {
            this.tag = new byte[]
                    { (byte) (tv >> 8), (byte) tv };
        }
        else
        {
            this.tag = new byte[]
                    { (byte) (tv >> 16), (byte) (tv >> 8), (byte) tv };
        }

    }

    /**
     * Builds the shortest encoding of a class, flag and number below 0x3FFF. Numbers under 0x1F
     * fit in the first byte, numbers up to 0x7E use one extra byte, and larger ones use two extra
     * seven-bit bytes, the first with its top bit set. For example, context class, constructed,
     * number 0x80 gives BF 81 00.
     */
    public BerTag( int cls, boolean cons, int number )
    {
        if( (cls & ~ASN1_CLS_MASK) != 0x00 )
        {
            throw new RuntimeException("invalid ASN.1 class");
        }
        if( number < 0 || number >= 0x3FFF )
        {
            throw new RuntimeException("invalid ASN.1 type number");
        }
        if( number < 0x1F )
        {
            this.tag = new byte[]
                    { (byte) (0x00 | (!cons ? 0 : ASN1_CONS_MASK) | cls | (byte) number) };
        }
        else if( number < 0x7F )
        {
            this.tag = new byte[]
                    { (byte) (0x00 | (!cons ? 0 : ASN1_CONS_MASK) | cls | 0x1F), (byte) number };
        }
        else
        {
            this.tag = new byte[]
                    { (byte) (0x00 | (!cons ? 0 : ASN1_CONS_MASK) | cls | 0x1F), (byte) ((number >> 7) | 0x80),
                            (byte) (number & 0x7F) };
        }
    }

    public BerTag( byte[] tagBuf, int tagOff, int tagLen )
    {
        // Copies the slice without checks; tagLen normally comes from getLength.
        this.tag = Arrays.copyOfRange(tagBuf, tagOff, tagOff + tagLen);

    }

    /**
     * Big-endian int of the bytes, so 5F 20 gives 0x5F20, the same form the int constructor takes.
     */
    public int getValue()
    {
        return tag.length == 1 ? (tag[0] & 0xFF)
            : ((tag.length == 2)
                ? ((tag[0] & 0xFF) << 8) | ((tag[1] & 0xFF)) : ((tag[0] & 0xFF) << 16) | ((tag[1] & 0xFF) << 8)
                    | ((tag[2] & 0xFF)));
    }

    public int getAsn1Class()
    {
        return tag[0] & ASN1_CLS_MASK;
    }

    public boolean isUniversal()
    {
        return getAsn1Class() == ASN1_CLS_UNIVERSAL;
    }

    public boolean isApplication()
    {
        return getAsn1Class() == ASN1_CLS_APPLICATION;
    }

    public boolean isContextDependent()
    {
        return getAsn1Class() == ASN1_CLS_CONTEXTUAL;
    }

    public boolean isProprietary()
    {
        return getAsn1Class() == ASN1_CLS_PROPRIETARY;
    }

    public boolean isConstructed()
    {
        return (tag[0] & ASN1_CONS_MASK) != 0;
    }

    /**
     * Reads the number from the encoding: the low five bits of a one-byte tag, otherwise the
     * seven-bit groups after the first byte. For example, 9F 81 01 gives (1 << 7) | 1 = 129.
     */
    public int getAsn1Number()
    {
        int number;
        switch (tag.length)
        {
            case 1:
                number = tag[0] & 0x1F;
                break;
            case 2:
                number = tag[1] & 0x7f;
                break;
            default:
                number = ((tag[1] & 0x7f) << 7) | (tag[2] & 0x7f);
                break;
        }
        return number;
    }

    public int getLength()
    {
        return tag.length;
    }

    public int getBytes( byte[] buffer, int offset )
    {
        System.arraycopy(tag, 0, buffer, offset, tag.length);
        return offset + tag.length;
    }

    /**
     * Writes the tag in exactly length bytes: the stored form if the sizes match, otherwise a
     * longer form of the same number with 0x1F set in the first byte. For example, the one-byte
     * tag 82 written as 3 bytes gives 9F 80 02. A length shorter than the stored form or above 3
     * throws.
     */
    public int getBytes( byte[] buffer, int offset, int length )
    {
        if( length == tag.length )
        {
            System.arraycopy(tag, 0, buffer, offset, length);
        }
        else
        {
            if( length < tag.length || length > 3 )
            {
                throw new RuntimeException("invalid range");
            }
            else
            {
                buffer[offset] = (byte) (tag[0] | 0x1F);
                int tagNum = getAsn1Number();
                if( length == 2 )
                {
                    // The two-byte form carries the number in one byte, so it fits numbers below
                    // 0x80.
                    buffer[offset + 1] = (byte) tagNum;
                }
                else
                {
                    buffer[offset + 1] = (byte) ((tagNum >> 7) | 0x80);
                    buffer[offset + 2] = (byte) (tagNum & 0x7f);
                }
            }
        }
        return offset + length;
    }

    /**
     * Orders by class bits first, then primitive before constructed, then tag number, so 02 sorts
     * before 30 and 30 before A0. Only class, flag and number are compared here, while equals
     * compares raw bytes.
     */
    public int compareTo( BerTag other )
    {
        int diff = getAsn1Class() - other.getAsn1Class();
        if( diff == 0 )
        {
            if( isConstructed() && !other.isConstructed() )
            {
                diff = 1;
            }
            else if( !isConstructed() && other.isConstructed() )
            {
                diff = -1;
            }
            else
            {
                diff = getAsn1Number() - other.getAsn1Number();
            }
        }
        return diff;
    }

    public int hashCode()
    {
        return Arrays.hashCode(tag);
    }

    public boolean equals( Object other )
    {
        return (other != null) && (other instanceof BerTag) && (Arrays.equals(tag, ((BerTag) other).tag));
    }

    /**
     * Lowercase hex of the raw bytes, two digits per byte, for example 5f20.
     */
    public String toString()
    {
        String text;
        switch (tag.length)
        {
            case 1:
                text = String.format("%02x", tag[0] & 0xFF);
                break;
            case 2:
                text = String.format("%02x%02x", tag[0] & 0xFF, tag[1] & 0xFF);
                break;
            default:
                text = String.format("%02x%02x%02x", tag[0] & 0xFF, tag[1] & 0xFF, tag[2] & 0xFF);
                break;
        }
        return text;
    }

}
