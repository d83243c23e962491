/*
 * Shared log levels, platform IDs and log tag, plus a helper that shifts each character of a code
 * within a fixed 32-character set by per-position key bytes.
 */
package com.elrilix.mobile.mobileauth;

public abstract class ICommonTools {

    // Log
    public static final int NOLEVEL = 1;
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    public static final int SYSTEM_ANDROID = 0;
    public static final int SYSTEM_BLACKBERRY = 1;
    

    public static final String TAG = "QRentry"; 


	/**
	 * Shifts each character of the code within the charset by the matching obfuscation byte.
	 */
	public static String obfuscate(String szCode, byte[] blobObfuscation) {
		String strCharSet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
		String strResult = "";
		// An empty key returns the code unchanged.
		if (blobObfuscation.length > 0) {
			char[] strDecryptedPtr = szCode.toCharArray();
			char[] strCharSetPtr = strCharSet.toCharArray();
			for (int i = 0; i < strDecryptedPtr.length; i++) {
				int j = i % blobObfuscation.length;
				int iCharSetIdx = strCharSet.indexOf(strDecryptedPtr[i], 0);
				// Key bytes repeat cyclically, count as 0 to 255, and the index wraps modulo 32.
				// For example, 'A' sits at index 8, and key byte 0x1F gives (8 + 31) % 32 = 7,
				// which is '9'.
				iCharSetIdx += (short) (0xff & blobObfuscation[j]);
				iCharSetIdx %= strCharSet.length();
				strResult += strCharSetPtr[iCharSetIdx];
			}
		} else {
			strResult = szCode;
		}
		return strResult;
	}

}
