/*
 * Abstract public key: the base class builds the modulus and exponent bytes, hands them to the
 * subclass's internalInitKey, and wraps encrypt for Blobs.
 */
package com.elrilix.mobile.mobileauth;

public abstract class ICommonPublicKey {
	public ICommonPublicKey() 	{
	}



	/*
	 * to read blob return structure in RsaPublicKey
	 * @param _blobPublicKey
	 * @throws BlobException
	 * @throws DeviceUncompatibilityException
	 */
	public ICommonPublicKey(byte[] _blobPublicKey) throws BlobException, DeviceUncompatibilityException 
	{
		Blob blobPublicKey;
		byte[] _modulus;

		blobPublicKey = new Blob(_blobPublicKey);

		// The whole buffer is the modulus, with no length prefix, unlike the private key layout.
		_modulus = blobPublicKey.readBytes(blobPublicKey.GetLength());

		// convert public exponent (big-endian)
		int iPubExp = 65537;
		// The exponent is fixed at 65537 and written as 4 big-endian bytes by taking the top byte
		// and shifting left each round, giving 00 01 00 01.
		byte[] _pubExp = new byte[4]; 
		int iValue;
		for ( int i = 0; i < 4; i++ ){
			iValue = iPubExp >>> 24;
			_pubExp[i] = new Integer( iValue ).byteValue();
			iPubExp = iPubExp << 8;
		}
		

		this.initKey(_modulus, _pubExp);
	}


	public void initKey(byte[] _modulus, byte[] _pubExp) throws DeviceUncompatibilityException{
		this.internalInitKey(_modulus,
		                     _pubExp
		                    );
	}
	
	
	public abstract void internalInitKey(byte[] _modulus, byte[] _pubExp) throws DeviceUncompatibilityException;



	/**
	 * Like the byte-array constructor, this calls the abstract internalInitKey before the
	 * subclass's fields are initialized.
	 */
	public ICommonPublicKey(byte[] _modulus, byte[] _pubExp) throws DeviceUncompatibilityException 	{
		initKey(_modulus,
				_pubExp
				);
	}
	

	/**
	 * This overloads rather than overrides Object.equals, so collections and calls through an
	 * Object reference still use identity.
	 */
	public boolean equals(ICommonPublicKey _key) {
		return this.internalEquals(_key);
	}
	
	
	public abstract boolean internalEquals(ICommonPublicKey _key);
	
	
    public Blob encrypt(Blob _inpBytes) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException, GenericErrorException{
    	return new Blob(this.encrypt
    					(
    					_inpBytes.getBytes()
    					)
    					);
    }


	public abstract byte[] encrypt(byte[] _inpBytes) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException, GenericErrorException;

}
