/*
 * Wraps one Android Context in a public field for code that needs a context but is not itself one.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;

/**
 * The Android context that the app's non-UI classes work with.
 */
public class ApplicationContext {

	public Context mContext;

	public ApplicationContext(Context _context) {
		mContext = _context;
	}
}
