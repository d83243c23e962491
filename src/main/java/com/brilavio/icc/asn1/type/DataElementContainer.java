/*
 * Read access to child elements: all of them, those of a given class, or those with a given tag.
 */
package com.brilavio.icc.asn1.type;

import java.util.List;

public interface DataElementContainer
{
    public List<DataElement> getDataElements();

    public List<DataElement> getDataElements( Class<? extends DataElement> cls );

    public List<DataElement> getDataElements( BerTag tag );
}
