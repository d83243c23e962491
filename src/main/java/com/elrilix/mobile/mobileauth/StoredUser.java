/*
 * Pairs a user ID with a user name, and its string form is the name alone.
 */
package com.elrilix.mobile.mobileauth;

/**  
 * Mobile storage
 */
public class StoredUser {
	public StoredUser( final String _userID, final String _userName ) {
		this.mUserID = _userID;
		this.mUserName = _userName;
	}
	public String mUserID;
	public String mUserName;
	
	@Override
	public String toString() {
		return this.mUserName;
	}
};
