/*
 * Parses a version-1 face record, reading from offset 8 the record length and an unsigned
 * representation count, then that many representations back to back. Each representation is a
 * 20-byte facial-information block, its landmark points, a 12-byte image-information block and the
 * remaining image bytes. The parts are held in nested FacialRecordData objects, and digest renders
 * the whole tree one tab step deeper per level.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Version1 implements IndentableDigest {

	/**
	 * Inner holder for one representation's parsed parts; the Version1 constructor fills its
	 * public fields, and digest skips any that are null.
	 */
	public class FacialRecordData implements IndentableDigest {

		public FacialInformationV1 mFacialInformation;
		public LandmarkPoint[] mLandmarkPoints;
		public ImageInformationV1 mImageInformation;
		public byte[] mImageData;

		@Override
		public String digest(int Tab) {
			StringBuilder builder = new StringBuilder();

			String lReturn = Utils.generateReturn(Tab);
			builder.append("FacialRecordData [");

			if (mFacialInformation != null) {
				builder.append(lReturn);
				builder.append("Facial Information : ");
				builder.append(mFacialInformation.digest(Tab + INCREMENTS));
			}

			if (mLandmarkPoints != null && mLandmarkPoints.length != 0) {
				builder.append(lReturn);
				builder.append("Landmark Points : ");
				for (int i = 0; i < mLandmarkPoints.length; i++) {
					builder.append(mLandmarkPoints[i].digest(Tab + INCREMENTS));
					builder.append(lReturn + "INCREMENTS");
					builder.append("---");
				}
			}

			if (mImageInformation != null) {
				builder.append(lReturn);
				builder.append("Image Information : ");
				builder.append(mImageInformation.digest(Tab + INCREMENTS));
			}

			builder.append(" ]");
			return builder.toString();
		}

		/**
		 * Equivalent to {@link #digest(INCREMENTS)
		 */
		@Override
		public String toString() {
			return digest(INCREMENTS);
		}

	}

	final public int mLengthOfRecord;
	final public short mNumberOfRepresentation;
	
	public FacialRecordData[] mRecords;

	public Version1(byte[] pData) {
		ByteBuffer lBuff = ByteBuffer.wrap(pData, 8, pData.length - 8);
		lBuff.order(ByteOrder.BIG_ENDIAN);
		mLengthOfRecord = lBuff.getInt(); 
		mNumberOfRepresentation = lBuff.getShort();

		// Masking reads the count as unsigned, so 0 to 65535 representations.
		int lRepresentationCount = mNumberOfRepresentation & 0xFFFF;
		mRecords = new FacialRecordData[lRepresentationCount];		
		for (int lNbRep = 0 ; lNbRep < lRepresentationCount ; lNbRep++) {
			mRecords[lNbRep] = new FacialRecordData();

			// Facial information
			int lRecordStart = lBuff.position();
			// lRecordStart is an absolute index into pData, because the buffer keeps the whole
			// array as its index space; it is reread below to size the image data.
			byte[] block = new byte[20];
			lBuff.get(block);

			mRecords[lNbRep].mFacialInformation = new FacialInformationV1(block);

			// Landmark points
			mRecords[lNbRep].mLandmarkPoints = new LandmarkPoint[mRecords[lNbRep].mFacialInformation
					.numberOfLandmarkPoints()];
			block = new byte[8];
			// Each landmark reads the next 8 bytes into the reused scratch array, which
			// LandmarkPoint copies out of.
			for (int i = 0; i < mRecords[lNbRep].mLandmarkPoints.length; i++) {
				lBuff.get(block);

				mRecords[lNbRep].mLandmarkPoints[i] = new LandmarkPoint(block);
			}

			// Image Information
			block = new byte[12];
			lBuff.get(block);
			mRecords[lNbRep].mImageInformation = new ImageInformationV1(block);
			
			// Image Data
			mRecords[lNbRep].mImageData = new byte[lBuff.getInt(lRecordStart) - (lBuff.position() - lRecordStart)];
			// The array just sized holds the int at the representation's first four bytes minus
			// the bytes consumed since: 1000 with two landmarks leaves 1000 - (20 + 16 + 12) = 952
			// bytes. Reading it leaves the buffer at the next representation.
			lBuff.get(mRecords[lNbRep].mImageData);
		}
	}

	@Override
	public String digest(int Tab) {
		StringBuilder builder = new StringBuilder();
		String lReturn = Utils.generateReturn(Tab);
		builder.append("Version1 [");
		builder.append(lReturn);
		builder.append("Length of Record : ");
		builder.append(mLengthOfRecord);
		builder.append(lReturn);
		builder.append("Number of Representation : ");
		builder.append(mNumberOfRepresentation);
		if (mRecords != null) {
			builder.append(lReturn);
			builder.append("Data Records :");
			// Each representation is digested one INCREMENTS step deeper than this header's tab.
			for (FacialRecordData frd : mRecords) {
				builder.append(lReturn);
				builder.append(frd.digest(Tab+INCREMENTS));
			}
		}

		builder.append(" ]");
		return builder.toString();
	}

	/**
	 * Equivalent to {@link #digest(INCREMENTS)
	 */
	@Override
	public String toString() {
		return digest(INCREMENTS);
	}

}
