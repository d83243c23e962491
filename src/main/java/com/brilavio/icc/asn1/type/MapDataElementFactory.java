/*
 * Resolves a tag to an element class by a map lookup. The map is kept as given, the tag set
 * offered is its key set view, and an unknown tag gives null from getCls.
 */
package com.brilavio.icc.asn1.type;

import java.util.Map;
import java.util.Set;

/**
 * Makes the elements whose tags a map names, each as the class the map gives.
 */
public class MapDataElementFactory extends DataElementFactory {

	private final Map<BerTag, Class<? extends DataElement>> tagMap;

	public MapDataElementFactory(Map<BerTag, Class<? extends DataElement>> tagMap) {
		this.tagMap = tagMap;
	}

	@Override
	public Set<BerTag> getTagSet() {
		return tagMap.keySet();
	}

	@Override
	protected Class<? extends DataElement> getCls(BerTag tag) {
		return tagMap.get(tag);
	}
}
