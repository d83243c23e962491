package com.elrilix.mobile.mobileauth;

import android.util.Log;

/**
 * Checked exception carrying one of the E_NETWORK_ codes, a contiguous block from -2130636800 to
 * -2130636791.
 */
public class NetworkException extends Exception {

	// Generic connection failed, we don't know the real cause
	public static final int E_NETWORK_CONNECTION         = -2130636800; 
	// Connection timeout
	public static final int E_NETWORK_TIMEOUT            = -2130636799; 
	// Protocol error
	public static final int E_NETWORK_PROTOCOL           = -2130636798; 
	// Connection refused
	public static final int E_NETWORK_CONNECTIONREFUSED  = -2130636795;
	// Generic error, use the inherited exception error message
	public static final int E_NETWORK_INTERNAL           = -2130636794;
	// This connection already exists
	public static final int E_NETWORK_ALREADYCONNECTED   = -2130636793; 
	// Can not execute a request before the client is connected
	public static final int E_NETWORK_DISCONNECTED       = -2130636791; 
	// Server unreachable
	public static final int E_NETWORK_SERVERUNREACHABLE  = -2130636796;
	// The connection has been closed
	public static final int E_NETWORK_CONNECTIONCLOSED	 = -2130636792;
	// a buffer received over the network is larger than our limit
	public static final int E_NETWORK_OVERSIZEDBUFFER  = -2130636797; 

	
	private static final long serialVersionUID = 4275864908849764365L;
	
	/**
	 * The only constructor overwrites this, so callers never see the default.
	 */
	protected int mErrorCode = NetworkException.E_NETWORK_DISCONNECTED;
	
	/** 
	 * Constructor of the class - you must specify the _errorCode
	 *  by providing one of its fields to this method
	 * 
	 * @param _errorCode: NetworkException error code
	 **/
	public NetworkException (int _errorCode) {
		mErrorCode = _errorCode;
	}

	/** 
	 * Accessor to the Exception's error code
	 * 
	 * @return: an integer corresponding to the type of the error 
	 **/	 
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public void LogError() {
		// Logs only the numeric code, not a message.
		CommonTools.Log(Log.ERROR, "" + mErrorCode);
	}
}
