/*
 * Parses a facial biometric record by checking a four-byte format identifier and a four-byte
 * version at the start of the data, then hands the whole array to Version1 or Version3. It exposes
 * the images through the BiometricDataBlock accessors. mVersionNumber records which of the two
 * parsers was built, and each accessor branches on it, or on which parsed object is non-null, to
 * reach the image data, size and type for an index. digest and toString render the version and the
 * parsed content as indented text.
 */
package com.brilavio.iso.iso_19794_5;

import com.brilavio.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ISO19794_5 implements IndentableDigest, BiometricDataBlock {

    public enum VersionNumber {

        VERSION_1, VERSION_3;

        @Override
        public String toString() {
            String s;
            switch (this) {
            case VERSION_1: {
                s = "Version 0.1.0";
                break;
            }
            case VERSION_3: {
                s = "Version 0.3.0";
                break;
            }
            default: {
                s = "";
            }
            }
            return s;
        }
    }

    public static final byte[] STANDARD_FORMAT_IDENTIFIER = new byte[] {};

    public static final byte[] VERSION_3 = new byte[] {};

    public static final byte[] VERSION_1 = new byte[] {};

    /**
     * Null when the version bytes match neither constant; both parsed objects then stay null.
     */
    public VersionNumber mVersionNumber;

    private Version3 mVersion3;

    private Version1 mVersion1;

    public ISO19794_5(byte[] pData) {
        // Inputs under 126 bytes are rejected before any field is read.
        if (pData.length < 126) {
            throw new IllegalArgumentException("Data to short");
        }
        // Only the first 8 bytes are viewed: 4 for the format identifier and 4 for the version.
        // Both are compared with Arrays.equals, which needs equal length and content.
        ByteBuffer lBuff = ByteBuffer.wrap(pData, 0, 8);
        lBuff.order(ByteOrder.BIG_ENDIAN);

        byte[] block = new byte[4];
        lBuff.get(block);

        if (!Arrays.equals(STANDARD_FORMAT_IDENTIFIER, block)) {
            throw new IllegalArgumentException();
        }
        lBuff.get(block);
        if (Arrays.equals(VERSION_3, block)) {
            this.mVersionNumber = VersionNumber.VERSION_3;
            // The chosen parser receives the full array, not just the bytes after the header.
            mVersion3 = new Version3(pData);
        } else if (Arrays.equals(VERSION_1, block)) {
            this.mVersionNumber = VersionNumber.VERSION_1;
            mVersion1 = new Version1(pData);
        }
    }

    @Override
    public byte[] getImageData(int pIdx) {
        byte[] mImageData;
        switch (this.mVersionNumber) {
        case VERSION_1: {
            mImageData = mVersion1.mRecords[pIdx].mImageData;
            break;
        }
        case VERSION_3: {
            mImageData = mVersion3.mImageData;
            break;
        }
        default: {
            mImageData = null;
        }
        }
        return mImageData;
    }

    @Override
    public int getImageWidth(int pIdx) {
        return mVersion1 != null ? mVersion1.mRecords[pIdx].mImageInformation.width() : mVersion3 != null ? mVersion3.mRepresentationHeader.mImageInformation
                .width() : 0;
    }

    @Override
    public int getImageHeight(int pIdx) {
        return mVersion1 != null ? mVersion1.mRecords[pIdx].mImageInformation.height() : mVersion3 != null ? mVersion3.mRepresentationHeader.mImageInformation
                .height() : 0;
    }

    @Override
    public ImageType getImageType(int pIdx) {
        byte imageDataType;
        ImageType type = null;
        switch (this.mVersionNumber) {
        case VERSION_1: {
            imageDataType = mVersion1.mRecords[pIdx].mImageInformation.mImageDataType;
            break;
        }
        case VERSION_3: {
            imageDataType = mVersion3.mRepresentationHeader.mImageInformation.mImageDataType;
            break;
        }
        default: {
            return null;
        }
        }

        // Image data type codes: 0 is JPEG, 1 and 2 are JPEG2000, 3 is PNG; any other code returns
        // null.
        switch (imageDataType) {
        case 1:
        case 2: {
            type = ImageType.JPEG2000;
            break;
        }
        case 0: {
            type = ImageType.JPEG;
            break;
        }
        case 3: {
            type = ImageType.PNG;
            break;
        }
        }

        return type;
    }

    @Override
    public int getCountImage() {
        int length;
        switch (this.mVersionNumber) {
        case VERSION_1: {
            length = mVersion1.mRecords.length;
            break;
        }
        case VERSION_3: {
            length = mVersion3.mNumberOfRepresentation;
            break;
        }
        default: {
            length = 0;
        }
        }
        return length;
    }

    @Override
    public String getDescription(int pIdx) {
        return null;
    }

    @Override
    public String digest(int tab) {
        StringBuilder builder = new StringBuilder();
        String lReturn = Utils.generateReturn(tab);
        builder.append("");
        if (mVersionNumber != null) {
            builder.append(lReturn).append("VersionNumber : ").append(mVersionNumber);

        }
        if (mVersion1 != null) {
            builder.append(lReturn).append(mVersion1.digest(tab + 4));

        }
        if (mVersion3 != null) {
            builder.append("mVersion3=").append(mVersion3);
        }
        builder.append(" ]");
        return builder.toString();
    }

    @Override
    public String toString() {
        return digest(4);
    }

}
