/*
 * Maps tags to element classes for decoding. Three fixed tags get their own types, and getCls
 * falls back to ImplicitOctetString for any other tag. So getTagSet lists only the three, while
 * every tag still resolves to some class.
 */
package com.brilavio.icc.asn1.type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Accepts any tag: INTEGER, SEQUENCE and SET as their types, every other tag as an octet string.
 * The tags are built here rather than taken from ConstructedSequence.TAG, whose class initialisation
 * needs this factory.
 */
public class UniversalDataElementFactory extends DataElementFactory {

	private final Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<>();

	public UniversalDataElementFactory() {
		tagMap.put(new BerTag(0x02), Asn1Integer.class);
		tagMap.put(new BerTag(0x30), ConstructedSequence.class);
		tagMap.put(new BerTag(0x31), ConstructedSet.class);
	}

	@Override
	public Set<BerTag> getTagSet() {
		return tagMap.keySet();
	}

	@Override
	protected Class<? extends DataElement> getCls(BerTag tag) {
		Class<? extends DataElement> cls = tagMap.get(tag);
		return cls != null ? cls : ImplicitOctetString.class;
	}
}
