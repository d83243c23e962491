/*
 * Holds the settings of one form control (type, parameter id, form, field, action, method, search
 * method, target and class) as strings. An instance is filled from a <Control> XML element, whose
 * children are each read into one field, from a versioned Blob, or by copying another instance.
 * getBlobLength and convertIntoBlob write a version 2 blob in the same order InitFromBlob reads
 * it, so the field list, the lengths and the reads must change together. Unknown XML children are
 * skipped, and fields that are never read keep "".
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlControlConfiguration
{
    // members
    private String 						mType = "";
    private String 						mParameterID = "";
    private String 						mForm = "";
    private String 						mField = "";
    private String 						mAction = "";
    private String 						mMethod = "";
    private String 						mSearchMethod = "";
    private String 						mTarget = "";
    private String 						mClass = "";
    /**
     * A fixed array of the nine role constants declared below, filled in the same order for each
     * instance.
     */
    private final String[] 				mRoleList = 
    	{ ROLE_LOGIN, ROLE_PASSWORD, ROLE_PARAMETER, ROLE_OK_BUTTON, 
    	  ROLE_PRESS_RETURN, ROLE_CANCEL_BUTTON, ROLE_OLD_PASSWORD, ROLE_NEW_PASSWORD, 
    	  ROLE_CONFIRM_PASSWORD };
    
    //
    // constructors
    //
    public XmlControlConfiguration(Blob blob) throws BlobException { 
    	InitFromBlob(blob); 
    }
    
    /**
     * Copies all nine string fields from the given instance; the strings themselves are shared,
     * not duplicated.
     */
    public XmlControlConfiguration(XmlControlConfiguration _xmlCtrlConf)
    {
        mType = _xmlCtrlConf.mType;
        mForm = _xmlCtrlConf.mForm;
        mParameterID = _xmlCtrlConf.mParameterID;
        mField = _xmlCtrlConf.mField;
        mAction = _xmlCtrlConf.mAction;
        mMethod = _xmlCtrlConf.mMethod;
        mSearchMethod = _xmlCtrlConf.mSearchMethod;
        mTarget = _xmlCtrlConf.mTarget;
        mClass = _xmlCtrlConf.mClass;
    }
    public XmlControlConfiguration(
            XmlPullParser _parser, 
            IXmlParserTool _xmlParserTool) 
                throws XmlPullParserException, IOException { InitFromXml(_parser, _xmlParserTool); }
    
    private void InitFromBlob(Blob blob) throws BlobException
    {
    	// A null blob returns at once and leaves every field at "".
    	if (blob==null)
    		return;
    	
    	try
    	{
	    	// Version 1 blobs end after mTarget, so mClass stays ""; version 2, which
	    	// convertIntoBlob writes, adds the class string.
	    	int iVersion = blob.readWORD();
	    	
	        mType 			= blob.readString();
	        mParameterID 	= blob.readString();
	        mForm 			= blob.readString();
	        mField 			= blob.readString();
	        // mAction alone uses the String16 variant, which must match writeString16 and
	        // getBlobLengthForString16.
	        mAction 		= blob.readString16();
	        mMethod 		= blob.readString();
	        mSearchMethod 	= blob.readString();
	        mTarget 		= blob.readString();
	        if (iVersion > 1)
	        {
	        	mClass 		= blob.readString();
	        }
    	}    	
    	catch (BlobException e)
    	{
    		e.printStackTrace();
    		// Logs and rethrows, so the Blob constructor fails instead of yielding a partly filled
    		// object.
    		CommonTools.Log(android.util.Log.ERROR, "Read Blob exception"); throw e; 
    	}
    }

    public int getBlobLength()
    {
    	// Must equal what convertIntoBlob writes, because the Blob is allocated with this size: 2
    	// bytes of version, then each string measured with the same variant used to write it.
    	int blobLen = 2 + // version
    	                  Blob.getBlobLengthForString(mType) + 
    	                  Blob.getBlobLengthForString(mParameterID) +
    	                  Blob.getBlobLengthForString(mForm) +
    	                  Blob.getBlobLengthForString(mField) +
    	                  Blob.getBlobLengthForString16(mAction) +
    	                  Blob.getBlobLengthForString(mMethod) +
    	                  Blob.getBlobLengthForString(mSearchMethod) +
    	                  Blob.getBlobLengthForString(mTarget) ;
    	// mClass is always counted because every written blob is version 2.
    	blobLen += Blob.getBlobLengthForString(mClass);
    	return blobLen;
    }
    
    public Blob convertIntoBlob() throws BlobException
    {
    	try
    	{	
	    	Blob blob = new Blob(getBlobLength());
	    	
	    	// Version 2 tells InitFromBlob to read the trailing class string.
	    	blob.writeWORD(2); // version
	    	blob.writeString(mType);
	    	blob.writeString(mParameterID);
	    	blob.writeString(mForm);
	    	blob.writeString(mField);
	    	blob.writeString16(mAction);
	    	blob.writeString(mMethod);
	    	blob.writeString(mSearchMethod);
	    	blob.writeString(mTarget);
	        blob.writeString(mClass);
	        
	    	return blob;
    	}
    	catch (BlobException e)
    	{ e.printStackTrace(); CommonTools.Log(android.util.Log.ERROR, "Write Read Blob exception"); throw e; }
    }

  //-----------------------------------------------------------------------------

    // roles
    public static final String ROLE_LOGIN 				= "Login";
    public static final String ROLE_PASSWORD 			= "Password";
    public static final String ROLE_PARAMETER 			= "Parameter";
    public static final String ROLE_OK_BUTTON 			= "OKButton";
    public static final String ROLE_PRESS_RETURN 		= "PressEnter";
    public static final String ROLE_CANCEL_BUTTON 		= "CancelButton";
    public static final String ROLE_OLD_PASSWORD 		= "OldPassword";
    public static final String ROLE_NEW_PASSWORD 		= "NewPassword";
    public static final String ROLE_CONFIRM_PASSWORD 	= "ConfirmPassword";
    
    public static final String SOAPXML_NODE_CONTROL 		= "Control";
    public static final String SOAPXML_NODE_TYPE 			= "Type";
    public static final String SOAPXML_NODE_FORM 			= "Form";
    public static final String SOAPXML_NODE_PARAMETERID 	= "ParameterID";
    public static final String SOAPXML_NODE_FIELD 			= "Field";
    public static final String SOAPXML_NODE_ACTION 		= "Action";
    public static final String SOAPXML_NODE_METHOD 		= "Method";
    public static final String SOAPXML_NODE_SEARCHMETHOD 	= "SearchMethod";
    public static final String SOAPXML_NODE_TARGET 		= "Target";
    public static final String SOAPXML_NODE_CLASS 			= "Class";
    
    
    private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        // Precondition: the parser stands on the <Control> start tag; afterwards it stands on the
        // matching end tag, which the final require checks.
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_CONTROL);
        
		while(true)
		{
			// Each child is consumed through its own end tag by a reader or by skip, so the first
			// END_TAG met here closes <Control>.
			if (_parser.next() == XmlPullParser.END_TAG)
				break;
			// Text and other non-tag events between children are passed over.
			if (_parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			final String name = _parser.getName();

			// If a child repeats, the later one overwrites the field; children that match no name
			// are skipped whole.
			if (name.equals(SOAPXML_NODE_TYPE))
			{ readControlType(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_FORM))
			{ readControlForm(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_PARAMETERID))
			{ readControlParameterID(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_FIELD))
			{ readControlField(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_ACTION))
			{ readControlAction(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_METHOD))
			{ readControlMethod(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_SEARCHMETHOD))
			{ readControlSearchMethod(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_TARGET))
			{ readControlTarget(_parser, _xmlParserTool); }
			else if (name.equals(SOAPXML_NODE_CLASS))
			{ readControlClass(_parser, _xmlParserTool); }
			else
			{ _xmlParserTool.skip(_parser); }
		}	
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_CONTROL);        
	}
    
    // Processes type tags
    private void readControlType(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws IOException, XmlPullParserException
    {
    	// Each reader requires its start tag, reads the text, then requires the end tag, so
    	// readText must leave the parser on that end tag or an XmlPullParserException is thrown.
    	_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_TYPE);
    	mType = _xmlParserTool.readText(_parser);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_TYPE);
    }
    
    // Processes form tags
    private void readControlForm(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_FORM);
        String name = _xmlParserTool.readText(_parser);
        mForm = name;
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_FORM);
    }
    
    // Processes parameter tags
    private void readControlParameterID(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_PARAMETERID);
        String parameterID = _xmlParserTool.readText(_parser);
        mParameterID = parameterID;
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_PARAMETERID);
    }
    
    // Processes field tags
    private void readControlField(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_FIELD);
        String field = _xmlParserTool.readText(_parser);
        mField = field;
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_FIELD);
    }
    
    // Processes action tags
    private void readControlAction(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ACTION);
        String action = _xmlParserTool.readText(_parser);
        mAction = action;
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ACTION);
    }
    
    // Processes method tags
    private void readControlMethod(XmlPullParser parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_METHOD);
        String name = _xmlParserTool.readText(parser);
        mMethod = name;
        parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_METHOD);
    }
    
    // Processes search method tags
    private void readControlSearchMethod(XmlPullParser parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_SEARCHMETHOD);
        String searchMethod = _xmlParserTool.readText(parser);
        mSearchMethod = searchMethod;
        parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_SEARCHMETHOD);
    }
    
    // Processes target tags
    private void readControlTarget(XmlPullParser parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_TARGET);
        String target = _xmlParserTool.readText(parser);
        mTarget = target;
        parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_TARGET);
    }
    
    // Processes class tags
    private void readControlClass(XmlPullParser parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_CLASS);
        String cssClass = _xmlParserTool.readText(parser);
        mClass = cssClass;
        parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_CLASS);
    }
    
    /**
     * Plain accessors without checks; convertIntoBlob sizes its blob from whatever values they
     * last set.
     */
    public String getType() { return mType; }
	public void setType(String type) { mType = type; }
	public String get_parameterID() { return mParameterID; }
	public void set_parameterID(String _parameterID) { mParameterID = _parameterID; }
	public String get_form() { return mForm; }
	public void set_form(String _form) { mForm = _form; }
	public String get_field() { return mField; }
	public void set_field(String _field) { mField = _field; }
	public String get_action() { return mAction; }
	public void set_action(String _action) { mAction = _action; }
	public String get_method() { return mMethod; }
	public void set_method(String _method) { mMethod = _method; }
	public String get_search_method() { return mSearchMethod; }
	public void set_search_method(String _search_method) { mSearchMethod = _search_method; }
	public String get_target() { return mTarget; }
	public void set_target(String _target) { mTarget = _target; }
	public String get_class() { return mClass; }
	public void set_class(String _class) { mClass = _class; }
}
