/*
 * Holds enrollment parameters that callers fill in through the setters, then turns them into an
 * encrypted enrollment response, a stored key and saved settings. validate checks the device IMEI
 * against the allowed list. getEnrollmentResponse creates a 2048-bit RSA key pair and keeps it in
 * mKeyPair. It wraps the public key, a signature, the device identifiers and the user GUID in
 * nested blobs encrypted with the controller session key, then encrypts the whole again.
 * writeToStorage reads mKeyPair, so it must run after getEnrollmentResponse; before that,
 * getKeyData gets a null pair and returns null. saveSettings persists the controller, protection
 * types and push data.
 */
package com.elrilix.mobile.mobileauth;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

public class XmppPushEnrollment
{
	private String						mszVirtualMobileID;
	private String						mszKeyID;
	private String						mszUserGUID;
	private String						mszUserName;
	private String						mszMobileName;

	private String						mszFCMSenderID;
	private String						mszFCMAndroidID;
	private String						mszFCMAndroidKey;
	
	private String						mszController;
	/**
	 * Raw bytes of the symmetric key shared with the controller; getEnrollmentResponse uses it to
	 * encrypt both the key-and-signature blob and the user GUID.
	 */
	private Blob						mblobControllerSessionKey;
	/**
	 * Allowed device IMEIs; validate compares each one to the device IMEI ignoring case, and an
	 * empty array disables the check.
	 */
	private String[]						mszlstMobileIDs;
	private boolean						mbCheckIMEI;
	private boolean						mbRWCAllowed;
	private boolean						mbPersonalNotesAllowed;
	private int							miAppProtectionType;
	private int							miAuthProtectionType;
	private int							miAdminProtectionType;
	private int							miEssoProtectionType;
	private String						mszNotificationToken;
	private String 						mszMessageId;
	private int							miKeyUsage;
	private int							miKeyType;
	private MobileAuthContext			mMobileAuthContext;

	/**
	 * Set by getEnrollmentResponse and later read by writeToStorage to build the stored private
	 * key data.
	 */
	private KeyPair						mKeyPair;
	
	//////////////////////////////////////////////////
	// Get/Set methods for parameters read from QR code
	
	void	setVirtualMobileID(String szVirtualMobileID)
	{
		mszVirtualMobileID = szVirtualMobileID;
	}
	void	setKeyID(String szKeyID)
	{
		mszKeyID = szKeyID;
	}
	void	setUserGUID(String szUserGUID)
	{
		mszUserGUID = szUserGUID;
	}
	void	setUserName(String szUserName)
	{
		mszUserName = szUserName;
	}
	@SuppressWarnings("unused")
	void	setMobileName(String szMobileName)
	{
		mszMobileName = szMobileName;
	}
	void	setFCMSenderID(String szFCMSenderID)
	{
		mszFCMSenderID = szFCMSenderID;
	}
	void	setFCMAndroidID(String szFCMAndroidID)
	{
		mszFCMAndroidID = szFCMAndroidID;
	}
	void	setFCMAndroidKey(String szFCMAndroidKey)
	{
		mszFCMAndroidKey = szFCMAndroidKey;
	}
	
		
	void	setController(String szController)
	{
		mszController = szController;
	}

	void	setControllerSessionKey(Blob blobControllerSessionKey)
	{
		mblobControllerSessionKey = blobControllerSessionKey;
	}
	
	void	setMobileIDs(String[] lstMobileIDs)
	{
		mszlstMobileIDs = lstMobileIDs;
	}

	void	setCheckIMEI(boolean bCheckIMEI)
	{
		mbCheckIMEI = bCheckIMEI;
	}
	
	void	setRWCAllowed(boolean bRWCAllowed)
	{
		mbRWCAllowed = bRWCAllowed;
	}
	
	void	setPersonalNotesAllowed(boolean bPersonalNotesAllowed)
	{
		mbPersonalNotesAllowed = bPersonalNotesAllowed;
	}
	
	void	setAppProtectionType(int iAppProtectionType)
	{
		miAppProtectionType = iAppProtectionType;
	}
	
	void	setAuthProtectionType(int iAuthProtectionType)
	{
		miAuthProtectionType = iAuthProtectionType;
	}
	
	void	setAdminProtectionType(int iAdminProtectionType)
	{
		miAdminProtectionType = iAdminProtectionType;
	}
	
