/*
 * Handles one push authentication request from receipt to reply. setRequestData base64-decodes the
 * incoming text and keeps its encrypted inner blob. decipherRequest then tries each stored user's
 * personal private key until one decrypts it, and fills the session key, session ID, OTP and the
 * other strings from the clear data. getAuthenticationResponse needs that data and the FCM sender
 * and message IDs. It encrypts the OTP and user GUID under the session key, wraps the result with
 * the controller and session ID, encrypts the whole under a key derived from the FCM IDs and
 * returns base64 text.
 */
package com.elrilix.mobile.mobileauth;

import java.util.Arrays;
import java.util.Iterator;

public class XmppPushAuthentication
{

	private String mszOTP;
	private String mszUserGUID;
	private String mszUserPrettyName;
	private String mszSessionID;
	private String mszAccessPoint;
	private String mszController;
	private String mszPromptTitle;
	private String mszPromptText;
	private StoredKey mkStoredKey;
	private String mszFCMMessageID;
	private String mszFCMSenderID;
	private CommonSymetricKey mkSessionKey;

	/**
	 * Written by setRequestData and read by decipherRequest.
	 */
	private Blob mblobEncryptedRequest;

	String getOTP()
	{
		return mszOTP;
	}
	String getUserGUID()
	{
		return mszUserGUID;
	}
	String getUserPrettyName()
	{
		return mszUserPrettyName;
	}

	private String getSessionID()
	{
		return mszSessionID;
	}
	String getPromptTitle()
	{
		return mszPromptTitle;
	}
	String getAccessPoint()
	{
		return mszAccessPoint;
	}
	String getPromptText()
	{
		return mszPromptText;
	}
	private String getController()
	{
		return mszController;
	}
	String getFCMMessageID()
	{
		return mszFCMMessageID;
	}
	String getFCMSenderID()
	{
		return mszFCMSenderID;
	}

	private CommonSymetricKey getSessionKey()
	{
		return mkSessionKey;
	}

	StoredKey getStoredKey()
	{
		return mkStoredKey;
	}

	private void setOTP(String szOTP)
	{
		mszOTP = szOTP;
	}
	private void setUserGUID(String szUserGUID)
	{
		mszUserGUID = szUserGUID;
	}
	private void setUserPrettyName(String szUserPrettyName)
	{
		mszUserPrettyName = szUserPrettyName;
	}
	private void setSessionID(String szSessionID)
	{
		mszSessionID = szSessionID;
	}
	private void setPromptTitle(String szPromptTitle)
	{
		mszPromptTitle = szPromptTitle;
	}
	private void setPromptText(String szPromptText)
	{
		mszPromptText = szPromptText;
	}
	private void setAccessPoint(String szAccessPoint)
	{
		mszAccessPoint = szAccessPoint;
	}
	private void setController(String szController)
	{
		mszController = szController;
	}
	 void setFCMMessageID(String szFCMMessageID)
	{
		mszFCMMessageID = szFCMMessageID;
	} 
	 void setFCMSenderID(String szFCMSenderID)
	{
		mszFCMSenderID = szFCMSenderID;
	}
	private void setSessionKey(CommonSymetricKey kSessionKey)
	{
		mkSessionKey = kSessionKey;
	}
	private void setStoredKey(StoredKey storedKey)
	{
		mkStoredKey = storedKey;
	}

	/**
	 * The outer layout is a DWORD version followed by a nested blob holding the ciphertext.
	 */
	void setRequestData(String szRequestData) throws Exception
	{
		Blob blobRequest;
		byte[] szBytes;
		int versionNumber;
		Blob blobEncryptedRequest;

		szBytes = CommonTools.base64decode(szRequestData);
		blobRequest = new Blob(szBytes);
		// Reading the version moves the read position past it, so readBlob starts at the nested
		// blob.
		versionNumber = (int) blobRequest.readDWORD();
		blobEncryptedRequest = blobRequest.readBlob();
		mblobEncryptedRequest = blobEncryptedRequest;
	}

