/*
 * Base for a message security layer that encrypts, decrypts, signs and verifies Blobs while
 * holding a session ID and a layer ID. Subclasses prepare their state in init(). setSession and
 * getSession only store and read mSessionID. Both level getters return 0 unless a subclass
 * overrides them.
 */
package com.elrilix.mobile.mobileauth;

public abstract class ITransportSecurity
{	
	/**
	 * Starts at 0 and changes only through setSession in the shown code.
	 */
	protected int mSessionID  = 0;
	/**
	 * No setter exists here, so only a subclass can move it from 0; getSecLayerID returns it
	 * unchanged.
	 */
	protected int mSecLayerID = 0;
	
	/**
	 * Initialise the security layer
	 */
	public abstract void init();
	/**
	 * Decrypt the specified message
	 * @param encryptedMessage A Blob containing the encrypted message
	 * @return A Blob containing the decrypted message
	 * @throws GenericErrorException
	 * @throws CryptoException Error while decrypting the message
	 * @throws NetworkException
	 */
	public abstract Blob decryptMessage(Blob encryptedMessage)
		throws GenericErrorException, CryptoException, NetworkException;
	/**
	 * Encrypt the specified message
	 * @param clearMessage The message to be encrypted
	 * @return A Blob containing the encrypted message
	 * @throws GenericErrorException
	 * @throws CryptoException Error while encrypting the message
	 */
	public abstract Blob encryptMessage(Blob clearMessage) 
		throws GenericErrorException, CryptoException;
	/**
	 * Sign the specified message
	 * @param clearMessage The message to be signed
	 * @return A Blob containing the signature
	 * @throws GenericErrorException
	 * @throws CryptoException Error while sign the message
	 */
	public abstract Blob signMessage(Blob clearMessage)
		throws GenericErrorException, CryptoException;
	/**
	 * Verify the signature for a specified message
	 * @param clearMessage The message to be verified
	 * @param signature The signature for the specified message
	 * @throws GenericErrorException
	 * @throws CryptoException Error while verifying the signature
	 */
	public abstract void verifyMessage(Blob clearMessage, Blob signature)
		throws GenericErrorException, CryptoException;
	

	public void setSession(int _sessionID)
	{
		mSessionID = _sessionID;
	}

	public int getSession()
	{
		return mSessionID;
	}

	/**
	 * 
	 * @return the security layer unique identifier
	 */
	public int getSecLayerID()
	{
		return mSecLayerID;
	}

	/**
	 * Base value 0; a subclass overrides this to report its own level.
	 */
	public int getEncryptionLevel()
	{
		return 0;
	}

	/**
	 * Same default as the encryption level; subclasses override it independently.
	 */
	public int getSignatureLevel()
	{
		return 0;
	}
}
