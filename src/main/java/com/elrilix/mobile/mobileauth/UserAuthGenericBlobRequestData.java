/*
 * Builds and reads the binary payloads for user-authentication generic-blob requests, all sent
 * under one request code. Each set_..._DataIN or set_..._DataOUT method works the same way. It
 * sets data version 1, adds the size from getNeededBlobLen to the size of each field, allocates a
 * Blob of exactly that size, and writes through writeBlob and then the fields in a fixed order.
 * The get_..._DataIN and get_..._DataOUT methods call readBlob and then read their fields from the
 * same inherited mBlobData. One request type runs locally: its QR code text is read from the blob,
 * passed to the shared MobileAuthContext's analyseScan, and the blob is replaced with the
 * resulting OTP.
 */
package com.elrilix.mobile.mobileauth;

import java.util.Locale;

public class UserAuthGenericBlobRequestData extends GenericBlobRequestData
{
	/**
	 * Returned by getRequestCode for every request type of this class, so all of them travel under
	 * one request code while mRequestType tells them apart.
	 */
	public final static int REQ_AUTH_GENERICBLOB = 0x0003000E;
	

	public final static int GBRT_USER = 0x00030000;
	public final static int GBRT_USER_MOBILEAUTH_SENDOTP = 0x00030001;
	public final static int GBRT_USER_REMOTECONTROL_AUTHREQ1 = 0x00030002;
	public final static int GBRT_USER_REMOTECONTROL_AUTHREQ2 = 0x00030003;
	public final static int GBRT_USER_REMOTECONTROL_AUTHREQ3 = 0x00030004;
	public final static int GBRT_USER_REMOTECONTROL_GETSTATUS = 0x00030005;
	public final static int GBRT_USER_REMOTECONTROL_ORDER_LOCKORCLOSE = 0x00030006;
	public final static int GBRT_USER_REMOTECONTROL_ORDER_OPEN = 0x00030007;
	public final static int GBRT_USER_REMOTECONTROL_AUTHENTICATE = 0x00030008;
	/**
	 * Last value of the user request types that start at GBRT_USER; the client-side types below
	 * start right after it, at 0x0003D000.
	 */
	public final static int GBRT_USER_END = 0x0003CFFF;
	
	/*------------------------------------------------------------------------
	 * Client UNIQUEMENT
	 ------------------------------------------------------------------------*/
	public final static int GBRT_USER_CLIENTSIDE_DECRYPTQRENTRYOTP = 0x0003D000;
	public final static int GBRT_USER_CLIENTSIDE_END = 0x0003FFFF;

	//Valeurs possibles pour le type d'identifiant
	public final static int IDENTIFIERTYPE_UNKNOWN		= 0x00000000; ///< Type inconnu
	public final static int IDENTIFIERTYPE_DN			= 0x00000001; ///< accountID: DN
	public final static int IDENTIFIERTYPE_GUID			= 0x00000002; ///< accountID: GUID de l'utilisateur
	public final static int IDENTIFIERTYPE_LOGIN		= 0x00000003; ///< accountID: Login de l'utilisateur

	public UserAuthGenericBlobRequestData(int _requestType)
	{
		super(_requestType);
	}
	
	
	public int getRequestCode()
	{
		return REQ_AUTH_GENERICBLOB;
	}
	
	
	public UserAuthGenericBlobRequestData getUserAuthGenericBlobRequestData()
	{
		return this;
	}
	
	/**Exécute les requêtes traitées côté client*/
	public void executeClientSideRequest() throws RequestException, GenericErrorException 
	{
		// Only the QR entry OTP decryption runs locally; any other type, including every GBRT_USER
		// request, throws RequestException.
		switch(mRequestType)
		{
		case GBRT_USER_CLIENTSIDE_DECRYPTQRENTRYOTP:
			execute_CLIENTSIDE_DECRYPTQRENTRYOTP();
			break;
		default:
			throw new RequestException(0x81014009);
		}
	}
	
