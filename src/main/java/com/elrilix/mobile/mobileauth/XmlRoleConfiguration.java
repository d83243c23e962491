/*
 * Holds one role assignment (id, revealable, key type and category, rank, editable, pfcp and npgp
 * ids, primary account format) and converts it to and from a versioned Blob and a Role XML
 * element. The blob format grows by version. convertIntoBlob always writes version 5, while
 * InitFromBlob reads only the fields present in the stored version and leaves later ones at their
 * defaults. Rank is not in the XML, so InitFromXml resets it to 0 and incrementRank raises it
 * afterwards.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;

public class XmlRoleConfiguration
{
	public      static  final  String SOAPXML_NODEATTR_ROLE_ACCOUNTEDITABLE = "editable";
	public      static  final  String SOAPXML_NODEATTR_ROLE_PFCP = "pfcp";
	public      static  final  String SOAPXML_NODEATTR_ROLE_NPGP = "npgp";
	public      static  final  String SOAPXML_NODEATTR_ROLE_PRIMARY_ACCOUNT_FORMAT = "primary-account-format";

	public  static  final  String SOAPXML_NODE_ROLE = "Role";
	public  static  final  String SOAPXML_NODEATTR_ROLE_PWDREVEALABLE = "revealable";

	/*The format of the primary account First Infos Field*/
	public static final int PRIMARY_ACCOUNT_FORMAT_SHORT = 1;
	public static final int PRIMARY_ACCOUNT_FORMAT_UPN = 2;
	public static final int PRIMARY_ACCOUNT_FORMAT_NT = 3;

	public XmlRoleConfiguration()
	{
	}

	public XmlRoleConfiguration(Blob _blob) throws BlobException
	{
		InitFromBlob(_blob);
	}

	public XmlRoleConfiguration(String _revealable, String _id, String _keyType, String _keyCat,
								String editable,int rank,
								String pfcpId, String npgpId, int primaryAccountFormat)
	{
		mRevealable = _revealable;
		mId = _id;
		mKeyType = _keyType;
		mKeyCat = _keyCat;
		mEditable = editable;
		mRoleRank = rank;
		mPfcpId = pfcpId;
		mNpgpId = npgpId;
		mPrimaryAccountFormat = primaryAccountFormat;
	}

	public XmlRoleConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		InitFromXml(_parser, _xmlParserTool);
	}

	/**
	 * Fields are read in the order convertIntoBlob writes them. Example: a version 3 blob supplies
	 * the id through editable, so the pfcp and npgp ids stay "" and the primary account format
	 * stays -1. A null blob changes nothing, and read errors are logged and rethrown.
	 */
	private void InitFromBlob(Blob _blob) throws BlobException
	{
		if (_blob != null)
		{
			try
			{
				int iVersion = _blob.readWORD();
				mId = _blob.readString();
				mRevealable = _blob.readString();
				mKeyType = _blob.readString();
				mKeyCat = _blob.readString();
				mRoleRank = _blob.readByte();
				if(iVersion >= 3)
				{
					mEditable = _blob.readString();
				}
				if(iVersion >= 4)
				{
					mPfcpId = _blob.readString();
					mNpgpId = _blob.readString();
				}
				if(iVersion >= 5)
				{
					mPrimaryAccountFormat = _blob.readWORD();
				}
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
	 * Sizes the Blob buffer that convertIntoBlob allocates: fixed bytes for the version WORD, the
	 * rank byte and the format WORD, plus each string's encoded size.
	 */
	public int getBlobLength()
	{
		int blobLen = 3; // + mId Length + mRevealable Length + mKeyType Length + mKeyCat Length + mRoleRank + mEditable Length + pfcpId Length + npgpId Length + primary account format

		blobLen += Blob.getBlobLengthForString(mId);
		blobLen += Blob.getBlobLengthForString(mRevealable);
		blobLen += Blob.getBlobLengthForString(mKeyType);
		blobLen += Blob.getBlobLengthForString(mKeyCat);
		blobLen += 1;
		blobLen += Blob.getBlobLengthForString(mEditable);
		blobLen += Blob.getBlobLengthForString(mPfcpId);
		blobLen += Blob.getBlobLengthForString(mNpgpId);
		blobLen+=2;
		return blobLen;
	}

	public Blob convertIntoBlob() throws BlobException
	{
		Blob blob;

		try
		{
			blob = new Blob(getBlobLength());
			blob.writeWORD(5); //Writes the version
			blob.writeString(mId);
			blob.writeString(mRevealable);
			blob.writeString(mKeyType);
			blob.writeString(mKeyCat);

			// Rank is stored in one byte and negative values are written as 0, so the default -1
			// reloads as 0.
			if (mRoleRank < 0)
			{
				blob.writeByte(0);
			}
			else
			{
				blob.writeByte(mRoleRank);
			}
			blob.writeString(mEditable);

			blob.writeString(mPfcpId);
			blob.writeString(mNpgpId);

			// The format is written as a WORD and read back with readWORD only for blobs of
			// version 5 or later.
			blob.writeWORD(mPrimaryAccountFormat);
		}
		catch (BlobException e)
		{
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "Write Blob exception - Role.convertIntoBlob();");
			throw e;
		}
		return blob;
	}

	/**
	 * Reads the role attributes from the Role start tag, takes the element text as the id, and
	 * ends on the matching end tag. Attributes missing from the element become null. The
	 * primary-account-format attribute is parsed with Integer.valueOf when it is present and
	 * non-empty, so "2" gives 2. An empty or missing value keeps the current value (-1 on a new
	 * object), and non-numeric text throws NumberFormatException.
	 */
	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ROLE);
		mRevealable = _parser.getAttributeValue(null, SOAPXML_NODEATTR_ROLE_PWDREVEALABLE);
		mKeyType = _parser.getAttributeValue(null, "key-type");
		mKeyCat  = _parser.getAttributeValue(null, "key-cat");
		//get the editable
		mEditable = _parser.getAttributeValue(null,SOAPXML_NODEATTR_ROLE_ACCOUNTEDITABLE);
		mPfcpId = _parser.getAttributeValue(null,SOAPXML_NODEATTR_ROLE_PFCP);
		mNpgpId = _parser.getAttributeValue(null,SOAPXML_NODEATTR_ROLE_NPGP);
		String paf = _parser.getAttributeValue(null,SOAPXML_NODEATTR_ROLE_PRIMARY_ACCOUNT_FORMAT);
		//A corner case where we get the 'primary-account-format' as empty string for an account
		if(paf !=null && !paf.equals("")){
			mPrimaryAccountFormat = Integer.valueOf(paf);
		}

		mId = _xmlParserTool.readText(_parser);
		// The XML carries no rank, and starting at 0 gives incrementRank a known base.
		mRoleRank = 0;
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ROLE);
	}


	private String mRevealable = "";
	public String getRevealable()
	{
		return  mRevealable;
	}

	public void setRevealable(String _revealable)
	{
		mRevealable = _revealable;
	}

	private String mId = "";
	public String getId()
	{
		return mId;
	}
	public void setId(String _id)
	{
		mId = _id;
	}

	/**
	 * -1 marks a rank never set, and convertIntoBlob stores negative ranks as 0.
	 */
	private int mRoleRank = -1;
	public int getRoleRank()
	{
		return mRoleRank;
	}
	public void setRoleRank(int _roleRank)
	{
		mRoleRank = _roleRank;
	}
	private  String mKeyType = "";
	public String getKeyType()
	{
		return mKeyType;
	}

	public void setKeyType(String _keyType)
	{
		mKeyType = _keyType;
	}


	private  String mKeyCat = "";
	public String getKeyCat()
	{
		return mKeyCat;
	}
	public void setKeyCat(String _keyCat)
	{
		mKeyCat = _keyCat;
	}

	private String mEditable = "";
	public String getEditable() { return mEditable; }
	public void setEditable(String _editable) { mEditable = _editable; }

	private String mPfcpId = "";
	public String getPfcpId() { return mPfcpId; }
	public void setPfcpId(String _pfcpId) {mPfcpId = _pfcpId; }

	private String mNpgpId = "";
	public String getNpgpId() { return mNpgpId; }
	public void setNpgpId(String _npgpId) {mNpgpId = _npgpId; }

	private int mPrimaryAccountFormat = -1;
	public int getPrimaryAccountFormat() {return mPrimaryAccountFormat;}
	public void setPrimaryAccountFormat(int _primaryAccountFormat) {mPrimaryAccountFormat = _primaryAccountFormat;}

	/**
	 * Adds one, then raises any negative result to 0. The increment turns -1 into 0, -5 becomes -4
	 * and is then set to 0, and Integer.MAX_VALUE wraps to a negative value that is reset to 0.
	 */
	public void incrementRank(){
		mRoleRank++;
		if(mRoleRank < 0){
			mRoleRank = 0;
		}
	}
}
