/*
 * Parses a container's bytes into a CHUIDTemplate and copies its elements into string fields, so
 * the getters only read values cached at construction. The constructor runs parse before
 * setTemplate, because parse is what creates the template handed to the PIVContainer base. Text
 * elements are decoded as ASCII and binary ones become hex strings. The FASCN element is parsed by
 * its own class, and its parts are copied out once.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.BerTag;
import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.util.ByteArrays;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CHUID  extends PIVContainer {
	/**
	 * Parsed FASCN object; the six m-prefixed fields below are copies of its parts, taken when the
	 * FASCN element is read.
	 */
	private FASCN FASCN;
	private String organizationIdentifier;
	private String DUNS;
	private String GUID;
	private String expirationDate;
	private String authenticationKeyMap;
	private String issuerAsymmetricSignature;
	private CHUIDTemplate chuid;
	private String mAgencyCode;
	private String mSystemCode;
	private String mCredentialNumber;
	private String mCS;
	private String mICI;
	private String mPerson;
	
	
	public CHUID(byte[] bData) {
		parse(bData);
		setTemplate(chuid);
	}

	/**
	 * Unwraps the input, builds the template over the whole unwrapped array and dispatches each
	 * element on its tag value. Tags with no case here, such as the buffer length and the error
	 * detection code, are ignored. If the template yields a tag twice, the later element's value
	 * wins.
	 */
	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		chuid = new CHUIDTemplate(data, 0, data.length);
		for (DataElement de : chuid.getDataElements()){
			switch(de.getTag().getValue()){ 
			    case CHUIDTemplate.FASCNTagValue:
					try {
						this.FASCN = new FASCN(de.getBerValue());
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.mAgencyCode = FASCN.getAgencyCode();
					this.mSystemCode = FASCN.getSystemCode();
					this.mCredentialNumber = FASCN.getCredentialNumber();
					this.mCS = FASCN.getCredentialSeries();
					this.mICI = FASCN.getIndividualCredentialIssue();
					this.mPerson = FASCN.getPersonIdentifier();
					break;
			    case CHUIDTemplate.OrganizationIdentifieTagValue:
					try {
						this.organizationIdentifier = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
			    case CHUIDTemplate.DUNSTagValue:
					try {
						this.DUNS = new String(de.getBerValue(), 0, de.getBerValueLength(), "ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
			    case CHUIDTemplate.GUIDTagValue:
			    	// The GUID is kept as the hex form of its raw bytes, not decoded as text.
			    	this.GUID = ByteArrays.toHexString(de.getBerValue());
			    	break;
			    case CHUIDTemplate.ExpirationDateTagValue:
			    	// The value is reordered by character position: an input of "ABCDEFGH" gives
			    	// "GH/EF/ABCD", taking characters 6-7, then 4-5, then 0-3.
			    	String tmpDate = null;
					try {
						tmpDate = new String(de.getBerValue(), 0, de.getBerValueLength(), "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			    	// YYYYMMDD -> DD/MM/YYYY
			    	this.expirationDate =  tmpDate.substring(6, 8) + '/' +
			    			               tmpDate.substring(4, 6) + '/' +
			    			               tmpDate.substring(0, 4);
			    	break;
			    case CHUIDTemplate.IssuerAsymmetricSignatureTagValue:
			    	this.issuerAsymmetricSignature = ByteArrays.toHexString(de.getBerValue());
			    	break;	    	
			}
		}
	}
	
	/**
	 * Unlike getGUID, this reads the GUID element afresh from the template through
	 * getMandatoryElement on every call, instead of returning the value cached by parse. The
	 * cached value stays null when no GUID element was present.
	 */
	public String getGuid() {
		return ByteArrays.toHexString(chuid.getMandatoryElement(new BerTag(CHUIDTemplate.GUIDTagValue)).getBerValue());
	}

	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

	public FASCN getFASCN() {
		return FASCN;
	}

	public String getOrganizationIdentifier() {
		return organizationIdentifier;
	}

	public String getDUNS() {
		return DUNS;
	}

	public String getGUID() {
		return GUID;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getAuthenticationKeyMap() {
		return authenticationKeyMap;
	}

	public String getIssuerAsymmetricSignature() {
		return issuerAsymmetricSignature;
	}

	public String getmAgencyCode() {
		return mAgencyCode;
	}

	public String getmSystemCode() {
		return mSystemCode;
	}

	public String getmCredentialNumber() {
		return mCredentialNumber;
	}

	public String getmCS() {
		return mCS;
	}

	public String getmICI() {
		return mICI;
	}

	public String getmPerson() {
		return mPerson;
	}
}