	/** DecryptQRENTRYOTP */
	private void execute_CLIENTSIDE_DECRYPTQRENTRYOTP() throws GenericErrorException  
	{
		StringBuffer szQRCode = new StringBuffer();
		OperationResult opResult;
		// The input has to be read here, before mBlobData is replaced below, because the QR code
		// text comes from the current blob.
		get_CLIENTSIDE_DECRYPTQRENTRYOTP_DataIN(szQRCode);
	
		// 0) InitBlobData
		mBlobData = new Blob();

		// 1) Execute 
		try 
		{
			// A GenericErrorException from the context passes through unchanged; any other
			// exception is wrapped in a new GenericErrorException.
			opResult = MobileAuthContext.GetMobileAuthContext().analyseScan(szQRCode.toString(), false, true, false);
		}
		catch (GenericErrorException e) { throw e; }
		catch (Exception e) { throw new GenericErrorException(0x80004005); }

		// 2) SET DATA OUT if ok
		if (opResult.mStatus == 0 && opResult.mUserID.length() > 0)
		{
			// Output is set only on status 0 with a non-empty user ID; otherwise mBlobData stays
			// the empty Blob made above and no error is raised.
			set_CLIENTSIDE_DECRYPTQRENTRYOTP_DataOUT(opResult.mStrResult);
		}
	}
	
