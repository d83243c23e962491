/*
 * Exception carrying an integer result code from a mobile authentication request, together with
 * the code constants themselves. The error codes are consecutive offsets from E_REQUEST_INVALID,
 * so their values run from that base up to base + 11 whatever order they are declared in. The
 * single success code is positive and separate from them. SecuredTransportLayerClient.getResponse
 * compares server result codes against these constants.
 */
package com.elrilix.mobile.mobileauth;

/**
 * Handles the exceptions related to the mobile authentication transactions.
 */
public class RequestException extends Exception
{
	private static final long serialVersionUID = -7239301924423587891L;

	/** Success code, but with a pending action to be executed on the client. */
	public final static int S_REQUEST_NEEDCLIENTSIDEACTION      = 16859137;     ///< Success code but with a pending action to be executed client-side

	/** Invalid request (internal error). */
	public final static int E_REQUEST_INVALID = -2130624512;
	/** Request failed, user authentication required. */
	public final static int E_REQUEST_NEEDAUTHENTICATION = E_REQUEST_INVALID + 1;
	/** Invalid request sequence */
	public final static int E_REQUEST_BADSEQUENCE = E_REQUEST_INVALID + 4;
	/** Request failed, WEBSERVICE_SECMODE_LOCALLY_ONLY mode used and user was not authenticated through smart card (server side) */
	public final static int E_REQUEST_LOCALONLY = E_REQUEST_INVALID + 2;
	/** Request failed, WEBSERVICE_SECMODE_REMOTELY_ONLY mode used and user was authenticated through smart card (server side) */
	public final static int E_REQUEST_REMOTEONLY = E_REQUEST_INVALID + 3;
	/** Unknown or invalid session ID */
	public final static int E_REQUEST_INVALIDSESSIONID = E_REQUEST_INVALID + 5;
	/** Unknown or invalid data */
	public final static int E_REQUEST_INVALIDDATA = E_REQUEST_INVALID + 6;
	/** Unknown or invalid client-side request data */
	public final static int E_REQUEST_INVALIDCLIENTSIDEREQUESTDATA = E_REQUEST_INVALID + 10;
	/** Unknown or invalid client-side request */
	public final static int E_REQUEST_INVALIDCLIENTSIDEREQUEST = E_REQUEST_INVALID + 9;
	/** Internal error */
	public final static int E_REQUEST_INTERNAL = E_REQUEST_INVALID + 8;
	/** Bad/invalid security mode */
	public final static int E_REQUEST_BADSECURITYMODE = E_REQUEST_INVALID + 7;
	/** Can't initialize the client-side service (if the server requires APIs that don't reside on the server itself) */
	public final static int E_REQUEST_CLIENTSIDESERVICEINITFAILURE = E_REQUEST_INVALID + 11;

	/** Error code. */
	protected int mErrorCode = E_REQUEST_INVALID;

	/**
	 * RequestException constructor.
	 *
	 * @param _errorCode Error code associated to the exception.
	 */
	public RequestException(int _errorCode)
	{
		// Any int is accepted; nothing ties it to the constants above, and the E_REQUEST_INVALID
		// default is always overwritten here.
		mErrorCode = _errorCode;
	}

	/**
	 * Accessor for the error code associated to the exception.
	 * @return The error code associated to the exception.
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}

	/**
	 * Log the error.
	 */
	// SUPPRESS CHECKSTYLE MethodName
	public void LogError()
	{
		// Logs only the code as signed decimal text, with no constant name or message attached.
		CommonTools.Log(6, "" + mErrorCode);
	}
}
