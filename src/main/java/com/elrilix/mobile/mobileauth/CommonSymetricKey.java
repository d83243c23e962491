/*
 * Wraps one AES key with two AES/CBC/PKCS5Padding ciphers, one set up for encryption and one for
 * decryption, so callers can turn byte arrays into ciphertext and back. Every constructor first
 * gets the key, then initialises both ciphers with that key and the shared IV in gIvBytes. The key
 * is either generated at random, derived from a passphrase with PBKDF2 over HMAC-SHA1 (falling
 * back to Bouncy Castle's PKCS5S2 generator), or wrapped from raw bytes. encrypt and decrypt call
 * doFinal on these long-lived Cipher objects, so each call handles one whole message; Cipher is
 * not thread-safe, so overlapping calls on one instance need outside locking. Provider and
 * algorithm failures become DeviceUncompatibilityException, while key problems become
 * InternalErrorException or GenericErrorException.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/** Implementation of ICommonSymetricKey */
public class CommonSymetricKey extends ICommonSymetricKey {

    /**
     * Salt for the passphrase constructors; the four-argument constructor picks it when _saltIndex
     * is 0.
     */
    private static final byte[] gSalt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
    /**
     * Second salt, chosen only when _saltIndex is 1 in the four-argument constructor, so the same
     * passphrase gives a different key than with gSalt.
     */
    private static final byte[] gSaltExchange = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

    /**
     * Every constructor passes this IV to both ciphers, so ciphertext from one instance decrypts
     * in another only when both have the same key and this IV.
     */
    byte[] gIvBytes = { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };

    /**
     * Key shared by both ciphers and returned by getKeyBytes, which treats a null key as an error.
     */
    Key mKey = null;

    /**
     * Both ciphers are created and initialised in every constructor, so encrypt and decrypt can
     * rely on them being set; they are protected so subclasses can reach them.
     */
    protected Cipher mCipherEncrypt = null;
    protected Cipher mCipherDecrypt = null;

    //ctor

