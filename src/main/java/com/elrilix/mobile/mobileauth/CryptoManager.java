/*
 * Holds the app's two symmetric keys, one made from the device id for storage and one for QR
 * codes. Static helpers build the SOAP authentication tokens, encrypt passwords and notes with a
 * given key, import key-table keys, and encrypt data under a key derived from a card signature.
 * Token types 1 and 2 share soapToken, which encrypts their blob and prepends the type byte. Card
 * encryption and decryption share signatureKey, so both must sign the same salt to reach the same
 * AES key.
 */
package com.elrilix.mobile.mobileauth;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

/**
 * The app's crypto: the storage key made from the device id, the QR-code key, the SOAP authentication
 * tokens and the data encrypted with key-table or card keys.
 *
 * SOAP authentication tokens are the base64 of a blob:
 *   type 0: [byte 0][string userId][long time ms][blob SHA256withRSA signature, by the personal key,
 *           of the UTF-8 bytes of userId + ":" + time]
 *   type 1: [byte 1] + encrypted with gSoapXmlKey: [DWORD userIdType][string userId][string password]
 *           (userIdType 3 is a login, USERID_TYPE_EMAIL an e-mail)
 *   type 2: [byte 2] + encrypted with gSoapXmlKey: [string email][string otpSessionId][string otp]
 * Key-table keys are the raw AES key bytes, wrapped (encrypted) by the key given to the import.
 * Data encrypted with a card key: [blob 16-byte salt][AES-256 of the data, under the SHA-256 of the
 * card's SHA256withRSA signature of the salt]; only the card's key can sign the salt again.
 */
public class CryptoManager {

	public static final int USERID_TYPE_EMAIL = 1;
	private static final int ALGO_SHA256_WITH_RSA = 196612;
	private static final int SALT_SIZE = 16;

	public ICommonSymetricKey mStorageKey;
	public ICommonSymetricKey mQRCodeKey;

	public CryptoManager(DeviceIDManager _deviceIDManager) throws InternalErrorException, DeviceUncompatibilityException {
		// Registers Bouncy Castle once per process; a later CryptoManager finds it and does not
		// add it again.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// The storage key is built from the bytes DeviceIDManager.getKey returns, and the QR-code
		// key from the fixed gKey.
		mStorageKey = new CommonSymetricKey(_deviceIDManager.getKey());
		mQRCodeKey = new CommonSymetricKey(ICommonSymetricKey.gKey);
	}

	public static byte[] getSHA256FromString(String _value) throws NoSuchAlgorithmException {
		// Hashes the string's UTF-8 bytes, so the same text gives the same 32 bytes whatever the
		// platform's default charset.
		return MessageDigest.getInstance("SHA-256").digest(_value.getBytes(StandardCharsets.UTF_8));
	}

