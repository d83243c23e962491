/*
 * Reads one enrollment response from a pull parser into flat string fields. The constructor walks
 * the children of the current element and hands UserId, Mobile, Certificates and ESSOPassword to
 * their own readers, which descend through MobileEnrollments and Certificate down to CryptoKey
 * with its Modulo and PublicExponent. Each reader is entered on its element's start tag and
 * returns on that element's end tag, which lets every enclosing loop stop at its own END_TAG.
 * Repeated elements overwrite the same fields, so only the last one's values survive.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlEnrollApData
{
	/**
	 * Element names are matched case-sensitively with equals against getName(); every require call
	 * passes a null namespace, so any namespace is accepted.
	 */
	public static final String SOAPXML_NODE_USER_ID = "UserId";
	public static final String SOAPXML_NODE_LAST_REFRESH = "LastRefresh";
	public static final String SOAPXML_NODE_ESSO_PASSWORD = "ESSOPassword";
	public static final String SOAPXML_NODE_CERTIFICATES = "Certificates";
	public static final String SOAPXML_NODE_CERTIFICATE = "Certificate";
	public static final String SOAPXML_NODE_CRYPTO_KEY = "CryptoKey";
	public static final String SOAPXML_NODE_MODULO = "Modulo";
	public static final String SOAPXML_NODE_PUBLIC_EXPONENT = "PublicExponent";
	public static final String SOAPXML_NODE_MOBILE = "Mobile";
	public static final String SOAPXML_NODE_MOBILE_ENROLLMENTS = "MobileEnrollments";
	public static final String SOAPXML_NODE_MOBILE_ENROLLMENT = "MobileEnrollment";
	
	/**
	 * getAttributeValue returns null when an attribute is missing, so fields filled from these
	 * attributes can change from their "" default to null.
	 */
	public static final String SOAPXML_ATTR_VIRTUAL_ID = "virtual-id";
	public static final String SOAPXML_ATTR_NAME = "name";
	public static final String SOAPXML_ATTR_TYPE = "type";
	public static final String SOAPXML_ATTR_ID = "id";
	public static final String SOAPXML_ATTR_SHARED = "shared";
	public static final String SOAPXML_ATTR_STATE = "state";
	public static final String SOAPXML_ATTR_SERIAL_NUMBER= "serial-number";
	public static final String SOAPXML_ATTR_ALGO = "algo";
	public static final String SOAPXML_ATTR_LENGTH = "length";
	

	/**
	 * Every field starts as "" so a getter returns "" for anything the response did not contain,
	 * unless parsing replaced it.
	 */
	private String mUserId = "";
	private String mModulo = "";
	private String mPublicExponent = "";
	private String mEssoPassword = "";
	
	private String mMobileName = "";
	private String mMobileType = "";
	private String mMobileId = "";
	private String mMobileVirtualId = "";
	private String mMobileShared = "";
	private String mMobileState = "";
	
	private String mMobileEnrollmentType = "";
	private String mMobileEnrollmentState = "";
	private String mMobileEnrollmentId = "";
	
	private String mCertificateId = "";
	private String mCertificateSerialNumber = "";
	private String mCryptoKeyType = "";
	private String mCryptoKeyAlgo = "";
	private String mCryptoKeyLength = "";

	

		
	/**
	 * All parsing happens here. The parser must be placed so that its next events are the children
	 * of the enclosing element, and on return it sits on that element's end tag. Parse and IO
	 * errors propagate, so no object is created.
	 */
	public XmlEnrollApData(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		InitFromXml(_parser, _xmlParserTool);
	}
	
	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
    {
	    // Loops until the first END_TAG at this level, and the continue passes over text and other
	    // non-start events. Because each reader consumes its whole element, the END_TAG seen here
	    // belongs to the enclosing element, not to a child.
	    while (_parser.next() != XmlPullParser.END_TAG) 
	    {
	        if (_parser.getEventType() != XmlPullParser.START_TAG)
	            continue;
	        
	        String name = _parser.getName();
		    // Dispatches on the exact element name. Any other name goes to the tool's skip, which
		    // this loop relies on to leave the parser on that child's end tag.
		    if (name.equals(SOAPXML_NODE_USER_ID)) 
		    	readUserId(_parser, _xmlParserTool);
		    else if (name.equals(SOAPXML_NODE_MOBILE)) 
		    	readMobile(_parser, _xmlParserTool);
		    else if (name.equals(SOAPXML_NODE_CERTIFICATES)) 
		    	readCertificates(_parser, _xmlParserTool);
		    else if (name.equals(SOAPXML_NODE_ESSO_PASSWORD)) 
		    	readEssoPassword(_parser, _xmlParserTool);
		    
		    else 
		    	_xmlParserTool.skip(_parser);
	    }
    }
	
	private void readUserId(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
    {
        // require throws XmlPullParserException unless the current event is the UserId start tag.
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_USER_ID);
        mUserId = _xmlParserTool.readText(_parser, SOAPXML_NODE_USER_ID);
        // Confirms that readText left the parser on the matching end tag, which is the position
        // the caller's loop expects.
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_USER_ID);
    }
    
    private void readMobile(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_MOBILE);
        
        
        // The attributes are read before next() is called, because they are only available while
        // the parser is on the start tag.
        mMobileName = _parser.getAttributeValue(null, SOAPXML_ATTR_NAME);
        mMobileType = _parser.getAttributeValue(null, SOAPXML_ATTR_TYPE);
        mMobileId = _parser.getAttributeValue(null, SOAPXML_ATTR_ID);
        mMobileVirtualId = _parser.getAttributeValue(null, SOAPXML_ATTR_VIRTUAL_ID);
        mMobileShared = _parser.getAttributeValue(null, SOAPXML_ATTR_SHARED);
        mMobileState = _parser.getAttributeValue(null, SOAPXML_ATTR_STATE);
             
        // Only MobileEnrollments is descended into. LastRefresh and every other child go to skip,
        // so LastRefresh's value is not kept.
        while (_parser.next() != XmlPullParser.END_TAG) 
        {
            if (_parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            
            String name = _parser.getName();
            if (name.equals(SOAPXML_NODE_MOBILE_ENROLLMENTS)) 
            	readMobileEnrollments(_parser, _xmlParserTool);
            else if (name.equals(SOAPXML_NODE_LAST_REFRESH)) 
            	_xmlParserTool.skip(_parser);
            else 
            	_xmlParserTool.skip(_parser);
        }
        
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_MOBILE);
    }
    
    private void readMobileEnrollments(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
    	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_MOBILE_ENROLLMENTS);
    	
    	// Each MobileEnrollment overwrites the same three fields. For example, with enrollments of
    	// type "A" and then "B", the object ends up holding type "B" with the second enrollment's
    	// state and id.
    	while (_parser.next() != XmlPullParser.END_TAG)
    	{
    		if (_parser.getEventType() != XmlPullParser.START_TAG)
                continue;

    		String name = _parser.getName();
    		if (name.equals(SOAPXML_NODE_MOBILE_ENROLLMENT))
    			readMobileEnrollment(_parser, _xmlParserTool);
    		else
    			_xmlParserTool.skip(_parser);
    	}
    	
    	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_MOBILE_ENROLLMENTS);
    }
    
  private void readMobileEnrollment(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
    	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_MOBILE_ENROLLMENT);
    	
    	// The attributes are captured before readText moves the parser off the start tag.
    	mMobileEnrollmentType = _parser.getAttributeValue(null, SOAPXML_ATTR_TYPE);
    	mMobileEnrollmentState = _parser.getAttributeValue(null, SOAPXML_ATTR_STATE);
    	mMobileEnrollmentId = _parser.getAttributeValue(null, SOAPXML_ATTR_ID);
    	
    	// The text is read only to advance the parser to the end tag; the returned value is
    	// discarded.
    	_xmlParserTool.readText(_parser);
    	
    	// Throws XmlPullParserException if readText did not stop on this element's end tag.
    	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_MOBILE_ENROLLMENT);
    }

