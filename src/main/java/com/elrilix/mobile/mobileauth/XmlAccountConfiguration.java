/*
 * Holds one account's configuration and converts it between XML, a binary Blob and storage. The
 * configuration is the id, login, key category and type, encrypted password, parameters, two info
 * strings and key table entries. The Blob layout is: a WORD version, five strings, a one-byte
 * parameter count with nested parameter blobs, two strings, and, from version 2, a one-byte key
 * table count with nested entry blobs. getBlobLength must match convertIntoBlob term for term,
 * because the Blob is allocated at exactly that size. saveToFile and the storage constructor both
 * use the "account_" prefix with the user ID.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAccountConfiguration extends XmlConfiguration{
	
	// Nom des noeuds XML
	public static final String SOAPXML_NODE_ACCOUNT 						= "Account";
	public static final String SOAPXML_NODE_ACCOUNT_INFOS 					= "Infos";
	public static final String SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY		= "LastModify";
	public static final String SOAPXML_NODE_ACCOUNT_INFOS_LASTCHANGE		= "LastChange";
	public static final String SOAPXML_NODE_ACCOUNT_LOGIN 					= "Login";
	public static final String SOAPXML_NODE_ACCOUNT_PWD 					= "Password";

	
	private String mAccountId				= "";
	private String mLogin					= "";
	private String mKeyCat					= "";
	private String mKeyType					= "";
	private String mEncryptedPassword		= "";
	
	private List<XmlParameterConfiguration> mParamList = new ArrayList<XmlParameterConfiguration>();
	
	private String mLastModify				= "";
	private String mLastChange				= "";
	
	private List<XmlKeyTableEntryConfiguration> mKteList = new ArrayList<XmlKeyTableEntryConfiguration>();

	
	public XmlAccountConfiguration()
	{
	}
	
	public XmlAccountConfiguration(Blob blob) throws BlobException {
		InitFromBlob(blob);
	}
	
	/**Constructeur, reads the account Blob of the specified user from the specified Storage object
	 */
	public XmlAccountConfiguration(String _userId, String _accId, IStorage _storage) throws BlobException, GenericErrorException
	{
		// Reads the blob stored under the "account_" prefix for this user and account. A missing
		// blob raises GenericErrorException instead of leaving the defaults.
		Blob blob = _storage.getBlob("account_", _userId, _accId);
		if (blob == null)
			throw new GenericErrorException(0x81010009);
		
		InitFromBlob(blob);
	}

	
	public XmlAccountConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
	{
		InitFromXml(_parser, _xmlParserTool);
	}
	
	private void InitFromBlob(Blob blob) throws BlobException
	{
		if (blob != null) 
		{
			try 
			{	
				// The version comes first; only version 2 or later has the key table block at the
				// end.
				int iVersion = blob.readWORD();
				
				mAccountId = blob.readString();
				mLogin = blob.readString();
				mKeyCat = blob.readString();
				mKeyType = blob.readString();
				mEncryptedPassword = blob.readString();
				
				// The parameter count is one byte, followed by that many nested parameter blobs.
				int len = (int)blob.readByte();
				for (int i=0;i<len;i++)
					mParamList.add(new XmlParameterConfiguration(blob.readBlob()));
				
				mLastModify = blob.readString();
				mLastChange = blob.readString();
				// Version 1 blobs end after LastChange, so mKteList stays empty for them.
				if(iVersion >= 2)
				{
					int iNbKte = (int)blob.readByte();
					for (int i=0;i<iNbKte;i++)
						mKteList.add(new XmlKeyTableEntryConfiguration(blob.readBlob()));
				}
				
			} 
			catch (BlobException e) 
			{
				// Fields read before the failure keep their new values; the exception is logged
				// and rethrown.
				e.printStackTrace();
				CommonTools.Log( 6, "Read Blob exception" );
				throw e;
			}
		}
	}
	
	public int getBlobLength()
	{
		// Starts at 2 for the version WORD. Every term here must match a write in convertIntoBlob,
		// because the Blob is allocated at exactly this size.
		int blobLen = 2;
		blobLen += Blob.getBlobLengthForString(mAccountId);
		blobLen += Blob.getBlobLengthForString(mLogin);
		blobLen += Blob.getBlobLengthForString(mKeyCat);
		blobLen += Blob.getBlobLengthForString(mKeyType);
		blobLen += Blob.getBlobLengthForString(mEncryptedPassword);
		blobLen += 1;
		
		for (Iterator<XmlParameterConfiguration> it = mParamList.iterator(); it.hasNext(); )
		{
			XmlParameterConfiguration paramConfig = it.next();
			// Each parameter is stored as a nested blob, so its own length goes through
			// getBlobLengthForBlob.
			blobLen += Blob.getBlobLengthForBlob(paramConfig.getBlobLength());
		}
		
		blobLen += Blob.getBlobLengthForString(mLastModify);
		blobLen += Blob.getBlobLengthForString(mLastChange);
		// One byte for the key table count. It is always counted because convertIntoBlob always
		// writes version 2.
		blobLen += 1;
		
		//Count enough bytes for KTE
		for (Iterator<XmlKeyTableEntryConfiguration> itKte = mKteList.iterator(); itKte.hasNext(); )
		{
			XmlKeyTableEntryConfiguration kte = itKte.next();
			blobLen += Blob.getBlobLengthForBlob(kte.getBlobLength());
		}
		
		return blobLen;
	}
	
	public Blob convertIntoBlob() throws BlobException
	{
		try 
		{
			Blob blob = new Blob(this.getBlobLength());
			// Always version 2, so the key table count is written even when the list is empty; a
			// version 1 blob that was read in is saved as version 2.
			blob.writeWORD(2);
			blob.writeString(mAccountId);
			blob.writeString(mLogin);
			blob.writeString(mKeyCat);
			blob.writeString(mKeyType);
			blob.writeString(mEncryptedPassword);
			blob.writeByte((int)mParamList.size());
			
			for (Iterator<XmlParameterConfiguration> it2 = mParamList.iterator(); it2.hasNext(); )
			{
				XmlParameterConfiguration paramConfig = it2.next();
				blob.writeBlob(paramConfig.convertIntoBlob());
			}
			
			blob.writeString(mLastModify);
			blob.writeString(mLastChange);
			blob.writeByte((int)mKteList.size());
			for (Iterator<XmlKeyTableEntryConfiguration> itKte = mKteList.iterator(); itKte.hasNext(); )
			{
				XmlKeyTableEntryConfiguration kte = itKte.next();
				blob.writeBlob(kte.convertIntoBlob());
			}
			
			return blob;
			
		} 
		catch (BlobException e)
		{
			e.printStackTrace();
			CommonTools.Log( 6, "Write Read Blob exception" );
			throw e;
		}
	}
	
	public boolean saveToFile(String _userId, IStorage _storage) throws BlobException
	{
		Blob blob = convertIntoBlob();
		// The blob is saved with both the account ID and the login; the outcome is logged either
		// way and returned.
		boolean bRet = _storage.saveBlob("account_", _userId, mAccountId, mLogin, blob);
		if(bRet)
		{
			CommonTools.Log(4, "Account saved: " + mAccountId + " (keyType: " + mKeyType + "; keyCat: " + mKeyCat + ")");				
		}
		else
		{
			CommonTools.Log(6, "Error saving account: " + mAccountId + " (keyType: " + mKeyType + "; keyCat: " + mKeyCat + ")");
		}
		return bRet;
	}
	
	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
	{
		// The parser must be on the Account start tag or require throws XmlPullParserException;
		// the matching check at the end confirms the whole element was consumed.
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ACCOUNT);

		// getAttributeValue returns null when the id attribute is absent, which replaces the
		// empty-string default.
		mAccountId = _parser.getAttributeValue(null, "id");
		CommonTools.Log(4, ">>> acc: " + mAccountId);
        
        // Each child reader consumes its element through its end tag, so the first END_TAG met
        // here belongs to Account. Other event types are passed over, and unknown children are
        // skipped whole.
        while (_parser.next() != XmlPullParser.END_TAG) 
        {
            if (_parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            
            String name = _parser.getName();
            
            if(name.equals(SOAPXML_NODE_ACCOUNT_LOGIN))
            {
            	mLogin = _xmlParserTool.readText(_parser, SOAPXML_NODE_ACCOUNT_LOGIN);
            } 
            else if (name.equals(SOAPXML_NODE_ACCOUNT_PWD))
            {
            	readPassword(_parser, _xmlParserTool);
            }
            else if (name.equals(SOAPXML_NODE_ACCOUNT_INFOS))
            {
            	readInfos(_parser, _xmlParserTool);
            }
            else if (name.equals("Parameter"))
            {
            	addParamToList(new XmlParameterConfiguration(_parser, _xmlParserTool));
            }
            else if(name.equals("KeyTable"))
            {
            	// Key table entries are added directly to mKteList.
            	_xmlParserTool.readKeyTable(_parser, mKteList);
            }
            else
            {
            	_xmlParserTool.skip(_parser);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ACCOUNT);
	}
	
	private void readPassword(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException 
	{
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ACCOUNT_PWD);
		
        // A missing key-cat or key-type attribute gives null.
        mKeyCat = _parser.getAttributeValue(null, "key-cat");
        mKeyType = _parser.getAttributeValue(null, "key-type");
        
        // The require after readText checks that it left the parser on the Password end tag.
        mEncryptedPassword = _xmlParserTool.readText(_parser);
        
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ACCOUNT_PWD);

	}
	
	private void readInfos(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ACCOUNT_INFOS);

	    // Same loop pattern as InitFromXml: only LastModify and LastChange are kept and other
	    // children are skipped.
	    while (_parser.next() != XmlPullParser.END_TAG) {
	        if (_parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = _parser.getName();
	        if(name.equals(SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY))
	        {
	        	mLastModify = _xmlParserTool.readText(_parser, SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY);
	        } 
	        else if (name.equals(SOAPXML_NODE_ACCOUNT_INFOS_LASTCHANGE))
	        {
	        	mLastChange = _xmlParserTool.readText(_parser, SOAPXML_NODE_ACCOUNT_INFOS_LASTCHANGE);
	        }
	        else
	        {
	        	_xmlParserTool.skip(_parser);
	        }
	    }
	    
        _parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ACCOUNT_INFOS);
	}

	
	public String getAccountId() {
		return mAccountId;
	}
	public void setAccountId(String _accountId) {
		mAccountId = _accountId;
	}
	
	
	/**
	 * @param paf : phone type (Mobile:1 / Fixe:2 / Cab:3), any other value returns the account login
	 */
	public String getLogin(int paf) {
		// Types 1, 2 and 3 each look up one parameter by ID and return its value; when that
		// parameter is absent, the break falls through to the account login. For example, paf 2
		// with no parameter "0000000000000007" returns mLogin.
		switch(paf)
		{
		case 1: // MOBILE
			XmlParameterConfiguration paramConfig = getParamFromId("0000000000000005");
			if (paramConfig != null)
				return paramConfig.getValue();
			break;
		case 2: // FIXE
			paramConfig = getParamFromId("0000000000000007");
			if (paramConfig != null)
				return paramConfig.getValue();
			break;
		case 3: // CAB
			paramConfig = getParamFromId("0000000000000006");
			if (paramConfig != null)
				return paramConfig.getValue();
			break;
		default:
			return mLogin;
		}
		return mLogin;
	}
	public void setLogin(String _login) {
		mLogin = _login;
	}
	public String getEncryptedPassword() {
		return mEncryptedPassword;
	}
	public void setEncryptedPassword(String _encryptedPassword) {
		mEncryptedPassword = _encryptedPassword;
	}
	public String getKeyCat() {
		return mKeyCat;
	}
	public void setKeyCat(String _keyCat) {
		mKeyCat = _keyCat;
	}
	public String getKeyType() {
		return mKeyType;
	}
	public void setKeyType(String _keyType) {
		mKeyType = _keyType;
	}
	/**
	 * Returns the live list, so changes the caller makes to it are included by convertIntoBlob.
	 */
	public List<XmlParameterConfiguration> getParamList() {
		return mParamList;
	}
	public void setParamList(List<XmlParameterConfiguration> _paramList) {
		mParamList = _paramList;
	}
	
	public void addParamToList(XmlParameterConfiguration _param) {
		mParamList.add(_param);
	}
	public String getLastModify() {
		return mLastModify;
	}
	public void setLastModify(String _lastModify) {
		mLastModify = _lastModify;
	}
	public String getLastChange() {
		return mLastChange;
	}
	public void setLastChange(String _lastChange) {
		mLastChange = _lastChange;
	}
	
	/**
	 * Method getParamFromId.
	 * @param _id String
	 * @return XmlParameterConfiguration
	 */
	public XmlParameterConfiguration getParamFromId(String _id)
	{
		XmlParameterConfiguration param = null;
		boolean found = false;
		List<XmlParameterConfiguration> listParam = mParamList;
		// A list set to null through setParamList gives a null result here.
		if (listParam != null)
		{
			Iterator<XmlParameterConfiguration> it = listParam.iterator();
			// The found flag stops the walk at the first parameter whose ID equals _id, so param
			// holds that match.
			while(it.hasNext() && !found)
			{
				param = (XmlParameterConfiguration) it.next();
				if(param.getParamId().equals(_id))
				{
					found = true;
				}
			}	
		}
		// Without a match, param would still hold the last item walked, so it is cleared here.
		if(!found)
		{
			param = null;
		}
		return param;
	}
	public List<XmlKeyTableEntryConfiguration> getKteList() {
		return mKteList;
	}
	public void setKteList(List<XmlKeyTableEntryConfiguration> _kteList) {
		this.mKteList = _kteList;
	}

}
