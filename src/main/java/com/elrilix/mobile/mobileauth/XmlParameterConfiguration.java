/*
 * Holds one configuration parameter (id, name, value, numeric type, is-default text) and converts
 * it to and from a versioned Blob and a Parameter XML element. InitFromBlob, getBlobLength and
 * convertIntoBlob share one field order and must change together. The type is kept as an int among
 * the PARAM_TYPE constants, with -1 for an XML value that is not recognized.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;

public class XmlParameterConfiguration
{
	public      static  final  int    PARAM_TYPE_DEFAULT = 0;
	public      static  final  int    PARAM_TYPE_GLOBAL = 1;
	public      static  final  int    PARAM_TYPE_RULE = 2;

	public  static  final  String SOAPXML_NODE_ACCOUNT_PARAMETER = "Parameter";

	/*IDs of the common parameters*/
	public static final String PARAMETER_ID_PRIMARY_ACCOUNT_FORMAT_SHORT = "0000000000000005";
	public static final String PARAMETER_ID_PRIMARY_ACCOUNT_FORMAT_NT = "0000000000000006";
	public static final String PARAMETER_ID_PRIMARY_ACCOUNT_FORMAT_UPN = "0000000000000007";

	public XmlParameterConfiguration()
	{
	}
	public XmlParameterConfiguration(Blob _blob) throws BlobException
	{
		InitFromBlob(_blob);
	}

	public XmlParameterConfiguration( XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		InitFromXml(_parser, _xmlParserTool);
	}






	private void InitFromBlob(Blob blob) throws BlobException
	{
		if (blob != null)
		{
			try
			{
				// The version WORD is read and discarded, so every blob is decoded with the single
				// layout that convertIntoBlob writes as version 1.
				blob.readWORD();
				mParamId = blob.readString();
				mName = blob.readString();
				mValue = blob.readString();
				mType = (int )blob.readByte();
				mIsDefault = blob.readString();
			}
			catch (BlobException e)
			{
				e.printStackTrace();
				CommonTools.Log(Log.ERROR, "Read Blob exception");
				throw e;
			}
		}
	}

	/**
	 * Sizes the buffer for convertIntoBlob: 2 for the version, each string's encoded size, and 1
	 * byte for the type.
	 */
	public int getBlobLength()
	{
		int blobLen = 2;//First two bytes is the version of Parameter

		blobLen += Blob.getBlobLengthForString(mParamId);
		blobLen += Blob.getBlobLengthForString(mName);
		blobLen += Blob.getBlobLengthForString(mValue);
		blobLen += 1;
		blobLen += Blob.getBlobLengthForString(mIsDefault);
		return blobLen;
	}

	public Blob convertIntoBlob() throws BlobException
	{
		Blob blob;

		try
		{
			blob = new Blob(getBlobLength());
			blob.writeWORD(1);
			blob.writeString(mParamId);
			blob.writeString(mName);
			blob.writeString(mValue);
			// The type is written as a single byte and read back with readByte.
			blob.writeByte(mType);
			blob.writeString(mIsDefault);

		}

		catch (BlobException e)
		{
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "Write Read Blob exception");
			throw e;
		}
		return blob;
	}

	/**
	 * Reads the id, name, type and is-default attributes from the Parameter start tag, then takes
	 * the element text as the value and ends on the matching end tag. Attributes missing from the
	 * element become null. Only "0", "1" or "2" map to the PARAM_TYPE constants. A missing, empty
	 * or other value, such as "5", leaves mType at -1.
	 */
	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
				_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ACCOUNT_PARAMETER);

				mParamId = _parser.getAttributeValue(null, "id");
				mName = _parser.getAttributeValue(null, "name");
				String strType = _parser.getAttributeValue(null, "type");
				//Initalizing the Type to some invalid value
				mType = -1;
				if(strType != null && !strType.equals("")){
					if(strType.equals("0")){
						mType = PARAM_TYPE_DEFAULT;
					}
					else if(strType.equals("1")){
						mType = PARAM_TYPE_GLOBAL;
					}
					else if(strType.equals("2")){
						mType = PARAM_TYPE_RULE;
					}
				}

				mIsDefault = _parser.getAttributeValue(null, "is-default");
				mValue = _xmlParserTool.readText(_parser);
				_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ACCOUNT_PARAMETER);
	}


	private String mParamId = "";
	public String getParamId()
	{
		return  mParamId;
	}

	public void setId(String _paramId)
	{
		mParamId = _paramId;
	}

	private String mName = "";
	public String getName()
	{
		return  mName;
	}
	public void setName(String _name)
	{
		mName = _name;
	}

	private  int   mType = PARAM_TYPE_DEFAULT;
	public int getType() {return mType;}
	public void setType(int _type)
	{
		mType = _type;
	}

	private String mIsDefault = "";
	public String getIsDefault() {return mIsDefault;}
	public void setIsDefault(String _isDefault)
	{
		mIsDefault = _isDefault;
	}

	private String mValue = "";
	public String getValue() {return mValue;}
	public void setValue(String _value)
	{
		mValue = _value;
	}


}
