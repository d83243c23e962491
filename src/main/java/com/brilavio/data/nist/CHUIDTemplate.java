/*
 * Describes the element layout of the container whose outer tag is TAG. It names the inner tag
 * values and maps each of them to ImplicitOctetString, so every element is read as a plain byte
 * string. The map is built once in a static block, and the single factory is shared by all
 * instances through getElementFactory.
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

public class CHUIDTemplate extends Template {

	/**
	 * These stay compile-time int constants because CHUID uses them as switch case labels.
	 * Changing one changes both the factory map entry and which element CHUID reads.
	 */
	public static final int BufferLengthTagValue = 0xee;;
	public static final int FASCNTagValue = 0x30;
	public static final int OrganizationIdentifieTagValue = 0x32;
	public static final int DUNSTagValue = 0x33;
	public static final int GUIDTagValue = 0x34;
	public static final int ExpirationDateTagValue = 0x35;
	public static final int IssuerAsymmetricSignatureTagValue = 0x3e;
	public static final int ErrorDetectionCodeTagValue = 0xfe;
		
	public static final BerTag TAG = new BerTag(0x5fc102);
	
	/** Data element factory. */
    private static DataElementFactory elementFactory = null;

	/**
	 * Runs once at class load, before any instance exists, so getElementFactory never returns the
	 * initial null.
	 */
	static
    {
        Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
        tagMap.put(new BerTag(BufferLengthTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(FASCNTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(OrganizationIdentifieTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(DUNSTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(GUIDTagValue) , ImplicitOctetString.class );
        tagMap.put(new BerTag(ExpirationDateTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(IssuerAsymmetricSignatureTagValue), ImplicitOctetString.class);
        tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
        
        elementFactory = new MapDataElementFactory(tagMap);        
    }

	public CHUIDTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}

	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}

}
