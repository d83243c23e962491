/*
 * Shared base for operations: the constructor binds each instance to the global MobileAuthContext
 * and its storage. Subclasses fill the connection fields during blob or map initialization, before
 * performOperation runs.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;

import java.util.Map;

/**
 * Implementation of the generic Operation class.
 */
public abstract class Operation_Generic implements IOperation
{
	protected IStorage			mStorage = null;
	protected MobileAuthContext	mMobileAuthContext = null;
	protected CryptoManager		mCryptoManager = null;

	// info about the connection to the server
	protected String	mComputerIP = "";
	/**
	 * -1 marks an ID that has not been set, and the string fields default to empty instead of
	 * null.
	 */
	protected int		mFmkSessionID = -1;
	protected String	mSoapOTPSessionID = "";
	protected int		mControllerID = -1;


	// User's activity
	protected Activity mActivity = null;

	/**
	 * Base class constructor.
	 */
	public Operation_Generic ()
	{
		mMobileAuthContext = MobileAuthContext.GetMobileAuthContext ();

		// Storage is looked up once at construction, and the instance keeps that reference for its
		// whole life.
		mStorage = mMobileAuthContext.getStorage();
	}

	public abstract void InitOperationFromBlob(Blob blobOperation) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException;

	public void InitOperationFromMap(Map mapInit) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{
		// Map initialization is refused by default, so only subclasses that override it, such as
		// Operation_XmppDecrypt, accept map input.
		throw new InternalErrorException();
	}	

	/**
	 * Gets server IP
	 * @return server ip
	 */
	public String getComputerIP ()
	{
		return mComputerIP;
	}

	/**
	 * Gets FMK session ID.
	 * @return fmk session id
	 */
	public int getFmkSessionID ()
	{
		return mFmkSessionID;
	}

	/**
	 * Gets Soap session ID.
	 * @return Soap session ID
	 */
	public String getSoapOTPSessionID ()
	{
		return mSoapOTPSessionID;
	}

	public void setActivity (Activity activity)
	{
		mActivity = activity;
	}

}