    /** Create an instance of ICommonSymetricKey (for encryption) 
     *  using an automatically generated symmetric key, without any password
     *  <br>usage : {@code CommonSymetricKey(int _keySize)} 
     *  <ul><li>_keySize = size of the symmetric key to generate
     *     (AES generally 128|192|256)</li></ul>
     */
    public CommonSymetricKey(int _keySize) throws DeviceUncompatibilityException, GenericErrorException {
    	// KeyGenerator.init takes _keySize in bits; a size the AES provider rejects raises the
    	// unchecked InvalidParameterException, which none of the handlers below catch.
    	try {
	    	//Generate random key, Given the random method we use, we do not need a salt
	        mKey = generateSymetricKey(_keySize);
	
	        // Both ciphers get the same IV object, so decryption reverses what this instance
	        // encrypts.
	        IvParameterSpec iv = new IvParameterSpec(gIvBytes);
	
	        // Two Cipher objects are needed because init fixes each one to a single mode.
	        mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
	        mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey,iv);
	
	        mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
	        mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey,iv);
    	} catch (NoSuchProviderException e) {
    		// A missing provider, algorithm, padding or IV support means the platform cannot run
    		// this scheme, so all of them map to DeviceUncompatibilityException.
    		throw new DeviceUncompatibilityException();
        } catch (NoSuchAlgorithmException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidAlgorithmParameterException e) {
        	throw new DeviceUncompatibilityException();
        } catch (NoSuchPaddingException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
        	// Only this constructor reports a rejected key as GenericErrorException with a code;
        	// the other constructors use InternalErrorException.
        	CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new GenericErrorException(-2130640892); 
        }
    }
    
    /**
     * Passphrase-only form, which always derives a 128-bit key from gSalt with 1001 iterations, so
     * it gives the same key as CommonSymetricKey(_key, 1001, 128).
     */
    public CommonSymetricKey(String _key) throws InternalErrorException,DeviceUncompatibilityException{
    	try {
	        mKey = deriveSymetricKey(_key, gSalt, 1001, 128); //$NON-NLS-1$
	
	        IvParameterSpec iv = new IvParameterSpec(gIvBytes);
	
	        mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
	        mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey,iv);
	
	        mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
	        mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey,iv);
    	} catch (NoSuchProviderException e) {
    		throw new DeviceUncompatibilityException();
        } catch (NoSuchAlgorithmException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidAlgorithmParameterException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidKeySpecException e) {
        	// InvalidKeySpecException comes from the PBKDF2 factory refusing the spec, and is
        	// reported as an internal error, not a device limit.
        	CommonTools.Log(Log.ERROR, "InvalidKeySpecException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new InternalErrorException(); 
        } catch (NoSuchPaddingException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
        	CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new InternalErrorException("InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        }
    }
    
    /** Create an instance of ICommonSymetricKey (for encryption) with
     *  a derived-from password symmetric key
     *  <br>usage : {@code CommonSymetricKey(String _key, int _nbIter, int _keySize)}
     *  <ul><li>_key = clear text passphrase</li>
     *        <li>_nbIter = number of iterations to use to derive the key</li>
     *        <li>_keySize = size of the symmetric key to derive
     *        (AES generally 128|192|256)</li></ul>
     */
    public CommonSymetricKey(String _key, int _nbIter, int _keySize) throws InternalErrorException,DeviceUncompatibilityException{
        try {
        	// Both derivation paths take _keySize in bits, so 256 yields a 32-byte AES-256 key. A
        	// null _key fails with NullPointerException, and a non-positive _nbIter or _keySize
        	// makes PBEKeySpec throw IllegalArgumentException, which is not caught here.
        	mKey = deriveSymetricKey(_key, gSalt, _nbIter, _keySize);
            
            IvParameterSpec iv = new IvParameterSpec(gIvBytes);

            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey,iv);

            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey,iv);
        }  catch (NoSuchProviderException e) {
        	throw new DeviceUncompatibilityException();
        } catch (NoSuchAlgorithmException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidAlgorithmParameterException e) {
        	throw new DeviceUncompatibilityException();
        }catch (InvalidKeySpecException e) {
        	CommonTools.Log(Log.ERROR, "InvalidKeySpecException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new InternalErrorException(); 
        } catch (NoSuchPaddingException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
        	CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new InternalErrorException("InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        }
    }
    
    /**
     * Like the three-argument constructor but with a chosen salt. Index 0 selects gSalt, 1 selects
     * gSaltExchange, and any other value throws InternalErrorException before any key work; none
     * of the handlers below catch that exception, so it reaches the caller unchanged.
     */
    public CommonSymetricKey(String _key, int _nbIter, int _keySize, int _saltIndex) throws InternalErrorException,DeviceUncompatibilityException{
        
    	try {
    		byte[] salt;
    		switch(_saltIndex)
    		{
    		case 0:
    			salt = gSalt;
    			break;
    		case 1:
    			salt = gSaltExchange;
    			 break;
    		default:
    			throw new InternalErrorException();
    		}
                
    		mKey = deriveSymetricKey(_key, salt, _nbIter, _keySize);
            
    		IvParameterSpec iv = new IvParameterSpec(gIvBytes);

    		mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
    		mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey,iv);

    		mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
    		mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey,iv);
        }  catch (NoSuchProviderException e) {
        	throw new DeviceUncompatibilityException();
        } catch (NoSuchAlgorithmException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidAlgorithmParameterException e) {
        	throw new DeviceUncompatibilityException();
        }catch (InvalidKeySpecException e) {
        	CommonTools.Log(Log.ERROR, "InvalidKeySpecException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new InternalErrorException(); 
        } catch (NoSuchPaddingException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
        	CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        	throw new InternalErrorException("InvalidKeyException in CryptoManagerInstance(String _key)");   //$NON-NLS-1$
        }
    }

    /** Create an instance of ICommonSymetricKey (for encryption) with
     *  the given key already built
     *  <br>usage : {@code CommonSymetricKey(byte[] _aesKeyBytes)}
     *  <ul><li>_aesKeyBytes = the key's bytes</li></ul>
     */

    public CommonSymetricKey(byte[] _aesKeyBytes) throws InternalErrorException,DeviceUncompatibilityException{
        
        // SecretKeySpec does not check the AES length. Only 16, 24 or 32 bytes pass cipher init;
        // other lengths fail there as InvalidKeyException, which becomes InternalErrorException. A
        // null or empty array fails here, outside the try, with IllegalArgumentException.
        mKey = new SecretKeySpec(_aesKeyBytes, "AES");    //$NON-NLS-1$

        try {
            IvParameterSpec iv = new IvParameterSpec(gIvBytes);

            mCipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
            mCipherEncrypt.init(Cipher.ENCRYPT_MODE, mKey,iv);

            mCipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");    //$NON-NLS-1$
            mCipherDecrypt.init(Cipher.DECRYPT_MODE, mKey,iv);
        } catch (NoSuchAlgorithmException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidAlgorithmParameterException e) {
        	throw new DeviceUncompatibilityException();
        } catch (NoSuchPaddingException e) {
        	throw new DeviceUncompatibilityException();
        } catch (InvalidKeyException e) {
        	CommonTools.Log(Log.ERROR, "InvalidKeyException in CryptoManagerInstance()");   //$NON-NLS-1$
        	throw new InternalErrorException(); 
        }
    }
    
    //end ctor

    //public

    public byte[] getKeyBytes() throws GenericErrorException{
        // For a random key this returns the generated bytes, which can be stored and later passed
        // to CommonSymetricKey(byte[]) to rebuild a working instance.
        if (mKey==null)
        	throw new GenericErrorException(-2130640891);
        return mKey.getEncoded();
    } 

    /** Encrypts clear data using the symmetric key
     * @exception <code>CryptoException</code> => encryption error (<code>CryptoException.E_SECURITY_INTERNAL</code>).
     */
    public byte[] encrypt(byte[] _clearData) throws CryptoException{
        // doFinal encrypts the whole input at once, and PKCS5 always adds padding up to the
        // 16-byte block. For example, 20 bytes become 32, and exactly 16 bytes also become 32.
        try {
            return mCipherEncrypt.doFinal(_clearData);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (BadPaddingException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        }
    }
     
    /** Decrypts encrypted data using the symmetric key 
     * @exception <code>CryptoException</code>  => decryption error (<code>CryptoException.E_SECURITY_INTERNAL</code>).	 
     */
    public byte[] decrypt(byte[] _encryptedData) throws CryptoException{
        // Input must be a whole number of 16-byte blocks, or IllegalBlockSizeException follows. A
        // wrong key or altered data usually shows as BadPaddingException. Both become
        // E_SECURITY_INTERNAL, so callers cannot tell them apart.
        try {
            return mCipherDecrypt.doFinal(_encryptedData);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        } catch (BadPaddingException e) {
            throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
        }
    }

    /**
     * To derive a symetric key from a given string
     * 
     * @param strKey
     * 		string to derive
     * @param salt
     * 		salt used for the derivation
     * @param _nbIter
     * 		number of iterations
     * @param _keySize
     * 		the size of the generated key
     * 
     * @return
     * 		the generated key
     * 
     * @throws NoSuchAlgorithmException  
     * @throws InvalidKeySpecException  
     * @throws NoSuchProviderException
     */
    public static Key deriveSymetricKey(String strKey, byte[] salt, int _nbIter, int _keySize) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {

        SecretKeySpec secretKeySpec;

        try
        {
            // Derived bytes are rewrapped as an AES SecretKeySpec so the ciphers receive a key
            // whose algorithm is AES, not the PBKDF2 factory's name.
            SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1");    //$NON-NLS-1$

            KeySpec keySpec = new PBEKeySpec( strKey.toCharArray(), salt, _nbIter, _keySize);
            Key key = factory.generateSecret(keySpec);
            byte[] endcoded = key.getEncoded();
            secretKeySpec = new SecretKeySpec( endcoded, "AES" );    //$NON-NLS-1$
        }
        catch( NoSuchAlgorithmException e )
        { //if we do not have PBKDF2WithHmacSHA1 we switch to the PKCS5S2 implementation of bouncycastle

			// Used only when the platform has no PBKDF2WithHmacSHA1. PKCS5S2ParametersGenerator
			// computes PBKDF2 with HMAC-SHA1 by default; here the password is strKey.getBytes(),
			// in the default charset.
			PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
			byte[] pwdArray = strKey.getBytes();
			generator.init(pwdArray, salt, _nbIter);
			// generateDerivedParameters also takes the size in bits, so the KeyParameter holds
			// _keySize/8 bytes, the same length as the factory branch.
			KeyParameter params = (KeyParameter)generator.generateDerivedParameters(_keySize);
			byte[] endcoded = params.getKey();
			secretKeySpec = new SecretKeySpec( endcoded, "AES" );    //$NON-NLS-1$
        }

        return secretKeySpec;
    }

    /**
     * To generate a random symetric key
     * 
     * @param _keySize
     * 		The size of the generated key
     * 
     * @return
     * 		The generated key
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static Key generateSymetricKey(int _keySize) throws NoSuchAlgorithmException, NoSuchProviderException
    {
    	// init(int) takes bits and uses a platform-supplied source of randomness; each call
    	// returns a new independent key.
    	KeyGenerator generator = KeyGenerator.getInstance( "AES" );    //$NON-NLS-1$
    	generator.init( _keySize );
    	return generator.generateKey();
    }

}
