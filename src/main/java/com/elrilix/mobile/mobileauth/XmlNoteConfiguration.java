/*
 * Holds one personal note (id, key category, key type, last-modify text, content, synchronized and
 * to-delete flags) and moves it between three forms: a versioned binary Blob, a Note XML element
 * read with an XmlPull parser, and an IStorage entry under the "personalNote_" prefix. Blob reads
 * and writes share one field order, so InitFromBlob, getBlobLength and convertIntoBlob must change
 * together. saveToFile writes through convertIntoBlob, and the storage constructor reads back
 * through InitFromBlob using the same prefix and note id.
 */
package com.elrilix.mobile.mobileauth;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Log;

public class XmlNoteConfiguration extends  XmlConfiguration
{
	
	public  static  final  String SOAPXML_NODE_NOTE = "Note";
	public  static  final  String SOAPXML_NODE_NOTE_CONTENT = "Content";
	public  static  final  String SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY = "LastModify";


	public XmlNoteConfiguration()
	{
	}
	public XmlNoteConfiguration(Blob blob) throws BlobException
	{
		InitFromBlob(blob);
	}

	/**
	 * Loads the note that saveToFile stored for this user and note id. A missing entry raises
	 * GenericErrorException with the fixed code instead of leaving an empty note.
	 */
	public XmlNoteConfiguration(String _userId, String _noteId, IStorage _storage) throws BlobException, GenericErrorException {
		Blob blob = _storage.getBlob("personalNote_", _userId, _noteId);
		if (blob == null)
			throw new GenericErrorException(-2130640887);
		InitFromBlob(blob);
	}

	public XmlNoteConfiguration(String _id, String _keyCat, String _keyType, String _lastModify, String content,
			boolean _synchronized) {
		mId = _id;
		mKeyCat = _keyCat;
		mKeyType = _keyType;
		mLastModify = _lastModify;
		mContent = content;
		mSynchronized = _synchronized;
	}

	public XmlNoteConfiguration(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		InitFromXml( _parser, _xmlParserTool);
	}

	/**
	 * Reads fields in the exact order convertIntoBlob writes them. The leading WORD is the format
	 * version, and the to-delete byte exists only from version 3, so older blobs leave mToDelete
	 * false. A null blob leaves every field at its default. A read failure is logged and rethrown,
	 * possibly after some fields were already overwritten.
	 */
	private void InitFromBlob(Blob blob) throws BlobException
	{
		if (blob != null) {
			try {
				int iVersion = blob.readWORD();

				mId = blob.readString();
				mKeyCat = blob.readString();
				mKeyType = blob.readString();

				mLastModify = blob.readString();

				mContent = blob.readString32();
				mSynchronized = this.readBoolean(blob);
				if (iVersion >= 3) {
					mToDelete = this.readBoolean(blob);
				}
			}
			catch (BlobException e) {
				e.printStackTrace();
				CommonTools.Log(Log.ERROR, "Read Blob exception");
				throw e;
			}
		}
	}

	/**
	 * Sizes the Blob buffer for convertIntoBlob, so it must match the writes there: 2 for the
	 * version WORD, the encoded size of the four strings, the content sized with
	 * getBlobLengthForString32, then one byte for each boolean.
	 */
	public int getBlobLength(){
		int blobLen = 2;//First two bytes is the version of Note

		blobLen += Blob.getBlobLengthForString(mId);
		blobLen += Blob.getBlobLengthForString(mKeyCat);
		blobLen += Blob.getBlobLengthForString(mKeyType);
		blobLen += Blob.getBlobLengthForString(mLastModify);

		blobLen += Blob.getBlobLengthForString32(mContent);
		blobLen += 1; // Synchronized
		// To-delete flag byte, written last by convertIntoBlob.
		blobLen+=1;
		return blobLen;
	}

