/*
 * Describes the printed information object to the generic Template parser: outer tag 0x5FC109 and
 * a shared factory that maps eight inner tags to ImplicitOctetString elements. Each value
 * therefore arrives as raw bytes, which PrintedInformation then turns into text.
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
 * Template class representing the NIST PRINTED INFORMATION container
 */
public class PrintedInformationTemplate extends Template {

	/**
	 * Plain int constants, so PrintedInformation can switch on them; each one also gets a BerTag
	 * entry in the factory map below.
	 */
	public static final int NameTagValue						= 0x01;
	public static final int EmployeeAffiliationTagValue			= 0x02;
	public static final int ExpirationdateTagValue				= 0x04;
	public static final int AgencyCardSerialNumberTagValue		= 0x05;
	public static final int IssuerIdentificationTagValue		= 0x06;
	public static final int OrganizationAffiliationLine1TagValue= 0x07;
	public static final int OrganizationAffiliationLine2TagValue= 0x08;
	/**
	 * This tag is registered in the factory but has no case in PrintedInformation's switch, so its
	 * value is kept only in the template.
	 */
	public static final int ErrorDetectionCodeTagValue			= 0xFE;

	/**
	 * The full three-byte tag value is passed to BerTag as one int.
	 */
	public static final BerTag TAG = new BerTag(0x5FC109);		// Printed Information Object tag value

	/**
	 * Filled once in the static initializer and returned to every instance by getElementFactory.
	 */
	private static DataElementFactory elementFactory;
	static {
		Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
		tagMap.put(new BerTag(NameTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(EmployeeAffiliationTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(ExpirationdateTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(AgencyCardSerialNumberTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(IssuerIdentificationTagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(OrganizationAffiliationLine1TagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(OrganizationAffiliationLine2TagValue), ImplicitOctetString.class);
		tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
		elementFactory = new MapDataElementFactory(tagMap);
	}

	public PrintedInformationTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}

	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}
}
