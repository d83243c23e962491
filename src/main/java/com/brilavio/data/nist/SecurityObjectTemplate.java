/*
 * Gives the generic Template parser the layout of the security object: outer tag 0x5FC106 and one
 * shared factory that maps three inner tags to ImplicitOctetString elements. Each inner value
 * therefore stays as raw bytes for callers to read through the template.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.BerTag;
import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.asn1.type.DataElementFactory;
import com.brilavio.icc.asn1.type.ImplicitOctetString;
import com.brilavio.icc.asn1.type.MapDataElementFactory;
import com.brilavio.icc.iso7816.type.Template;

import java.util.HashMap;
import java.util.Map;

/**
 * Template class representing the NIST SECURITY OBJECT container
 */
public class SecurityObjectTemplate extends Template {

	/**
	 * Public int constants that can serve as switch labels; SecurityObject itself does not read
	 * individual elements.
	 */
	public static final int MappingofDGtoContainerIDTagValue 					= 0xBA;
	public static final int SecurityObjectTagValue								= 0xBB;
	public static final int ErrorDetectionCodeTagValue							= 0xFE;

	public static final BerTag TAG = new BerTag(0x5FC106);		// Security Object tag value

	/**
	 * Built once in the static initializer and shared by all instances through getElementFactory.
	 */
	private static DataElementFactory elementFactory;
	static {
		Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
		tagMap.put(new BerTag(MappingofDGtoContainerIDTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(SecurityObjectTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
		elementFactory = new MapDataElementFactory(tagMap);
	}

	public SecurityObjectTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}

	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}
}
