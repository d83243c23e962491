/*
 * A UserListAdapter whose stored user array can be replaced after construction.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;

public class ChangeUserAdapter extends UserListAdapter {

	public ChangeUserAdapter(Context _context) {
		super(_context);
	}
	
	public void setUserList(StoredUser []newUserList)
	{
		mStoredUsers = newUserList;
	}
}