private void readCertificates(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
{
	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_CERTIFICATES);
	
	// Certificates are not collected into a list. Each Certificate overwrites the id and serial
	// number, and its CryptoKey overwrites the key fields. A Certificate without a CryptoKey
	// leaves the key fields from an earlier certificate in place.
	while (_parser.next() != XmlPullParser.END_TAG)
	{
		if (_parser.getEventType() != XmlPullParser.START_TAG)
            continue;
		
		String name = _parser.getName();
		if (name.equals(SOAPXML_NODE_CERTIFICATE))
			readCertificate(_parser, _xmlParserTool);
		else
			_xmlParserTool.skip(_parser);
	}
	
	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_CERTIFICATES);
}

private void readCertificate(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
{
	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_CERTIFICATE);
	
	// The attributes are read on the start tag. Absent ones become null.
	mCertificateId = _parser.getAttributeValue(null, SOAPXML_ATTR_ID);
	mCertificateSerialNumber = _parser.getAttributeValue(null, SOAPXML_ATTR_SERIAL_NUMBER);
	
	while (_parser.next() != XmlPullParser.END_TAG)
	{
		if (_parser.getEventType() != XmlPullParser.START_TAG)
            continue;
		
		String name = _parser.getName();
		if (name.equals(SOAPXML_NODE_CRYPTO_KEY))
			readCryptoKey(_parser, _xmlParserTool);
		else 
        	_xmlParserTool.skip(_parser);
	}
	
	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_CERTIFICATE);
}

private void readCryptoKey(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
{
	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_CRYPTO_KEY);
	
	// length is kept as the raw attribute string; nothing here converts it to a number.
	mCryptoKeyType = _parser.getAttributeValue(null, SOAPXML_ATTR_TYPE);
	mCryptoKeyAlgo = _parser.getAttributeValue(null, SOAPXML_ATTR_ALGO);
	mCryptoKeyLength = _parser.getAttributeValue(null, SOAPXML_ATTR_LENGTH);
	
	// Modulo and PublicExponent may appear in either order, and any other child is skipped.
	while (_parser.next() != XmlPullParser.END_TAG)
	{
		if (_parser.getEventType() != XmlPullParser.START_TAG)
            continue;
		
	    String name = _parser.getName();
	    if (name.equals(SOAPXML_NODE_MODULO))
	    	readModulo(_parser, _xmlParserTool);
	    else if (name.equals(SOAPXML_NODE_PUBLIC_EXPONENT))
	    	readPublicExponent(_parser, _xmlParserTool);
	    else 
        	_xmlParserTool.skip(_parser);
	}
	
	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_CRYPTO_KEY);
}