	void	setEssoProtectionType(int iEssoProtectionType)
	{
		miEssoProtectionType = iEssoProtectionType;
	}
	
	void	setNotificationToken(String szNotificationToken)
	{
		mszNotificationToken = szNotificationToken;
	}

	void	setMessageId(String szMessageId)
	{
		mszMessageId = szMessageId;
	}
	
	void	setKeyUsage(int iKeyUsage)
	{
		miKeyUsage = iKeyUsage;
	}
	
	void	setKeyType(int iKeyType)
	{
		miKeyType = iKeyType;
	}
	
	void	setMobileAuthContext(MobileAuthContext mobileAuthContext)
	{
		mMobileAuthContext = mobileAuthContext;
	}
	
	String  getVirtualMobileID()
	{
		return mszVirtualMobileID;
	}
	String  getKeyID()
	{
		return mszKeyID;  
	}
	String getUserGUID()
	{
		return mszUserGUID;
	}
	String getUserName()
	{
		return mszUserName;
	}
	
	String getFCMSenderID()
	{
		return mszFCMSenderID;
	}
	String getFCMAndroidID()
	{
		return mszFCMAndroidID;
	}
	String getFCMAndroidKey()
	{
		return mszFCMAndroidKey;
	}
	
	private String getController()
	{
		return mszController;
	}
	
	private Blob getControllerSessionKey()
	{
		return mblobControllerSessionKey;
	}
	
	private boolean getRWCAllowed()
	{
		return mbRWCAllowed;
	}
	
	int getAppProtectionType()
	{
		return miAppProtectionType;
	}
	int getAuthProtectionType()
	{
		return miAuthProtectionType;
	}
	int getAdminProtectionType()
	{
		return miAdminProtectionType;
	}
	int getEssoProtectionType()
	{
		return miEssoProtectionType;
	}
	private String getNotificationToken()
	{
		return mszNotificationToken;
	}
	
	String  getMessageId()
	{
		return mszMessageId;
	}
	
	int getKeyUsage()
	{
		return miKeyUsage;
	}
	
	int getKeyType()
	{
		return miKeyType;
	}
	
	private MobileAuthContext getMobileAuthContext()
	{
		return mMobileAuthContext;
	}
	
	//checks the device against the allowed IMEI list when IMEI checking is enabled
	//throws IMEINotFoundException if the device IMEI is missing
	//throws UnauthorizedDeviceException if the IMEI is not in the list
	void validate(String szIMEI) throws Exception
	{
		boolean imeiOk = false;
		// The check runs only when the list is non-empty and IMEI checking is on; otherwise any
		// IMEI, even null, passes.
		if(this.mszlstMobileIDs.length > 0 && this.mbCheckIMEI)
		{
		
			if(szIMEI== null || szIMEI.length() <= 0)
			{
				throw new IMEINotFoundException();
			}
			else
			{
				// All entries are scanned with no early exit, so duplicates are harmless; for
				// example "ABC" in the list matches a device IMEI of "abc".
				for(int i=0;i<mszlstMobileIDs.length;i++)
				{
					if(mszlstMobileIDs[i].equalsIgnoreCase(szIMEI))
						imeiOk = true;							
				}
				if(!imeiOk && this.mbCheckIMEI)
				{
					throw new UnauthorizedDeviceException();
				}
			}
		}
	}
		
