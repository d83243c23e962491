/*
 * Decodes a 12-byte version-1 image-information block into the fields shared through
 * AbstractImageInformation, plus a source type. It also renders those fields as an indented text
 * digest. The constructor reads the block in big-endian order and maps the last byte it reads
 * through SourceType.fromByte. digest turns the stored codes into text through the parent's lookup
 * tables.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageInformationV1 extends AbstractImageInformation {

	public enum SourceType {
		UNSPECIFIED("Unspecified"),
		STATIC_UNKNOWN("Static photograph from an unkown source"),
		STATIC_DIGITAL("Static photograph from a digital still-image camera"),
		STATIC_SCANNER("Static photograph from a scanner"),
		VIDEO_UNKOWN("Single video frame from an unkown source"),
		VIDEO_ANALOG("Single video frame from an analogue video camera"),
		VIDEO_DIGITAL("Single video frame from a digital video camera"),
		UNKOWN("Unkown");

		String mText;
		
		SourceType(String pOutput){
			mText = pOutput;
		}

		/**
		 * @return the output
		 */
		@Override
		public String toString() {
			return mText;
		}
		
		/**
		 * Maps codes 0 to 7 onto the constants in declaration order, so 4 gives VIDEO_UNKOWN; any
		 * other byte, including negative ones, returns null.
		 */
		public static SourceType fromByte(byte pByteCode){
			SourceType type;
			switch (pByteCode) {
				case 0:  type = UNSPECIFIED;
				         break;
				case 1:  type = STATIC_UNKNOWN;
		                 break;
				case 2:  type = STATIC_DIGITAL;
		                 break;
				case 3:  type = STATIC_SCANNER;
                         break;
				case 4:  type = VIDEO_UNKOWN;
		                 break;
				case 5:  type = VIDEO_ANALOG;
		                 break;
				case 6:  type = VIDEO_DIGITAL;
		                 break;
				case 7:  type = UNKOWN;
		                 break;
				default : type = null;
						  break;
			}
			return type;
		}

	}
	
	SourceType mSourceType;

	public ImageInformationV1(byte[] pImageInformationBlock) {
		super();
		// Only a block of exactly 12 bytes is accepted; any other length throws before a field is
		// set.
		if (pImageInformationBlock.length != 12) {
			throw new IllegalArgumentException();
		}

		ByteBuffer lBuff = ByteBuffer.wrap(pImageInformationBlock);
		lBuff.order(ByteOrder.BIG_ENDIAN);
		mFaceImageType = lBuff.get();
		mImageDataType = lBuff.get();
		// Layout read here: byte 0 is the face image type, byte 1 the image data type, bytes 2-3
		// the width and bytes 4-5 the height (signed big-endian shorts), byte 6 the color space
		// and byte 7 the source code.
		mWidth = lBuff.getShort();
		mHeight = lBuff.getShort();
		mImageColorSpace = lBuff.get();
		mSourceType = SourceType.fromByte(lBuff.get());
	}

	@Override
	public String digest(int tab) {
		String lReturn = Utils.generateReturn(tab);
		return "v0.1.0 [" + lReturn + "Face Image Type : "
				+ FACE_IMAGE_TYPE_STRING.get(mFaceImageType) + lReturn
				+ "Image Data Type : "
				+ IMAGE_DATA_TYPE_STRING.get(mImageDataType) + lReturn
				+ "Width : " + mWidth + lReturn + "Height : " + mHeight
				+ lReturn + "Color Space : "
				+ IMAGE_COLOR_SPACE_STRING.get(mImageColorSpace) + lReturn
				+ "Source Type : " + mSourceType.toString() + " ]";
	}

}
