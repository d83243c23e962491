/*
 * Static lookups that turn card bytes into key roles, credential ids, algorithm names and lengths,
 * key labels and PIN formats, plus the TLV unwrapping PIVKeyFactory uses. Every switch that
 * returns a String or enum has a default, so unknown codes give a fallback value.
 */
package com.brilavio.piv;

import com.brilavio.CryptographicConstants.KeyAlgoType;
import com.brilavio.credential.Credential.PinFormat;
import com.brilavio.icc.asn1.type.DataElement;
import com.brilavio.icc.asn1.type.DataElementFactory;
import com.brilavio.icc.asn1.type.UniversalDataElementFactory;
import com.brilavio.piv.PIVConstants.CredentialRole;
import com.brilavio.piv.PIVConstants.KeyRole;

public abstract class PIVUtils {

	/**
	 * @param role the ROLE
	 * @return the KeyRole
	 */
	public static final KeyRole getRole(byte role) {
		KeyRole keyRole;

		// Unknown role bytes fall to NO_ROLE, the same result as 0x00.
		switch (role) {
		case (byte) 0x29:
			keyRole = KeyRole.MUTUAL_AUTH;
			break;
		case (byte) 0xA6:
			keyRole = KeyRole.OPACITY;
			break;
		case (byte) 0x35:
			keyRole = KeyRole.ADMIN;
			break;
		case (byte) 0x00:
			keyRole = KeyRole.NO_ROLE;
			break;
		default:
			keyRole = KeyRole.NO_ROLE;
			break;
		}
		return keyRole;
	}

	public static byte pinRoleId(CredentialRole pinRole) {
		// 0x80 stays for LOCAL_PIN, the one role without its own case; each local id is its global
		// id with 0x80 set.
		int id = 0x80;
		switch (pinRole) {
		case GLOBAL_PIN:
			id = 0x00;
			break;
		case GLOBAL_PUK:
			id = 0x01;
			break;
		case LOCAL_PUK:
			id = 0x81;
			break;
		case GLOBAL_SO_PIN:
			id = 0x02;
			break;
		case LOCAL_SO_PIN:
			id = 0x82;
			break;
		default:
			break;
		}
		return (byte) id;
	}

	/**
	 * @param idAlgoMode the algo mode
	 * @return the algo
	 */
	public static String getCardAlgo(int idAlgoMode) {
		String tmp;
		switch (idAlgoMode) {
		case 0x03:
			tmp = "3 Key Triple DES - ECB";
			break;
		case 0x00:
			tmp = "3 Key Triple DES - ECB";
			break;
		case 0x01:
			tmp = "2 Key Triple DES - ECB";
			break;
		case 0x02:
			tmp = "2 Key Triple DES - CBC";
			break;
		case 0x04:
			tmp = "3 Key Triple DES - CBC";
			break;
		case 0x06:
			tmp = "RSA 1024 bit modulus";
			break;
		case 0x07:
			tmp = "RSA 2048 bit modulus";
			break;
		case 0x08:
			tmp = "AES-128 - ECB";
			break;
		case 0x09:
			tmp = "AES-128 - CBC";
			break;
		case 0x0A:
			tmp = "AES-192 - ECB";
			break;
		case 0x0B:
			tmp = "AES-192 - CBC";
			break;
		case 0x0C:
			tmp = "AES-256 - ECB";
			break;
		case 0x0D:
			tmp = "AES-256 - ECB";
			break;
		case 0x0E:
			tmp = "ECC: Curve P-224";
			break;
		case 0x11:
			tmp = "ECC: Curve P-256";
			break;
		case 0x14:
			tmp = "ECC: Curve P-384";
			break;
		default:
			tmp = "Algo not supported";
			break;
		}
		return tmp;
	}