	//returns enrollment response to server
	String getEnrollmentResponse() throws Exception
	{
		String szResponse = null;
		
		try
		{
		
			// Make a key pair 
			mKeyPair = generateKeyPair();
			// The public spec is read only for its exponent, which is F4 (65537) from
			// generateKeyPair and so fits the DWORD written later through intValue().
			RSAPublicKeySpec public_key = getKeyFactory().getKeySpec(mKeyPair.getPublic(), RSAPublicKeySpec.class);
		
			BigInteger exp = public_key.getPublicExponent();
		
			// collect the private key
			RSAPrivateKeySpec private_key = getKeyFactory().getKeySpec(mKeyPair.getPrivate(), RSAPrivateKeySpec.class);
		
			// A 2048-bit modulus has its top bit set, so toByteArray returns 257 bytes with a
			// leading 0x00 sign byte; dropping it leaves the 256 raw modulus bytes.
			byte[]  modulus = private_key.getModulus().toByteArray();
		
			//get rid of the first byte which is the DER additional byte
			byte[] unsignedModulus = new byte[modulus.length-1];
			System.arraycopy(modulus,1,unsignedModulus,0,unsignedModulus.length);
			Blob blobKeyBytes = new Blob(unsignedModulus);
		
			// Every Blob here is allocated with a length summed in advance, so each iFixedLen sum
			// must list exactly the fields written afterwards, in the same kinds and order.
			int iFixedLen = 0;;
			int miVersion = 1;
			int miSerializationVersion=0;
			int miType=2;
			int miExtension=0x20001;
			int miSize=getKeySize();
			int miAlgo=0;
			int miAcl=0;
			// The header's exponent field is written as 0, while the real exponent value is
			// appended as a separate DWORD after the modulus bytes.
			int miPublicExponent = 0;

		
			iFixedLen +=  Blob.getSizeForWORD();//	unsigned short miVersion;
			iFixedLen +=  Blob.getSizeForWORD();//	unsigned short miSerializationVersion;
			iFixedLen +=  Blob.getSizeForDWORD();//unsigned int miType;
			iFixedLen +=  Blob.getSizeForDWORD();//unsigned int miExtension;
			iFixedLen +=  Blob.getSizeForDWORD();//unsigned int miSize;
			iFixedLen +=  Blob.getSizeForDWORD();//unsigned int miAlgo;
			iFixedLen +=  Blob.getSizeForDWORD();//unsigned int miAcl;
			iFixedLen +=  Blob.getSizeForDWORD();//unsigned int miPublicExponent;

			iFixedLen += blobKeyBytes.GetLength();//m_Privkeybytes
			iFixedLen += Blob.getSizeForDWORD();//public exponent value
		
			// Layout: two WORDs, six DWORDs, the 256 modulus bytes without a length prefix, then
			// the public exponent as a DWORD.
			Blob blobPublicKey = new Blob(iFixedLen);
			blobPublicKey.writeWORD(miVersion);
			blobPublicKey.writeWORD(miSerializationVersion);
			blobPublicKey.writeDWORD(miType);
			blobPublicKey.writeDWORD(miExtension);
			blobPublicKey.writeDWORD(miSize);
			blobPublicKey.writeDWORD(miAlgo);
			blobPublicKey.writeDWORD(miAcl);
			blobPublicKey.writeDWORD(miPublicExponent);
			blobPublicKey.writeBytes(blobKeyBytes.getBytes());
			blobPublicKey.writeDWORD(exp.intValue());
		
			CommonTools.Log(3, "user's token received");

		
			//Make a blob for signing
			iFixedLen = 0;
			// The signed data is the virtual mobile ID followed by the notification token, the
			// same two strings later sent in clear inside the key-and-signature blob.
			iFixedLen +=  Blob.getBlobLengthForString16(getVirtualMobileID());
			iFixedLen +=  Blob.getBlobLengthForString16(getNotificationToken());
		
			Blob blobSign = new Blob(iFixedLen);
		
			blobSign.writeString16(getVirtualMobileID());
		
		
			blobSign.writeString16(getNotificationToken());
		
			//Make the unsigned Message
			CommonPrivateKey privateKey = new CommonPrivateKey(mKeyPair.getPrivate());
			//sign it
			Blob blobSigned = privateKey.sign(blobSign, 196612, "");
		
			// miVersion is reused for the outer key-and-signature layout, which is version 2,
			// unlike the version 1 public key header.
			miVersion = 2;
			int miCode = 1;
		
			iFixedLen = 0;
			iFixedLen += Blob.getSizeForWORD();//	unsigned short miVersion;
			iFixedLen +=Blob.getBlobLengthForString16(getVirtualMobileID());//for virtual mobile ID
			iFixedLen +=Blob.getBlobLengthForString16(getNotificationToken());//for #DeviceToken#
		
			iFixedLen +=Blob.getBlobLengthForBlob(blobPublicKey);//SecBlob mPublicKey;
			iFixedLen +=Blob.getBlobLengthForBlob(blobSigned);//SecBlob mSignature;
			iFixedLen +=1;//miControlCodeType (Control Code = 1 => PIN)
		
		
			Blob blobKeyAndSignature = new Blob(iFixedLen);
			blobKeyAndSignature.writeWORD(miVersion);
			blobKeyAndSignature.writeString16(getVirtualMobileID());
			blobKeyAndSignature.writeString16(getNotificationToken());
		
			blobKeyAndSignature.writeBlob(blobPublicKey);
			blobKeyAndSignature.writeBlob(blobSigned);
			blobKeyAndSignature.writeByte(miCode);
		
			//next level of encoding
		
			CommonSymetricKey keyEnrolment = new CommonSymetricKey(getControllerSessionKey().getBytes());
			// This layer goes through encryptWithControlCode, while the user GUID below uses plain
			// encrypt with the same key object.
			Blob blobEncryptedKeyAndSignature = new Blob(keyEnrolment.encryptWithControlCode(blobKeyAndSignature));
		
		
			// Encrypt the user ID with the controller session key
			iFixedLen = Blob.getBlobLengthForString16(getUserGUID());
			Blob blobUserID = new Blob(iFixedLen);
			blobUserID.writeString16(getUserGUID());
			// The encrypted, base64-encoded user GUID is sent as the session ID string in the
			// response.
			String szSessionID = CommonTools.base64encode(keyEnrolment.encrypt(blobUserID).getBytes());

		
			// The outer response carries the controller name and session ID in clear, next to the
			// encrypted key-and-signature blob.
			iFixedLen = 0;
			iFixedLen +=Blob.getBlobLengthForString16(getController());
			iFixedLen +=Blob.getBlobLengthForString16(szSessionID);
			iFixedLen +=Blob.getBlobLengthForBlob(blobEncryptedKeyAndSignature);
		
			Blob blobResponse = new Blob(iFixedLen);
			blobResponse.writeString16(getController());
			blobResponse.writeString16(szSessionID);
			blobResponse.writeBlob(blobEncryptedKeyAndSignature);
		
			//encrypt the information to build the response
			String szKey = "RESPONSE_KEY_PREFIX_PLACEHOLDER" + getFCMSenderID() + getMessageId() + "RESPONSE_KEY_SUFFIX_PLACEHOLDER";
			// The response key is derived from a string made of fixed text, the FCM sender ID and
			// the message ID. Both values must therefore be set before this call, and the receiver
			// needs the same two values to decrypt.
			CommonSymetricKey keyResponse = new CommonSymetricKey(szKey, 1234, 128, 1);
			szResponse = CommonTools.base64encode(keyResponse.encrypt(blobResponse.getBytes()));
		}
		catch(Exception e)
		{
			//there's an issue with the code encoding the enrollment message
		}
		
		// Any exception in the steps above is swallowed, so the caller gets null instead of a
		// response.
		return szResponse;
	}
	
