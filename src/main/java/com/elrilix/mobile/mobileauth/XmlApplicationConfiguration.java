/*
 * Holds one application's configuration (name, id, type, logo, roles, web forms, parameters and a
 * last-modify string) and moves it between three forms: an <Application> XML element read with
 * XmlPullParser, a versioned binary Blob, and storage reached through IStorage. InitFromXml walks
 * the element's children and hands Roles, WebForms and Parameter content to the nested
 * configuration classes, whose own blobs are nested inside this one. convertIntoBlob sizes its
 * blob from getBlobLength and writes fields in the order InitFromBlob reads them, so these three
 * must change together. saveToFile refuses to store when the logo length or the web forms
 * last-modify is -1.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlApplicationConfiguration
{
	// members
    private String 						mAppName 		= "";
    private String 						mAppId 			= "";
    /**
     * -1 means no known type; InitFromXml also leaves -1 when the type attribute matches no entry
     * of typesList.
     */
    private int 						mAppType 		= -1; 
    private String 						mDynamicCreationAllowed = "";
    private String 						mLogoData 		= "";
    /**
     * Not part of the blob, so an instance read from storage has 0 here; it is set only by
     * readLogo or setLogoData, and -1 makes saveToFile refuse.
     */
    private int 						mLogoLength 	= 0;
    private List<XmlRoleConfiguration> 	mRoles 			= new ArrayList<XmlRoleConfiguration>();
    private XmlWebFormConfiguration 	mWebForms 		= new XmlWebFormConfiguration();
    private List<XmlParameterConfiguration> mParams 	= new ArrayList<XmlParameterConfiguration>();
    private String 						mLastModify 	= "";
    
	//
	// constructors
	//
    public XmlApplicationConfiguration() { }
    /**
     * Fields the blob does not carry keep their defaults, for example mLogoLength stays 0.
     */
    public XmlApplicationConfiguration(Blob _blob) throws BlobException { InitFromBlob(_blob); }
    public XmlApplicationConfiguration(String _userId, String _appId, IStorage _storage) throws BlobException, GenericErrorException
    {
    	// Looks up the blob under the "application_" prefix, user id and app id, the same key
    	// saveToFile writes; a null result raises GenericErrorException instead of leaving an
    	// empty object.
    	Blob blob = _storage.getBlob("application_", _userId, _appId);
    	if (blob==null)
    	{
    		throw new GenericErrorException(-2130640887); 
    	}
    	else
    	{
    	    InitFromBlob(blob);
    	}
    }
    /**
     * Stores the given references as they are, without copying; mLastModify stays "" and
     * mLogoLength stays 0.
     */
    public XmlApplicationConfiguration(
    		final String _appName,
    		final String _appId,
    		final String _logoData,
    		int _appType,
    		final String _dynamicCreationAllowed,
    		final List<XmlRoleConfiguration> _roles,
    		final XmlWebFormConfiguration _webForms,
    		final List<XmlParameterConfiguration> _params)
    {
    	mAppName 		= _appName;
    	mAppId 			= _appId;
    	mLogoData 		= _logoData;
    	mAppType 		= _appType;
    	mDynamicCreationAllowed = _dynamicCreationAllowed;
    	mRoles 			= _roles;
    	mWebForms 		= _webForms;
    	mParams 		= _params;
    }
    public XmlApplicationConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException { InitFromXml(_parser, _xmlParserTool); }
    
    /**
     * A null blob returns at once and leaves every field at its default; otherwise the reads must
     * follow exactly the write order of convertIntoBlob.
     */
    private void InitFromBlob(Blob _blob) throws BlobException
    {
    	if (_blob==null)
    		return;
    	
    	try
    	{
	    	// convertIntoBlob writes version 3; blobs with a lower version end after the
	    	// parameters and have no last-modify string.
	    	int iVersion = _blob.readWORD();
	
	    	mAppId = _blob.readString();
	    	mAppName = _blob.readString();
	    	mAppType = _blob.readByte();
	    	// Uses the String32 variant, which must match writeString32 and
	    	// getBlobLengthForString32.
	    	mLogoData = _blob.readString32();
	    	
	    	mDynamicCreationAllowed = _blob.readString();
	    	
	    	// The role count is a single byte, followed by one nested blob per role; roles are
	    	// appended to mRoles, which is still empty when called from a constructor.
	    	int lenRoles = _blob.readByte();
	    	for(int i=0; i<lenRoles; i++)
	    	{ mRoles.add(new XmlRoleConfiguration(_blob.readBlob())); }

	    	mWebForms = new XmlWebFormConfiguration(_blob.readBlob());

	    	int lenParams = _blob.readByte();
	    	for(int i=0; i<lenParams; i++)
	    	{ mParams.add(new XmlParameterConfiguration(_blob.readBlob())); }
	    	
	    	if (iVersion >= 3)
	    	{
	    	    mLastModify = _blob.readString();
	    	}
    	}
    	catch (BlobException e)
    	{ e.printStackTrace(); CommonTools.Log(android.util.Log.ERROR, "Read Blob exception"); throw e; }
    }
    
    public int getBlobLength()
    {
    	// Must count exactly what convertIntoBlob writes, since the Blob is allocated with this
    	// size; the fixed part is 5 bytes (2 for the version, 1 for the type and 1 for each of the
    	// two counts), and mLastModify is counted here even though it is written last.
    	int blobLen = 2 // version
    		+ Blob.getBlobLengthForString(mAppId)
    		+ Blob.getBlobLengthForString(mAppName)
    		+ 1 // app type
    		+ Blob.getBlobLengthForString32(mLogoData)
    		+ Blob.getBlobLengthForString(mDynamicCreationAllowed)
    		    + Blob.getBlobLengthForString(mLastModify)
    		+ 1; // roles count
    
    	Iterator<XmlRoleConfiguration> itRoles = mRoles.iterator();
    	XmlRoleConfiguration role;
    	while(itRoles.hasNext())
    	{
    		role = itRoles.next();
    		// Each role adds its own nested length as wrapped by getBlobLengthForBlob.
    		blobLen += Blob.getBlobLengthForBlob(role.getBlobLength());
    	}		
    	blobLen += Blob.getBlobLengthForBlob(mWebForms.getBlobLength())
    		+ 1; // params count
    
    	Iterator<XmlParameterConfiguration> itParam = mParams.iterator();
    	XmlParameterConfiguration paramConfig;
    	while(itParam.hasNext())
    	{
    		paramConfig = itParam.next();
    		blobLen += Blob.getBlobLengthForBlob(paramConfig.getBlobLength());  		
    	}		
    	return blobLen;
    }
    public Blob convertIntoBlob() throws BlobException
    {
    	try
    	{	
	    	Blob blob = new Blob(getBlobLength());
	
	    	// Always writes version 3, so mLastModify is always written at the end and
	    	// InitFromBlob reads it back.
	    	blob.writeWORD(3);
	    	blob.writeString(mAppId);
	    	blob.writeString(mAppName);
	    	blob.writeByte(mAppType);
	    	blob.writeString32(mLogoData);
	    	
	    	blob.writeString(mDynamicCreationAllowed);
	    	
	    	// Count written as one byte, matching the readByte in InitFromBlob and the 1 byte
	    	// reserved in getBlobLength.
	    	blob.writeByte(mRoles.size());
	    	Iterator<XmlRoleConfiguration> itRoles = mRoles.iterator();
	    	XmlRoleConfiguration role;
	    	while(itRoles.hasNext())
	    	{
	    		role = itRoles.next();
	    		blob.writeBlob(role.convertIntoBlob());
	    	}	
	    	blob.writeBlob(mWebForms.convertIntoBlob());
	    	
	    	blob.writeByte(mParams.size());
	    	Iterator<XmlParameterConfiguration> itParams = mParams.iterator();
	    	XmlParameterConfiguration param;
	    	while(itParams.hasNext())
	    	{
	    		param = itParams.next();
	    		blob.writeBlob(param.convertIntoBlob());
	    	}	
	
	    	blob.writeString(mLastModify);
	    	    	
	    	return blob;
    	}
    	catch (BlobException e)
    	{ e.printStackTrace();
    		CommonTools.Log(android.util.Log.ERROR, "Write Read Blob exception"); throw e; }
    }
    
    public boolean saveToFile(final String _userId, IStorage _storage) throws BlobException
    {
    	boolean bRet = false;
    	
    	// Example: a Logo element with length="-1" sets mLogoLength to -1, so this branch logs and
    	// returns false without touching storage.
    	if (mLogoLength == -1)
    	{
    		CommonTools.Log(android.util.Log.INFO,  "Cannot save application: " + mAppId + " because of logo length=-1");
    	}
    	else if ( (mWebForms!=null) && (mWebForms.getLastModifyLong() == -1) )
    	{
    		CommonTools.Log(android.util.Log.INFO,  "Cannot save application: " + mAppId + " because of webform last modify=-1");
    	}
    	else
    	{
	    	Blob blob = convertIntoBlob();
	
	    	// The app name is passed along with the key; the returned flag is the method's result.
	    	bRet = _storage.saveBlob("application_", _userId, mAppId, mAppName, blob);
	    	
	    	if (bRet)
	    	{
	    		CommonTools.Log(android.util.Log.INFO,  "Application saved: " + mAppId);
	    	}
	    	else
	    	{
	    		CommonTools.Log(android.util.Log.ERROR,  "Error saving application: " + mAppId);
	    	}
    	}
    	
    	return bRet;
    }

    // application type ids
    public static final int APP_TYPE_WEB_FORM = 0;
    /**
     * Only 0 and 1 have XML type strings in typesList, so 3, 4 and 5 can come only from a blob or
     * setAppType.
     */
    public static final int APP_TYPE_E_WALLET = 1;
    public static final int APP_TYPE_QR_CODE_FLASH = 3;
    public static final int APP_TYPE_ENROLLED_COMPUTERS = 4;
    public static final int APP_TYPE_NOTES_LIST = 5;
    
	// Xml constants
    public static final String SOAPXML_NODE_APPLICATION = "Application";
	public static final String SOAPXML_NODE_APPLICATION_LOGO = "Logo";
	public static final String SOAPXML_NODE_APPLICATION_ROLES = "Roles";
	public static final String SOAPXML_NODEATTR_ROLES_DYNAMICCREATIONALLOWED = "dynamic-creation-allowed";
	public static final String SOAPXML_NODE_APPLICATION_WEBFORMS = "WebForms";
	
	/**
	 * The index of each entry is the type id: "WebForm" gives 0 and "eWallet" gives 1, matching
	 * APP_TYPE_WEB_FORM and APP_TYPE_E_WALLET.
	 */
	public static final String[] typesList = {
		XmlApplicationConfiguration.SOAPXML_VALUE_APPTYPE_WEBFORM, // APP_TYPE_WEB_FORM
		XmlApplicationConfiguration.SOAPXML_VALUE_APPTYPE_EWALLET // APP_TYPE_E_WALLET
	};
	
	public static final String SOAPXML_VALUE_APPTYPE_WEBFORM = "WebForm";
	public static final String SOAPXML_VALUE_APPTYPE_EWALLET = "eWallet";
	
    private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        // Precondition: the parser stands on the <Application> start tag; on return it stands on
        // the matching end tag.
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_APPLICATION);

        final List<XmlParameterConfiguration> paramList = new ArrayList<XmlParameterConfiguration>();
    	mAppName = _parser.getAttributeValue(null, "name"); // TODO: use a constant!
    	mAppId = _parser.getAttributeValue(null, "id"); // TODO: use a constant!

    	CommonTools.Log(android.util.Log.INFO, ">>>>>   " + mAppName);
    	
    	final String type = _parser.getAttributeValue(null, "type"); // TODO: use a constant!
    	// Example: type="eWallet" gives 1 and type="Other" leaves -1.
    	int i = -1;
    	for(int j=0; j< typesList.length; j++)
    	{
    	    if (type.equals(typesList[j]))
    	    {
        	    i = j;
    	    }
    	}

    	mAppType = i;
    	
        while (true)
        {
            // Each handled or skipped child is consumed through its own end tag, so the first
            // END_TAG seen at this level is </Application>.
            if (_parser.next() == XmlPullParser.END_TAG)
                break;
            if (_parser.getEventType() == XmlPullParser.START_TAG)
            {
                final String name = _parser.getName();
            	if (name.equals(SOAPXML_NODE_APPLICATION_LOGO))
            	{ readLogo(_parser, _xmlParserTool); }
            	else if (name.equals(SOAPXML_NODE_APPLICATION_ROLES))
            	{ readRoles(_parser, _xmlParserTool); }
            	else if (name.equals(SOAPXML_NODE_APPLICATION_WEBFORMS))
            	{ readWebForms(_parser, _xmlParserTool); }
                else if (name.equals("Parameter"))
                {
                    XmlParameterConfiguration parameterConfiguration = 
                        new XmlParameterConfiguration(_parser, _xmlParserTool);
                    paramList.add(parameterConfiguration);
                }
                else if (name.equals("LastModify"))
                {
                    readLastModify(_parser, _xmlParserTool);
                }
            	else
            	{ _xmlParserTool.skip(_parser); }
            }
        }
        // Parameters replace mParams only as a whole, after the loop; an element with no Parameter
        // children leaves an empty list.
        mParams = paramList;
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_APPLICATION);
    }
    private void readLastModify(XmlPullParser parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, "LastModify");
        mLastModify = _xmlParserTool.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "LastModify");        
    }
    private void readLogo(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
    	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_APPLICATION_LOGO);
    	// Reset first, so a missing or non-numeric length attribute gives 0 rather than a stale
    	// value.
    	mLogoLength = 0;
    	final String length = _parser.getAttributeValue(null, "length");
    	CommonTools.Log(android.util.Log.INFO,  "logo length attr: " + length);
        if (length!= null)
        {
            try { mLogoLength = Integer.parseInt(length); } 
            catch (NumberFormatException nfe) { CommonTools.Log(android.util.Log.INFO,  "Could not parse logo length attr: " + nfe); }
        }
    	mLogoData = _xmlParserTool.readText(_parser);
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_APPLICATION_LOGO);
    }    
    private void readRoles(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws IOException, XmlPullParserException
    {
       _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_APPLICATION_ROLES);
       // getAttributeValue returns null when the attribute is absent, so this field can become
       // null.
       mDynamicCreationAllowed = _parser.getAttributeValue(null, SOAPXML_NODEATTR_ROLES_DYNAMICCREATIONALLOWED); // optionnel

       final List<XmlRoleConfiguration> roles = new ArrayList<XmlRoleConfiguration>();
       while (true)
       {
           if (_parser.next() == XmlPullParser.END_TAG)
               break;
           if (_parser.getEventType() == XmlPullParser.START_TAG)
           {
               final String name = _parser.getName();
               // Only Role children are kept; anything else is skipped, and the new list replaces
               // mRoles after the loop.
               if (name.equals("Role"))
               {
            	   XmlRoleConfiguration roleConfiguration = 
                   new XmlRoleConfiguration(_parser, _xmlParserTool);
                   roles.add(roleConfiguration);
               }
               else
               { _xmlParserTool.skip(_parser); }
           }
       }
       mRoles = roles;
       _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_APPLICATION_ROLES);
    }
    private void readWebForms(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
    	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_APPLICATION_WEBFORMS);
    	// The attribute is optional; missing or non-numeric values leave lLastModify at 0, which
    	// takes the parsing branch.
    	String lastModify = _parser.getAttributeValue(null, "last-modify");
    	long lLastModify = 0;
    	CommonTools.Log(android.util.Log.INFO, "web form last modify attr: " + lastModify);
    	if (lastModify!= null)
    	{
            try { lLastModify = Long.parseLong(lastModify); } 
            catch (NumberFormatException nfe) { CommonTools.Log(android.util.Log.INFO,  "Could not parse web form last modif attr: " + nfe); }
    	}
    	String wfData = _xmlParserTool.readText(_parser);
    	
    	// A last-modify of -1 builds the web forms from the attribute string alone, and the
    	// element text is read but not parsed.
    	if (lLastModify==-1)
    	{
    		mWebForms = new XmlWebFormConfiguration(lastModify);    		
    	}
    	else
    	{
    		// the web forms content is itself an xml document, parsed separately
    		InputStream in = new ByteArrayInputStream(wfData.replace("&", "&amp;").getBytes());
    		
            XmlPullParser wfParser = Xml.newPullParser();
            wfParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            wfParser.setInput(in, null);
            // Moves the inner parser onto the root start tag, where the XmlWebFormConfiguration
            // constructor expects it.
            wfParser.nextTag();
            	
	    	mWebForms = new XmlWebFormConfiguration(wfParser, _xmlParserTool, lastModify);
	    	in.close();
    	}
    	
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_APPLICATION_WEBFORMS);
    }
    
	public String getAppName() { return mAppName; }
	public void setAppName(String appName) { mAppName = appName; }
	public String getAppId() { return mAppId; }
	public void setAppId(String appId) { mAppId = appId; }
	public int getAppType() { return mAppType; }
	public void setAppType(int appType) { mAppType = appType; }
	public String getLogoData() { return mLogoData; }
	public void setLogoData(String logoData, int _logoLength) { mLogoData = logoData; mLogoLength = _logoLength; }
	public String getDynamicCreationAllowed() { return mDynamicCreationAllowed; }
	public void setDynamicCreationAllowed(String dynamicCreationAllowed) { mDynamicCreationAllowed = dynamicCreationAllowed; }
	/**
	 * Returns a new list holding the same role objects, so adding or removing entries does not
	 * change mRoles; getParams, by contrast, returns the live list.
	 */
	public List<XmlRoleConfiguration> getRoles() 
	{ 
		List<XmlRoleConfiguration> res = new ArrayList<XmlRoleConfiguration>(); 
		Iterator<XmlRoleConfiguration> it = mRoles.iterator(); 
		while(it.hasNext()) {res.add(it.next());
	}
		return res; 
	}
	public void setRoles(List<XmlRoleConfiguration> roles) { mRoles = roles; }
	public XmlWebFormConfiguration getWebForms() { return mWebForms; }
	public void setWebForms(XmlWebFormConfiguration webForms) { mWebForms = webForms; }
	public List<XmlParameterConfiguration> getParams() { return mParams; }
	public void setParams(List<XmlParameterConfiguration> params) { mParams = params; }
	
	public String getLastModify() { return mLastModify; }
	/**
	 * Returns "" unless both mLastModify and mAppId are non-empty; for example, id "A1" with
	 * last-modify "X" gives <Application id="A1"><LastModify>X</LastModify></Application>.
	 */
	public String getXmlForLastModify()
	{
	    String s = "";
	    if ( (mLastModify.length() != 0) && (mAppId.length()!=0) )
	    {
	        String szXml = "<" + SOAPXML_NODE_APPLICATION + " id=\"" + mAppId + "\">";
    	    szXml += "<LastModify>" + mLastModify+ "</LastModify>";
    	    // A WebForms node with its last-modify attribute is added only when web forms exist,
    	    // their value is not -1 and their last-modify string is non-empty.
    	    if ( (mWebForms != null) && (mWebForms.getLastModifyLong() != -1) )
    	    {
        	    if (mWebForms.getLastModify().length() > 0)
        	    {
        	        // web form exists as sub node 
        	        szXml += "<" + SOAPXML_NODE_APPLICATION_WEBFORMS + " last-modify=\"" + mWebForms.getLastModify() + "\"></" + SOAPXML_NODE_APPLICATION_WEBFORMS + ">";    	            	    
        	    }
    	    }
    	    s = szXml + "</" + SOAPXML_NODE_APPLICATION + ">";
	    }
	    
	    return s;
	}
	
	public int getLogoLength() { return mLogoLength; }
}
