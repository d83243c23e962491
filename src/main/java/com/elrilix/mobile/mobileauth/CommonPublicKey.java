/*
 * Holds an RSA public key, built from an existing PublicKey, from a blob handed to the parent
 * class, or from modulus and exponent bytes, and uses it for single-block RSA PKCS#1 v1.5
 * encryption and for key comparison. Construction and encryption failures are mapped to the
 * project's exception types.
 */
package com.elrilix.mobile.mobileauth;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class encapsulate the public key used for cryptography
 *
 */
public class CommonPublicKey extends ICommonPublicKey {
	/**Public key*/
	private PublicKey mPublicKey;


	public CommonPublicKey(PublicKey _publicKey)
	{
		mPublicKey = _publicKey;
	}

	public CommonPublicKey(byte[] _blobPublicKey) throws BlobException, DeviceUncompatibilityException {
		super(_blobPublicKey);
	}

	public CommonPublicKey(byte[] _modulus, byte[] _pubExp) throws DeviceUncompatibilityException {
		super(_modulus, _pubExp);
	}

	@Override
	public boolean internalEquals(ICommonPublicKey _key) {
		// Equal only when both sides hold a key, the other object is a CommonPublicKey and the
		// wrapped PublicKey objects are equal; a failed cast yields false instead of an exception.
		boolean z = false;

		if(mPublicKey != null && _key != null)
		{
			CommonPublicKey keyTmp;
			try
			{
				keyTmp = (CommonPublicKey) _key;
			}
			catch (ClassCastException e)
			{
				return z;
			}

			z = mPublicKey.equals(keyTmp.mPublicKey);
		}

		return z;
	}

	@Override
	public void internalInitKey(byte[] _modulus, byte[] _pubExp) throws DeviceUncompatibilityException
	{
		// Checked first so null input reports DeviceUncompatibilityException rather than failing
		// inside BigInteger; both arrays are then read as unsigned big-endian numbers.
		if (_modulus == null || _pubExp == null)
		{
			throw new DeviceUncompatibilityException();
		}

		final BigInteger modulus = new BigInteger(1, _modulus);
		final BigInteger pubExp = new BigInteger(1, _pubExp);

		final RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);
		try
		{
			final KeyFactory fact = KeyFactory.getInstance("RSA");
			mPublicKey = fact.generatePublic(pubKeySpec);
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new DeviceUncompatibilityException();
		}
		catch (final InvalidKeySpecException e)
		{
			throw new DeviceUncompatibilityException();
		}
	}

	@Override
	public byte[] encrypt(byte[] inpBytes) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException, GenericErrorException
	{
		Cipher cipherRSAEncrypt;

		try
		{
			cipherRSAEncrypt = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		} catch (final NoSuchAlgorithmException e) {
			throw new DeviceUncompatibilityException();
		} catch (final NoSuchPaddingException e) {
			throw new DeviceUncompatibilityException();
		}

		try
		{
			cipherRSAEncrypt.init(Cipher.ENCRYPT_MODE, mPublicKey);
		} catch (final InvalidKeyException e1) {
			e1.printStackTrace();
			throw new RequiredKeyNotReadableException();
		}

		try
		{
			// The whole input goes through one RSA operation, so it must fit in a single PKCS#1
			// v1.5 block, at most the modulus length minus 11 bytes (245 for a 2048-bit key); any
			// failure here, including an over-long input, becomes the same CryptoException.
			return cipherRSAEncrypt.doFinal(inpBytes, 0, inpBytes.length);
		}
		catch (final IllegalBlockSizeException e)
		{
			throw new CryptoException(-2130632704);
		}
		catch (final BadPaddingException e)
		{
			throw new CryptoException(-2130632704);
		}
		catch (final ArrayIndexOutOfBoundsException e)
		{
			throw new CryptoException(-2130632704);
		}
		catch (final Exception e)
		{
			throw new CryptoException(-2130632704);
		}
	}
}
