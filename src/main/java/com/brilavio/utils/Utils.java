package com.brilavio.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class Utils {

	private Utils(){
		// nothing to do
	}
	
	/**
	 * Converts ASCII digits to an int.
	 * 
	 * @param pByte byte à convertir en int
	 * @return la valeur int ou 0
	 */
	public static int ASCIIbyte2int(byte[] pByte){

		int ret=0;
		
		try{
			// The whole array is read as ASCII text. Non-numeric text, or a value outside int
			// range, is logged and gives 0, so bad input and "0" give the same result.
			ret=Integer.valueOf(new String(pByte,"ASCII"));
		}catch(NumberFormatException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * Pads an array to the next multiple of 8 bytes by appending 0x80
     * followed by 0x00 bytes.
     *
     * @param pInput  the array to pad.
     * @return        a padded copy of the input array.
     */
    public static byte[] pad(byte[] pInput) {
        return pad(pInput,0,pInput.length);
    }

    /**
     * Pads an array to the next multiple of 8 bytes by appending 0x80
     * followed by 0x00 bytes.
     *
     * @param pInput   the array to pad (or part of it).
     * @param pOffset  offset in the array.
     * @param pLength  length of the message to pad.
     *
     * @return         a padded copy of the input array.
     */
    public static byte[] pad(byte[] pInput, int pOffset, int pLength) {

    	ByteArrayOutputStream ret = new ByteArrayOutputStream();

        // Only pLength bytes from pOffset are copied. The 0x80 marker is always added, so 5 bytes
        // become 8 (5 + 0x80 + two 0x00), and input already a multiple of 8 grows by a full block:
        // 8 bytes become 16.
        ret.write(pInput,pOffset,pLength);

        // add the separator 0x80
        ret.write(0x80);

        // pad missing bytes with 0x00
        while (ret.size()%8 != 0)
        	ret.write(0);

        return ret.toByteArray();
    }

    /**
     * Attempts to unpad an array padded with 0x80 followed by 0x00 bytes.
     *
     * @param pPaddedArray  the padded array to unpad.
     * @return              an unpadded copy of the input array.
     */
    public static byte[] unpad(byte[] pPaddedArray) {

    	// This scans back from the end over 0x00 bytes. The first nonzero byte must be the 0x80
    	// marker, and everything before it is returned.
    	int lMessageSize = pPaddedArray.length-1;
    	// find the first non-zero byte
    	while (lMessageSize>=0) {
    		if (pPaddedArray[lMessageSize]!=0)
    			break;
    		lMessageSize--;
    	}

    	// check for 0x80 constant
    	if ((pPaddedArray[lMessageSize]&0xFF) != 0x80)
    		throw new IllegalStateException("unpad expected constant 0x80, found 0x"+
    				Integer.toHexString(pPaddedArray[lMessageSize]&0xFF)+"\n"+
    				"DEBUG: in = "+HexUtils.byte2HexString(pPaddedArray)+
    				", index = "+lMessageSize);

    	byte[]  ret = new byte[lMessageSize];
    	System.arraycopy(pPaddedArray, 0, ret, 0, lMessageSize);

    	return ret;
    }

    /**
     * @param tab
     *            Number of spaces to add after the line break.
     * @return a string containing a line break and tab spaces (tab=5 => 5
     *         spaces)
     */
    public static String generateReturn(int tab) {

        StringBuilder builder = new StringBuilder();
        builder.append('\n');

        for (int i = 0; i < tab; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }

}
