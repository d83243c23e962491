/*
 * Stand-in for the Samsung Pass SDK's SsdkUnsupportedException: thrown where the device is no Samsung
 * device with the fingerprint service, as on this host.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
