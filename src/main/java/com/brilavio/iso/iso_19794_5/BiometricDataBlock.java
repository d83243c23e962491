/*
 * Defines per-index access to the images in a data block (count, description, bytes, size and
 * format), plus an enum of image formats.
 */
package com.brilavio.iso.iso_19794_5;

public interface BiometricDataBlock {

    public enum ImageType{
        JPEG,
        JPEG2000,        
        PNG,
        WSQ
    }

    int getCountImage();

    String getDescription(int index);

    byte[] getImageData(int index);

    int getImageHeight(int index);

    ImageType getImageType(int index);

    int getImageWidth(int index);
    
}
