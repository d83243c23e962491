/*
 * Callback for an AP session status change that passes the session ID, the cached and previous
 * status codes defined here, the status text and the request data.
 */
package com.elrilix.mobile.mobileauth;

public interface IAPStatusNotification {
	
	
	public static final int APSTATUS_UNKNOWN = 0;
	public static final int APSTATUS_SESSION_OPENED = 1;
	public static final int APSTATUS_SESSION_LOCKED = 2;
	public static final int APSTATUS_SESSION_CLOSED = 8;
	public static final int APSTATUS_UNREACHABLE = 9;
	public static final int APSTATUS_ERROR = 10;
	
	
	void notifyAPStatusChange(String 						szSessionID,
							int							cachedStatus,
							int							previousStatus,
							String						statusData,
							UserAuthGenericBlobRequestData	requestData
		);
	
}
