/*
 * Base for the PIV container classes. A subclass constructor passes card bytes to unwrap, which
 * strips an outer 0x53 element if there is one and records hex strings of the content, both bare
 * and rewrapped. The subclass then parses the content into a Template and stores it with
 * setTemplate. getBytes, toString and the no-argument wrapinPutData all read that template, so
 * setTemplate must have been called before them.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.BerTag;
import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.asn1.type.DataElementFactory;
import com.brilavio.icc.asn1.type.ImplicitOctetString;
import com.brilavio.icc.asn1.type.UniversalDataElementFactory;
import com.brilavio.icc.iso7816.type.Template;
import com.brilavio.icc.util.ByteArrays;

import java.io.UnsupportedEncodingException;

/**
 *
 * Abstract class representing a PIV data container
 */
public abstract class PIVContainer {

	/**
	 * This is public and not final, while GETDATA_TAG is built from it only at class
	 * initialization, so a later change here does not reach the tag.
	 */
	public static int GETDATA_TAG_VALUE						= 0x53;

	public static BerTag GETDATA_TAG						= new BerTag(GETDATA_TAG_VALUE);

	private String hexValue;
	private String hexValueWith53;

	private Template template;

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public byte[] getBytes() {
		return template.getBerValue();
	}

	@Override
	public String toString() {
		String content = getContainerClassName()+"\n";
		// A value shorter than 100 bytes is printed as hex plus its ASCII decoding. A longer one
		// shows only the first 100 hex characters, followed by [...].
		for(DataElement de:getTemplate().getDataElements()) {
			String tmp = "";
			try {
				// US-ASCII is a charset that Java always supports, so the empty catch is not
				// reached.
				tmp = new String(de.getBerValue(), 0, de.getBerValueLength(), "US-ASCII");
			}catch(UnsupportedEncodingException e) {
			}
			if(de.getBerValueLength()<100) {
				content += "	> " +de.getTag();
				content += " (" + de.getBerValueLength() + ")";
				content += " "+ByteArrays.toHexString(de.getBerValue());
				content += " '"+tmp+"'\n";
			} else {
				content += "	> "+de.getTag();
				content += " (" + de.getBerValueLength() + ")";
				content += " "+ByteArrays.toHexString(de.getBerValue()).substring(0, 100)+"[...] \n";
			}
		};
		return content;
	}

	/**
	 * Sets both cached strings. For example, content 01 02 gives hexValue for 0102, and the
	 * wrapped string encodes 53 02 01 02, with the length byte added by the BER encoding.
	 */
	public String createHexaValue(byte[] bData) {
		hexValue = ByteArrays.toHexString(bData);
		hexValueWith53 = ByteArrays.toHexString(wrapinPutData(bData));
		return hexValue;
	}

	public String getHexValue() {
		return hexValue;
	}

	public String getHexValueWrapped() {
		return hexValueWith53;
	}

	/**
	 * Only hexValue changes; the wrapped string keeps what the last createHexaValue set.
	 */
	public void setHexValue(String hexValue) {
		this.hexValue = hexValue;
	}

	public byte[] wrapinPutData(byte[] data) {
		ImplicitOctetString ios = new ImplicitOctetString(GETDATA_TAG, data);
		return ios.getBerElement();
	}

	public byte[] wrapinPutData() {
		ImplicitOctetString ios = new ImplicitOctetString(GETDATA_TAG, this.getBytes());
		return ios.getBerElement();
	}

	public byte[] unwrap(byte[] data) {
		DataElementFactory factory = new UniversalDataElementFactory();
		// Reads just the leading tag, sized with BerTag.getLength, to decide whether the data
		// still carries the 0x53 wrapper.
		BerTag currentTag = new BerTag(data, 0, BerTag.getLength(data, 0));
		if(currentTag.equals(GETDATA_TAG)) {
			// The universal factory parses the whole buffer as one element, and its value, the
			// inner container, replaces data.
			DataElement getDataRawData = factory.make(data, 0, data.length);
			createHexaValue(getDataRawData.getBerValue());
			data = getDataRawData.getBerValue();
		} else {
			createHexaValue(data);
		}
		return data;
	}

	/**
	 * Needed for the toString method.
	 *
	 * @return the class name of the PIV container
	 */
	public abstract String getContainerClassName();
}
