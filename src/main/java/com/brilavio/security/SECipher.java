/*
 * A JCA cipher engine that deciphers on a smartcard and hands encryption to a cipher from the
 * installed providers. The constructor splits the transformation into algorithm, mode and padding
 * tokens, engineInit stores the operation mode and key, and engineDoFinal branches on that mode.
 * In decrypt mode the key must be an SEPrivateKey: its card and record are stored in fields, the
 * PIN check in isAuthenticate reads those fields, and only after it passes is the card asked to
 * decipher. engineInit with a key must come before engineDoFinal, since the mode and key are only
 * set there.
 */
package com.brilavio.security;

import com.brilavio.CryptographicConstants;
import com.brilavio.exception.CredentialUnknown;
import com.brilavio.exception.CredentialValueException;
import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SWException;
import com.brilavio.provider.SEPinManagement;
import com.brilavio.smartcards.ISmartcard;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cipher extended class
 *
 */
public class SECipher extends CipherSpi {
	
	/**
	 * Static, yet reassigned by every constructor call; each assignment gets the same class
	 * logger.
	 */
	static Logger LOG = null;
	private int mode = 0;
	private SEPrivateKey prKey = null;
	private ISmartcard smartcard = null;
	/**
	 * Filled by parsing only when the transformation has exactly three parts; otherwise all three
	 * stay null and are still passed to the CryptographicConstants lookups on decryption.
	 */
	private String parameterAlgo = null, parameterMode = null, parameterPadding = null;
	private CryptographicConstants cryptoConstants = null;
	/**
	 * Set in the decrypt branch of engineDoFinal just before isAuthenticate, which reads it
	 * together with smartcard.
	 */
	private SEPrivateKey otPrKeyTmp = null;
	private Provider provider;
	private String algorithm;
	private Key key;
	private SecureRandom secureRdm;
	private String padding;
	
	/**
	 * SECipher constructor
	 * @param provider owning provider
	 * @param algorithm used
	 */
	public SECipher(Provider provider, String algorithm) {
		this.provider =provider;
		this.algorithm = algorithm;
		LOG = LoggerFactory.getLogger(SECipher.class);
		LOG.debug("SECipher constructor, algo: "+algorithm.toString());
		parsing(algorithm);
	}

	/**
	 * Parse provided algo to get used algorithm, mode and padding
	 * 
	 * @param parameter
	 */
	private void parsing(String parameter) {
		// "RSA/ECB/PKCS1Padding" splits into three tokens and fills all three fields; a bare "RSA"
		// gives one token and leaves them untouched.
		String delims = "/";
		String[] tokens = parameter.split(delims);
		if (tokens.length == 3) {
			parameterAlgo = tokens[0];
			parameterMode = tokens[1];
			parameterPadding = tokens[2];
		}
	}

