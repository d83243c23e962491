/*
 * Holds the image-level header values of a face record: face image type, image data type, width,
 * height and colour space, none of them assigned in this class itself. Three static unmodifiable
 * maps turn the raw type and colour-space bytes into labels. toString renders through the
 * subclass's digest at indent 4.
 */
package com.brilavio.iso.iso_19794_5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractImageInformation implements IndentableDigest {
		
	public static final Map<Byte, String> FACE_IMAGE_TYPE_STRING;
	public static final Map<Byte, String> IMAGE_DATA_TYPE_STRING;
	public static final Map<Byte, String> IMAGE_COLOR_SPACE_STRING;

	protected byte mFaceImageType;
	protected byte mImageDataType;
	protected int  mWidth;
	protected int  mHeight;
	protected byte mImageColorSpace;	
	
	
	static {
		
		// Same reuse pattern as the other tables: each finished HashMap is wrapped before the
		// variable gets a new one, and lookups need a Byte key.
		Map<Byte, String> _mAux = new HashMap<Byte, String>();
		_mAux.put((byte) 0, "Basic");
		_mAux.put((byte) 1, "Full Frontal");
		_mAux.put((byte) 2, "Token");
		_mAux.put((byte) 3, "Post-processed Frontal");
		// -128, -127 and -126 are the signed forms of 0x80, 0x81 and 0x82, so these keys match raw
		// bytes that have the high bit set.
		_mAux.put((byte) -128, "Basic 3D");
		_mAux.put((byte) -127, "Full Frontal 3D");
		_mAux.put((byte) -126, "Token Frontal 3D");
		FACE_IMAGE_TYPE_STRING = Collections.unmodifiableMap(_mAux);
		
		_mAux = new HashMap<Byte, String>();
		_mAux.put((byte) 0 , "JPEG");
		_mAux.put((byte) 1 , "JPEG2000 Lossy");
		_mAux.put((byte) 2 , "JPEG2000 Lossless");
		_mAux.put((byte) 3 , "PNG"); 
		
		IMAGE_DATA_TYPE_STRING = Collections.unmodifiableMap(_mAux);
		
		_mAux = new HashMap<Byte, String>();
		_mAux.put((byte) 0 , "Unspecified"); 
		_mAux.put((byte) 1 , "24 bit RGB"); 
		_mAux.put((byte) 2 , "YUV422");
		_mAux.put((byte) 3 , "8 bit greyscale");
		_mAux.put((byte) 4 , "48 bit RGB");
		_mAux.put((byte) 5 , "16 bit Greyscale");
		_mAux.put((byte) 6 , "Other");
		
		IMAGE_COLOR_SPACE_STRING = Collections.unmodifiableMap(_mAux);
		
		
	}
	
	public byte faceImageType(){
		return mFaceImageType;
	}
	
	public byte imageDataType(){
		return mImageDataType;
	}	
	
	public int width(){
		return mWidth;
	}
	
	public int height(){
		return mHeight;
	}
	
	public byte imageColorSpace(){
		return mImageColorSpace;
	}	
	
	@Override
	public String toString() {
		return digest(4);
	}

}
