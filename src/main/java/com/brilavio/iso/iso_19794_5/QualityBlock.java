package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Quality score plus the vendor and identifier of the algorithm that produced it.
 */
public class QualityBlock implements IndentableDigest {

	private short mQualityAlgorithmIdentifier;
	private short mQualityAlgorithmVendor;
	private int mQualityScore;

	/**
	 * @param pData
	 *            {@link #set(byte[])}
	 */
	public QualityBlock(byte[] pData) {
		set(pData);
	}

	/**
	 * Accepts data in the form of a Quality Score followed by an Quality
	 * Algorithm. The Quality Algorithm contain an Algorithm Vendor Identifier
	 * and a Quality Algorithm Identifier
	 * 
	 * @param pData
	 *            5-byte quality block; other sizes are ignored
	 */
	public void set(byte[] pData) {
		// Blocks of any other length leave every field at its previous value, zero for a new
		// instance.
		if (pData.length == 5) {
			// The score byte is sign-extended, so a stored 200 reads as -56.
			mQualityScore = pData[0];

			// The buffer view starts at offset 1, but absolute getShort indexes count from the
			// array start, so index 1 reads bytes 1-2 and index 3 reads bytes 3-4.
			ByteBuffer lBuff = ByteBuffer.wrap(pData, 1, 4);
			lBuff.order(ByteOrder.BIG_ENDIAN);
			mQualityAlgorithmVendor = lBuff.getShort(1);
			mQualityAlgorithmIdentifier = lBuff.getShort(3);
		}
	}

	/**
	 * @return the qualityScore
	 */
	public int qualityScore() {
		return mQualityScore;
	}

	/**
	 * @return the qualityAlgorithmVendor
	 */
	public short qualityAlgorithmVendor() {
		return mQualityAlgorithmVendor;
	}

	/**
	 * @return the qualityAlgorithmIdentifier
	 */
	public short qualityAlgorithmIdentifier() {
		return mQualityAlgorithmIdentifier;
	}

	@Override
	public String digest(int Tab) {
		String lReturn = Utils.generateReturn(Tab);
		return "QualityBlock [" + lReturn 
				+ "Quality Score : "	+ mQualityScore + lReturn
				+ "Quality Algorithm Vendor : "	+ mQualityAlgorithmVendor + lReturn
				+ "QualityAlgorithmIdentifier : " + mQualityAlgorithmIdentifier + " ]";
	}
	
	/**
	 * Equivalent to {@link #digest(INCREMENTS)
	 */
	@Override
	public String toString() {
		return digest(INCREMENTS);
	}
	

}
