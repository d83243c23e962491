/*
 * Describes the discovery object to the generic Template parser: outer tag 0x7E and a shared
 * factory that maps the two inner tags to ImplicitOctetString elements. DiscoveryObject reads
 * those elements back by comparing them with the same constants.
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
 * Template class representing the NIST DISCOVERY OBJECT container
 */
public class DiscoveryObjectTemplate extends Template {

	/**
	 * Plain int constants, so DiscoveryObject can use them as switch case labels against
	 * getTag().getValue().
	 */
	public static final int PIVCardApplicationAIDTagValue		= 0x4F;
	public static final int PINUsagePolicyTagValue				= 0x5F2F;

	public static final BerTag TAG = new BerTag(0x7e);		// Discovery object tag value

	/**
	 * Built once in the static initializer and returned by getElementFactory to every instance.
	 */
	private static DataElementFactory elementFactory;
	static {
		Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
		tagMap.put(new BerTag(PIVCardApplicationAIDTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(PINUsagePolicyTagValue), ImplicitOctetString.class);
		elementFactory = new MapDataElementFactory(tagMap);
	}

	public DiscoveryObjectTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}

	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}
}
