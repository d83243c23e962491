/*
 * Abstract symmetric key: subclasses supply encrypt, decrypt and the key bytes, and the base class
 * adds Blob wrappers and a control-code envelope. encryptWithControlCode puts 4 random bytes and
 * the SHA-1 of the clear data before the data, encrypts the result and places the 8-byte function
 * ID in front. decryptWithControlCode checks the ID, decrypts, and compares the hash before
 * returning the data, while sign and verifySignature throw E_NOTIMPLEMENTED here.
 */
package com.elrilix.mobile.mobileauth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public abstract class ICommonSymetricKey {

	/**
	 * Together these two sizes form the 24-byte prefix that decryptWithControlCode strips after
	 * decrypting.
	 */
	protected static final int ENCRYPTWITHCONTROLCODE_HASHSIZE = 20;
	protected static final int ENCRYPTWITHCONTROLCODE_RANDOMSIZE = 4;

	public static final int SALT_INTERNAL = 0;
	public static final int SALT_EXCHANGE1 = 1;

	public static final int USERKEY_ITER = 1205;
	public static final int USERKEY_SIZE = 128;

	public static final String USERKEY_DATAPREF = "PLACEHOLDER_PREF";
	public static final String USERKEY_DATASUF = "PLACEHOLDER_SUFF";

	public final static byte[] gKey = new byte[]
	{
		(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00
	};


	public final static byte[] gSoapXmlKey = new byte[]
	{
			(byte)0x00  ,(byte) 0x00  	,(byte) 0x00   ,(byte)  0x00  	,(byte)  0	,
			(byte)0x00  ,(byte) 0x00   	,(byte)0x00  	,(byte) 0x00 	,(byte)0x00	,
			(byte)0x00  ,(byte) 0x00  	,(byte)0x00 	,(byte) 0x00 	,(byte)0x00	,
			(byte)0x00
	};

	
	/**
	 * Stored unencrypted before the ciphertext and compared byte for byte on decrypt; after a
	 * change, data written earlier could no longer be read.
	 */
	protected final static byte[] gEncryptWithControlCodeFunctionID = new byte[]
	{
		(byte)0xeb,(byte)0x5a,(byte)0x66,(byte)0x27,	// bilClientControlCode
		(byte)0x23,(byte)0x4f,(byte)0x41,(byte)0x03	// bilServerControlCode
	};
	
	public abstract byte[] encrypt (byte[] _clearData) throws CryptoException;
	
	
	public Blob encrypt(Blob _clearData) throws CryptoException{
		return new Blob(this.encrypt
        				(_clearData.getBytes()
        				)
        				);
	}

	public abstract byte[] decrypt (byte[] _encryptedData) throws CryptoException;
	
	
	public Blob decrypt(Blob _encryptedData) throws CryptoException{
		return new Blob(this.decrypt
        				(_encryptedData.getBytes()
        				)
        				);
	}
	
	
	public abstract byte[] getKeyBytes() throws GenericErrorException;
	
	/**
	 * 
	 * @param _blobMessage	Message to fingerprint
	 * @return
	 * @throws GenericErrorException
	 * @throws CryptoException
	 */
	public Blob sign(Blob _blobMessage) throws GenericErrorException, CryptoException{
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}

	
	/**
	 * 
	 * @param _blobMessage	Message
	 * @param _blobSignature	Fingerprint of the message
	 * @throws GenericErrorException
	 * @throws CryptoException	Raised when fingerprint is not the same for message
	 */
	public void verifySignature(Blob _blobMessage, Blob _blobSignature) throws GenericErrorException, CryptoException{
		throw new GenericErrorException(GenericErrorException.E_NOTIMPLEMENTED);
	}
	

	
	/**
	 * 
	 * @param _clearData	Data to be expected not modified
	 * @return bytes for a control code + encrypted (Random + Sha1(ClearData) + ClearData)
	 * @throws DeviceUncompatibilityException
	 * @throws GenericErrorException
	 * @throws CryptoException
	 */
	public Blob encryptWithControlCode (Blob _clearData) throws DeviceUncompatibilityException, GenericErrorException, CryptoException{
		// The random prefix makes two envelopes of the same data differ.
		byte[] bytesForControlCode = new byte[ENCRYPTWITHCONTROLCODE_RANDOMSIZE];
		SecureRandom r = new SecureRandom ();
		r.nextBytes(bytesForControlCode);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA-1 implementation is reported as a device incompatibility.
			throw new DeviceUncompatibilityException();
		}
		byte[] clearDataBytes = _clearData.getBytes();
		md.update(clearDataBytes, 0, clearDataBytes.length);
		byte[] sha1hash = md.digest();
		// Guards the fixed 20-byte slot that decryptWithControlCode reads.
		if (sha1hash.length != ENCRYPTWITHCONTROLCODE_HASHSIZE){
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}

		// For example, 10 clear bytes give a buffer of 4 + 20 + 10 = 34 bytes before encryption.
		Blob blobClear = new Blob(bytesForControlCode.length + sha1hash.length + _clearData.GetLength());
		try {
			blobClear.writeBytes(bytesForControlCode);
			blobClear.writeBytes(sha1hash);
			blobClear.writeBytes(_clearData.getBytes());
		} catch (BlobException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		
		Blob blobCyphered = this.encrypt(blobClear);

		blobClear.empty();
		// The output is the 8 marker bytes followed by the ciphertext.
		blobClear = new Blob(gEncryptWithControlCodeFunctionID.length + blobCyphered.GetLength());
		try {
			blobClear.writeBytes(gEncryptWithControlCodeFunctionID);
			blobClear.writeBytes(blobCyphered.getBytes());
		} catch (BlobException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		return blobClear; 
	}

	/**
	 * 
	 * @param _encryptedData	Bytes for a control code + Random + Sha1(clearData) + ClearData
	 * @return ClearData
	 * @throws DeviceUncompatibilityException
	 * @throws GenericErrorException
	 * @throws CryptoException	Raised when the control code is not the same inside the encrypted data
	 */
	public Blob decryptWithControlCode (Blob _encryptedData) throws DeviceUncompatibilityException, GenericErrorException, CryptoException {
		// A buffer of 8 bytes or fewer holds no ciphertext after the marker. Every format and hash
		// failure here throws the same CryptoException 0x81012000.
		if (_encryptedData.GetLength() <= gEncryptWithControlCodeFunctionID.length){
			CommonTools.Log(CommonTools.ERROR, "Bad encrypted buffer size for DecryptWithControlCode: " + _encryptedData.GetLength());
			throw new CryptoException(0x81012000);
		}
		byte[] _encryptedDataBegin = new byte[gEncryptWithControlCodeFunctionID.length];
		System.arraycopy(_encryptedData.getBytes(), 0, _encryptedDataBegin, 0, gEncryptWithControlCodeFunctionID.length);
		if (!Arrays.equals(_encryptedDataBegin, gEncryptWithControlCodeFunctionID)){
			CommonTools.Log(CommonTools.ERROR, "Bad control code.");
			throw new CryptoException(0x81012000);
		}
		
		byte[] encryptedDataNext = new byte[_encryptedData.GetLength() - gEncryptWithControlCodeFunctionID.length] ;
    	System.arraycopy(_encryptedData.getBytes(), gEncryptWithControlCodeFunctionID.length, encryptedDataNext, 0, encryptedDataNext.length);
		// Decrypts everything after the marker with the subclass's byte-array decrypt.
		byte[] clearDataNext = this.decrypt (encryptedDataNext);

		// The decrypted data needs at least 24 bytes for the random and hash parts; exactly 24
		// bytes yields empty clear data.
		if (clearDataNext.length < ENCRYPTWITHCONTROLCODE_HASHSIZE + ENCRYPTWITHCONTROLCODE_RANDOMSIZE) {
			CommonTools.Log(CommonTools.ERROR, "Bad uncyphered buffer size" + clearDataNext.length);
			throw new CryptoException(0x81012000);
		}
		// For example, 34 decrypted bytes give 4 random bytes, a hash at offsets 4 to 23, and 10
		// data bytes starting at offset 24.
		byte[] clearDataFinal = new byte[clearDataNext.length - ENCRYPTWITHCONTROLCODE_RANDOMSIZE - ENCRYPTWITHCONTROLCODE_HASHSIZE];
    	System.arraycopy(clearDataNext, ENCRYPTWITHCONTROLCODE_RANDOMSIZE + ENCRYPTWITHCONTROLCODE_HASHSIZE, clearDataFinal, 0, clearDataFinal.length);

		byte[] clearDataHash = new byte[ENCRYPTWITHCONTROLCODE_HASHSIZE];
    	System.arraycopy(clearDataNext, ENCRYPTWITHCONTROLCODE_RANDOMSIZE, clearDataHash, 0, clearDataHash.length);
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new DeviceUncompatibilityException();
		}
		md.update(clearDataFinal, 0, clearDataFinal.length);
		byte[] sha1hash = md.digest();
		if (sha1hash.length != ENCRYPTWITHCONTROLCODE_HASHSIZE){
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		// Rejects the data when its recomputed hash differs from the stored one.
		if (!Arrays.equals (sha1hash, clearDataHash)){
			CommonTools.Log(CommonTools.ERROR, "Bad data hash.");
			throw new CryptoException(0x81012000);
		}

		return new Blob(clearDataFinal);
	}
}
