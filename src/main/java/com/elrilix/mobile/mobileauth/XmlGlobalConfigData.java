/*
 * Reads a small configuration response from a pull parser. The constructor loops over the children
 * of the current element, stores the text of CloudVersion, AuthenticationMethod and OTPSessionID
 * in string fields, and passes every other child to the tool's skip. Each reader requires its
 * start tag, reads the text and requires the matching end tag, so the loop resumes after that
 * child and stops at the enclosing element's end.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlGlobalConfigData
{
	public static final String SOAPXML_NODE_CLOUD_VERSION = "CloudVersion";
	public static final String SOAPXML_NODE_AUTHENTICATION_METHOD = "AuthenticationMethod";
	public static final String SOAPXML_NODE_OTP_SESSION_ID = "OTPSessionID";
	
	/**
	 * Two values defined for the AuthenticationMethod text. This class stores the text as read and
	 * does not compare it with them.
	 */
	public static final String SOAPXML_AUTH_METHOD_PASSWORD = "PASSWORD";
	public static final String SOAPXML_AUTH_METHOD_OTP = "OTPESSO";
	
	
	/**
	 * A field stays "" when its element is absent. If an element appears twice, the later text
	 * overwrites the earlier one.
	 */
	private String mCloudVersion = "";
	private String mAuthenticationMethod = "";
	private String mOtpSessionId = "";

		
	/**
	 * Parsing happens only here, with the same parser position as the enrollment reader expects.
	 * Errors propagate out of the constructor.
	 */
	public XmlGlobalConfigData(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		InitFromXml(_parser, _xmlParserTool);
	}

	public String getmCloudVersion() {
		return mCloudVersion;
	}

	public void setmCloudVersion(String mCloudVersion) {
		this.mCloudVersion = mCloudVersion;
	}

	public String getmAuthenticationMethod() {
		return mAuthenticationMethod;
	}

	public void setmAuthenticationMethod(String mAuthenticationMethod) {
		this.mAuthenticationMethod = mAuthenticationMethod;
	}

	public String getmOtpSessionId() {
		return mOtpSessionId;
	}

	public void setmOtpSessionId(String mOtpSessionId) {
		this.mOtpSessionId = mOtpSessionId;
	}


	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
    {
	    // Stops at the first END_TAG at this level. Each reader consumes its own end tag, so that
	    // END_TAG is the enclosing element's.
	    while (_parser.next() != XmlPullParser.END_TAG) 
	    {
	        if (_parser.getEventType() != XmlPullParser.START_TAG)
	            continue;
	        
	        String name = _parser.getName();
		    if (name.equals(SOAPXML_NODE_CLOUD_VERSION)) 
		    	readCloudVersion(_parser, _xmlParserTool);
		    else if (name.equals(SOAPXML_NODE_AUTHENTICATION_METHOD)) 
		    	readAuthenticationMethod(_parser, _xmlParserTool);
		    else if (name.equals(SOAPXML_NODE_OTP_SESSION_ID))
		    	readOtpSessionId(_parser, _xmlParserTool);
		    else 
		    	_xmlParserTool.skip(_parser);
	    }
    }
	
	private void readCloudVersion(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
    {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_CLOUD_VERSION);
        mCloudVersion = _xmlParserTool.readText(_parser, SOAPXML_NODE_CLOUD_VERSION);
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_CLOUD_VERSION);
    }
	
	private void readAuthenticationMethod(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
    {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_AUTHENTICATION_METHOD);
	    mAuthenticationMethod = _xmlParserTool.readText(_parser, SOAPXML_NODE_AUTHENTICATION_METHOD);
	    
	    // The value is logged at level 3 before the end-tag check, so it is logged even if the
	    // following require fails.
	    CommonTools.Log(3, "parser > authMethod > "+mAuthenticationMethod);
	    
	    _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_AUTHENTICATION_METHOD);
    }
	
	private void readOtpSessionId(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_OTP_SESSION_ID);
		mOtpSessionId = _xmlParserTool.readText(_parser, SOAPXML_NODE_OTP_SESSION_ID);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_OTP_SESSION_ID);
	}
}