	/**
	 * Returns false when no stored user's key can decipher the request; in that case none of the
	 * request fields are set.
	 */
	boolean decipherRequest(IStorage storage) throws Exception
	{
		Blob blobEncryptedRequest;
		boolean bDecyphered;
		Blob blobClearRequest;
		Iterator<StoredUser> users;
		ICommonPrivateKey privateKey;
		byte[] requestBytes;
		String keyid;

		bDecyphered = false;
		blobClearRequest = null;
		blobEncryptedRequest = mblobEncryptedRequest;

		// Users are tried in the order enumerateUsers returns them, and the first key that works
		// wins.
		users = Arrays.asList(storage.enumerateUsers()).iterator();

		// Try each stored user's personal key until one deciphers the request
		while (blobClearRequest == null && users.hasNext())
		{
			// Any failure for one user, such as a missing key or a failed decryption, is swallowed
			// and the next user is tried. bDecyphered and the stored key are set only after the
			// clear Blob is built.
			try
			{
				StoredUser keyOwner = users.next();
				keyid = storage.getPersonalKeyID(keyOwner.mUserID);
				StoredKey key = storage.retrieveKeyFromKeyID(keyOwner.mUserID, keyid, true);
				privateKey = new CommonPrivateKey(key.getKeyData());
				requestBytes = privateKey.decrypt(blobEncryptedRequest.getBytes(), "");
				blobClearRequest = new Blob(requestBytes);
				bDecyphered = true;
				setStoredKey(key);
			} catch (Exception e)
			{
			}

		}

		if (bDecyphered)
		{
			int versionNumber;
			Blob blobSessionKey;

			// The clear layout is DWORD version, session key blob, then eight String16 fields in
			// exactly this order; reading out of order would shift every later field.
			versionNumber = (int) blobClearRequest.readDWORD();
			blobSessionKey = blobClearRequest.readBlob();
			setSessionID(blobClearRequest.readString16());
			setOTP(blobClearRequest.readString16());
			setUserGUID(blobClearRequest.readString16());
			setPromptTitle(blobClearRequest.readString16());
			setPromptText(blobClearRequest.readString16());
			setUserPrettyName(blobClearRequest.readString16());
			setAccessPoint(blobClearRequest.readString16());
			setController(blobClearRequest.readString16());

			// This symmetric key is later used in getAuthenticationResponse to encrypt the OTP and
			// user GUID.
			setSessionKey(new CommonSymetricKey(blobSessionKey.getBytes()));

		}

		return bDecyphered;
	}

	/**
	 * The session key stays null until decipherRequest succeeds, so calling this earlier throws.
	 * The FCM sender and message IDs must also be set first, because they feed the outer key.
	 */
	String getAuthenticationResponse() throws Exception
	{
		int iLen;
		int versionNumber;
		Blob blobAuthData;
		Blob blobEncryptedAuthData;
		Blob blobResponse;
		Blob blobEncryptedResponse;
		byte[] bytes;
		String dataB64;
		String szDeriver;
		int nIters;
		int iSaltIndex;

		iLen = 0;

		versionNumber = 0;
		// Two bytes for the WORD version written first.
		iLen += 2;

		iLen += Blob.getBlobLengthForString16(getOTP());
		iLen += Blob.getBlobLengthForString16(getUserGUID());

		blobAuthData = new Blob(iLen);
		blobAuthData.writeWORD(versionNumber);
		blobAuthData.writeString16(getOTP());
		blobAuthData.writeString16(getUserGUID());

		blobEncryptedAuthData = new Blob(getSessionKey().encryptWithControlCode(blobAuthData));

		// The length is reset to size the outer blob: controller, session ID and the encrypted
		// auth data as a nested blob, so the three writes fill it exactly.
		iLen = 0;
		iLen += Blob.getBlobLengthForString16(getController());
		iLen += Blob.getBlobLengthForString16(getSessionID());
		iLen += Blob.getBlobLengthForBlob(blobEncryptedAuthData);

		blobResponse = new Blob(iLen);
		blobResponse.writeString16(getController());
		blobResponse.writeString16(getSessionID());
		blobResponse.writeBlob(blobEncryptedAuthData);

		//Request a CommonSymetricKey
		szDeriver = "DERIVER_PREFIX_PLACEHOLDER" + getFCMSenderID() + getFCMMessageID() + "DERIVER_SUFFIX_PLACEHOLDER";
		nIters = 1234;

		int nKeySize = 128;
		iSaltIndex = 1;// Salt index used to derive the key that ciphers the response
		CommonSymetricKey kSipher = new CommonSymetricKey(szDeriver, nIters, nKeySize, iSaltIndex);

		byte[] encryptedResponse = kSipher.encrypt(blobResponse.getBytes());
		blobEncryptedResponse = new Blob(encryptedResponse);
		bytes = blobEncryptedResponse.getBytes();

		// The base64 output mirrors the base64 decoding setRequestData applies to the incoming
		// request.
		dataB64 = CommonTools.base64encode(bytes);
		return dataB64;
	}


}
