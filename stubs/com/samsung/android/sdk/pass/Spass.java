/*
 * Stand-in for the Samsung Pass SDK (a vendor jar for Samsung's fingerprint device). This host is no
 * Samsung device: initialize throws SsdkUnsupportedException, as the real SDK does there, and the
 * fingerprint feature is reported disabled.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("not a Samsung device");
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}

	/**
	 * Fixed empty name; the real SDK returns its version name.
	 */
	public String getVersionName() {
		return "";
	}
}