	public Blob convertIntoBlob() throws BlobException
	{
		Blob blob;

		try {
			blob = new Blob(getBlobLength());

			// Always version 3, so InitFromBlob reads the to-delete byte back on reload.
			blob.writeWORD(3); // Writes the version

			blob.writeString(mId);
			blob.writeString(mKeyCat);
			blob.writeString(mKeyType);

			blob.writeString(mLastModify);
			blob.writeString32(mContent);
			// Booleans are stored as one byte, 1 or 0, and readBoolean treats only 1 as true.
			blob.writeByte(getIntForBoolean(mSynchronized));
			blob.writeByte(getIntForBoolean(mToDelete));
		}

		catch (BlobException e) {
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "Write Read Blob exception");
			throw e;
		}
		return blob;
	}

	/**
	 * Stores the serialized note under the user and note id, with mId passed for both key
	 * arguments. Returns the storage result and logs either outcome. A BlobException from
	 * serialization propagates before saveBlob is called.
	 */
	public boolean saveToFile(String _userId, IStorage _storage) throws BlobException {
		Blob blob = convertIntoBlob();
		boolean bRet = _storage.saveBlob("personalNote_", _userId, mId, mId, blob);
		if (bRet)
			CommonTools.Log(Log.INFO, "Note saved: " + mId);
		else
			CommonTools.Log(Log.ERROR, "Error saving note: " + mId);

		return bRet;
	}

	/**
	 * Expects the parser on the Note start tag and leaves it on the matching end tag. Each child
	 * element is consumed fully by a reader or by skip, so the first END_TAG that next() reaches
	 * is Note's own. Example: <Note id="7"><Content key-cat="c" key-type="t"> hi
	 * </Content><LastModify>x</LastModify></Note> gives id "7", key cat "c", key type "t", content
	 * "hi" and last modify "x". A missing id attribute sets mId to null.
	 */
	private void InitFromXml(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException
	{
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_NOTE);
		mId = _parser.getAttributeValue(null, "id");
		while (_parser.next() != XmlPullParser.END_TAG)
		{
			// Text and other events between child elements are ignored.
			if (_parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = _parser.getName();
			if (name.equals(XmlNoteConfiguration.SOAPXML_NODE_NOTE_CONTENT))
			{
				readContent(_parser, _xmlParserTool);
			}
			else if (name.equals(XmlNoteConfiguration.SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY))
			{
				readLastModify(_parser, _xmlParserTool);
			}
			else
			{
				_xmlParserTool.skip(_parser);
			}
		}
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_NOTE);
	}

	private void readContent(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_NOTE_CONTENT);
		mKeyCat = _parser.getAttributeValue(null, "key-cat");
		mKeyType = _parser.getAttributeValue(null, "key-type");
		mContent = _xmlParserTool.readText(_parser);
		// Surrounding whitespace is trimmed, and a null result stays null.
		if (mContent != null)
			mContent = mContent.trim();
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_NOTE_CONTENT);
	}

	private void readLastModify(XmlPullParser _parser, IXmlParserTool _xmlParserTool) throws XmlPullParserException, IOException {
		_parser.require(XmlPullParser.START_TAG, null, SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY);
		mLastModify = _xmlParserTool.readText(_parser, SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY);
		_parser.require(XmlPullParser.END_TAG, null, SOAPXML_NODE_ACCOUNT_INFOS_LASTMODIFY);
	}


	private String mId = "";
	private String mKeyCat = "";
	private String mKeyType = "";
	private String mLastModify = "";
	private String mContent = "";
	private boolean mSynchronized = false;
	private boolean mToDelete = false;

	public String getId()
	{
		return mId;
	}

	public void setId(String _id)
	{
		mId = _id;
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

	public String getLastModify()
	{
		return mLastModify;
	}

	public void setLastModify(String _lastModify)
	{
		mLastModify = _lastModify;
	}

	public String getContent()
	{
		return mContent;
	}

	public void setContent(String _content)
	{
		mContent = _content;
	}

	public boolean isSynchronized() {
		return mSynchronized;
	}

	public void setSynchronized(boolean _Synchronized) {
		mSynchronized = _Synchronized;
	}

	/**
	 * Only the byte value 1 reads as true. A 0 or any other value gives false.
	 */
	private boolean readBoolean(Blob blob) throws BlobException {
		boolean bRet = false;
		int aux = (int) blob.readByte();
		if (aux == 1) {
			bRet = true;
		}
		return bRet;
	}

	private int getIntForBoolean(boolean input) throws BlobException {
		int aux = 0;
		if (input) {
			aux = 1;
		}
		return aux;
	}

	public boolean isToDelete() {
		return mToDelete;
	}

	public void setToDelete(boolean mToDelete) {
		this.mToDelete = mToDelete;
	}

	/**
	 * Compares only the id, content, last modify, key category and key type, and ignores the
	 * synchronized and to-delete flags. If any of those fields is null on this object, the result
	 * is false even when the other note's field is also null, unless o is this same instance.
	 */
	@Override
	public boolean equals(Object o) {

		boolean ret = false;
	    
	    if (o == null) {
	        ret = false;
	    } else if (o == this) {
	        ret = true;
	    } else if (o.getClass().equals(getClass())) {
	        XmlNoteConfiguration note = (XmlNoteConfiguration) o;

	        if (mId != null && mId.equals(note.mId)) {
	        	if (mContent != null && mContent.equals(note.mContent)) {
	        		if (mLastModify != null && mLastModify.equals(note.mLastModify)) {
	        			if (mKeyCat != null && mKeyCat.equals(note.mKeyCat)) {
	        				if (mKeyType != null && mKeyType.equals(note.mKeyType)) {
	        					ret = true;
	        				}
	        			}
	        		}
	        	}
	        }
	    }
	    return ret;
	}
}
