/*
 * Parses a version-3 representation header that starts at a given offset in a larger byte array.
 * It reads fixed device fields, a counted run of 5-byte quality blocks, a 17-byte
 * facial-information block, as many 8-byte landmark points as that block reports, and an 11-byte
 * image-information block. One big-endian buffer is read in that order, because each part starts
 * where the previous one ended. headerSize records where reading stopped.
 */
package com.brilavio.iso.iso_19794_5;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RepresentationHeaderV3 {
	
	int mRepresentationLength;  
	byte[] mDateTime;
	byte mCaptureDeviceTechnologyIdentifier;
	short mCaptureDeviceVendorIdentifier;
	short mCaptureDeviceTypeIdentifier;
	int mNumberOfQualityBlocks;
	QualityBlock[] mQualityBlocks;
	FacialInformationV3 mFacialInformations;
	LandmarkPoint[] mLandMarkPoints;
	ImageInformationV3 mImageInformation;
	
	/**
	 * Hint to the index of the image
	 */
	int headerSize;
	
	public RepresentationHeaderV3(byte[] pData, int pStartIndex) {
		super();

		// The buffer keeps the whole array as its index space with its position at pStartIndex, so
		// position() stays an absolute offset into pData. An array that is too short makes a later
		// read throw BufferUnderflowException.
		ByteBuffer lBuff = ByteBuffer.wrap(pData, pStartIndex, pData.length - pStartIndex);
		lBuff.order(ByteOrder.BIG_ENDIAN);
		mRepresentationLength = lBuff.getInt();
		mDateTime = new byte[9];
		lBuff.get(mDateTime);
		mCaptureDeviceTechnologyIdentifier = lBuff.get();
		mCaptureDeviceVendorIdentifier = lBuff.getShort();
		mCaptureDeviceTypeIdentifier = lBuff.getShort();
		// Masking reads the count byte as unsigned, giving 0 to 255 blocks instead of a negative
		// array size for bytes above 127.
		mNumberOfQualityBlocks = lBuff.get() & 0xFF;
		mQualityBlocks = new QualityBlock[mNumberOfQualityBlocks];
		
		int i;
		// One scratch array serves every block, because QualityBlock and LandmarkPoint copy their
		// values out when constructed.
		byte[] block = new byte[5];
		for (i = 0; i < mNumberOfQualityBlocks; i++) {
			lBuff.get(block);
			mQualityBlocks[i] = new QualityBlock(block);
		}
		
		block = new byte[17];
		lBuff.get(block);
		mFacialInformations = new FacialInformationV3(block);
		
		mLandMarkPoints = new LandmarkPoint[mFacialInformations.numberOfLandmarkPoints()];
		block = new byte[8];
		for (i = 0; i < mFacialInformations.numberOfLandmarkPoints(); i++) {
			lBuff.get(block);
			mLandMarkPoints[i] = new LandmarkPoint(block);
		}
		
		block = new byte[11];
		lBuff.get(block);
		mImageInformation = new ImageInformationV3(block);
		
		// Example: with pStartIndex 17, no quality blocks and no landmarks, the reads take
		// 4+9+1+2+2+1+17+11 = 47 bytes, so headerSize is 17+47 = 64, an absolute index rather than
		// a length.
		headerSize = lBuff.position();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RepresentationHeader [mRepresentationLength=");
		builder.append(mRepresentationLength);
		builder.append(", ");
		if (mDateTime != null) {
			builder.append("mDateTime=");
			builder.append(Arrays.toString(mDateTime));
			builder.append(", ");
		}
		builder.append("mCaptureDeviceTechnologyIdentifier=");
		builder.append(mCaptureDeviceTechnologyIdentifier);
		builder.append(", mCaptureDeviceVendorIdentifier=");
		builder.append(mCaptureDeviceVendorIdentifier);
		builder.append(", mCaptureDeviceTypeIdentifier=");
		builder.append(mCaptureDeviceTypeIdentifier);
		builder.append(", mNumberOfQualityBlocks=");
		builder.append(mNumberOfQualityBlocks);
		builder.append(", ");
		if (mQualityBlocks != null) {
			builder.append("mQualityBlocks=");
			builder.append(Arrays.toString(mQualityBlocks));
			builder.append(", ");
		}
		if (mFacialInformations != null) {
			builder.append("mFacialInformations=");
			builder.append(mFacialInformations);
			builder.append(", ");
		}
		if (mLandMarkPoints != null) {
			builder.append("mLandMarkPoints=");
			builder.append(Arrays.toString(mLandMarkPoints));
			builder.append(", ");
		}
		if (mImageInformation != null) {
			builder.append("mImageInformation=");
			builder.append(mImageInformation);
			builder.append(", ");
		}
		builder.append("headerSize=");
		builder.append(headerSize);
		builder.append("]");
		return builder.toString();
	}
	
}