	/**
	 * set cipher mode
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Matched as a case-sensitive substring, and "encrypt" is tested first, so a string
		// containing both words selects encryption.
		if(mode.contains("encrypt")){
			this.mode = Cipher.ENCRYPT_MODE;
		}	else if (mode.contains("decrypt")) {
			this.mode = Cipher.DECRYPT_MODE;
		}	else {//initialistaion sinon
			// Reset to 0 so that engineDoFinal, which handles only the two Cipher mode constants,
			// falls through to its null return.
			this.mode = 0;
			throw new NoSuchAlgorithmException ("Invalid mode. Choose between Encrypt/Decrypt mode");
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		this.padding = padding;
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int cipherMode, Key key, SecureRandom random) throws InvalidKeyException {
		// The mode is stored before the null check, so a call with a null key still changes the
		// mode even though it throws.
		mode = cipherMode;
		if (key == null ) {
			throw new InvalidKeyException("Key value is null");
		}
		this.key = key;
		this.secureRdm = random;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random) throws InvalidKeyException,InvalidAlgorithmParameterException {
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random) throws InvalidKeyException,InvalidAlgorithmParameterException {
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return null;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset) throws ShortBufferException {
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] inputData, int inputOffset, int inputLen)throws IllegalBlockSizeException, BadPaddingException {
		if (mode == Cipher.DECRYPT_MODE) {
			// Only the requested slice is copied; with offset 4 and length 128, tmpData holds
			// input bytes 4 to 131.
			byte[] tmpData = new byte[inputLen];
			System.arraycopy(inputData, inputOffset, tmpData, 0, inputLen);
			// The cast requires the key given to engineInit to be an SEPrivateKey; any other Key
			// type throws ClassCastException here.
			otPrKeyTmp = (SEPrivateKey) this.key;
			// Must be set before isAuthenticate, which passes this card to the PIN check.
			smartcard = otPrKeyTmp.getSmartCard();
			byte[] dataDecipher = null;
			try {
				/*Authentication*/
				if (isAuthenticate()) {
					LOG.debug("Dans le isAuthenticate du dechiffrement");
						try {
							// The card receives the algorithm, mode and padding resolved from the
							// parsed transformation tokens, plus the key record held by the
							// SEPrivateKey.
							dataDecipher = smartcard.decipher(
									com.brilavio.CryptographicConstants.getCipherAlgo(parameterAlgo), 
									CryptographicConstants.getMode(parameterMode), 
									CryptographicConstants.getPadding(parameterPadding), 
									otPrKeyTmp.getKey(), tmpData);
							if (dataDecipher == null) {
								LOG.debug("dataDecipher is null");
							}
						} catch (GenericServiceException e) {
							throw new ProviderException("Card decipher failed", e);
						}
					LOG.debug("data déchiffrée: "+dataDecipher);
					// May return null if the card returned no data.
					return dataDecipher;
				} else {
					LOG.debug("Authentication failed");
					throw new ProviderException("Authentication failed");
				}
			} catch (CredentialUnknown e) {
				// Unknown credential, wrong credential value and card status-word errors are all
				// reported to the caller as the same ProviderException.
				throw new ProviderException("Authentication failed", e);
			} catch (CredentialValueException e) {
				throw new ProviderException("Authentication failed", e);
			} catch (SWException e) {
				throw new ProviderException("Authentication failed", e);
			}
		}		
		else if (mode == Cipher.ENCRYPT_MODE) {
			// encryption is delegated to a cipher from the installed providers
			Cipher cipher = null;
			try {
				// The full transformation string is looked up across the installed providers in
				// their preference order.
				cipher = Cipher.getInstance(algorithm);
				LOG.debug("provider utilisé pour le verify: "+ cipher.getProvider());
				
				// mode is ENCRYPT_MODE here, and the key is whatever engineInit stored.
				cipher.init(mode, key);
				byte[] dataToCipher = new byte[inputLen];
				// Same slice copy as the decrypt branch, so only inputLen bytes from inputOffset
				// are encrypted.
				System.arraycopy(inputData, inputOffset, dataToCipher, 0, dataToCipher.length);
				byte[] cipherData = cipher.doFinal(dataToCipher);
				LOG.debug("cipher result: "+cipherData.toString());
				return cipherData;
				
			} catch (NoSuchAlgorithmException e) {
				// Lookup, padding and key errors from the delegated cipher are all rethrown as the
				// unchecked ProviderException.
				throw new ProviderException("Encryption failed", e);
			} catch (NoSuchPaddingException e) {
				throw new ProviderException("Encryption failed", e);
			} catch (InvalidKeyException e) {
				throw new ProviderException("Encryption failed", e);
			} 
		}
		// Reached when no mode is set; the caller gets null rather than an exception.
		return null;
	}

	@Override
	protected int engineDoFinal(byte[] inputData, int inputOffset, int inputLen, byte[] processedData,int outputOffset) throws ShortBufferException,
	IllegalBlockSizeException, BadPaddingException {
		return 0;
	}
	
	/**
	 * Reads the smartcard and otPrKeyTmp fields, so it only works after engineDoFinal has set them
	 * for the current key.
	 */
	private boolean isAuthenticate() throws CredentialUnknown, CredentialValueException, SWException {
		return SEPinManagement.authenticate(provider, smartcard, otPrKeyTmp);
	}

}
