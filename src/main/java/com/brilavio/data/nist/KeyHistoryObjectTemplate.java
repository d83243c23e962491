/*
 * Gives the generic Template parser the layout of a key history object: outer tag 0x5FC10C and one
 * shared factory that maps the four inner tags below to ImplicitOctetString elements. Each inner
 * value is therefore kept as raw bytes.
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
 * Template class representing the NIST KEY HISTORY OBJECT container
 */
public class KeyHistoryObjectTemplate extends Template {

	/**
	 * Public int values, so callers can compare them with getTag().getValue() or use them as
	 * switch labels, as DiscoveryObject does with its own tags.
	 */
	public static final int keysWithOnCardCertsTagValue 						= 0xC1;
	public static final int keysWithOffCardCertsTagValue						= 0xC2;
	public static final int offCardCertURLTagValue								= 0xF3;
	public static final int ErrorDetectionCodeTagValue							= 0xFE;

	/**
	 * The whole three-byte tag is passed to BerTag as one int.
	 */
	public static final BerTag TAG = new BerTag(0x5FC10C);		// Key History Object tag value

	/**
	 * Filled once in the static initializer and returned to every instance by getElementFactory.
	 */
	private static DataElementFactory elementFactory;
	static {
		Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
		tagMap.put(new BerTag(keysWithOnCardCertsTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(keysWithOffCardCertsTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(offCardCertURLTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
		elementFactory = new MapDataElementFactory(tagMap);
	}

	public KeyHistoryObjectTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}

	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}
}