	/** PUBLIC Method : SetIn for MOBILEAUTH_SENDOTP */
	public void set_MOBILEAUTH_SENDOTP_DataIN( int _sessionID, String _otp ) throws GenericErrorException
	{
		mDataVersion = 1;
		// The size is the getNeededBlobLen part, then the OTP string, then 4 bytes for the session
		// ID DWORD. The writes below must follow the same order and sizes because the Blob is
		// allocated exactly.
		int iBlobLen = getNeededBlobLen();
		iBlobLen += Blob.getBlobLengthForString(_otp);
		iBlobLen += 4;
		mBlobData = new Blob(iBlobLen);
		
		try
		{
			writeBlob();
			mBlobData.writeString(_otp);
			mBlobData.writeDWORD(_sessionID);
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
	}
	
	/** PUBLIC Method : SetIn for GETSTATUS */
	public void set_GETSTATUS_DataIN(String _userGUID) throws GenericErrorException
	{
		mDataVersion = 1;
		int iBlobLen = getNeededBlobLen();
		iBlobLen += Blob.getBlobLengthForString(_userGUID);
		mBlobData = new Blob( iBlobLen );
		
		try
		{
			writeBlob();
			mBlobData.writeString(_userGUID);
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
		
	}

	
	/** PUBLIC Method : GetOut for GETSTATUS */
	public void get_GETSTATUS_DataOUT(CommonInteger _status ) throws BlobException
	{
		readBlob();
		// Reads the base part first and then the status as a DWORD; a BlobException reaches the
		// caller unwrapped, unlike in the setters.
		_status.mInteger = mBlobData.readDWORD();
	}
	
	
	/** PUBLIC Method : SetIn for ORDER_LOCKORCLOSE */
	public void set_ORDER_LOCKORCLOSE_DataIN(boolean _order ) throws GenericErrorException
	{
		mDataVersion = 1;
		int iBlobLen = getNeededBlobLen();
        // Language code of the device's default locale, such as "en", sent after the order flag.
        String szLanguage = Locale.getDefault().getLanguage();
		// One byte for the order flag, written as 1 for true and 0 for false.
		iBlobLen += 1;
        iBlobLen += Blob.getBlobLengthForString(szLanguage);
		mBlobData = new Blob( iBlobLen );
		
		try
		{
			writeBlob();
			mBlobData.writeByte(_order == true ? 1 : 0);
            mBlobData.writeString(szLanguage);
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
	}
	
	/** PUBLIC Method : SetIn for ORDER_OPEN */
	public void set_ORDER_OPEN_DataIN(String _userID, int _identifierType, String _authKeyID, String _userPassword, boolean _passwordHasBeenCollected) throws GenericErrorException
	{
		mDataVersion = 1;
		int iBlobLen = getNeededBlobLen();
		String szLanguage = Locale.getDefault().getLanguage();
		// The two 4-byte terms are the identifier type and the password-collected flag, both
		// written as DWORDs (1 or 0 for the flag).
		iBlobLen += Blob.getBlobLengthForString(_userID) + 4 + Blob.getBlobLengthForString(_authKeyID) + Blob.getBlobLengthForString(_userPassword) + 4 + Blob.getBlobLengthForString(szLanguage);

		mBlobData = new Blob( iBlobLen  );
		
		try
		{
			writeBlob();
			mBlobData.writeString(_userID);
			mBlobData.writeDWORD(_identifierType);
			mBlobData.writeString(_authKeyID);
			mBlobData.writeString(_userPassword);
			mBlobData.writeDWORD(_passwordHasBeenCollected == true ? 1 : 0);
            mBlobData.writeString(szLanguage);
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
		
	}

	/** PUBLIC Method : GetIn for DECRYPTQRENTRYOTP */
	public void get_CLIENTSIDE_DECRYPTQRENTRYOTP_DataIN( StringBuffer _qrCode ) throws GenericErrorException
	{
		mDataVersion = 1;
		// The buffer is emptied first, so if reading fails the caller is left with an empty
		// string.
		_qrCode.delete(0, _qrCode.length());
		try
		{
			readBlob();
			_qrCode.append(mBlobData.readString16());
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
	}
	
	/** PUBLIC Method : SetOut for DECRYPTQRENTRYOTP */
	public void set_CLIENTSIDE_DECRYPTQRENTRYOTP_DataOUT(String _otp) throws GenericErrorException  
	{
		mDataVersion = 1;
		int iBlobLen = getNeededBlobLen();
		iBlobLen += Blob.getBlobLengthForString(_otp);
	
		mBlobData = new Blob( iBlobLen );
		
		try
		{
			writeBlob();
			mBlobData.writeString(_otp);
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
    }
	
	/** PUBLIC Method : SetIn for AUTHENTICATE */
	public void set_AUTHENTICATE_DataIN(String _userID, int _identifierType, String _authKeyID, String _userPassword, boolean _passwordHasBeenCollected, String _virtualMobileID) throws GenericErrorException
	{
		mDataVersion = 1;
		int iBlobLen = getNeededBlobLen();
		String szLanguage = Locale.getDefault().getLanguage();
		// Same layout as ORDER_OPEN, with the virtual mobile ID string added before the language.
		iBlobLen += Blob.getBlobLengthForString(_userID) + 4 + Blob.getBlobLengthForString(_authKeyID) + Blob.getBlobLengthForString(_userPassword) + 4 + Blob.getBlobLengthForString(_virtualMobileID) + Blob.getBlobLengthForString(szLanguage);

		mBlobData = new Blob( iBlobLen  );
		
		try
		{
			writeBlob();
			mBlobData.writeString(_userID);
			mBlobData.writeDWORD(_identifierType);
			mBlobData.writeString(_authKeyID);
			mBlobData.writeString(_userPassword);
			mBlobData.writeDWORD(_passwordHasBeenCollected == true ? 1 : 0);
			mBlobData.writeString(_virtualMobileID);
            mBlobData.writeString(szLanguage);
		}
		catch (BlobException e) {throw new GenericErrorException(0x81010004);}
		
	}
	
	/** PUBLIC Method : GetOut for AUTHENTICATE */
	public void get_AUTHENTICATE_DataOUT(StringBuffer _userGUID ) throws BlobException
	{
		readBlob();
		// The buffer is cleared only after readBlob succeeds, so a failure there leaves its old
		// content in place.
		_userGUID.delete(0, _userGUID.length());
		_userGUID.append(mBlobData.readString());
	} 
}
