/*
 * Holds an RSA private key and uses it to decrypt and sign. The key comes from an existing
 * PrivateKey, from a blob handed to the parent class, or through initKey from raw modulus and
 * private exponent bytes. decrypt accepts either plain RSA input of exactly one cipher block or a
 * hybrid layout where the RSA block carries a 32-byte AES key ahead of AES-CBC data. JCE failures
 * are mapped to the project's exception types with numeric error codes.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CommonPrivateKey
 *
 * Encapsulation of RSA private key and use for cryptography
 */
public class CommonPrivateKey extends ICommonPrivateKey{
	/**RSA private key*/
	public PrivateKey mPrivateKey;


	public CommonPrivateKey(PrivateKey _privateKey)
	{
		mPrivateKey = _privateKey;
	}

	/**
	 * Constructor of the class.
	 * @param _blobPrivateKey Contain the private key in blob format.
	 * @throws BlobException
	 * @throws DeviceUncompatibilityException
	 */

	public CommonPrivateKey(final byte[] _blobPrivateKey) throws BlobException, DeviceUncompatibilityException {
		super(_blobPrivateKey);
	}

	@Override
	public void initKey(final byte[] _modulus, final byte[] _privExp) throws DeviceUncompatibilityException {
		// Signum 1 reads both arrays as unsigned big-endian magnitudes, so a leading byte with the
		// high bit set is not taken as a negative number.
		final BigInteger modulus = new BigInteger(1, _modulus);
		final BigInteger privExp = new BigInteger(1, _privExp);

		final RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(modulus, privExp);

		try
		{
			final KeyFactory fact = KeyFactory.getInstance("RSA");
			mPrivateKey = fact.generatePrivate(privKeySpec);
		}
		catch (final NoSuchAlgorithmException e)
		{
			// A missing RSA KeyFactory and rejected key values both surface as
			// DeviceUncompatibilityException.
			throw new DeviceUncompatibilityException();
		}
		catch (final InvalidKeySpecException e)
		{
			throw new DeviceUncompatibilityException();
		}
	}


