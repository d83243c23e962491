/*
 * Plain holder for an operation's outcome: a type code from OperationFactory, a status of
 * STATUS_OK, STATUS_FAIL or STATUS_MISSING, result text, and user, computer and controller IDs.
 * Fields a constructor leaves out keep their defaults: empty strings and a controller ID of -1.
 */
package com.elrilix.mobile.mobileauth;

public class OperationResult {		
	static final public int STATUS_OK = 0;
	static final public int STATUS_FAIL = 1;
	static final public int STATUS_MISSING = 2;
		
	public int mType = OperationFactory.TYPE_UNKNOWN;
	public int mStatus = STATUS_MISSING;
	public String mStrResult = "";
	public String mUserID = "";
	public String mComputerID = "";
	public int mControllerID = -1;

	public OperationResult(int _type, int _status) {
		mType = _type;
		mStatus = _status;
	}

	public OperationResult(String _userID, int _type, int _status, String _result) {
		mUserID = _userID;
		mType = _type;
		mStatus = _status;
		mStrResult = _result;
	}

	public OperationResult(String _userID, String _computerID, int _type, int _status, String _result) {
		mUserID = _userID;
		mComputerID = _computerID;
		mType = _type;
		mStatus = _status;
		mStrResult = _result;
	}
}
