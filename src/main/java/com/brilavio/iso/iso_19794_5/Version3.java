package com.brilavio.iso.iso_19794_5;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Version 3 face record: the general header fields read here start at offset 8, and the representation header
 * follows at offset 17.
 */
public class Version3 {
	
	public RepresentationHeaderV3 mRepresentationHeader;
	
	public final int mLengthOfRecord;
	public final short mNumberOfRepresentation;
	public final short TemporalSemantics;

	public byte[] mImageData; 
	
	public Version3(byte[] pData) {
		
		// The header fields occupy 4+2+1+2 = 9 bytes from offset 8, ending where the
		// representation header begins.
		ByteBuffer lBuff = ByteBuffer.wrap(pData, 8, 9);
		lBuff.order(ByteOrder.BIG_ENDIAN);
		mLengthOfRecord = lBuff.getInt();
		mNumberOfRepresentation = lBuff.getShort();
		// One byte between the representation count and the temporal semantics is skipped.
		lBuff.get();
		TemporalSemantics = lBuff.getShort();
		
		// The offset 9+8 = 17 is used as given; the 9 header bytes read here end just before it.
		mRepresentationHeader = new RepresentationHeaderV3(pData, 9+8);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Version3 [");
		if (mRepresentationHeader != null) {
			builder.append("mRepresentationHeader=");
			builder.append(mRepresentationHeader);
			builder.append(", ");
		}
		builder.append("mLengthOfRecord=");
		builder.append(mLengthOfRecord);
		builder.append(", mNumberOfRepresentation=");
		builder.append(mNumberOfRepresentation);
		builder.append(", TemporalSemantics=");
		builder.append(TemporalSemantics);
		builder.append(", ");
		if (mImageData != null) {
			builder.append("mImageData=");
			builder.append(Arrays.toString(mImageData));
		}
		builder.append("]");
		return builder.toString();
	}
	
}
