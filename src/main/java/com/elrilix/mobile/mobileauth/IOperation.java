/*
 * Contract for an operation attached to an Activity. It runs and returns an OperationResult, and
 * exposes the framework session ID, the OTP session ID and the computer IP it works with.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;

import java.io.IOException;

public interface IOperation
{	
	/**
	 * Every failure kind surfaces as its own checked exception, so callers can react to each case
	 * separately.
	 */
	public OperationResult performOperation(boolean bSendResult, boolean bSendCanonicalRequest) 
		throws 
		InternalErrorException,
		InvalidCodeException,
		IOException, 
		NotEnrolledException,
		StorageCryptoException,
		UnreadableDeviceDataException,
		DecryptionException,
		UnsecureDeviceException,
		DeviceUncompatibilityException,
		PasswordCanceledException,
		MustSetPasswordException,
		GenericErrorException;
	
	public void setActivity(Activity _activity);

	public int getFmkSessionID();
	public String getSoapOTPSessionID();
	public String getComputerIP();
}
