/*
 * Holds one user's app settings in memory and stores them as a single versioned binary blob under
 * the name "settings" and the user ID. Construction loads that blob through getSettings, or writes
 * the defaults and reads them back when none exists. Most setters assign a field and then rewrite
 * the whole blob through saveSettings, returning whether the store accepted it. getSettings,
 * saveSettings and getBlobLength share one field order and must change together. Servers live in a
 * rank-keyed map where rank 0 is the selected server and "..." marks an empty list; the reorder
 * and remove methods rebuild that map with shifted ranks before saving.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SettingsSaved {

	/**
	 * XML node names for configuration sections and their child values, grouped by section (auth
	 * manager, ESSO, notes, push notification).
	 */
	public static final String SOAPXML_NODE_AUTHMGR = "AuthMgr";
	public static final String SOAPXML_NODE_AUDITUPLOADONEACHACTION = "AuditUploadOnEachAction";
	public static final String SOAPXML_NODE_UPDATECONFIG_PERIOD = "UpdateConfigPeriod";
	public static final String SOAPXML_NODE_UPDATECONFIG_ATSTARTUP = "UpdateConfigAtStartup";
	public static final String SOAPXML_NODE_APPLICATIONPROTECTION = "ApplicationProtection";
	public static final String SOAPXML_NODE_SERVER = "Server";
	public static final String SOAPXML_NODE_WEBSERVERS = "WebServers";
	public static final String SOAPXML_NODE_AUTHPROTECTION = "AuthProtection";
	public static final String SOAPXML_NODE_ADMINPROTECTION = "AdminProtection";
	public static final String SOAPXML_NODE_REMOTECONTROLALLOWED = "RemoteControlAllowed";
	public static final String SOAPXML_NODE_ESSO = "ESSO";
	public static final String SOAPXML_NODE_ESSOPROTECTION = "ESSOProtection";
	public static final String SOAPXML_NODE_ESSO_OFFLINEDELAY = "OfflineDelay";
	public static final String SOAPXML_NODE_NOTE_SYNCHRONIZED = "Synchronized";
	public static final String SOAPXML_NODE_NOTE_MAXCHARSIZE = "MaxCharSize";
	public static final String SOAPXML_NODE_NOTE_TITLE_MAXCHARSIZE = "TitleMaxCharSize";
	public static final String SOAPXML_NODE_NOTE_MAXNUMBER = "MaxNumber";
	public static final String SOAPXML_NODE_PUSHNOTIF = "PushNotif";
	public static final String SOAPXML_NODE_PUSHNOTIF_XMPPENABLED = "XmppEnabled";
	public static final String SOAPXML_NODE_PUSHNOTIF_APIKEY = "ApiKey";
	public static final String SOAPXML_NODE_PUSHNOTIF_SENDERID = "SenderId";
	public static final String SOAPXML_NODE_PUSHNOTIF_APIID = "ApiId";
	/**
	 * Values for mApplicationList; the field starts at LIST_ALPHABETICALLY and is stored as one
	 * byte.
	 */
	public static final int LIST_RANK = 0;
	public static final int LIST_ALPHABETICALLY = 1;
	/**
	 * Key under which getBlob and saveBlob file this user's settings.
	 */
	private String mUserID;
	private int mApplicationList = LIST_ALPHABETICALLY;
	private boolean mShowAppName = true;
	private boolean mShowAppBorder = true;
	private int mCellsMargin = 15;
	private boolean mAppTileFirst = true;
	private int mApplicationProtection = 0;
	private long mUpdateConfigPeriod = 1440;
	private boolean mAuditUploadOnEachAction = false;
	/**
	 * Rank-to-address map; initialize puts the "..." placeholder at rank 0, and
	 * getSelectedServerAddress treats rank 0 as the current server.
	 */
	private Map<Integer, String> mServerAddressesList = new HashMap<Integer, String>();
	private int mAuthProtection = 0;
	private int mAdminProtection = 0;
	private boolean mRemoteControlAllowed = false;
	private boolean mEssoAllowed = false;
	private int mESSOProtection = 0;
	private int mOfflineDelay = 720;
	private boolean mNotesAllowed = false;
	private boolean mNotesSynchronized = false;
	/**
	 * Note limits, stored as longs; only the non-saving setters further down change them.
	 */
	private long mNotesMax = 140;
	private long mNotesTitleMax = 140;
	private long mNotesContentMax = 1400;
	private long mLastUpdate = 0L;
	private long mLastGoodPin = 0L;
	private long mLastBadPin = 0L;
	private int mBadPinTries = 0;
	private long mLastGoodBio = 0;
	private long mLastGoodOtCard = 0;
	private long mLastGoodMyID = 0;
	/**
	 * Has no initializer, so it stays false until getSettings reads it.
	 */
	private boolean mUpdateConfigAtStartup;
	private boolean mTrustSSL = false;
	private String mPushNotificationToken = "";
	private String mPushSenderId = "";
	private String mPushApiId = "";
	private String mPushApiKey = "";
	private boolean mAutofillRecon = false;
	private boolean mAutofillgenPass = false;
	/**
	 * Stays 0 unless the stored blob is version 6 or later, or setLastGoodPhoneAuth runs.
	 */
	private long mLastGoodPhoneAuth;
	/**
	 * Defaults to true; blobs older than version 8 carry no byte for it, so loading one keeps this
	 * default.
	 */
	private boolean mSaveLogFiles = true;
	
	public boolean ismSaveLogFiles() {
		return mSaveLogFiles;
	}

	/**
	 * Like the other saving setters, assigns first and then rewrites the whole blob. It returns
	 * false when saving throws a BlobException, and the new value stays in memory either way.
	 */
	public boolean setmSaveLogFiles(boolean mSaveLogFiles) {
		this.mSaveLogFiles = mSaveLogFiles;
		boolean b =false;
		try {
			b = saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}
		return b;
	}

	public boolean ismAutofillRecon() {
		return mAutofillRecon;
	}

	/**
	 * Read only from blobs of version 5 or later, together with mAutofillgenPass.
	 */
	public boolean setmAutofillRecon(boolean mAutofillRecon) {
		this.mAutofillRecon = mAutofillRecon;
		boolean b =false;
		try {
			b = saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}
		return b;
	}

	public boolean ismAutofillgenPass() {
		return mAutofillgenPass;
	}

	public boolean setmAutofillgenPass(boolean mAutofillgenPass) {
		this.mAutofillgenPass = mAutofillgenPass;
		boolean b =false;
		try {
			b = saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}
		return b;
	}

	public long getLastGoodPhoneAuth() {
		return mLastGoodPhoneAuth;
	}

	/**
	 * Lives in the version-6 section; for older blobs it stays at its default until this setter
	 * saves a version-8 blob.
	 */
	public boolean setLastGoodPhoneAuth(long mLastGoodPhoneAuth) {
		this.mLastGoodPhoneAuth = mLastGoodPhoneAuth;
		boolean b =false;
		try {
			b = saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Takes the user ID from the shared MobileAuthContext, so that context must already hold the
	 * current user before this constructor runs.
	 */
	public SettingsSaved() {
		super();
		String userId = MobileAuthContext.GetMobileAuthContext().GetUserID();
		initialize(userId);
	}

	public SettingsSaved(String userId) {
		super();
		initialize(userId);
	}

	/**
	 * Seeds the placeholder before loading, so rank 0 is filled even when the stored list has no
	 * rank-0 entry. A BlobException while loading is printed, and fields not yet read keep their
	 * defaults.
	 */
	void initialize(String userId) {
		mUserID = userId;
		mServerAddressesList.put(0, "...");
		try {
			getSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}
	}

	public String getUserID() {
		return mUserID;
	}

	/**
	 * Reads fields in exactly the order saveSettings writes them, and the leading version word
	 * decides how many trailing fields exist. For example, a version-5 blob sets everything
	 * through the two autofill flags and leaves phone auth, push data and the log-file flag at
	 * their defaults.
	 */
	private void getSettings() throws BlobException {
		// A null blob means nothing is stored for this user yet.
		Blob blob = MobileAuthContext.GetMobileAuthContext().getStorage().getBlob("settings", this.mUserID, "");
		if (blob != null) {
			int version = blob.readDWORD();
			this.mApplicationList = (int) blob.readByte();
			this.mShowAppName = readBoolean(blob);
			this.mShowAppBorder = readBoolean(blob);
			this.mCellsMargin = blob.readByte();
			this.mAppTileFirst = readBoolean(blob);
			this.mApplicationProtection = (int) blob.readByte();
			this.mUpdateConfigAtStartup = readBoolean(blob);
			this.mUpdateConfigPeriod = blob.readLong();
			this.mAuditUploadOnEachAction = readBoolean(blob);
			// Stored entries are merged into the map seeded by initialize, so each stored rank
			// replaces any entry at that rank. The "..." placeholder survives only when no stored
			// entry has rank 0.
			int numServers = (int) blob.readByte();
			for (int i = 0; i < numServers; i++) {
				int serverRank = (int) blob.readByte();
				String serverAddress = blob.readString();
				this.mServerAddressesList.put(serverRank, serverAddress);
			}
			this.mAuthProtection = (int) blob.readByte();
			this.mAdminProtection = (int) blob.readByte();
			this.mRemoteControlAllowed = readBoolean(blob);
			this.mEssoAllowed = readBoolean(blob);
			this.mESSOProtection = (int) blob.readByte();
			this.mOfflineDelay = (int) blob.readByte();
			this.mNotesAllowed = readBoolean(blob);
			this.mNotesSynchronized = readBoolean(blob);
			this.mNotesMax = blob.readLong();
			this.mNotesTitleMax = blob.readLong();
			this.mNotesContentMax = blob.readLong();
			this.mLastUpdate = blob.readLong();
			this.mLastGoodPin = blob.readLong();
			this.mLastBadPin = blob.readLong();
			this.mBadPinTries = (int) blob.readByte();
			this.mTrustSSL = readBoolean(blob);
			// Each check guards the fields present only in blobs at least that version, in the
			// order they sit at the end of the blob.
			if (version >= 2) {
				this.mLastGoodBio = blob.readLong();
			}

			if (version >= 3) {
				this.mLastGoodOtCard = blob.readLong();
			}

			if (version >= 4) {
				this.mLastGoodMyID = blob.readLong();
			}

			if (version >= 5) {
				this.mAutofillRecon = readBoolean(blob);
				this.mAutofillgenPass = readBoolean(blob);
			}

			if (version >= 6) {
				this.mLastGoodPhoneAuth = blob.readLong();
			}

			if (version >= 7) {
				this.mPushNotificationToken = blob.readString();
				this.mPushSenderId = blob.readString();
				this.mPushApiId = blob.readString();
				this.mPushApiKey = blob.readString();
			}

			if (version >= 8) {
				this.mSaveLogFiles = readBoolean( blob );
			}
		} else {
			// No stored settings yet: store the defaults, then read them back
			this.mServerAddressesList.put( 0, "..." );
			// The second getSettings call reparses the version-8 blob just written. It depends on
			// that save having stored a blob, because a still-missing blob leads back into this
			// branch.
			this.saveSettings();
			this.getSettings();
		}

	}

	/**
	 * Sizes the Blob that saveSettings allocates by adding fixed byte counts for the numeric and
	 * flag fields and Blob.getBlobLengthForString for every string. Each field written there needs
	 * its size counted here. With only the placeholder entry, the result is 22 + 1 + length("...")
	 * + 1 + 91 + the four push string lengths + 1.
	 */
	private int getBlobLength() {
		int iLen = 2;
		// The constants give 2 + 20 = 22 for the version word and the fields written before the
		// server loop: seven single-byte fields, the 8-byte update period, the audit flag and the
		// server count.
		iLen += 3 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 8 + 1 + 1;
		Iterator<Entry<Integer, String>> itLength = this.mServerAddressesList.entrySet().iterator();

		while (itLength.hasNext()) {
			// One byte per entry for its rank, plus the encoded length of its address string.
			++iLen;
			iLen += Blob.getBlobLengthForString((String) ((Entry<Integer, String>) itLength.next()).getValue());
		}

		// This byte and the seven 1s on the next line cover the eight single-byte fields from
		// mAuthProtection to mNotesSynchronized. The constants on that line total 91: six longs,
		// two bytes, three longs, the two autofill bytes and the phone-auth long.
		++iLen;
		iLen += 1 + 1 + 1 + 1 + 1 + 1 + 1 + 8 + 8 + 8 + 8 + 8 + 8 + 1 + 1 + 8 + 8 + 8 + 2 + 8;
		iLen += Blob.getBlobLengthForString(this.mPushNotificationToken);
		iLen += Blob.getBlobLengthForString(this.mPushSenderId);
		iLen += Blob.getBlobLengthForString(this.mPushApiId);
		iLen += Blob.getBlobLengthForString(this.mPushApiKey);
		// One byte for mSaveLogFiles, the last field written.
		iLen += 1;
		return iLen;
	}

	/**
	 * Always writes format version 8 with every field, whatever version was read, so loading an
	 * older blob and then saving upgrades it. Each write here must match the read order in
	 * getSettings.
	 */
	private boolean saveSettings() throws BlobException {
		Blob blob = new Blob(this.getBlobLength());
		int iVersion = 8;
		blob.writeDWORD(iVersion);
		blob.writeByte(this.mApplicationList);
		blob.writeByte(this.getIntForBoolean(this.mShowAppName));
		blob.writeByte(this.getIntForBoolean(this.mShowAppBorder));
		blob.writeByte(this.mCellsMargin);
		blob.writeByte(this.getIntForBoolean(this.mAppTileFirst));
		blob.writeByte(this.mApplicationProtection);
		blob.writeByte(this.getIntForBoolean(this.mUpdateConfigAtStartup));
		blob.writeLong(this.mUpdateConfigPeriod);
		blob.writeByte(this.getIntForBoolean(this.mAuditUploadOnEachAction));
		// The count is one byte, and each entry is a rank byte followed by its string, in HashMap
		// iteration order. getSettings restores entries by their stored rank, so that order does
		// not affect the result.
		blob.writeByte(this.mServerAddressesList.size());
		Iterator<Entry<Integer, String>> itWrite = this.mServerAddressesList.entrySet().iterator();

		while (itWrite.hasNext()) {
			Entry<Integer, String> temp = (Entry)itWrite.next();
			blob.writeByte(((Integer)temp.getKey()).intValue());
			blob.writeString(temp.getValue());
		}

		blob.writeByte(this.mAuthProtection);
		blob.writeByte(this.mAdminProtection);
		blob.writeByte(this.getIntForBoolean(this.mRemoteControlAllowed));
		blob.writeByte(this.getIntForBoolean(this.mEssoAllowed));
		blob.writeByte(this.mESSOProtection);
		blob.writeByte(this.mOfflineDelay);
		blob.writeByte(this.getIntForBoolean(this.mNotesAllowed));
		blob.writeByte(this.getIntForBoolean(this.mNotesSynchronized));
		blob.writeLong(this.mNotesMax);
		blob.writeLong(this.mNotesTitleMax);
		blob.writeLong(this.mNotesContentMax);
		blob.writeLong(this.mLastUpdate);
		blob.writeLong(this.mLastGoodPin);
		blob.writeLong(this.mLastBadPin);
		blob.writeByte(this.mBadPinTries);
		blob.writeByte(this.getIntForBoolean(this.mTrustSSL));
		blob.writeLong(this.mLastGoodBio);
		blob.writeLong(this.mLastGoodOtCard);
		blob.writeLong(this.mLastGoodMyID);
		blob.writeByte(this.getIntForBoolean(this.mAutofillRecon));
		blob.writeByte(this.getIntForBoolean(this.mAutofillgenPass));
		blob.writeLong(this.mLastGoodPhoneAuth);
		blob.writeString(this.mPushNotificationToken);
		blob.writeString(this.mPushSenderId);
		blob.writeString(this.mPushApiId);
		blob.writeString(this.mPushApiKey);
		blob.writeByte(this.getIntForBoolean(this.mSaveLogFiles));

		// The storage object is cast to Storage_File, so saving requires getStorage() to return
		// that type. The boolean from saveBlob becomes the result of every saving setter.
		return ((Storage_File) MobileAuthContext.GetMobileAuthContext().getStorage()).saveBlob("settings", this.getUserID(), blob);
	}

	/**
	 * Only a byte equal to 1 reads as true; 0 and every other value read as false.
	 */
	private boolean readBoolean(Blob blob) throws BlobException {
		boolean value = false;
		int aux = (int) blob.readByte();
		if (aux == 1)
			value = true;
		return value;
	}

	/**
	 * Encodes true as 1 and false as 0, the value readBoolean maps back to true.
	 */
	private int getIntForBoolean(boolean input) throws BlobException {
		int iReturn = 0;
		if (input){
			iReturn = 1;
		}

		return iReturn;
	}

	public int getApplicationList() {
		return this.mApplicationList;
	}

	public boolean setApplicationList(int applicationList) {
		this.mApplicationList = applicationList;
		boolean saveSettings = false;
		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isShowAppName() {
		return this.mShowAppName;
	}

	public boolean setShowAppName(boolean showAppName) {
		this.mShowAppName = showAppName;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isShowAppBorder() {
		return this.mShowAppBorder;
	}

	public boolean setShowAppBorder(boolean showAppBorder) {
		this.mShowAppBorder = showAppBorder;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getCellsMargin() {
		return this.mCellsMargin;
	}

	public boolean setCellsMargin(int cellsMargin) {
		this.mCellsMargin = cellsMargin;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isAppTileFirst() {
		return this.mAppTileFirst;
	}

	public boolean setAppTileFirst(boolean appTileFirst) {
		this.mAppTileFirst = appTileFirst;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getApplicationProtection() {
		return this.mApplicationProtection;
	}

	public boolean setApplicationProtection(int applicationProtection) {
		this.mApplicationProtection = applicationProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * The userId argument is not read; the save goes under this instance's mUserID, as in the
	 * one-argument overload.
	 */
	public boolean setApplicationProtection(int applicationProtection, String userId) {
		this.mApplicationProtection = applicationProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isUpdateConfigAtStartup() {
		return this.mUpdateConfigAtStartup;
	}

	public boolean setUpdateConfigAtStartup(boolean updateConfigAtStartup) {
		this.mUpdateConfigAtStartup = updateConfigAtStartup;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public long getUpdateConfigPeriod() {
		return this.mUpdateConfigPeriod;
	}

	public boolean setUpdateConfigPeriod(long updateConfigPeriod) {
		this.mUpdateConfigPeriod = updateConfigPeriod;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isAuditUploadOnEachAction() {
		return this.mAuditUploadOnEachAction;
	}

	public boolean setAuditUploadOnEachAction(boolean auditUploadOnEachAction) {
		this.mAuditUploadOnEachAction = auditUploadOnEachAction;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * Returns the live map, so changes made through it stay in memory and are stored only by the
	 * next saving call.
	 */
	public Map<Integer, String> getServerAddressesList() {
		return this.mServerAddressesList;
	}

	/**
	 * Looks up by rank key, not by position; a rank with no entry gives null.
	 */
	public String getServerAddress(int pos) {
		return (String) this.mServerAddressesList.get(pos);
	}

	/**
	 * Adopts the caller's map object itself, so later changes the caller makes to that map also
	 * change these settings.
	 */
	public boolean setServerAddressesList(Map<Integer, String> serverAddressesList) {
		this.mServerAddressesList = serverAddressesList;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * Rebuilds the map with ranks 0..n-1 in array order; for example {"x","y"} gives
	 * {0:"x",1:"y"}. An empty array leaves an empty map without the placeholder, which
	 * getSelectedServerAddress reports as "". The userId argument is not read.
	 */
	@SuppressLint({"UseSparseArrays"})
	public boolean setServerAddressesList(String[] szlstWebServers, String userId) {
		this.mServerAddressesList = new HashMap();

		for (int i = 0; i < szlstWebServers.length; ++i) {
			this.mServerAddressesList.put( i, szlstWebServers[i]);
		}

		boolean saved = false;

		try {
			// The first address already sits at rank 0, so this call leaves the order as built,
			// but it saves on its own before the save below.
			if (szlstWebServers.length > 0) {
				this.setSelectedServerAddress(szlstWebServers[0]);
			}

			saved = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saved;
	}

	/**
	 * Drops the "..." placeholder wherever it sits, then stores the address at the given rank,
	 * replacing any address already there.
	 */
	public boolean putServerInList(int rank, String address) {
		int defaultPos = this.getServerPosition("...");
		if (defaultPos != -1) {
			this.mServerAddressesList.remove(defaultPos);
		}

		this.mServerAddressesList.put(rank, address);
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean putServerInList(String address) {
		int defaultPos = this.getServerPosition("...");
		if (defaultPos != -1) {
			this.mServerAddressesList.remove(defaultPos);
		}

		// Uses the current size as the new rank, which appends only while ranks run contiguously
		// from 0. {0:"a",1:"b"} gains rank 2, and a lone placeholder is removed first, so the
		// address lands at 0.
		this.mServerAddressesList.put(this.mServerAddressesList.size(), address);
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * Scans for the first entry whose value equals the argument and returns its rank, or -1 if
	 * there is none. The argument must be non-null because equals is called on it. With duplicate
	 * addresses, the rank found depends on HashMap iteration order.
	 */
	public int getServerPosition(String selectedServerAddress) {
		int res = -1;
		boolean found = false;
		Iterator<Entry<Integer, String>> it = this.mServerAddressesList.entrySet().iterator();

		while (it.hasNext() && !found) {
			Entry<Integer, String> entry = (Entry) it.next();
			String aux = (String) entry.getValue();
			if (selectedServerAddress.equals(aux)) {
				res = (Integer) entry.getKey();
				found = true;
			}
		}

		return res;
	}

	/**
	 * Rank 0 holds the selected server. An empty map, a missing rank 0, an empty string and the
	 * "..." placeholder all yield "".
	 */
	public String getSelectedServerAddress() {
		String s;
		if (this.mServerAddressesList.size() > 0) {
			s = (String) this.mServerAddressesList.get(0);
			if (s == null) {
				s = "";
			} else if (s.equals("")) {
				s = "";
			} else if (s.equals("...")) {
				s = "";
			}
		} else {
			s = "";
		}

		return s;
	}

	/**
	 * Moves the address to rank 0 and shifts every entry with a smaller rank up by one, keeping
	 * larger ranks as they are. For example, {0:a,1:b,2:c} with c gives {0:c,1:a,2:b}. An absent
	 * address gives oldPos -1, so every entry keeps its rank.
	 */
	public boolean setSelectedServerAddress(String selectedServerAddress) {
		HashMap newServerAddressesList = new HashMap();
		int oldPos = this.getServerPosition(selectedServerAddress);
		Iterator<Entry<Integer, String>> it= this.mServerAddressesList.entrySet().iterator();

		while (it.hasNext()) {
			Entry<Integer, String> entry = (Entry) it.next();
			if (((String) entry.getValue()).equals(selectedServerAddress)) {
				newServerAddressesList.put( 0, selectedServerAddress);
			} else if (((Integer) entry.getKey()).intValue() < oldPos) {
				newServerAddressesList.put(((Integer) entry.getKey()).intValue() + 1, entry.getValue());
			} else if (((Integer) entry.getKey()).intValue() > oldPos) {
				newServerAddressesList.put(entry.getKey(), entry.getValue());
			}
		}

		// This call already saves the rebuilt map; the explicit save below writes it again, and
		// its result is the one returned.
		this.setServerAddressesList(newServerAddressesList);
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * Swaps the address with its neighbour one rank nearer 0; for example, {0:a,1:b,2:c} with c
	 * gives {0:a,1:c,2:b}. At rank 0 nothing changes, and true is returned without saving.
	 */
	public boolean setServerUp(String selectedServerAddress) {
		boolean saveSettings = false;
		int oldPos = this.getServerPosition(selectedServerAddress);
		if (oldPos != 0) {
			HashMap newServerAddressesList = new HashMap();
			Iterator<Entry<Integer, String>> it = this.mServerAddressesList.entrySet().iterator();

			while (it.hasNext()) {
				Entry<Integer, String> entry = (Entry) it.next();
				if (entry.getValue().equals(selectedServerAddress)) {
					newServerAddressesList.put( oldPos - 1, selectedServerAddress);
				} else if (((Integer) entry.getKey()).intValue() == oldPos - 1) {
					newServerAddressesList.put(oldPos, entry.getValue());
				} else {
					newServerAddressesList.put(entry.getKey(), entry.getValue());
				}
			}

			this.setServerAddressesList(newServerAddressesList);

			try {
				saveSettings = this.saveSettings();
			} catch (BlobException e) {
				e.printStackTrace();
			}
		} else {
			saveSettings = true;
		}

		return saveSettings;
	}

	/**
	 * Swaps the address with its neighbour one rank further from 0; for example, {0:a,1:b,2:c}
	 * with a gives {0:b,1:a,2:c}. At the last rank (size minus one) nothing changes, and true is
	 * returned without saving.
	 */
	public boolean setServerDown(String selectedServerAddress) {
		boolean saveSettings = false;
		int oldPos = this.getServerPosition(selectedServerAddress);
		if (oldPos != this.mServerAddressesList.size() - 1) {
			HashMap newServerAddressesList = new HashMap();
			Iterator<Entry<Integer, String>> it = this.mServerAddressesList.entrySet().iterator();

			while (it.hasNext()) {
				Entry<Integer, String> entry = (Entry) it.next();
				if (entry.getValue().equals(selectedServerAddress)) {
					newServerAddressesList.put( oldPos + 1, selectedServerAddress);
				} else if (((Integer) entry.getKey()).intValue() == oldPos + 1) {
					newServerAddressesList.put( oldPos, entry.getValue());
				} else {
					newServerAddressesList.put(entry.getKey(), entry.getValue());
				}
			}

			this.setServerAddressesList(newServerAddressesList);

			try {
				saveSettings = this.saveSettings();
			} catch (BlobException e) {
				e.printStackTrace();
			}
		} else {
			saveSettings = true;
		}

		return saveSettings;
	}

	/**
	 * Drops the address and closes the gap by moving every larger rank down by one; for example,
	 * {0:a,1:b,2:c} without a gives {0:b,1:c}.
	 */
	public boolean removeServerAddress(String selectedServerAddress) {
		HashMap newServerAddressesList = new HashMap();
		int oldPos = this.getServerPosition(selectedServerAddress);
		Iterator<Entry<Integer, String>> it = this.mServerAddressesList.entrySet().iterator();

		while (it.hasNext()) {
			Entry<Integer, String> entry = (Entry) it.next();
			if (entry.getKey().intValue() < oldPos) {
				newServerAddressesList.put(entry.getKey(), entry.getValue());
			} else if (entry.getKey().intValue() > oldPos) {
				newServerAddressesList.put( (Integer) entry.getKey().intValue() - 1, entry.getValue());
			}
		}

		this.setServerAddressesList(newServerAddressesList);
		// An emptied list gets the placeholder back at rank 0, matching the state initialize
		// seeds. It is added after setServerAddressesList has saved, so only the save below stores
		// it.
		if (this.mServerAddressesList.size() == 0) {
			this.mServerAddressesList.put( 0, "...");
		}

		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getAuthProtection() {
		return this.mAuthProtection;
	}

	public boolean setAuthProtection(int authProtection) {
		this.mAuthProtection = authProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * The userId argument is not read; the save uses mUserID.
	 */
	public boolean setAuthProtection(int authProtection, String userId) {
		this.mAuthProtection = authProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getAdminProtection() {
		return this.mAdminProtection;
	}

	public boolean setAdminProtection(int adminProtection) {
		this.mAdminProtection = adminProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * The userId argument is not read; the save uses mUserID.
	 */
	public boolean setAdminProtection(int adminProtection, String userId) {
		this.mAdminProtection = adminProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isRemoteControlAllowed() {
		return this.mRemoteControlAllowed;
	}

	public boolean setRemoteControlAllowed(boolean remoteControlAllowed) {
		this.mRemoteControlAllowed = remoteControlAllowed;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isEssoAllowed() {
		return this.mEssoAllowed;
	}

	public boolean setEssoAllowed(boolean essoAllowed) {
		this.mEssoAllowed = essoAllowed;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getESSOProtection() {
		return this.mESSOProtection;
	}

	public boolean setESSOProtection(int eSSOProtection) {
		this.mESSOProtection = eSSOProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * The userId argument is not read; the save uses mUserID.
	 */
	public boolean setESSOProtection(int eSSOProtection, String userId) {
		this.mESSOProtection = eSSOProtection;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getOfflineDelay() {
		return this.mOfflineDelay;
	}

	public boolean setOfflineDelay(int offlineDelay) {
		this.mOfflineDelay = offlineDelay;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isNotesAllowed() {
		return this.mNotesAllowed;
	}

	/**
	 * Unlike most setters, this one and the three notes setters after it only change memory. The
	 * value reaches storage with the next call that runs saveSettings, and a new instance built
	 * before then reads the old value.
	 */
	public void setNotesAllowed(boolean mNotesAllowed) {
		this.mNotesAllowed = mNotesAllowed;
	}

	public boolean isNotesSynchronized() {
		return this.mNotesSynchronized;
	}

	public void setNotesSynchronized(boolean mNotesSynchronized) {
		this.mNotesSynchronized = mNotesSynchronized;
	}

	public long getNotesMax() {
		return this.mNotesMax;
	}

	public void setNotesMax(long mNotesMax) {
		this.mNotesMax = mNotesMax;
	}

	public long getNotesTitleMax() {
		return this.mNotesTitleMax;
	}

	public void setNotesTitleMax(long mNotesTitleMax) {
		this.mNotesTitleMax = mNotesTitleMax;
	}

	public long getNotesContentMax() {
		return this.mNotesContentMax;
	}

	/**
	 * Takes an int, which widens into the long field.
	 */
	public void setNotesContentMax(int mNotesContentMax) {
		this.mNotesContentMax = mNotesContentMax;
	}

	public long getLastUpdate() {
		return this.mLastUpdate;
	}

	public boolean setLastUpdate(long lastUpdate) {
		this.mLastUpdate = lastUpdate;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public long getLastGoodPin() {
		return this.mLastGoodPin;
	}

	public boolean setLastGoodPin(long _latestGoodPin) {
		this.mLastGoodPin = _latestGoodPin;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public long getLastBadPin() {
		return this.mLastBadPin;
	}

	public boolean setLastBadPin(long _latestBadPin) {
		this.mLastBadPin = _latestBadPin;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public int getBadPinTries() {
		return this.mBadPinTries;
	}

	public boolean setBadPinTries(int badPinTries) {
		this.mBadPinTries = badPinTries;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public long getLastGoodBio() {
		return this.mLastGoodBio;
	}

	public boolean setLastGoodBio(long _latestGoodBio) {
		this.mLastGoodBio = _latestGoodBio;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public long getLastGoodOtCard() {
		return this.mLastGoodOtCard;
	}

	public boolean setLastGoodOtCard(long _latestGoodOtCard) {
		this.mLastGoodOtCard = _latestGoodOtCard;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public long getLastGoodMyID() {
		return this.mLastGoodMyID;
	}

	public boolean setLastGoodMyID(long _latestGoodMyID) {
		this.mLastGoodMyID = _latestGoodMyID;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public boolean isSSLTrusted() {
		return this.mTrustSSL;
	}

	public boolean setSSLTrusted(boolean trustSSL) {
		this.mTrustSSL = trustSSL;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * Stored as a string in the version-7 section; for older blobs it stays "" until this setter
	 * saves.
	 */
	public boolean setPushNotificationTokenStored(String _notificationToken) {
		this.mPushNotificationToken = _notificationToken;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	/**
	 * Sets all three push values before a single save, so they are written together in one blob.
	 */
	public boolean setPushData(String _pushSenderId, String _pushApiId, String _pushApiKey) {
		this.mPushSenderId = _pushSenderId;
		this.mPushApiId = _pushApiId;
		this.mPushApiKey = _pushApiKey;
		boolean saveSettings = false;

		try {
			saveSettings = this.saveSettings();
		} catch (BlobException e) {
			e.printStackTrace();
		}

		return saveSettings;
	}

	public String getPushNotificationTokenStored() {
		return this.mPushNotificationToken;
	}

	public String getPushSenderId() {
		return this.mPushSenderId;
	}

	public String getPushApiId() {
		return this.mPushApiId;
	}

	public String getPushApiKey() {
		return this.mPushApiKey;
	}
}
