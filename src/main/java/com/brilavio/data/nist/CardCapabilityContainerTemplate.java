/*
 * Declares the layout of the card capability container: the outer tag is TAG, and each named inner
 * tag maps to ImplicitOctetString, so every element is read as raw bytes. The tag-to-class map is
 * built once at class load into a single factory that all instances share through
 * getElementFactory.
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

public class CardCapabilityContainerTemplate extends Template {
	
	/**
	 * Tag values are not contiguous: 0xf0 to 0xf7 and 0xfa to 0xfd run in sequence, while the
	 * extended URL and the security object buffer use 0xe3 and 0xb4. All of them must remain
	 * compile-time constants because CardCapability uses them as switch labels.
	 */
	public static final int CardIdentifierTagValue = 0xf0;;
	public static final int CapabilityContainerversionnumberTagValue = 0xf1;
	public static final int CapabilityGrammarversionnumberTagValue = 0xf2;
	public static final int ApplicationsCardURLTagValue = 0xf3;
	public static final int PKCS15TagValue = 0xf4;
	public static final int RegisteredDataModelnumberTagValue = 0xf5;
	public static final int AccessControlRuleTableTagValue = 0xf6;
	public static final int CardAPDUsTagValue = 0xf7;
	public static final int RedirectionTagTagValue = 0xfa;
	public static final int CapabilityTuplesTagValue = 0xfb;
	public static final int StatusTuplesTagValue = 0xfc;
	public static final int NextCCCTagValue = 0xfd;
	public static final int ExtendedApplicationCardURLTagValue = 0xe3;
	public static final int SecurityObjectBufferTagValue = 0xb4;
	/**
	 * Has no case in CardCapability's switch, so its value is read into the template but not
	 * copied into a field.
	 */
	public static final int ErrorDetectionCodeTagValue = 0xfe;

		
	public static final BerTag TAG = new BerTag(0x5fc107);
	
	/** Data element factory. */
    private static DataElementFactory elementFactory = null;

	/**
	 * Every constant above has an entry here; a new tag needs both a constant and a map entry
	 * before the factory knows its class.
	 */
	static
    {
        Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
        tagMap.put(new BerTag(CardIdentifierTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(CapabilityContainerversionnumberTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(CapabilityGrammarversionnumberTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(ApplicationsCardURLTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(PKCS15TagValue) , ImplicitOctetString.class );
        tagMap.put(new BerTag(RegisteredDataModelnumberTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(AccessControlRuleTableTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(CardAPDUsTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(RedirectionTagTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(CapabilityTuplesTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(StatusTuplesTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(NextCCCTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(ExtendedApplicationCardURLTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(SecurityObjectBufferTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
        elementFactory = new MapDataElementFactory(tagMap);        
    }

	public CardCapabilityContainerTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}


	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}

}
