/*
 * Wraps the fingerprint container: parse only unwraps the bytes and builds its template, which the
 * constructor then passes to setTemplate; no element is copied into fields.
 */
package com.brilavio.data.nist;

public class CardholderFingerprints extends PIVContainer {
	private CardholderfingerprintsTemplate cardholderFingerprint;
	
	public CardholderFingerprints(byte[] bData) {
		parse(bData);
		setTemplate(cardholderFingerprint);
		
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		cardholderFingerprint = new CardholderfingerprintsTemplate(data, 0, data.length);
	}

	
	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

}
