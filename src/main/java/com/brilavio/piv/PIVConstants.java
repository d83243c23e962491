/*
 * Shared PIV definitions: display labels paired with three-byte data object ids, key reference
 * bytes with their labels, credential ids, and offsets, masks and sizes for reading fixed-size key
 * and container records. PIVDataObject compares its id against the id arrays to pick a name and a
 * parser, PIVKeyFactory reads key records through the index constants, and PIVUtils switches on
 * the key reference bytes to choose labels. Several fields are static but not final, so any code
 * can reassign them and every later reader sees the new value.
 */
package com.brilavio.piv;

public class PIVConstants {

	// ==============================================================
	// PIV extensions definitions
	// ==============================================================

	public static final String version235 = "2.35";
	public static final String version234 = "2.34";
	/**
	 * These two hex strings are the first two bytes shared by every id array below except
	 * PIVDiscoveryObjectId.
	 */
	public static final String CONTAINER_ID_BYTE1 = "5F";
	public static final String CONTAINER_ID_BYTE2 = "C1";
	public static final String CHUIDLabel = "Card Holder Unique Identifier (CHUID)";
	public static final String PrintedInfoLabel = "Printed Information";
	public static final String CardHolderFacialImageLabel = "Card Holder Facial Image";
	public static final String CardHolderFingerprintsLabel = "Card Holder Fingerprints";
	public static final String SecurityObjectLabel = "Security Object";
	public static final String CardCapatiblitiesLabel = "Card Capabilities";
	public static final String CertificateForKeyManagementLabel = "X.509 Certificate for Key Management";
	public static final String CertificateForDSLabel = "X.509 Certificate for Digital Signature";
	public static final String CertificateForCardAuthenticationLabel = "X.509 Certificate for Card Authentication";
	public static final String CertificateForPIVAuthenticationLabel = "X.509 Certificate for PIV Authentication";
	public static final String PIVDiscoveryObjectLabel = "PIV Discovery Object";
	public static final int ChvContainerSizePIV234 = 21;
	/**
	 * The 2.35 size is the 2.34 size plus two bytes, 23 in all.
	 */
	public static final int ChvContainerSizePIV235 = 21 + 2;
	public static final short CARD_AUTHENTICATE_KEY_ID = 0x0500;
	public static final short PIV_ATUHENTICATE_KEY_ID = 0x0101;
	public static final short DIGITAL_SIGNATURE_KEY_ID = 0x0100;
	public static final short KEY_MANAGEMENT_KEY_ID = 0x0102;
	public static final short KeyManagementXKeyID = 0x1000;
	/**
	 * Key reference bytes that PIVUtils.getKeyFonction switches on to choose the labels defined
	 * just below.
	 */
	public static final byte CardAuthKeyId = (byte) 0x9E;
	/**
	 * 0x82 lies in the 0x80 to 0x8F range that getKeyFonction's default branch labels as retired
	 * key management keys.
	 */
	public static final byte RetiredKeyMgtKeyId = (byte) 0x82;
	public static final byte KeyMgtKeyId = (byte) 0x9D;
	public static final byte DSKeyId = (byte) 0x9C;
	public static final byte AuthKeyId = (byte) 0x9A;
	public static final String AuthKeyLabel = "Key for PIV Authentication";
	public static final String DSKeyLabel = "Key for Digital Signature";
	public static final String KeyMgtKeyLabel = "Key for Key Management";
	public static final String CardAuthKeyLabel = "Key for Card Authentication";
	/**
	 * The trailing space separates the label from the low nibble that getKeyFonction appends,
	 * giving "Key for Key Management 2" for 0x82.
	 */
	public static final String RetiredKeyMgtKeyLabel = "Key for Key Management ";
	/**
	 * These equal the ids PIVUtils.pinRoleId returns for GLOBAL_PIN, GLOBAL_PUK and GLOBAL_SO_PIN.
	 */
	public static final byte PIN_ID = 0x00;
	public static final byte PUK_ID = 0x01;
	public static final byte SO_PIN_ID = 0x02;
	public static final byte CARD_AUTHENTICATE_SC_KEY_ID = (byte) 0x9E;
	/**
	 * Each certificate id here equals the third byte of the matching id array below, for example
	 * 0x0A and CertificateForDSId.
	 */
	public static final byte CARD_AUTHENTICATE_CERTIFICATE_ID = 0x01;
	public static final byte PIV_AUTHENTICATE_KEY_SC_ID = (byte) 0x9A;
	public static final byte PIV_AUTHENTICATE_CERTIFICATE_SC_ID = 0x05;
	public static final byte DIGITAL_SIGNATURE_KEY_SC_ID = (byte) 0x9C;
	public static final byte DIGITAL_SIGNATURE_CERTIFICATE_ID = 0x0A;
	public static final byte KEY_MANAGEMENT_KEY_SC_ID = (byte) 0x9D;
	public static final byte KEY_MANAGEMENT_CERTIFICATE_ID = 0x0B;
	public static final byte KEY_MANAGEMENT_XKEYS_SC_ID = (byte) 0x81;
	/**
	 * 0x80 is the bit pinRoleId sets for local roles: LOCAL_PUK is 0x81, which is LOCAL | PUK_ID.
	 */
	public static final byte LOCAL = (byte) 0x80;
	public static final String PIV_AUTHENTICATE_PRIVATE_KEY_LABEL = "Private Key for PIV Authentication";
	public static final String PIV_AUTHENTICATE_PUBLIC_KEY_LABEL = "X.509 Certificate for PIV Authentication";
	/**
	 * Two-digit hex text forms of the certificate id bytes above.
	 */
	public static final String PIV_AUTHENTICATE_PUBLIC_CERTIFICATE_SC_STRING = "05";
	public static final String DIGITAL_SIGNATURE_PUBLIC_CERTIFICATE_SC_STRING = "0A";
	public static final String DIGITAL_SIGNATURE_PUBLIC_KEY_LABEL = "X.509 Certificate for Digital Signature";
	public static final String DIGITAL_SIGNATURE_PRIVATE_KEY_LABEL = "Private Key for Digital Signature";
	public static final String KEY_MANAGEMENT_PRIVATE_KEY_LABEL = "Private Key for Key Management";
	public static final String KEY_MANAGEMENT_PUBLIC_CERTIFICATE_SC_STRING = "0B";
	/**
	 * Same text as RetiredKeyMgtKeyLabel, trailing space included.
	 */
	public static final String KEY_MANAGEMENT_XPRIVATE_KEY_LABEL = "Private Key for Key Management ";
	public static final String KEY_MANGEMENT_PUBLIC_KEY_LABEL = "X.509 Certificate for Key Management";
	public static final String KEY_MANAGEMENT_XPUBLIC_KEY_LABEL = "RetiredX.509 Certificatey for Key Management";
	/**
	 * 0x14 is 20.
	 */
	public static final byte NbMaxRetieredCertificate = 0x14;
	/**
	 * These four values range from 0 to 3 and equal the ordinals of ACR_CHV, so an extracted field
	 * can index ACR_CHV.values().
	 */
	public static byte ACR_CLEAR = 0x00;
	public static byte ACR_ANY_SM = 0x01;
	public static byte ACR_NOT_AUTHORIZED = 0x02;
	public static byte ACR_RFU = 0x03;
	/**
	 * Each mask isolates one two-bit field and the matching shift moves it down to bits 0 and 1,
	 * as (b & MASK) >> SHIFT. For b = 0x1D the reset field is 0x10 >> 4 = 1, the change field is
	 * 0x0C >> 2 = 3 and the verify field is 0x01.
	 */
	public static byte ACR_RESET_MASK = 0x30;
	public static byte ACR_CHANGE_MASK = 0x0C;
	public static byte ACR_VERIFY_MASK = 0x03;
	public static byte ACR_RESET_SHIFT = 0x04;
	public static byte ACR_CHANGE_SHIFT = 0x02;
	public static byte ACR_VERIFY_SHIFT = 0x00;
	/**
	 * final fixes only the array references, and the contents stay writable; PIVDataObject matches
	 * ids by content with Arrays.equals, so altering an element changes which objects match.
	 */
	public static final byte[] CardCapatibilitiesId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x07 };
	public static final byte[] CHUIDId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x02 };
	public static final byte[] CertificateForPIVAuthenticationId = new byte[] { (byte) 0x5F, (byte) 0xC1,
			(byte) 0x05 };
	public static final byte[] CardHolderFingerprintsId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x03 };
	public static final byte[] SecurityObjectId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x06 };
	public static final byte[] CardHolderFacialImageId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x08 };
	public static final byte[] PrintedInfoId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x09 };
	public static final byte[] CertificateForDSId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x0A };
	public static final byte[] CertificateForKeyManagementId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x0B };
	public static final byte[] CertificateForCardAuthenticationId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x01 };
	/**
	 * This id does not share the 5F C1 prefix.
	 */
	public static final byte[] PIVDiscoveryObjectId = new byte[] { (byte) 0x00, (byte) 0x7E, (byte) 0x00 };
	/**
	 * No label exists for this id, and PIVDataObject.initName does not test it, so such an object
	 * is named "unkown".
	 */
	public static final byte[] RetiredCertificateForKeyManagementId = new byte[] { (byte) 0x5F, (byte) 0xC1, (byte) 0x0C };
	
	public static final String CARD_AUTHENTICATE_PUBLIC_CERTIFICATE_SC_STRING = "01";
	public static final String CARD_AUTHENTICATE_PRIVATE_KEY_LABEL = "Private Key for Card Authentication";
	public static final String CARD_AUTHENTICATE_PUBLIC_KEY_LABEL = "X.509 Certificate for Card Authentication";
	public static final String CARD_AUTHENTICATE_CERTIFICATE_LABEL = "Public Key for Card Authentication";
	
	public static final String KEY_MANAGEMENT_CERTIFICATE_LABEL = "Public Key for Key Management";
	public static final String KEY_MANAGEMENT_XCERTIFICATE_LABEL = "Public Key for Key Management ";
	
	public static final String DIGITAL_SIGNATURE_CERTIFICATE_LABEL = "Public Key for Digital Signature";
	public static final String PIV_AUTHENTICATE_CERTIFICATE_LABEL = "Public Key for PIV Authentication";
	
	/**
	 * Byte offsets into one 12-byte key record; PIVKeyFactory reads the algorithm byte at offset 1
	 * and the usability bit at offset 7. Each high byte comes before its low byte.
	 */
	public static byte KeyIdIndex = 0x00;
	public static byte KeyAlgoTypeIndex = 0x01;
	public static byte KeyRoleIndex = 0x02;
	public static byte KeyUsageLimitHigthIndex = 0x03;
	public static byte KeyUsageLimitLowIndex = 0x04;
	public static byte KeyUsageCounterHigthIndex = 0x05;
	public static byte KeyUsageCounterLowIndex = 0x06;
	public static byte TransportKeyAlgoKeyUsage = 0x07;
	/**
	 * Offsets 8 to 11 hold the four access condition bytes in the order the PIVAccesConditions
	 * constructors take them.
	 */
	public static byte ACGeneralAuth = 0x08;
	public static byte ACGeneratePut = 0x09;
	public static byte ACGeneralAuthCTL = 0x0A;
	public static byte ACGeneratePutCTL = 0x0B;
	/**
	 * Bit 0 of the byte at offset 7; PIVKeyFactory.getInstance returns null when it is clear.
	 */
	public static byte KeyUsableMask = 0x01;
	/**
	 * 12 bytes per key record, one for each offset 0 to 11 above; getInstances divides the
	 * container value by this size.
	 */
	public static int KEY_CONTAINER_SIZE = 12;
	public static int KEY_CONTAINER_DATA_LENGTH_BYTE = 1;
	/**
	 * 9 bytes per data object descriptor, as PIVDataObject reads them: 3 id bytes, 2 size bytes
	 * and 4 access condition bytes.
	 */
	public static int CONTAINER_SIZE = 9;
	public static int CONTAINER_DATA_LENGTH_BYTE = 2;

	/**
	 * Produced by PIVUtils.getRole.
	 */
	public static enum KeyRole {
		NO_ROLE, ADMIN, MUTUAL_AUTH, OPACITY
	};

	/**
	 * Mapped to card ids by PIVUtils.pinRoleId.
	 */
	public static enum CredentialRole {
		LOCAL_PIN, LOCAL_PUK, LOCAL_SO_PIN, GLOBAL_PIN, GLOBAL_PUK, GLOBAL_SO_PIN
	};

	public static enum ACR_CHV {
		CLEAR, ANY_SM, NOT_AUTHORIZED, RFU
	};
}
