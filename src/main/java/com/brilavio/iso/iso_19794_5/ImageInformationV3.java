/*
 * Decodes an 11-byte version-3 image-information block into the parent's fields plus spatial
 * sampling, post-acquisition processing and cross reference, and lists them all in digest. The
 * eight big-endian reads use up exactly the 11 bytes the constructor demands.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageInformationV3 extends AbstractImageInformation {

	private byte mSpatialSampling;
	private short mPostAcquisitionProcessing;
	private byte mCrossReference;

	public ImageInformationV3(byte[] pImageInformationBlock) {
		super();
		if (pImageInformationBlock.length != 11) {
			throw new IllegalArgumentException();
		}
		ByteBuffer lBuff = ByteBuffer.wrap(pImageInformationBlock);
		lBuff.order(ByteOrder.BIG_ENDIAN);
		mFaceImageType = lBuff.get();
		mImageDataType = lBuff.get();
		mWidth = lBuff.getShort();
		mHeight = lBuff.getShort();
		// Unlike version 1, the color space comes last, at byte 10, after spatial sampling (byte
		// 6), post-acquisition processing (bytes 7-8) and cross reference (byte 9).
		mSpatialSampling = lBuff.get();
		mPostAcquisitionProcessing = lBuff.getShort();
		mCrossReference = lBuff.get();
		mImageColorSpace = lBuff.get();
	}

	@Override
	public String digest(int tab) {
		String lReturn = Utils.generateReturn(tab);
		return "v0.1.0 [" + lReturn + "Face Image Type : "
				+ FACE_IMAGE_TYPE_STRING.get(mFaceImageType) + lReturn
				+ "Image Data Type : "
				+ IMAGE_DATA_TYPE_STRING.get(mImageDataType) + lReturn
				+ "Width : " + mWidth + lReturn + "Height : " + mHeight
				+ lReturn + "Spatial Sampling :" + mSpatialSampling + lReturn
				+ "Post Acquisition Processing :" + mPostAcquisitionProcessing + lReturn
				+ "Cross Reference :" + mCrossReference + lReturn
				+ "Color Space : "
				+ IMAGE_COLOR_SPACE_STRING.get(mImageColorSpace) + " ]";
	}

}
