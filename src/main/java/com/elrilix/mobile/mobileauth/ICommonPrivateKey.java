/*
 * Abstract private key: the base class parses a serialized modulus and private exponent for the
 * subclass's initKey, and wraps the byte-array decrypt and sign for Blobs.
 */
package com.elrilix.mobile.mobileauth;

public abstract class ICommonPrivateKey {

	public ICommonPrivateKey() 
	{
	}


	/*
	 * to read blob return structure in RsaPrivateKey
	 * @param _blobPrivateKey
	 * @throws BlobException
	 * @throws DeviceUncompatibilityException
	 */
	public ICommonPrivateKey(byte[] _blobPrivateKey) throws BlobException, DeviceUncompatibilityException 
	{
		Blob blobPrivateKey;
		int iKeySize;
		byte[] _modulus;
		byte[] _privExp;

		blobPrivateKey = new Blob(_blobPrivateKey);

		// The layout is a WORD length n, then n bytes of modulus and n bytes of private exponent.
		// For example, n = 256 means 2 + 512 bytes.
		iKeySize = blobPrivateKey.readWORD();

		_modulus = blobPrivateKey.readBytes(iKeySize);
		_privExp = blobPrivateKey.readBytes(iKeySize);

		// This constructor calls the subclass's initKey before the subclass's own field
		// initializers have run.
		this.initKey(_modulus, _privExp);
	}


	public abstract void initKey(byte[] _modulus, byte[] _privExp) throws DeviceUncompatibilityException;


    /**
     * Wraps the byte result in a new Blob and passes the provider name through unchanged.
     */
    public Blob decrypt(Blob _inpBytes, String _provider) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException{
    	return new Blob(this.decrypt
    					(
    					_inpBytes.getBytes(),_provider
    					)
    					);
    }



	public abstract byte[] decrypt(byte[] _inpBytes, String _provider) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException;


	/*
	 * signs data with the private key
	 * @param _inpBytes 
	 * @return byte[] signature
	 * @throws GenericErrorException 
	 * @throws CryptoException 
	 */
	public abstract byte[] sign(byte[] _inpBytes, int _algoID, String _provider) throws GenericErrorException, CryptoException;


    public Blob sign(Blob _inpBytes, int _algoID, String _provider) throws GenericErrorException, CryptoException{
    	return new Blob(this.sign
    					(
    					_inpBytes.getBytes(), _algoID, _provider
    					)
    					);
    }



}
