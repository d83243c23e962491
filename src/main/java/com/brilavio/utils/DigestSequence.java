/*
 * Turns data into the bytes a card signs. The enum overload hashes the data through MessageDigest,
 * then prepends that hash's fixed DER prefix unless the algorithm is ECDSA. The string overload
 * parses a JCA algorithm name into a sign algorithm and a hash, then calls the enum overload.
 */
package com.brilavio.utils;

import com.brilavio.CryptographicConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The bytes a card signs: the hash of the data, in a DER DigestInfo for RSA, raw for ECDSA.
 */
public final class DigestSequence {

	/**
	 * Parsed from hex by hex() when the class loads; each prefix is prepended as it is to a digest
	 * of the matching algorithm.
	 */
	private static final byte[] SHA1_PREFIX = hex("3021300906052b0e03021a05000414");
	private static final byte[] SHA224_PREFIX = hex("302d300d06096086480165030402040500041c");
	private static final byte[] SHA256_PREFIX = hex("3031300d060960864801650304020105000420");
	private static final byte[] SHA384_PREFIX = hex("3041300d060960864801650304020205000430");
	private static final byte[] SHA512_PREFIX = hex("3051300d060960864801650304020305000440");

	private DigestSequence() {
	}

	/** hash None (or null) leaves data unchanged. */
	public static byte[] getValue(CryptographicConstants.SignAlgo algo, CryptographicConstants.hash hash, byte[] data) {
		if (hash == null || hash == CryptographicConstants.hash.None) {
			return data;
		}
		byte[] digest;
		byte[] prefix;
		try {
			switch (hash) {
			case SHA1:
				digest = MessageDigest.getInstance("SHA-1").digest(data);
				prefix = SHA1_PREFIX;
				break;
			case SHA224:
				digest = MessageDigest.getInstance("SHA-224").digest(data);
				prefix = SHA224_PREFIX;
				break;
			case SHA256:
				digest = MessageDigest.getInstance("SHA-256").digest(data);
				prefix = SHA256_PREFIX;
				break;
			case SHA384:
				digest = MessageDigest.getInstance("SHA-384").digest(data);
				prefix = SHA384_PREFIX;
				break;
			default:
				// Any hash other than None, SHA1, SHA224, SHA256 and SHA384 lands here and is
				// computed as SHA-512.
				digest = MessageDigest.getInstance("SHA-512").digest(data);
				prefix = SHA512_PREFIX;
				break;
			}
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, so callers never have to handle NoSuchAlgorithmException.
			throw new IllegalStateException(e);
		}
		return algo == CryptographicConstants.SignAlgo.ECDSA ? digest : ByteArrayUtils.concatByteArrays(prefix, digest);
	}

	/** From a JCA name such as "SHA256withRSA" or "NONEwithRSA". */
	public static byte[] getValue(String jcaAlgorithm, byte[] data) {
		// For "SHA256withRSA", upper-casing and splitting give "SHA256" and "RSA", so the prefixed
		// form is used. A name with no "WITH" gives one part and also counts as RSA.
		String[] parts = jcaAlgorithm.toUpperCase().split("WITH");
		CryptographicConstants.SignAlgo algo = parts.length > 1 && parts[1].startsWith("ECDSA")
				? CryptographicConstants.SignAlgo.ECDSA : CryptographicConstants.SignAlgo.RSA;
		// NONE is passed to getHash as "None"; every other hash part goes in upper case as it
		// stands.
		CryptographicConstants.hash hash = CryptographicConstants.getHash(parts[0].equals("NONE") ? "None" : parts[0]);
		return getValue(algo, hash, data);
	}

	private static byte[] hex(String s) {
		// Reads two hex characters per byte; an odd trailing character is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
