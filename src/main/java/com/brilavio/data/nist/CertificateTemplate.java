/*
 * Declares the certificate container's layout: outer tag TAG with the certificate, CertInfo,
 * MSCUID and error detection code elements. All are mapped to ImplicitOctetString in a factory
 * built once and shared by all instances.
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

public class CertificateTemplate extends Template {

	/**
	 * Certificate reads the first two of these through getMandatoryElement while parsing, and
	 * reads MSCUID only when getMSCUID is called.
	 */
	public static final int CertificateTagValue = 0x70;
	public static final int CertInfoTagValue = 0x71;
	public static final int MSCUIDTagValue = 0x72;
	public static final int ErrorDetectionCodeTagValue = 0xfe;

		
	public static final BerTag TAG = new BerTag(0x5fc10a);
	
	/** Data element factory. */
    private static DataElementFactory elementFactory = null;

	/**
	 * Built at class load, so getElementFactory returns this shared factory rather than the
	 * initial null.
	 */
	static
    {
        Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
        tagMap.put(new BerTag(CertificateTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(CertInfoTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(MSCUIDTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
               
        elementFactory = new MapDataElementFactory(tagMap);        
    }

	public CertificateTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}


	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}

}
