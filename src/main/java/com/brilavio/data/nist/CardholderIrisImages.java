/*
 * Wraps the iris container: parse only unwraps the bytes and builds its template, which the
 * constructor then passes to setTemplate; no element is copied into fields.
 */
package com.brilavio.data.nist;

public class CardholderIrisImages extends PIVContainer {
	private CardholderIrisImagesTemplate cardholderIrisImages;
	
	public CardholderIrisImages(byte[] bData) {
		parse(bData);
		setTemplate(cardholderIrisImages);
		
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		cardholderIrisImages = new CardholderIrisImagesTemplate(data, 0, data.length);
	}

	
	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

}