	/**
	 * Decrypt the data which has been encrypted by the corresponding public key with RSA_PKCS1_PADDING algorithm.
	 * @param inpBytes The inpBytes to decrypt.
	 * @param _provider The provider used for the decryption.
	 * @return The decrypted data.
	 * @throws CryptoException
	 * @throws DeviceUncompatibilityException
	 * @throws RequiredKeyNotReadableException
	 * @throws InternalErrorException
	 */
	@Override
	public byte[] decrypt(final byte[] inpBytes, final String _provider) throws CryptoException, DeviceUncompatibilityException, RequiredKeyNotReadableException, InternalErrorException {
		final Cipher cipherRSADecrypt;
		try {
            // A null or empty provider name selects the default provider; an unknown named
            // provider becomes InternalErrorException.
            if (_provider != null && _provider.length() > 0)
            	cipherRSADecrypt = Cipher.getInstance("RSA/ECB/PKCS1PADDING", _provider);
            else
            	cipherRSADecrypt = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		} catch (final NoSuchAlgorithmException e) {
			throw new DeviceUncompatibilityException();
		} catch (final NoSuchPaddingException e) {
			throw new DeviceUncompatibilityException();
		} catch (NoSuchProviderException e) {
			throw new InternalErrorException();
		}

		try
		{
			cipherRSADecrypt.init(Cipher.DECRYPT_MODE, mPrivateKey);
		} catch (final InvalidKeyException e1) {
			e1.printStackTrace();
			throw new RequiredKeyNotReadableException();
		}

		// Only the first block is RSA-decrypted; input shorter than one block is rejected before
		// any decryption.
		final int iBlockSize = cipherRSADecrypt.getBlockSize();
		if (inpBytes.length < iBlockSize)
		{
			throw new CryptoException(-2130632704);
		}
		try
		{
			byte[] clearbytes = cipherRSADecrypt.doFinal(inpBytes, 0, iBlockSize);

			/* AES Section */
			if (inpBytes.length != iBlockSize)
			{
				// Input longer than one block is hybrid: the first 32 bytes of the RSA cleartext
				// are an AES-256 key, any RSA cleartext after them starts the result, and the
				// bytes after the block are AES-CBC ciphertext. E.g. block size 256, input 304
				// bytes, RSA cleartext 40 bytes: key = bytes 0-31, result = the remaining 8 bytes
				// followed by the AES decryption of input bytes 256-303.
				int iSymKeyLen = 32;
				byte[] symKeyBytes = new byte[iSymKeyLen];
				// RSA cleartext shorter than 32 bytes makes this copy throw
				// ArrayIndexOutOfBoundsException, which ends as CryptoException.
				System.arraycopy(clearbytes, 0, symKeyBytes, 0, iSymKeyLen);
				SecretKeySpec symKeySpec = new SecretKeySpec(symKeyBytes, "AES");

				Cipher cipherAESDecrypt;
				try
				{
					// The AES stage uses a fixed 16-byte IV and requires the provider named "BC".
					final byte[] ivtest = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
					IvParameterSpec IV = new IvParameterSpec(ivtest);
					cipherAESDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
					cipherAESDecrypt.init(Cipher.DECRYPT_MODE, symKeySpec, IV);
				}
				catch (NoSuchProviderException e)
				{
					CommonTools.Log(Log.ERROR, "NoSuchProviderException in RSADecrypt");
					throw new InternalErrorException();
				}
				catch (NoSuchAlgorithmException e)
				{
					CommonTools.Log(Log.ERROR, "NoSuchAlgorithmException in RSADecrypt");
					throw new InternalErrorException();
				}
				catch (InvalidAlgorithmParameterException e)
				{
					CommonTools.Log(Log.ERROR, "InvalidAlgorithmParameterException in RSADecrypt");
					throw new InternalErrorException();
				}
				catch (NoSuchPaddingException e)
				{
					CommonTools.Log(Log.ERROR, "NoSuchPaddingException in RSADecrypt");
					throw new InternalErrorException();
				}
				catch (InvalidKeyException e)
				{
					CommonTools.Log(Log.ERROR, "InvalidKeyException in RSADecrypt");
					throw new InternalErrorException();
				}

				/* Conversion */
				byte[] clearbytesFromSymKey = cipherAESDecrypt.doFinal(inpBytes, iBlockSize, inpBytes.length - iBlockSize);
				int iRemainLen = clearbytes.length - iSymKeyLen;
				byte[] resultBytes = new byte[iRemainLen + clearbytesFromSymKey.length];
				System.arraycopy(clearbytes, iSymKeyLen, resultBytes, 0, iRemainLen);
				System.arraycopy(clearbytesFromSymKey, 0, resultBytes, iRemainLen, clearbytesFromSymKey.length);
				clearbytes = resultBytes;
			}

			return clearbytes;
		} catch (final IllegalBlockSizeException e) {
			// Every failure during decryption or reassembly maps to the same CryptoException code.
			throw new CryptoException(-2130632704);
		} catch (final BadPaddingException e) {
			throw new CryptoException(-2130632704);
		} catch (final ArrayIndexOutOfBoundsException e) {
			throw new CryptoException(-2130632704);
		} catch (final Exception e) {
			throw new CryptoException(-2130632704);
		}
	}


	@Override
	public byte[] sign(byte[] _inpBytes, int _algoID, String _provider) throws GenericErrorException, CryptoException {
		String szAlgo = "";

		// Only algorithm IDs 196610 (SHA1withRSA) and 196612 (SHA256withRSA) are accepted; 196609
		// and every other ID throw the same GenericErrorException.
		switch (_algoID)
		{
		case 196609:
			throw new GenericErrorException(-2130640888);
		case 196610:
			szAlgo = "SHA1withRSA";
			break;
		case 196612:
			szAlgo = "SHA256withRSA";
			break;
		default:
			throw new GenericErrorException(-2130640888);
		}

        final Signature instance;
        try {
            // A null or empty provider uses the default provider for the signature algorithm.
            if (_provider != null && _provider.length() > 0)
                instance = Signature.getInstance(szAlgo, _provider);
            else
                instance = Signature.getInstance(szAlgo);

            instance.initSign(mPrivateKey);
            instance.update(_inpBytes);

            return instance.sign();
        } catch (final SignatureException e) {
            // A signing failure gets a different error code depending on whether a provider was
            // named.
            if (_provider != null && _provider.length() > 0)
                throw new CryptoException(-2130620396);
            else
                throw new CryptoException(-2130632704);
        } catch (final NoSuchAlgorithmException e) {
            throw new CryptoException(-2130632693);
        } catch (final InvalidKeyException e) {
            throw new CryptoException(-2130632704);
        } catch (final NoSuchProviderException e) {
            throw new GenericErrorException(-2147454889);
        }
    }
}
