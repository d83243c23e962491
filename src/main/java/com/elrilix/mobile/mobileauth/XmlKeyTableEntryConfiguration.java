/*
 * Holds one key-table entry (id, category, type and a text payload) and moves it between forms. It
 * is built from a KeyTableEntry XML element, from a Blob, or from a Blob loaded out of storage,
 * and it can be written back to a Blob and saved. The Blob layout is a version WORD, three strings
 * and one string16. InitFromBlob, getBlobLength and convertIntoBlob must keep that same field
 * order.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;

public class XmlKeyTableEntryConfiguration
{
	public static final String SOAPXML_NODE_KEYTABLE = "KeyTable";
	public static final String SOAPXML_NODE_KEYTABLEENTRY = "KeyTableEntry";
		
	private String mKeyId = "";
	private String mKeyCat = "";
	private String mKeyType = "";
	private String mBlobData = "";
	
	/**
	 * Leaves every field at "" so the entry can be filled through the setters.
	 */
	public XmlKeyTableEntryConfiguration()
	{
	}
	
	public XmlKeyTableEntryConfiguration(Blob blob) throws BlobException
	{
		InitFromBlob(blob);
	}
	
	public XmlKeyTableEntryConfiguration(String _userId, String _keyId, IStorage _storage) throws BlobException, GenericErrorException
	{
		// The storage lookup uses the "kte_" prefix. A null result becomes a GenericErrorException
		// with a fixed code.
		Blob blob = _storage.getBlob("kte_", _userId, _keyId);
		if (blob == null)
		{
			throw new GenericErrorException(-2130640887);
		}
		else		
			InitFromBlob(blob);
	}
		
	public XmlKeyTableEntryConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		InitFromXml(_parser, _xmlParserTool);
	}
	
	private void InitFromBlob(Blob blob) throws BlobException
	{
		// A null blob leaves every field at "".
		if (blob != null)
		{
			try
			{
				// The version word is read and discarded without a check. This read is still
				// needed to move past it to the strings.
				blob.readWORD();
				mKeyId = blob.readString();
				mKeyCat = blob.readString();
				mKeyType = blob.readString();
				mBlobData = blob.readString16();
			}
			catch (BlobException e)
			{
				// The exception is logged and rethrown. Fields read before the failure keep their
				// new values.
				e.printStackTrace();
				CommonTools.Log(Log.ERROR, "Read Blob exception");
				throw e;
			}
		}
	}
	
	public int getBlobLength()
	{
		int blobLen = 2; // Blob version
		
		// The size is the sum over the same fields that convertIntoBlob writes, so a field added
		// there must be added here too.
		blobLen += Blob.getBlobLengthForString(mKeyId);
		blobLen += Blob.getBlobLengthForString(mKeyCat);
		blobLen += Blob.getBlobLengthForString(mKeyType);
		blobLen += Blob.getBlobLengthForString16(mBlobData);
		
		return blobLen;
	}
	
	public Blob convertIntoBlob() throws BlobException
	{
		try
		{
			Blob blob = new Blob(getBlobLength()); 
			// Writes version 1, which InitFromBlob reads but ignores.
			blob.writeWORD(1);
			blob.writeString(mKeyId);
			blob.writeString(mKeyCat);
			blob.writeString(mKeyType);
			blob.writeString16(mBlobData);
			
			return blob;
		}
		catch (BlobException e)
		{
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "Write Blob exception");
			throw e;
		}
	}
	
	public boolean saveToFile(String _userId, IStorage _storage) throws BlobException
	{
		Blob blob = this.convertIntoBlob();
		// The storage key is the plain concatenation of the three fields. For example, id "7",
		// category "A" and type "B" give the key "7AB", and "AB" as the fourth argument.
		boolean bRet = _storage.saveBlob("kte_", _userId, mKeyId+mKeyCat+mKeyType, mKeyCat+mKeyType, blob);
		if (bRet)
			CommonTools.Log(Log.INFO, "KTE saved: "+mKeyId+mKeyCat+mKeyType);
		else
			CommonTools.Log(Log.ERROR, "Error saving KTE: "+mKeyId+mKeyCat+mKeyType);
		return bRet;
	}
		
	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
    {
        // The parser must be on a KeyTableEntry start tag; otherwise XmlPullParserException is
        // thrown.
        _parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_KEYTABLEENTRY);
        
        // The attributes are read before readText moves the parser. Missing ones become null.
        mKeyId = _parser.getAttributeValue(null, "id");  
        mKeyCat = _parser.getAttributeValue(null, "key-cat");
        mKeyType = _parser.getAttributeValue(null, "key-type");
        
        // The element's text becomes the payload that is later written with writeString16.
        mBlobData = _xmlParserTool.readText(_parser);
        CommonTools.Log(Log.INFO, "kte > "+mKeyId);
       
       
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_KEYTABLEENTRY);
    }
	
	public String getId()
	{
		return mKeyId;
	}
	
	public void setKeyId(String _keyId)
	{
		mKeyId = _keyId;
	}

	public String getKeyCat()
	{
		return mKeyCat;
	}

	public void setKeyCat(String _keyCat)
	{
		mKeyCat = _keyCat;
	}

	public String getKeyType()
	{
		return mKeyType;
	}

	public void setKeyType(String _keyType)
	{
		mKeyType = _keyType;
	}

	public String getBlobData()
	{
		return mBlobData;
	}

	public void setBlobData(String _blobData)
	{
		mBlobData = _blobData;
	}
	
}