	//writes enrollment information to storage
	//throws an error in case of exception
	void writeToStorage(IStorage storage) throws Exception
	{
		// The pretty-name mapping is always written, but the device ID mapping only for a
		// non-empty virtual mobile ID.
		storage.SetUserIDToPrettyName(getUserGUID(), getUserName());
		if(getVirtualMobileID()!=null && getVirtualMobileID().length()>0)
			storage.SetUserIDToDeviceID(getUserGUID(), getVirtualMobileID());
		
		// The key material comes from mKeyPair through getKeyData; the timestamp is the moment of
		// storing.
		StoredKey keyToStore = new StoredKey(getKeyID(),
										getUserGUID(),
										getKeyUsage(),
										getKeyType(),
										getKeyData(mKeyPair),
										new Date(),
										storage.getKeyFilenamePrefix(),
										getMobileAuthContext().getAppContext());
		
		try
		{
			// authentication keys
			StoredKey[] persoKeys = storage.enumerateKeys(getUserGUID(), 1,false);
			
			// If the new key ID matches the existing one, or there is no such key, nothing is
			// deleted. Otherwise every key listed with usage 0 is removed by its storage label.
			if (persoKeys.length >0 && !persoKeys[0].mKeyID.equalsIgnoreCase(keyToStore.mKeyID)  )
			{
				// If the current authentication key is not the same as the new key, delete connectors and ALL their keys. 
				StoredKey[] keys = storage.enumerateKeys(getUserGUID(), 0, false);
				
				for (int i=0; i < keys.length; i++)
					storage.deleteUserFile(getUserGUID(), keys[i].mStorageLabel);
			}
			
		} catch (UnreadableDeviceDataException e1)
		{
			// An unreadable key store is only logged, and the new key is still stored below.
			e1.printStackTrace();
		}
	

		
		storage.storeKey(keyToStore);
	}
	
