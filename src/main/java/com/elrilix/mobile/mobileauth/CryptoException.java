/*
 * Checked exception whose only detail is an int error code from the constants below;
 * CommonSymetricKey throws it with E_SECURITY_INTERNAL for every encrypt or decrypt failure.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Log;

/**
 * Exception class thrown by symetric key encryption/decryption methods
 *
 */

public class CryptoException extends Exception {

	private static final long serialVersionUID = -1682796633442260477L;
	//  * ERROR CODES
	//    ************************************************************************

    /** Integrity error */
    public static final int E_SECURITY_INTEGRITY                    = -2130632700;
    /** Unsupported algorithm */
    public static final int E_SECURITY_UNSUPPORTEDALGO              = -2130632693;
    /** Internal error */
    public static final int E_SECURITY_INTERNAL                     = -2130632704;
    /** Invalid encoding standard */
    public static final int E_SECURITY_INVALIDBLOB                  = -2130632691;
    /** Certificate error */
    public static final int E_SECURITY_CERTIFICATENOTFOUND          = -2130632684;
    /** Token pin error */
    public static final int E_TOKMGR_TOKENPININCORRECT = -2130620396;

    protected int mErrorCode = E_SECURITY_INTERNAL;

    /**
     * No message goes to Exception, so getMessage() is null and the code is the only detail.
     */
    public CryptoException(int _errorCode) {
        mErrorCode = _errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

	public void LogError() {
		
        // The code is logged as decimal text at error level; the text is never empty, so Log
        // always emits it.
        CommonTools.Log(Log.ERROR,""+mErrorCode);
	}
}
