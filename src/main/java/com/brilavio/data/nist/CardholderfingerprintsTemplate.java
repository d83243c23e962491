/*
 * Declares the fingerprint container's layout: outer tag TAG holding a fingerprint element and an
 * error detection code, both mapped to ImplicitOctetString. The mapping is built once at class
 * load into a factory shared by every instance through getElementFactory.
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

public class CardholderfingerprintsTemplate extends Template {

	public static final int FingerprintsTagValue = 0xbc;
	public static final int ErrorDetectionCodeTagValue = 0xfe;

		
	/**
	 * Same value as the TAG of CardholderIrisImagesTemplate and CertificateTemplate; the elements
	 * read under it are decided by this class's factory.
	 */
	public static final BerTag TAG = new BerTag(0x5fc10a);
	
	/** Data element factory. */
    private static DataElementFactory elementFactory = null;

	/**
	 * Runs once at class load, so getElementFactory never returns the initial null for a
	 * constructed template.
	 */
	static
    {
        Map<BerTag, Class<? extends DataElement>> tagMap = new HashMap<BerTag, Class<? extends DataElement>>();
        tagMap.put(new BerTag(FingerprintsTagValue) , ImplicitOctetString.class);
        tagMap.put(new BerTag(ErrorDetectionCodeTagValue), ImplicitOctetString.class);
               
        elementFactory = new MapDataElementFactory(tagMap);        
    }

	public CardholderfingerprintsTemplate(byte[] buffer, int offset, int length) {
		super(TAG, buffer, offset, length);
	}


	@Override
	protected DataElementFactory getElementFactory() {
		return elementFactory;
	}

}