	//save all settings in the Settings
	//throws an error in case of exception
	void saveSettings(SettingsSaved settings) throws Exception
	{
		settings.putServerInList(getController());
		settings.setApplicationProtection(getAppProtectionType());
		settings.setAuthProtection(getAuthProtectionType());
		settings.setAdminProtection(getAdminProtectionType());
		settings.setESSOProtection(getEssoProtectionType());
		settings.setRemoteControlAllowed(getRWCAllowed());
		
		settings.setPushData(getFCMSenderID(), getFCMAndroidID(), getFCMAndroidKey());
		settings.setPushNotificationTokenStored(getNotificationToken());
		// Turns off both the startup config update and the periodic update by setting the period
		// to 0.
		settings.setUpdateConfigAtStartup(false);
		settings.setUpdateConfigPeriod(0L);

	}
	
	//////////////////////////////////////////////////
	//Generates the KeyPair for enrollment
	private static KeyPair generateKeyPair()
	{
		KeyPair keyPair = null;
		
		try
		{
			RSAPrivateKeySpec privateKeySpec;
			do
			{
				// F4 fixes the public exponent to 65537, and each pass builds a fresh generator
				// with the same spec.
				RSAKeyGenParameterSpec kpgSpec = new RSAKeyGenParameterSpec(getKeySize(), RSAKeyGenParameterSpec.F4);
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(kpgSpec);
				keyPair = keyGen.generateKeyPair();
				// The private spec is read only to test the length of its exponent in the loop
				// condition.
				privateKeySpec = getKeyFactory().getKeySpec(keyPair.getPrivate(), RSAPrivateKeySpec.class);
			}
			// regenerate until the private exponent is exactly key size / 8 bytes long
			while(privateKeySpec.getPrivateExponent().toByteArray().length != getKeySize()/8);
		}
		catch(Exception ignored)
		{}
		
		// A failure inside the loop ends it and returns the last pair assigned, or null if none
		// was generated.
		return keyPair;
	}

	//////////////////////////////////////////////////
	//Returns a key factory instance
	private static KeyFactory getKeyFactory()
	{
		KeyFactory keyFactory = null;
		
		try
		{
			keyFactory = KeyFactory.getInstance("RSA");
		}
		catch(Exception ignored)
		{}
		
		// Returns null if the RSA factory cannot be created; callers then fail on getKeySpec
		// inside their own try blocks.
		return keyFactory;
	}

	//////////////////////////////////////////////////
	//Returns the key size
	//The key size is fixed to 2048
	private static int getKeySize()
	{
		return 2048;//keysize is fixed to 2048
	}

	//////////////////////////////////////////////////
	//Returns the key data
	private static byte[] getKeyData(KeyPair keyPair)
	{
		byte[] keyData = null;
		
		try
		{
			// A null keyPair or a factory failure throws here and is caught below, so the method
			// returns null.
			RSAPrivateKeySpec keySpec = getKeyFactory().getKeySpec(keyPair.getPrivate(), RSAPrivateKeySpec.class);
			byte[] modulus = keySpec.getModulus().toByteArray();
			
			//Remove the optional DER byte
			byte[] unsignedModulus = new byte[modulus.length-1];
			System.arraycopy(modulus, 1, unsignedModulus,0, unsignedModulus.length);
			
			// generateKeyPair only accepts exponents whose toByteArray length is exactly 256, so
			// this field has the same length as the stripped modulus.
			byte[] exponent = keySpec.getPrivateExponent().toByteArray();
			
			int len = Blob.getSizeForWORD();
			len += Blob.getBlobLengthForBlob(unsignedModulus);
			len += Blob.getBlobLengthForBlob(exponent);
			
			Blob blobKeyData = new Blob(len);
			
			try
			{
				// The layout is a WORD with the component length, 2048/8 = 256, followed by the
				// modulus bytes and then the private exponent bytes, neither with a length prefix.
				blobKeyData.writeWORD(getKeySize()/8);
				blobKeyData.writeBytes(unsignedModulus);
				blobKeyData.writeBytes(exponent);
			}
			catch(BlobException ignored)
			{}
			
			keyData = blobKeyData.getBytes();
			
			try
			{
				// Parsing the bytes back into a CommonPrivateKey checks that they form a usable
				// key. The InvalidCodeException thrown on failure is caught by the outer handler,
				// so the caller sees null.
				new CommonPrivateKey(keyData);
			}
			catch(BlobException blobException)
			{
				keyData = null;
				throw new InvalidCodeException("Invalid private key");
			}
		}
		catch(Exception ignored)
		{}
		
		return keyData;
	}

}