	/** Type 0: the current user, proved by the personal key. */
	public static String generateSoapXmlAuthenticationToken(MobileAuthContext _ctx) throws GenericErrorException, CryptoException {
		String userId = _ctx.GetUserID();
		// One time value goes into both the signed text and the token, so a verifier can rebuild
		// "userId:time" from the token alone.
		long time = System.currentTimeMillis();
		Blob signature = _ctx.getPersonalKey().sign(new Blob((userId + ":" + time).getBytes(StandardCharsets.UTF_8)), ALGO_SHA256_WITH_RSA, "");
		try {
			// The Blob is sized up front: 1 type byte, the string's blob length, 8 for the time,
			// and the signature's blob length, matching the four writes below.
			Blob token = new Blob(1 + Blob.getBlobLengthForString(userId) + 8 + Blob.getBlobLengthForBlob(signature));
			token.writeByte(0);
			token.writeString(userId);
			token.writeLong(time);
			token.writeBlob(signature);
			return CommonTools.getBase64FromBlob(token);
		} catch (BlobException e) {
			// A sizing or writing failure of the Blob is reported as an internal error.
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}

	/** Type 1: a user id of the given type and its password. */
	public static String generateSoapXmlAuthenticationToken(MobileAuthContext _ctx, int _userIdType, String _userId, String _pwd) throws GenericErrorException, CryptoException {
		try {
			// 4 bytes for the DWORD user id type, then the two strings; this blob is the clear
			// text that soapToken encrypts.
			Blob clear = new Blob(4 + Blob.getBlobLengthForString(_userId) + Blob.getBlobLengthForString(_pwd));
			clear.writeDWORD(_userIdType);
			clear.writeString(_userId);
			clear.writeString(_pwd);
			return soapToken(1, clear);
		} catch (BlobException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}

	/** Type 1: an e-mail and its password. */
	public static String generateSoapXmlAuthenticationToken(MobileAuthContext _ctx, String _email, String _pwd) throws GenericErrorException, CryptoException {
		return generateSoapXmlAuthenticationToken(_ctx, USERID_TYPE_EMAIL, _email, _pwd);
	}

	/** Type 2: an e-mail with the OTP session and the OTP the server sent. */
	public static String generateSoapXmlAuthenticationToken(MobileAuthContext _ctx, String _email, String _otpSessionId, String _otp) throws GenericErrorException, CryptoException {
		try {
			// No type field here, unlike type 1; the token's leading byte alone marks it as type
			// 2.
			Blob clear = new Blob(Blob.getBlobLengthForString(_email) + Blob.getBlobLengthForString(_otpSessionId) + Blob.getBlobLengthForString(_otp));
			clear.writeString(_email);
			clear.writeString(_otpSessionId);
			clear.writeString(_otp);
			return soapToken(2, clear);
		} catch (BlobException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}

	private static String soapToken(int _type, Blob _clear) throws GenericErrorException, CryptoException, BlobException {
		Blob encrypted;
		try {
			// A new key object is built from the fixed gSoapXmlKey for every token.
			encrypted = new CommonSymetricKey(ICommonSymetricKey.gSoapXmlKey).encrypt(_clear);
		} catch (InternalErrorException | DeviceUncompatibilityException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
		// One type byte followed by the encrypted bytes, so the size is 1 plus the encrypted
		// length.
		Blob token = new Blob(1 + encrypted.GetLength());
		token.writeByte(_type);
		token.writeBytes(encrypted.getBytes());
		return CommonTools.getBase64FromBlob(token);
	}

	public static String decryptSSOPwd(ICommonSymetricKey _key, Blob _encryptedPwd) throws CryptoException {
		// Decodes the decrypted bytes as UTF-8, the encoding that encryptSSOPwd writes.
		return new String(_key.decrypt(_encryptedPwd.getBytes()), StandardCharsets.UTF_8);
	}

	public static Blob encryptSSOPwd(ICommonSymetricKey _key, String _clearPwd) throws CryptoException {
		return new Blob(_key.encrypt(_clearPwd.getBytes(StandardCharsets.UTF_8)));
	}

	public static Blob decryptNoteContent(ICommonSymetricKey _key, Blob _encryptedContent) throws CryptoException {
		return _key.decrypt(_encryptedContent);
	}

	public static Blob encryptNoteContent(ICommonSymetricKey _key, Blob _clearContent) throws CryptoException {
		return _key.encrypt(_clearContent);
	}

	/** The key-table key from its raw bytes, first unwrapped by _wrappingKey when there is one. */
	public static ICommonSymetricKey importWGSSSymetricKey(Blob _keyData, ICommonSymetricKey _wrappingKey) throws GenericErrorException, CryptoException {
		// With no wrapping key, _keyData is taken directly as the raw key bytes.
		Blob raw = _wrappingKey != null ? _wrappingKey.decrypt(_keyData) : _keyData;
		try {
			return new CommonSymetricKey(raw.getBytes());
		} catch (InternalErrorException e) {
			// Key construction failures split by kind: internal errors become CryptoException, and
			// device incompatibility becomes GenericErrorException.
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		} catch (DeviceUncompatibilityException e) {
			throw new GenericErrorException(GenericErrorException.E_DeviceUncompatibilityException);
		}
	}

	public static Blob encryptUsingSignature(ICommonPrivateKey _cardKey, Blob _data, String _provider) throws CryptoException, GenericErrorException {
		byte[] salt = new byte[SALT_SIZE];
		// A new random 16-byte salt on every call, so each encryption derives its key from a
		// different salt.
		new SecureRandom().nextBytes(salt);
		Blob encrypted = signatureKey(_cardKey, salt, _provider).encrypt(_data);
		try {
			Blob out = new Blob(Blob.getBlobLengthForBlob(salt) + encrypted.GetLength());
			// The salt is written as a blob and the ciphertext after it as plain bytes, the layout
			// that decryptUsingSignature reads with readBytes and then readRestOfBlob.
			out.writeBlob(salt);
			out.writeBytes(encrypted.getBytes());
			return out;
		} catch (BlobException e) {
			throw new GenericErrorException(GenericErrorException.E_INTERNAL);
		}
	}

	public static Blob decryptUsingSignature(ICommonPrivateKey _cardKey, Blob _data, String _provider) throws CryptoException, GenericErrorException {
		Blob in = new Blob(_data.getBytes());
		try {
			byte[] salt = in.readBytes();
			// The salt must be signed by the same card key and provider as at encryption to
			// reproduce the AES key; any other signature yields a different key.
			return signatureKey(_cardKey, salt, _provider).decrypt(new Blob(in.readRestOfBlob()));
		} catch (BlobException e) {
			// A malformed layout, such as a missing salt, surfaces as an internal security error.
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
	}

	private static ICommonSymetricKey signatureKey(ICommonPrivateKey _cardKey, byte[] _salt, String _provider) throws CryptoException, GenericErrorException {
		// ALGO_SHA256_WITH_RSA is passed as the card's algorithm code, and the 32-byte SHA-256 of
		// the signature becomes the AES-256 key.
		byte[] signature = _cardKey.sign(_salt, ALGO_SHA256_WITH_RSA, _provider);
		try {
			return new CommonSymetricKey(MessageDigest.getInstance("SHA-256").digest(signature));
		} catch (NoSuchAlgorithmException | DeviceUncompatibilityException e) {
			// A missing SHA-256 implementation is reported like an incompatible device.
			throw new GenericErrorException(GenericErrorException.E_DeviceUncompatibilityException);
		} catch (InternalErrorException e) {
			throw new CryptoException(CryptoException.E_SECURITY_INTERNAL);
		}
	}
}