	/**
	 * @param idAlgoMode the algo mode
	 * @return the algo length
	 */
	public static short getLength(byte idAlgoMode) {
		// Lengths are in bytes: 16 or 24 for the DES codes and 128 or 256 for RSA, which are 1024
		// and 2048 bits as getCardAlgo names them. The ECC and unknown codes give 0.
		int length = 24;

		switch (idAlgoMode) {
		case 0x00:
			length = 24;
			break;
		case 0x01:
			length = 16;
			break;
		case 0x02:
			length = 16;
			break;
		case 0x03:
			length = 24;
			break;
		case 0x04:
			length = 24;
			break;
		case 0x06:
			length = 128;
			break;
		case 0x07:
			length = 256;
			break;
		case 0x08:
			length = 16;
			break;
		case 0x09:
			length = 16;
			break;
		case 0x0C:
			length = 32;
			break;
		case 0x0D:
			length = 32;
			break;
		case 0x0A:
			length = 24;
			break;
		case 0x0B:
			length = 24;
			break;
		default:
			length = 0;
			break;
		}
		return (short) length;
	}

	/**
	 * @param keyId the key ID
	 * @return the key function label
	 */
	public static String getKeyFonction(byte keyId) {
		String s;
		switch (keyId) {
		case PIVConstants.DSKeyId:
			s = PIVConstants.DSKeyLabel;
			break;
		case PIVConstants.AuthKeyId:
			s = PIVConstants.AuthKeyLabel;
			break;
		case PIVConstants.KeyMgtKeyId:
			s = PIVConstants.KeyMgtKeyLabel;
			break;
		case PIVConstants.CardAuthKeyId:
			s = PIVConstants.CardAuthKeyLabel;
			break;
		default:
			// keyId is sign-extended to int: 0x82 becomes 0xFFFFFF82, masking the low nibble gives
			// 0xFFFFFF80, and that equals (byte) 0x80, so only 0x80 to 0x8F match. The low nibble,
			// 2 here, is then appended to the label.
			if ((byte) 0x80 == (keyId & ~0x0F)) {
				s = PIVConstants.RetiredKeyMgtKeyLabel + (keyId & (byte) 0x0F);
			} else {
				s = "unknown";
			}
			break;
		}
		return s;
	}

	/**
	 * @param idAlgoMode the id
	 * @return the algo type
	 */
	public static KeyAlgoType getKeyAlgo(byte idAlgoMode) {
		KeyAlgoType cryptoAlgo;

		// Several algorithm modes share one algorithm type; getCardAlgo and getLength distinguish
		// them.
		switch (idAlgoMode) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x04:
			cryptoAlgo = KeyAlgoType.DES;
			break;
		case 0x06:
		case 0x07:
			cryptoAlgo = KeyAlgoType.RSA;
			break;
		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
		case 0x0C:
		case 0x0D:
			cryptoAlgo = KeyAlgoType.AES;
			break;
		case 0x14:
		case 0x0E:
		case 0x11:
			cryptoAlgo = KeyAlgoType.ECC;
			break;
		default:
			cryptoAlgo = KeyAlgoType.Unknown;
			break;
		}
		return cryptoAlgo;
	}

	/**
	 * @param TLV the TLV
	 * @return the value
	 */
	public static byte[] extractValue(byte[] TLV) {
		DataElementFactory factory = new UniversalDataElementFactory();
		// Parses one BER element starting at offset 0 and returns only its value bytes, dropping
		// tag and length.
		DataElement elt = factory.make(TLV, 0, TLV.length);
		byte[] value = elt.getBerValue();
		return value;
	}

	/**
	 * @param chv the CHV byte, its high nibble holds the format
	 * @return the PIN format
	 */
	public static PinFormat convertCHVFormat(byte chv) {
		// Only the high nibble counts: 0x25 gives 0x20, which is BCD. 0x00, 0x30 and any other
		// nibble give UTF8.
		byte tmp = (byte) (chv & 0xF0);
		PinFormat format;
		switch (tmp) {
		case 0x00:
			format = PinFormat.UTF8;
			break;
		case 0x10:
			format = PinFormat.ASCII_NUMERIC;
			break;
		case 0x20:
			format = PinFormat.BCD;
			break;
		case 0x30:
			format = PinFormat.UTF8;
			break;
		default:
			format = PinFormat.UTF8;
			break;
		}
		return format;
	}

}
