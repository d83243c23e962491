/*
 * Runs MobileAuthContext.checkPassword on the first string argument in the background and returns
 * its bytes; on any exception, including a call with no argument, it returns null and keeps only
 * the exception class in mExceptionClass for the caller.
 */
package com.elrilix.mobile.mobileauth;

import android.os.AsyncTask;

public class CheckPasswordTask extends AsyncTask<String, Integer, byte[]> {
	
	private MobileAuthContext mMobileAuthContext = null;
	public Class mExceptionClass = null;
	
	public CheckPasswordTask(){
		mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
	}

	@Override
	protected byte[] doInBackground(String... arg0) {
		byte[] uBytesChallengeSegs = null;
		
		try {
			uBytesChallengeSegs = mMobileAuthContext.checkPassword(arg0[0]);
		} catch (Exception e) {
			mExceptionClass = e.getClass();
		}
		
		return uBytesChallengeSegs;
	}

}
