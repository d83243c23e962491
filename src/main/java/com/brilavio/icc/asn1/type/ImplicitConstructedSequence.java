/*
 * Constructed element whose value is the concatenation of its children's encodings, under a tag
 * chosen by the caller. Children come from a given list or array, or are parsed from a value slice
 * one TLV at a time through getElementFactory. Lookups select children by class or by tag with
 * zero-or-more, exactly-one or at-most-one rules. sort regroups the children in tag order, and the
 * BER hooks encode them back in list order.
 */
package com.brilavio.icc.asn1.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ImplicitConstructedSequence extends DataElement implements DataElementContainer
{
    /**
     * Shared by every instance; getElementFactory returns it unless a subclass overrides that
     * method.
     */
    private static final DataElementFactory universalElementFactory = new UniversalDataElementFactory();

    protected List<DataElement> elementList;

    public ImplicitConstructedSequence( BerTag tag, List<DataElement> elementList )
    {
        super(tag);
        // Keeps the caller's list itself, so later changes to that list change this element's
        // children and encoding.
        this.elementList = elementList;
    }

    public ImplicitConstructedSequence( BerTag tag, DataElement[] elementList )
    {
        super(tag);
        // Arrays.asList gives a fixed-size view backed by the array, so adding or removing
        // children through it fails.
        this.elementList = Arrays.asList(elementList);
    }

    public ImplicitConstructedSequence( BerTag tag, byte[] valBuf, int valOff, int valLen )
    {
        super(tag);

        int ptr = valOff;
        int after = valOff + valLen;

        // getElementFactory runs during construction, before any subclass constructor body, so an
        // override must not rely on subclass fields.
        DataElementFactory elementFactory = getElementFactory();
        this.elementList = new ArrayList<>();
        // Each pass reads one child's tag size, length size and value length in place, then hands
        // exactly that span to the factory. For example, 02 01 05 02 01 07 yields two children,
        // and ptr ends 6 bytes past valOff.
        while( ptr < after )
        {
            int tl = BerTag.getLength(valBuf, ptr);
            int ll = BerLength.getLength(valBuf, ptr + tl);
            int vl = BerLength.getValueLength(valBuf, ptr + tl, ll);
            this.elementList.add(elementFactory.make(valBuf, ptr, tl + ll + vl));
            ptr += tl + ll + vl;
        }
        // If the last child's declared length runs past valOff + valLen, ptr overshoots and the
        // parse fails here.
        if( ptr != after )
        {
            throw new RuntimeException("inconsistent TLV structure");
        }
    }

    protected DataElementFactory getElementFactory()
    {
        return universalElementFactory;
    }

    public List<DataElement> getElementList()
    {
        return elementList;
    }

    /**
     * isAssignableFrom also matches subclasses of cls; the result is a new list in child order.
     */
    public List<DataElement> getElementList( Class<? extends DataElement> cls )
    {
        List<DataElement> result = new ArrayList<>();
        for( DataElement elt : elementList )
            if( cls.isAssignableFrom(elt.getClass()) )
            {
                result.add(elt);
            }
        return result;
    }

    /**
     * Matches children by byte-wise tag equality and returns them in a new list.
     */
    public List<DataElement> getElementList( BerTag tag )
    {
        List<DataElement> result = new ArrayList<>();
        for( DataElement elt : elementList )
            if( elt.getTag().equals(tag) )
            {
                result.add(elt);
            }
        return result;
    }

    /**
     * Returns the single child of class cls or a subclass; no match, or two or more matches,
     * throws.
     */
    public DataElement getMandatoryElement( Class<? extends DataElement> cls )
    {
        DataElement result = null;
        for( DataElement elt : elementList )
            if( cls.isAssignableFrom(elt.getClass()) )
            {
                if( result == null )
                {
                    result = elt;
                }
                else
                {
                    throw new RuntimeException("repeated element");
                }
            }
        if( result == null )
        {
            throw new RuntimeException("missing element");
        }
        else
        {
            return result;
        }
    }

    /**
     * Same exactly-one rule as above, matching on the tag.
     */
    public DataElement getMandatoryElement( BerTag tag )
    {
        DataElement result = null;
        for( DataElement elt : elementList )
            if( elt.getTag().equals(tag) )
            {
                if( result == null )
                {
                    result = elt;
                }
                else
                {
                    throw new RuntimeException("repeated element");
                }
            }
        if( result == null )
        {
            throw new RuntimeException("missing element");
        }
        else
        {
            return result;
        }
    }

    /**
     * At most one match: returns null when absent and throws when repeated.
     */
    public DataElement getOptionalElement( Class<? extends DataElement> cls )
    {
        DataElement result = null;
        for( DataElement elt : elementList )
            if( cls.isAssignableFrom(elt.getClass()) )
            {
                if( result == null )
                {
                    result = elt;
                }
                else
                {
                    throw new RuntimeException("repeated element");
                }
            }
        return result;
    }

    /**
     * At most one child with this tag: null when absent, an exception when repeated.
     */
    public DataElement getOptionalElement( BerTag tag )
    {
        DataElement result = null;
        for( DataElement elt : elementList )
            if( elt.getTag().equals(tag) )
            {
                if( result == null )
                {
                    result = elt;
                }
                else
                {
                    throw new RuntimeException("repeated element");
                }
            }
        return result;
    }

    /**
     * Groups the children in a TreeMap ordered by BerTag.compareTo, keeps their original order
     * within each tag and drops null entries, then replaces elementList with a new list. For
     * example, children tagged 30, 02, 30 come out as 02, 30, 30.
     */
    public void sort()
    {
        SortedMap<BerTag, List<DataElement>> elementMap = new TreeMap<>();
        for( DataElement elt : elementList )
        {
            if( elt != null )
            {
                BerTag tag = elt.getTag();
                if( !elementMap.containsKey(tag) )
                {
                    elementMap.put(tag, new ArrayList<DataElement>());
                }
                elementMap.get(tag).add(elt);
            }
        }
        List<DataElement> out = new ArrayList<>();
        for( BerTag tag : elementMap.keySet() )
        {
            out.addAll(elementMap.get(tag));
        }
        elementList = out;
    }

    @Override
    public int getBerValueLength()
    {
        // Sum of the children's full encodings, skipping nulls. An empty list gives 0, so the
        // element encodes as its tag followed by 00.
        int length = 0;
        for( DataElement elt : elementList )
            if( elt != null )
            {
                length += elt.getBerElementLength();
            }
        return length;
    }

    @Override
    public int getBerValue( byte[] buffer, int offset )
    {
        for( DataElement elt : elementList )
            if( elt != null )
            {
                // Each child returns the offset after its own encoding, which becomes the next
                // child's start.
                offset = elt.getBerElement(buffer, offset);
            }
        return offset;
    }

    @Override
    public List<DataElement> getDataElements()
    {
        return getElementList();
    }

    @Override
    public List<DataElement> getDataElements( BerTag tag )
    {
        return getElementList(tag);
    }

    @Override
    public List<DataElement> getDataElements( Class<? extends DataElement> cls )
    {
        return getElementList(cls);
    }
}
