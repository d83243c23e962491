/*
 * Extracts the facial image from its container. The template's image element holds a header of
 * CBEFF_HEADER_LENGTH bytes followed by an image record, which parse slices out and hands to
 * ISO19794_5. The getters read the image through that parser, so they rely on parse having
 * succeeded in the constructor.
 */
package com.brilavio.data.nist;

import com.brilavio.icc.asn1.type.BerTag;
import com.brilavio.iso.iso_19794_5.ISO19794_5;
import com.brilavio.utils.Base64;
import com.brilavio.utils.HexUtils;

import java.util.Arrays;

public class CardholderFacialImage extends PIVContainer {
	private CardholderFacialImageTemplate cardholderFacialImage;
	private ISO19794_5 isoParser;
	/**
	 * Fixed number of bytes skipped at the start of the image element before the record begins.
	 */
	public static final int CBEFF_HEADER_LENGTH = 88;
	
	
	
	
	public CardholderFacialImage(byte[] bData) {
		parse(bData);
		setTemplate(cardholderFacialImage);
		
	}

	void parse(byte[] bData) {
		byte[] data = unwrap(bData);
		cardholderFacialImage = new CardholderFacialImageTemplate(data, 0, data.length);
		final BerTag imageforVisualVerificationTag = new BerTag(CardholderFacialImageTemplate.ImageforVisualVerificationTagValue);
	    byte[] rawTagValue = cardholderFacialImage.getMandatoryElement(imageforVisualVerificationTag).getBerValue();
	    // skip the header; bytes 2..5 give the length of the image record that follows it,
	    // which cannot extend past the end of the tag value
	    int recordLength = HexUtils.byte2int(Arrays.copyOfRange(rawTagValue, 2, 6));
	    if (recordLength < 0) {
	    	throw new IllegalArgumentException("Invalid facial image record length: " + recordLength);
	    }
	    // Clamp trace: with a 1000-byte element and a stated length of 500, the record ends at 88
	    // + min(500, 912) = 588. A stated length of 2000 is cut to 912, so the record ends at
	    // 1000.
	    int recordEnd = CBEFF_HEADER_LENGTH + Math.min(recordLength, Math.max(rawTagValue.length - CBEFF_HEADER_LENGTH, 0));
	    byte[] imageData = Arrays.copyOfRange(rawTagValue, CBEFF_HEADER_LENGTH, recordEnd);
	    isoParser = new ISO19794_5(imageData);	  	

	}

	/**
	 * Returns the image at index 0 of the parsed record; getBase64FacialImage encodes this same
	 * array again on each call.
	 */
	public byte[] getRawFacialImage() {
		return isoParser.getImageData(0);
	}	

	public String getBase64FacialImage() {
		return Base64.getEncoder().encodeToString(getRawFacialImage());
	}
	
	@Override
	public String getContainerClassName() {
		return this.getClass().getSimpleName();
	}

}