private void readModulo(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
{
	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_MODULO);
	// Stored as the raw text returned by readText, with no decoding or number conversion here.
	mModulo = _xmlParserTool.readText(_parser, SOAPXML_NODE_MODULO);
	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_MODULO);
}

private void readPublicExponent(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
{
	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_PUBLIC_EXPONENT);
	mPublicExponent = _xmlParserTool.readText(_parser, SOAPXML_NODE_PUBLIC_EXPONENT);
	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_PUBLIC_EXPONENT);
}

private void readEssoPassword(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
{
	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ESSO_PASSWORD);
	// The password text is kept in a plain String field exactly as readText returned it.
	mEssoPassword = _xmlParserTool.readText(_parser, SOAPXML_NODE_ESSO_PASSWORD);
	_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ESSO_PASSWORD);
}

	/**
	 * The accessors below return whatever the last parse or setter stored. Attribute-derived
	 * values may be null.
	 */
	public String getUserId()
	{
		return mUserId;
	}


	public void setUserId(String mUserId)
	{
		this.mUserId = mUserId;
	}
	
	public String getEssoPassword()
	{
		return mEssoPassword;
	}


	public void setEssoPassword(String mEssoPassword)
	{
		this.mEssoPassword = mEssoPassword;
	}
	
	public String getModulo()
	{
		return mModulo;
	}


	public void setModulo(String mModulo)
	{
		this.mModulo = mModulo;
	}


	public String getPublicExponent()
	{
		return mPublicExponent;
	}


	public void setPublicExponent(String mPublicExponent)
	{
		this.mPublicExponent = mPublicExponent;
	}


	public String getMobileName()
	{
		return mMobileName;
	}


	public void setMobileName(String mMobileName)
	{
		this.mMobileName = mMobileName;
	}


	public String getMobileType()
	{
		return mMobileType;
	}


	public void setMobileType(String mMobileType)
	{
		this.mMobileType = mMobileType;
	}


	public String getMobileId()
	{
		return mMobileId;
	}


	public void setMobileId(String mMobileId)
	{
		this.mMobileId = mMobileId;
	}


	public String getMobileVirtualId()
	{
		return mMobileVirtualId;
	}


	public void setMobileVirtualId(String mMobileVirtualId)
	{
		this.mMobileVirtualId = mMobileVirtualId;
	}


	/**
	 * getShared and setShared read and write mMobileShared, the Mobile element's shared attribute,
	 * as a raw string.
	 */
	public String getShared()
	{
		return mMobileShared;
	}


	public void setShared(String mMobileShared)
	{
		this.mMobileShared = mMobileShared;
	}


	public String getMobileState()
	{
		return mMobileState;
	}


	public void setMobileState(String mMobileState)
	{
		this.mMobileState = mMobileState;
	}


	public String getMobileEnrollmentType()
	{
		return mMobileEnrollmentType;
	}


	public void setMobileEnrollmentType(String mMobileEnrollmentType)
	{
		this.mMobileEnrollmentType = mMobileEnrollmentType;
	}


	public String getMobileEnrollmentState()
	{
		return mMobileEnrollmentState;
	}


	public void setMobileEnrollmentState(String mMobileEnrollmentState)
	{
		this.mMobileEnrollmentState = mMobileEnrollmentState;
	}


	public String getMobileEnrollmentId()
	{
		return mMobileEnrollmentId;
	}


	public void setMobileEnrollmentId(String mMobileEnrollmentId)
	{
		this.mMobileEnrollmentId = mMobileEnrollmentId;
	}


	public String getCertificateId()
	{
		return mCertificateId;
	}


	public void setCertificateId(String mCertificateId)
	{
		this.mCertificateId = mCertificateId;
	}


	public String getCertificateSerialNumber()
	{
		return mCertificateSerialNumber;
	}


	public void setCertificateSerialNumber(String mCertificateSerialNumber)
	{
		this.mCertificateSerialNumber = mCertificateSerialNumber;
	}


	public String getCryptoKeyType()
	{
		return mCryptoKeyType;
	}


	public void setCryptoKeyType(String mCryptoKeyType)
	{
		this.mCryptoKeyType = mCryptoKeyType;
	}


	public String getCryptoKeyAlgo()
	{
		return mCryptoKeyAlgo;
	}


	public void setCryptoKeyAlgo(String mCryptoKeyAlgo)
	{
		this.mCryptoKeyAlgo = mCryptoKeyAlgo;
	}


	public String getCryptoKeyLength()
	{
		return mCryptoKeyLength;
	}


	public void setCryptoKeyLength(String mCryptoKeyLength)
	{
		this.mCryptoKeyLength = mCryptoKeyLength;
	}

}
