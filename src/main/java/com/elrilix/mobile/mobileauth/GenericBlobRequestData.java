/*
 * Base for request messages carried in a Blob that starts with an 8-byte header: a WORD global
 * version, a WORD data version and a DWORD request type. createRequestDataFromBlob reads the
 * header, picks a subclass by the high 16 bits of the type, and passes the bytes to attachData.
 * attachData moves the bytes into the object's own Blob and parses the header with readBlob, and
 * writeBlob writes the same header back.
 */
package com.elrilix.mobile.mobileauth;

public abstract class GenericBlobRequestData {
	// request data
    protected Blob mBlobData;

    protected boolean mIsResponseData = false;

    protected int mGlobalVersion = 1;
    int mDataVersion = 1;
    protected int mRequestType;

	public GenericBlobRequestData() {
		super();
	}

	public GenericBlobRequestData(int _requestType) {
		super();
		mRequestType = _requestType;
	}

	/**
	 * A header read failure or an unknown module code throws RequestException 0x81014006. For
	 * example, type 0x00030012 masks to 0x00030000 and yields a UserAuthGenericBlobRequestData.
	 */
	static GenericBlobRequestData createRequestDataFromBlob(Blob _blobData)
			throws RequestException {
		GenericBlobRequestData requestData;

		// Reads from the start so that an advanced offset cannot shift the header.
		_blobData.reinitOffset();
		int iRequestType;
		try {
			_blobData.readWORD(); // global version
			_blobData.readWORD(); // data version
			iRequestType = _blobData.readDWORD();
		} catch (BlobException e) {
			throw new RequestException(0x81014006);
		}

		// module code
		int iRequestModuleCode = iRequestType & 0xffff0000;

		switch (iRequestModuleCode) {
		case 0x00030000: // user auth module
			requestData = new UserAuthGenericBlobRequestData(iRequestType);
			break;
		default:
			throw new RequestException(0x81014006);
		}
		requestData.attachData(_blobData);
		return requestData;
	}

	public abstract void executeClientSideRequest() throws RequestException,
			GenericErrorException;

	public abstract int getRequestCode();

	/**
	 * Returns null in this base class, so callers must check the result.
	 */
	public UserAuthGenericBlobRequestData getUserAuthGenericBlobRequestData() {
		return null;
	}


	public void setIsResponseData(boolean _IsResponseData){
		mIsResponseData = _IsResponseData;
	}


	public boolean IsResponseData(){
		return mIsResponseData;
	}


	/**
	 * Takes the bytes from the source blob and parses them if non-empty; a parse failure is
	 * thrown as a RequestException.
	 */
	public void attachData(Blob _blobData) throws RequestException {
		// An empty source leaves the header fields at their current values.
		if (mBlobData == null)
			mBlobData = new Blob();
		mBlobData.attachBytes(_blobData.detachBytes());
		if (!mBlobData.isEmpty())
			try {readBlob();} catch(BlobException e) {throw new RequestException(0x81014006);}
	}


	/**
	 * mBlobData must already exist, since only attachData creates it.
	 */
	public Blob detachData() {
		return new Blob(mBlobData.detachBytes());
	}

	public Blob getData() {
		return mBlobData;
	}


	/**
	 * Matches the 8 header bytes that writeBlob writes.
	 */
	protected int getNeededBlobLen(){
		int iBlobLen = 8;
		if ( mGlobalVersion > 1 ){
		}
		return iBlobLen;
	}


	/**
	 * Rewinds to offset 0 so that the header overwrites the start of the buffer; mBlobData must be
	 * set.
	 */
	public void writeBlob() throws BlobException {
		mBlobData.reinitOffset();
		mBlobData.writeWORD(mGlobalVersion);
		mBlobData.writeWORD(mDataVersion);
		mBlobData.writeDWORD(mRequestType);
		if ( mGlobalVersion > 1 ){
		}
	}


	/**
	 * Overwrites all three header fields from the stored bytes; a read failure throws
	 * BlobException, which attachData turns into a RequestException.
	 */
	public void readBlob() throws BlobException {
		mBlobData.reinitOffset();
		mGlobalVersion = mBlobData.readWORD();
		mDataVersion = mBlobData.readWORD();
		mRequestType = mBlobData.readDWORD();
		if ( mGlobalVersion > 1 ){
		}
	}
}
