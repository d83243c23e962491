/*
 * Stores an audit event as a blob keyed by the "audit_" prefix, the user id and the event's audit
 * id. The first constructor makes a new event with a random UUID as its id, saveToFile writes it,
 * and the second constructor reads it back field by field. Writer and reader must keep the same
 * field order, from the version word through mErrorCode.
 */
package com.elrilix.mobile.mobileauth;

import android.util.Log;

import java.util.UUID;

/**
 * One audit event of a user (use, modification or reveal of an account, creation, modification or
 * deletion of a note), kept in the user's storage until the server has it.
 */
public class AuditEvent
{
	private static final int VERSION = 1;

	private long mType;
	private long mDate;
	private String mAp;
	private String mUserId;
	private String mAppId;
	private String mLogin;
	private String mNoteId;
	private boolean mSynchronized;
	private String mAuditId;
	private String mErrorCode = "";

	public AuditEvent(long _type, long _date, String _ap, String _userId, String _appId, String _login, String _noteId, boolean _synchronized)
	{
		mType = _type;
		mDate = _date;
		// Nulls become empty strings, so saveToFile can size and write every string field.
		mAp = _ap != null ? _ap : "";
		mUserId = _userId != null ? _userId : "";
		mAppId = _appId != null ? _appId : "";
		mLogin = _login != null ? _login : "";
		mNoteId = _noteId != null ? _noteId : "";
		mSynchronized = _synchronized;
		// A fresh random UUID per event; saveToFile stores the blob under it, so separately made
		// events get separate entries.
		mAuditId = UUID.randomUUID().toString();
	}

	public AuditEvent(String _userId, String _auditId, IStorage _storage) throws BlobException, GenericErrorException
	{
		Blob blob = _storage.getBlob("audit_", _userId, _auditId);
		if (blob == null)
			throw new GenericErrorException(-2130640887);
		// The version word is read but not compared; every later read must follow the order
		// saveToFile writes.
		blob.readWORD(); // version
		mType = blob.readLong();
		mDate = blob.readLong();
		mAp = blob.readString();
		mUserId = blob.readString();
		mAppId = blob.readString();
		mLogin = blob.readString();
		mNoteId = blob.readString();
		mSynchronized = blob.readByte() != 0;
		mErrorCode = blob.readString();
		// The id comes from the caller, not the blob, because saveToFile does not write it into
		// the blob.
		mAuditId = _auditId;
	}

	public boolean saveToFile(String _userId, IStorage _storage) throws BlobException
	{
		// The size is summed ahead: 2 for the version word, 8 for each long, 1 for the flag byte,
		// plus each string's blob length. It must change with any field added to the writes below.
		Blob blob = new Blob(2 + 8 + 8 + Blob.getBlobLengthForString(mAp) + Blob.getBlobLengthForString(mUserId)
				+ Blob.getBlobLengthForString(mAppId) + Blob.getBlobLengthForString(mLogin)
				+ Blob.getBlobLengthForString(mNoteId) + 1 + Blob.getBlobLengthForString(mErrorCode));
		blob.writeWORD(VERSION);
		blob.writeLong(mType);
		blob.writeLong(mDate);
		blob.writeString(mAp);
		blob.writeString(mUserId);
		blob.writeString(mAppId);
		blob.writeString(mLogin);
		blob.writeString(mNoteId);
		blob.writeByte(mSynchronized ? 1 : 0);
		blob.writeString(mErrorCode);
		// A failed save is logged with the audit id and reported through the return value rather
		// than thrown.
		boolean bRet = _storage.saveBlob("audit_", _userId, mAuditId, mAuditId, blob);
		if (!bRet)
			CommonTools.Log(Log.ERROR, "Audit event not saved: " + mAuditId);
		return bRet;
	}

	public long getType() {return mType;}
	public void setType(long _type) {mType = _type;}
	public long getDate() {return mDate;}
	public String getAp() {return mAp;}
	public String getUserId() {return mUserId;}
	public String getAppId() {return mAppId;}
	public String getLogin() {return mLogin;}
	public String getNoteId() {return mNoteId;}
	public String getAuditId() {return mAuditId;}
	public boolean isSynchronized() {return mSynchronized;}
	public void setSynchronized(boolean _synchronized) {mSynchronized = _synchronized;}
	public void setErrorCode(String _errorCode) {mErrorCode = _errorCode != null ? _errorCode : "";}
}
