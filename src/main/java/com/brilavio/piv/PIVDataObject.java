/*
 * Models one PIV data object, built from a 9-byte descriptor holding a three-byte id, a two-byte
 * size and four access condition bytes. The id selects a display name at construction and later
 * decides, in setValue, which container parser gets the raw value. getX509Certificate reads that
 * parsed container back, so it returns null until setValue has stored one.
 */
package com.brilavio.piv;

import com.brilavio.data.nist.CHUID;
import com.brilavio.data.nist.CardCapability;
import com.brilavio.data.nist.CardholderFacialImage;
import com.brilavio.data.nist.Certificate;
import com.brilavio.data.nist.DiscoveryObject;
import com.brilavio.data.nist.PIVContainer;
import com.brilavio.data.nist.PrintedInformation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class PIVDataObject {

	private byte[] id;
	private String name;
	private short size;
	private PIVAccesConditions ac;
	private PIVContainer pivContainer;

	/**
	 * @param dataOjectInfo
	 *            the 3-byte id, the 2-byte size and the four access condition
	 *            bytes
	 */
	public PIVDataObject(byte[] dataOjectInfo) {
		// id is allocated before reading; if the input runs out, the IOException is printed, the
		// constructor returns normally, unread id bytes stay zero and name stays null.
		this.id = new byte[3];
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					dataOjectInfo));
			this.id[0] = dis.readByte();
			this.id[1] = dis.readByte();
			this.id[2] = dis.readByte();
			// readShort is big-endian and signed: bytes 0x01 0x20 give 288, and values above
			// 0x7FFF come out negative.
			this.size = dis.readShort();
			// Java evaluates arguments left to right, so the four bytes reach the constructor in
			// stream order.
			this.ac = new PIVAccesConditions(dis.readByte(), dis.readByte(),
					dis.readByte(), dis.readByte());
			this.pivContainer = null;
			initName();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initName() {
		// Ids are compared by content; an id matching no constant, such as
		// RetiredCertificateForKeyManagementId, gets "unkown".
		if (Arrays.equals(id, PIVConstants.CardCapatibilitiesId))
			this.name = PIVConstants.CardCapatiblitiesLabel;
		else if (Arrays.equals(id, PIVConstants.CHUIDId))
			this.name = PIVConstants.CHUIDLabel;
		else if (Arrays.equals(id, PIVConstants.CertificateForPIVAuthenticationId))
			this.name = PIVConstants.CertificateForPIVAuthenticationLabel;
		else if (Arrays.equals(id, PIVConstants.CardHolderFingerprintsId))
			this.name = PIVConstants.CardHolderFingerprintsLabel;
		else if (Arrays.equals(id, PIVConstants.SecurityObjectId))
			this.name = PIVConstants.SecurityObjectLabel;
		else if (Arrays.equals(id, PIVConstants.CardHolderFacialImageId))
			this.name = PIVConstants.CardHolderFacialImageLabel;
		else if (Arrays.equals(id, PIVConstants.PrintedInfoId))
			this.name = PIVConstants.PrintedInfoLabel;
		else if (Arrays.equals(id, PIVConstants.CertificateForDSId))
			this.name = PIVConstants.CertificateForDSLabel;
		else if (Arrays.equals(id, PIVConstants.CertificateForKeyManagementId))
			this.name = PIVConstants.CertificateForKeyManagementLabel;
		else if (Arrays.equals(id, PIVConstants.CertificateForCardAuthenticationId))
			this.name = PIVConstants.CertificateForCardAuthenticationLabel;
		else if (Arrays.equals(id, PIVConstants.PIVDiscoveryObjectId))
			this.name = PIVConstants.PIVDiscoveryObjectLabel;
		else
			this.name = "unkown";
	}

	/**
	 * Fingerprints and security object values are not parsed.
	 * 
	 * @param value
	 *            the raw container value
	 */
	public void setValue(byte[] value) {
		// The four certificate ids are tested first. For fingerprints, the security object and
		// unmatched ids, no branch assigns, so pivContainer keeps its previous value.
		if (isCertificateDataObject())
			this.pivContainer = new Certificate(value);
		else if (Arrays.equals(id, PIVConstants.CardCapatibilitiesId))
			this.pivContainer = new CardCapability(value);
		else if (Arrays.equals(id, PIVConstants.CHUIDId))
			this.pivContainer = new CHUID(value);
		else if (!Arrays.equals(id, PIVConstants.CardHolderFingerprintsId)
				&& !Arrays.equals(id, PIVConstants.SecurityObjectId)) {
			if (Arrays.equals(id, PIVConstants.CardHolderFacialImageId))
				this.pivContainer = new CardholderFacialImage(value);
			else if (Arrays.equals(id, PIVConstants.PrintedInfoId))
				this.pivContainer = new PrintedInformation(value);
			else if (Arrays.equals(id, PIVConstants.PIVDiscoveryObjectId))
				this.pivContainer = new DiscoveryObject(value);
		}
	}

	public String getName() {
		return this.name;
	}

	public byte[] getId() {
		// A copy is returned so callers cannot alter the id that name and parser selection depend
		// on.
		return this.id.clone();
	}

	public boolean isCertificateDataObject() {
		if (id != null) {
			if (Arrays.equals(id, PIVConstants.CertificateForPIVAuthenticationId)
					|| Arrays.equals(id, PIVConstants.CertificateForDSId)
					|| Arrays.equals(id, PIVConstants.CertificateForKeyManagementId)
					|| Arrays.equals(id, PIVConstants.CertificateForCardAuthenticationId))
				return true;
		}
		return false;
	}

	/**
	 * Returns null until setValue has stored a container.
	 */
	public X509Certificate getX509Certificate() {
		if (this.pivContainer != null)
			return ((Certificate) this.pivContainer).getX509Certificate();
		return null;
	}
	
}
