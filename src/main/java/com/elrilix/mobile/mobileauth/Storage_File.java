/*
 * Persists the app's local data in Android private storage. Each user gets a getDir("user_"+id)
 * directory holding small encrypted blobs, key files and credential files. Access points share one
 * directory, and a single "globaldata" file in the files directory holds the enrolled-user table.
 * That table is loaded lazily into four in-memory maps by InternalInitGlobalUserInfos and
 * rewritten in full by InternalStoreGlobalUserInfos whenever a setter changes a value. Item files
 * (notes, accounts, key tables and so on) sit under getDir(userId) next to a reference list
 * mapping item IDs to display names. Those lists are cached per category and must be reloaded with
 * initReferenceList before they are read or changed.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * One instance owns the cached user table and the reference-list caches, so state seen by one
 * caller depends on earlier calls made on the same instance.
 */
public class Storage_File implements IStorage {

    private CryptoManager mCryptoManager = null;
    private DeviceIDManager mDeviceIDManager = null;
    private ApplicationContext mAppCtx;
    /**
     * Set to true the first time InternalInitGlobalUserInfos runs, before the file is read, so a
     * missing or unreadable globaldata file leaves the maps empty and is not retried for the life
     * of this object.
     */
    private boolean mGlobalDataInitialized = false;
    /**
     * Last selected user ID, or "" when none is known; it is written first in the globaldata blob.
     */
    private String mLastUserID = "";
    /**
     * All four user maps are keyed by user ID, and the key set of this one is what counts as the
     * set of enrolled users for enumeration, counting and persistence.
     */
    private Map<String, String> mUserIDToPrettyName = new HashMap<String, String>();
    private Map<String, String> mUserIDToDeviceID = new HashMap<String, String>();

    private Map<String, String> mUserIDToNTName = new HashMap<String, String>();			// NT name, i.e DOMAIN\samAccountName
    private Map<String, String> mUserIDToUPName = new HashMap<String, String>();			// User Principal Name, i.e. samAccountName@DOMAIN
    /**
     * Each item category pairs a file-name prefix with a reference-list file name, and
     * getParentDir, getReferenceObject and getReferenceFileName all map either name to the same
     * directory and cache.
     */
    public static final String KEY_TABLE_REFERENCE_FILE_NAME=			"kteReferences";
    public static final String KEY_TABLE_DIR_NAME=						"keyTables";
    public static final String KEY_TABLE_FILE_NAME=						"kte_";
    public static final String ACCOUNTS_REFERENCE_FILE_NAME=			"accountsReferences";
    public static final String ACCOUNTS_DIR_NAME=						"AccountsCredentials";
    public static final String ACCOUNT_FILE_NAME=						"account_";
    public static final String APPLICATIONS_REFERENCE_FILE_NAME=		"appConfigRefences";
    public static final String APPLICATIONS_DIR_NAME=					"applicationsConfigurations";
    public static final String APPLICATION_FILE_NAME=					"application_";
    public static final String AUDIT_REFERENCES_FILE_NAME=				"auditReferences";
    public static final String AUDIT_DIR_NAME=							"auditFiles";
    public static final String AUDIT_FILE_NAME=							"audit_";
    public static final String PFCPS_REFERENCES_FILE_NAME=				"pfcpsReferences";
    public static final String PFCPS_DIR_NAME=							"pfcpsFiles";
    public static final String PFCPS_FILE_NAME=							"personalPfcp_";
    public static final String NOTES_REFERENCES_FILE_NAME=				"notesReferences";
    public static final String NOTES_DIR_NAME=							"notesFiles";
    public static final String NOTE_FILE_NAME=							"personalNote_";
    public static final String SETTINGS_FILE_NAME=						"settings";
    public static final String LOGOS_REFERENCE_FILE_NAME=				"logosReferenceList";
    public static final String LINE_SEPARATOR=							"##";
    public static final String SERVERS_LIST_FILE_NAME=					"serversList";
    public static final String REQUESTS_POOL_FILE_NAME=					"requestsPool"; 
    public static final String DIR_NAME=						"savedFiles";
    public static final String STOREDKEY_FILENAME_PREFIX = "key_";
    public static final String STOREDCRED_FILENAME_PREFIX = "cred_";
    public static final String PREFEREDAP_FILENAME = "prefereduserap";
    public static final String STOREDAP_FILENAME_PREFIX = "ap_";
    /**
     * Per-category caches of item ID to display name; LinkedHashMap keeps insertion order, which
     * is also the order entries are written back in saveReferenceList.
     */
    private Map<String, String> notesReferenceList;
    private Map<String, String> pfcpsReferenceList;
    private Map<String, String> logosReferenceList;
    private Map<String, String> auditReferenceList;
    private Map<String, String> applicationsReferenceList;
    private Map<String, String> accountsReferenceList;
    private Map<String, String> ktReferenceList;
    /**
     * Lives in the app's files directory (openFileOutput/getFileStreamPath), not inside any user
     * directory.
     */
    public static final String GLOBALDATA_FILENAME = "globaldata";
    /**
     * Fixed file names inside each user directory for the small encrypted blobs read and written
     * by the get/set/delete...EncryptedData methods.
     */
    private static final String PIN_DATA_FILENAME = "pindata";
    private static final String PWDDATA_FILENAME = "pwddata";
    private static final String OTCARD_DATA_FILENAME = "otcarddata";
    private static final String MYIDCARD_DATA_FILENAME = "myidcarddata";
    /**
     * GetUserDir prepends this to the user ID, and getRequiresOldDeviceID scans for directories
     * carrying the same prefix.
     */
    public final static String USERDATA_DIRNAME_PREFIX = "user_";
    public final static String ACCESSPOINTS_DIRNAME_PREFIX = "accesspoints";			
    /**
     * Stored in default SharedPreferences as the text "true" or "false", not as a boolean
     * preference.
     */
    private final static String REQUIRE_OLD_DEVICEID_PREFERENCE = "requireOldDeviceID";
    
    /**
     * Uses apply(), so the write is queued and the method returns before it reaches disk.
     */
    public static void setRequiresOldDeviceID(ApplicationContext appCtx, boolean bRequires)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx.mContext);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REQUIRE_OLD_DEVICEID_PREFERENCE, Boolean.toString(bRequires));
        editor.apply();
    }
    
    /**
     * Returns the cached preference when present; otherwise it works out the answer from whether
     * any user directory already exists, stores it and returns it, so the scan happens only on the
     * first call.
     */
    public static boolean getRequiresOldDeviceID(ApplicationContext appCtx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx.mContext);
        String storedValue = prefs.getString(REQUIRE_OLD_DEVICEID_PREFERENCE, null); 
        boolean bRequires;
    	
        if (storedValue == null)
        {
        	//
        	// Introspect app to determine if an old DeviceID is present or not
        	//
        	String szTime = Long.toHexString(new Date().getTime());
        	// getDir creates a throwaway directory named from the current time in hex (for example
        	// getTime() of 255 gives "ff"), only to learn how getDir names and places directories.
        	File tmpFile = appCtx.mContext.getDir(szTime, 0);
        	String szTmpName = tmpFile.getName();
        	File directoryParent = tmpFile.getParentFile();
        	try
        	{
        		// The probe directory is removed right away; a SecurityException is ignored
        		// because only its name and parent were needed.
        		tmpFile.delete();
        	}
        	catch(SecurityException e)
        	{
        	}

        	// getDir adds its own prefix to the given name, so the text before szTime in the real
        	// name is that prefix; appending "user_" gives the on-disk prefix of every directory
        	// made by GetUserDir.
        	final String szPrefix = szTmpName.substring(0, szTmpName.indexOf(szTime)) + "user_";

            String [] userDirs = directoryParent.list(
            	    new FilenameFilter() {
            	        public boolean accept(File f, String name)
            	        {
            	            return name.startsWith(szPrefix);
            	        }
            	    } );
            // Any existing user directory means data was created before this preference existed,
            // so the answer is true.
            if (userDirs.length > 0)
            {
        		bRequires = true;
            }
            else
            {
            	bRequires = false;
            }
        	setRequiresOldDeviceID(appCtx, bRequires);
        }
        else
        {
        	// Any stored text other than "true" reads as false.
        	bRequires = Boolean.TRUE.toString().equals(storedValue);
        }
        return bRequires;
    }

    /**
     * Only stores references and creates empty reference caches; no file is touched until a method
     * needs it.
     */
    public Storage_File(CryptoManager _cryptomanager, DeviceIDManager _deviceIDManager, ApplicationContext _appCtx)
    {
        mCryptoManager = _cryptomanager;
        mAppCtx = _appCtx;
        mDeviceIDManager = _deviceIDManager;
        logosReferenceList = new LinkedHashMap<String, String>();
        notesReferenceList = new LinkedHashMap<String, String>();
        pfcpsReferenceList = new LinkedHashMap<String, String>();
        auditReferenceList = new LinkedHashMap<String, String>();
        applicationsReferenceList = new LinkedHashMap<String, String>();
        accountsReferenceList = new LinkedHashMap<String, String>();
        ktReferenceList = new LinkedHashMap<String, String>();
    }

    public String getKeyFilenamePrefix()
    {
        return STOREDKEY_FILENAME_PREFIX;
    }

    public String getAPFilenamePrefix()
    {
        return STOREDAP_FILENAME_PREFIX;
    }
    
    public String getCredFilenamePrefix()
    {
        return STOREDCRED_FILENAME_PREFIX;
    }

    /**
     * getDir creates the directory if it is absent, so callers can list or write into it without
     * checking existence.
     */
    public File GetUserDir(String _userID)
    {
        String dirName = USERDATA_DIRNAME_PREFIX + _userID;
        return mAppCtx.mContext.getDir(dirName, Context.MODE_PRIVATE);
    }

    /**
     * All access points share this single directory; they are not split per user.
     */
    public File GetAccessPointsDir()
    {
        String dirName = ACCESSPOINTS_DIRNAME_PREFIX;
        return mAppCtx.mContext.getDir(dirName, Context.MODE_PRIVATE);
    }

	/**
	 * A missing file also has length 0, so both an absent and an empty file give NoDataException.
	 */
	public byte[] getPinEncryptedData(String _userID) throws NoDataException, IOException
	{
	    byte[] bData;
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, PIN_DATA_FILENAME);
		long filelength = userFile.length();
		if (filelength == 0)
			throw new NoDataException();
		// Anything over 1024 bytes is deleted; the recursive call then sees length 0 and throws
		// NoDataException, so the caller never gets the oversized data.
		if (filelength > 1024)
		{
			// huge file, this is suspicious
			// get rid of this file
			deletePinEncryptedData(_userID);
			bData = getPinEncryptedData(_userID);
		}
		else
		{
			// The file is read in one read() call into a buffer sized from the length taken above.
			bData = new byte[(int)filelength];
			FileInputStream fos;
			try {
	    		fos = new FileInputStream(userFile);
	        	fos.read(bData);
				fos.close();
			} catch (FileNotFoundException e) {
				throw new NoDataException();
			}
		}
		return bData;
	}

	 public void deletePinEncryptedData(String _userID)
	 {
		 File userDir = GetUserDir(_userID);
		 File userFile = new File(userDir, PIN_DATA_FILENAME);
		 userFile.delete();
	 }

	/**
	 * Returns true only once write and close have both succeeded; a FileNotFoundException is
	 * logged and gives false, while other IOExceptions propagate.
	 */
	public boolean setPinEncryptedData(String _userID, byte[] _encryptedData) throws IOException
	{
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, PIN_DATA_FILENAME);
	
		boolean res = false;
		FileOutputStream fos;
		try {
			  fos = new FileOutputStream(userFile);
			  fos.write(_encryptedData);
			  fos.close();
			  // Flips the initial false to true, reached only when no exception was thrown above.
			  res = !res;   
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "FileNotFoundException");
		}
		return res;
	}
    
	/**
	 * Same rules as the PIN blob: length 0 gives NoDataException, and over 1024 bytes deletes the
	 * file and ends in NoDataException through the recursive call.
	 */
	public byte[] getPasswordEncryptedData(String _userID) throws NoDataException, IOException
	{
		byte[] bData;
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, PWDDATA_FILENAME);
		long filelength = userFile.length();
		if (filelength == 0)
			throw new NoDataException();
		if (filelength > 1024)
		{
			// huge file, this is suspicious
			// get rid of this file
			deletePasswordEncryptedData(_userID);
			bData = getPasswordEncryptedData(_userID);
		}
		else
		{
			bData = new byte[(int)filelength];
			FileInputStream fos;
			try {
				fos = new FileInputStream(userFile);
				fos.read(bData);
				fos.close();
			} catch (FileNotFoundException e) {
				throw new NoDataException();
			}
		}
		return bData;
	}

	 public void deletePasswordEncryptedData(String _userID) throws IOException
	 {
		File userDir = GetUserDir(_userID);
	    File userFile = new File(userDir, PWDDATA_FILENAME);
		userFile.delete();
	 }

	/**
	 * Unlike the PIN and card setters, this one has no result: a FileNotFoundException is logged
	 * and rethrown as a plain IOException.
	 */
	public void setPasswordEncryptedData(String _userID, byte[] _encryptedData) throws IOException
	{
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, PWDDATA_FILENAME);
		FileOutputStream fos;
		try {
			  fos = new FileOutputStream(userFile);
			  fos.write(_encryptedData);
			  fos.close();
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "FileNotFoundException");
			throw new IOException();
		}
	}

	/**
	 * Same size rules as the PIN blob, applied to the one-time card file.
	 */
	public byte[] getOtCardEncryptedData(String _userID) throws NoDataException, IOException
	{
	    byte[] bData;
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, OTCARD_DATA_FILENAME);
		long filelength = userFile.length();
		if (filelength == 0)
			throw new NoDataException();
		if (filelength > 1024)
		{
			// huge file, this is suspicious
			// get rid of this file
			deleteOtCardEncryptedData(_userID);
			bData = getOtCardEncryptedData(_userID);
		}
		else
		{
			bData = new byte[(int)filelength];
			FileInputStream fos;
			try {
	    		fos = new FileInputStream(userFile);
	        	fos.read(bData);
				fos.close();
			} catch (FileNotFoundException e) {
				throw new NoDataException();
			}
		}
		return bData;
	}

	 public void deleteOtCardEncryptedData(String _userID)
	 {
		 File userDir = GetUserDir(_userID);
		 File userFile = new File(userDir, OTCARD_DATA_FILENAME);
		 userFile.delete();
	 }

	/**
	 * Returns true on success and false when the file cannot be opened.
	 */
	public boolean setOtCardEncryptedData(String _userID, byte[] _encryptedData) throws IOException
	{
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, OTCARD_DATA_FILENAME);
	
		boolean res = false;
		FileOutputStream fos;
		try {
			  fos = new FileOutputStream(userFile);
			  fos.write(_encryptedData);
			  fos.close();
			  res = !res;   
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "otcarddata: FileNotFoundException");
		}
		return res;
	}
    
	/**
	 * Same size rules as the PIN blob, applied to the ID card file.
	 */
	public byte[] getMyIDCardEncryptedData(String _userID) throws NoDataException, IOException
	{
	    byte[] bData;
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, MYIDCARD_DATA_FILENAME);
		long filelength = userFile.length();
		if (filelength == 0)
			throw new NoDataException();
		if (filelength > 1024)
		{
			// huge file, this is suspicious
			// get rid of this file
			deleteMyIDCardEncryptedData(_userID);
			bData = getMyIDCardEncryptedData(_userID);
		}
		else
		{
			bData = new byte[(int)filelength];
			FileInputStream fos;
			try {
	    		fos = new FileInputStream(userFile);
	        	fos.read(bData);
				fos.close();
			} catch (FileNotFoundException e) {
				throw new NoDataException();
			}
		}
		return bData;
	}

	 public void deleteMyIDCardEncryptedData(String _userID)
	 {
		 File userDir = GetUserDir(_userID);
		 File userFile = new File(userDir, MYIDCARD_DATA_FILENAME);
		 userFile.delete();
	 }

	/**
	 * Returns true on success and false when the file cannot be opened.
	 */
	public boolean setMyIDCardEncryptedData(String _userID, byte[] _encryptedData) throws IOException
	{
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, MYIDCARD_DATA_FILENAME);
	
		boolean res = false;
		FileOutputStream fos;
		try {
			  fos = new FileOutputStream(userFile);
			  fos.write(_encryptedData);
			  fos.close();
			  res = !res;   
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "myidcarddata: FileNotFoundException");
		}
		return res;
	}
	
	/**
	 * Writes the key's serialized bytes to a file named by its storage label inside the owning
	 * user's directory, replacing any earlier file of that name.
	 */
	public void storeKey(StoredKey _item) throws IOException, InternalErrorException, CryptoException, DeviceUncompatibilityException, PasswordCanceledException
	{
		CommonTools.Log(2, "Storage_File store: " + _item.mStorageLabel);
		File userDir = GetUserDir(_item.mUserID);
		userDir.mkdirs();
		File userFile = new File(userDir, _item.mStorageLabel);

		// The old file is removed before getDataToBeStored runs, so if that call throws, no file
		// remains under the label.
		userFile.delete();

		byte[] data = _item.getDataToBeStored(mCryptoManager, mDeviceIDManager);
		FileOutputStream fos;

		try {
			  fos = new FileOutputStream(userFile);
			  fos.write(data);
			  fos.close();
		} 
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "FileNotFoundException");
			throw new IOException();
		}

		CommonTools.Log(2, "Storage_File store: "+_item.mStorageLabel+" end");
	}

	/**
	 * Returns File.delete's result, so false covers both a missing file and a failed delete.
	 */
	public boolean deleteUserFile(String _userID, String _storageLabel)
	{
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, _storageLabel);
		return userFile.delete();
	}

	//
	// Strong Auth specific
	//
	public StoredKey[] enumerateKeys(String _userID, int _keyUsageFilter, boolean _decryptKeys)
		throws InternalErrorException, DeviceUncompatibilityException,
		UnreadableDeviceDataException, GenericErrorException
	{
		// Loads every "key_" file in the user directory and keeps those matching the usage filter.
		// NoDataException from a bad entry skips that entry, IO and crypto errors abort the whole
		// scan as UnreadableDeviceDataException, and GenericErrorException is passed on unchanged.
		File userDir = GetUserDir(_userID);
		String[] sFiles = userDir.list();
		Vector<StoredKey> items = new Vector<StoredKey>(sFiles.length);
		StoredKey key;
		for (int i = 0; i < sFiles.length; i++)
		{
			try
			{
				// Files without the key prefix (blobs, credentials, the preferred-AP file) share
				// this directory and are ignored.
				if (sFiles[i].startsWith(STOREDKEY_FILENAME_PREFIX) == false) continue;
				try
				{
					key = retrieveKeyFromKeyStorageLabel(_userID, sFiles[i], _decryptKeys);
					// a filter of 0 accepts any key usage
					if (_keyUsageFilter == 0 || key.mKeyUsage == _keyUsageFilter)
					{
						items.add(key);
					}
				}
				catch (IOException ex)
				{
					throw new UnreadableDeviceDataException();
				}
				catch (CryptoException ex)
				{
					throw new UnreadableDeviceDataException();
				}
				catch (GenericErrorException e)
				{
					throw e;
				}
				
			}
			catch (NoDataException e)
			{
				// unreadable entry, skip it
			}
		}
		StoredKey[] ret = new StoredKey[items.size()];
		return items.toArray(ret);
	}

	/**
	 * Asks for keys with usage 1 without decrypting them and returns the first one's ID in
	 * directory-listing order; any failure or no match gives "".
	 */
	public String getPersonalKeyID(String _userID)
	{
		StoredKey keys[] = null;
		try
		{
			keys = enumerateKeys(_userID, 1, false);
		}
		catch(Exception e)
		{
		}
		return (keys != null && keys.length > 0 ? keys[0].mKeyID : "");
	}
	
	/**
	 * The storage label is the key prefix plus the ID, for example key ID "abc" reads file
	 * "key_abc" in the user directory.
	 */
	public StoredKey retrieveKeyFromKeyID(String _userID, String _keyID, boolean _decryptKey)
		throws NoDataException, IOException, CryptoException, 
			InternalErrorException, DeviceUncompatibilityException, 
			GenericErrorException
	{
		String fileName = STOREDKEY_FILENAME_PREFIX + _keyID;
		return internalRetrieveKey(_userID, fileName, _decryptKey);
	}

	public StoredKey retrieveKeyFromKeyStorageLabel(String _userID, String _storageLabel, boolean _decryptKey)
			throws NoDataException, IOException, CryptoException,
			 InternalErrorException, DeviceUncompatibilityException,
			 GenericErrorException
	{
		return internalRetrieveKey(_userID, _storageLabel, _decryptKey);
	}

	/**
	 * Reads the whole file and hands the bytes to StoredKey for parsing and, when _decryptKey is
	 * set, decryption; a missing file or a BlobException both come back as NoDataException.
	 */
	public StoredKey internalRetrieveKey(String _userID, String _storageLabel, boolean _decryptKey)
		throws NoDataException, IOException, CryptoException,
			InternalErrorException, DeviceUncompatibilityException, GenericErrorException
	{
		File userDir = GetUserDir(_userID);
		File userFile = new File(userDir, _storageLabel);
		try
		{
			FileInputStream fos = new FileInputStream(userFile);
			byte[] bData = new byte[(int)userFile.length()];
			fos.read(bData);
			fos.close();
			StoredKey storedkey = new StoredKey(_userID, _storageLabel, mCryptoManager, mDeviceIDManager, bData, mAppCtx, _decryptKey);

			// When the parsed key carries no enrollment date, it is taken from the last-modified
			// time of a same-named file resolved by getFileStreamPath in the app's files
			// directory; File.lastModified returns 0 when that file does not exist.
			if (storedkey.mEnrollmentDate == null)
			{
				File file = mAppCtx.mContext.getFileStreamPath(_storageLabel);
				storedkey.mEnrollmentDate = new Date(file.lastModified());
			}
			return storedkey;
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "Storage_File FileNotFoundException");
			throw new NoDataException();
		}
		catch (BlobException e)
		{
			CommonTools.Log(2, "Storage_File BlobException");
			throw new NoDataException();
		}
	}
	
	//
	// Enrolled users access
	//
	public int getEnrolledUsersCount()
	{
	    // Triggers the one-time load of globaldata before counting.
	    InternalInitGlobalUserInfos();
	    Set<String> userIDList = mUserIDToPrettyName.keySet();        
	    return userIDList.size();
	}
	
	/**
	 * Builds one StoredUser per key of the pretty-name map, in HashMap iteration order.
	 */
	public StoredUser[] enumerateUsers()
	{
	    InternalInitGlobalUserInfos();
	    Set<String> userIDList = mUserIDToPrettyName.keySet();        
	    StoredUser[] storedUsers = new StoredUser[userIDList.size()];
	    int i = 0;
	    for (Iterator iterator = userIDList.iterator(); iterator.hasNext();)
		{
	    	String userID = (String) iterator.next();
	    	storedUsers[i++] = new StoredUser(userID, mUserIDToPrettyName.get(userID));
		}    
	    return storedUsers;
	}
	
	/**
	 * Deletes every file directly inside the user directory, then the directory, drops the user
	 * from all four maps, picks a new last user and rewrites globaldata; returns true only if that
	 * rewrite succeeded.
	 */
	public boolean removeEnrolledUser(String _userID) 
	{
	    InternalInitGlobalUserInfos();
	    CommonTools.Log(2, "cleaning data for user " + _userID + "...");
	    File userDir = GetUserDir(_userID);
	    // GetUserDir has just created the directory if needed, so list() returns an array here.
	    String[] sFiles = userDir.list();
	    for (int i = 0; i < sFiles.length; i++)
	    {
	        File userFile = new File(userDir, sFiles[i]);
	        userFile.delete();
	    }
	
	    // Subdirectories are not recursed into; File.delete on the directory succeeds only if it
	    // is empty by now.
	    userDir.delete();
	    
	    mUserIDToNTName.remove(_userID);	
	    mUserIDToUPName.remove(_userID);
	    mUserIDToPrettyName.remove(_userID);
	    mUserIDToDeviceID.remove(_userID);
	    
	    // The new last user is whichever key the HashMap yields first, or "" when no users remain.
	    Set<String> userIDList = mUserIDToPrettyName.keySet();        
	    mLastUserID = "";
	    try
	    {
		    mLastUserID = userIDList.iterator().next();
	    }
	    catch (NoSuchElementException e)
	    {
	    	
	    }

	    boolean result = false;
		try
	{
		InternalStoreGlobalUserInfos();
		result = true;
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
	catch (InternalErrorException e)
	{
		e.printStackTrace();
	}
	    return result;
	}
	
	
	/**
	 * Runs the same sequence as removeEnrolledUser: the user's files, directory and map entries
	 * are cleared, the last user is re-picked and globaldata is rewritten, with true returned only
	 * on a successful write.
	 */
	public boolean addEnrolledUser(String _userID, String prettyName, String deviceId)	
	{		 
	    InternalInitGlobalUserInfos();
	    CommonTools.Log(2, "cleaning data for user " + _userID + "...");
	    File userDir = GetUserDir(_userID);
	    String[] sFiles = userDir.list();
	    for (int i = 0; i < sFiles.length; i++)
	    {
	        File userFile = new File(userDir, sFiles[i]);
	        userFile.delete();
	    }
	
	    userDir.delete();
	    
	    mUserIDToNTName.remove(_userID);	
	    mUserIDToUPName.remove(_userID);
	    mUserIDToPrettyName.remove(_userID);
	    mUserIDToDeviceID.remove(_userID);
	    
	    Set<String> userIDList = mUserIDToPrettyName.keySet();        
	    mLastUserID = "";
	    try
	    {
		    mLastUserID = userIDList.iterator().next();
	    }
	    catch (NoSuchElementException e)
	    {
	    	
	    }
	    boolean result = false;
		try
	{
		InternalStoreGlobalUserInfos();
		result = true;
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
	catch (InternalErrorException e)
	{
		e.printStackTrace();
	}
	    return result;
	}
	
	/**
	 * Null or empty IDs are rejected before loading; otherwise enrollment means having an entry in
	 * the pretty-name map.
	 */
	public boolean testIfUserIsEnrolled(String _userID)
	{
		boolean result = false;
		if (_userID != null && _userID.length() != 0)
		{
			InternalInitGlobalUserInfos();
			String userName = mUserIDToPrettyName.get(_userID);
			if (userName != null)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Writes globaldata only when the value actually changes; write errors are printed and not
	 * reported to the caller.
	 */
	public void SetLastUserID(String _lastUserID)
	{
		InternalInitGlobalUserInfos();
		if (mLastUserID.equals(_lastUserID)== false)
		{
			mLastUserID = _lastUserID;
		    try
			{
				InternalStoreGlobalUserInfos();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (InternalErrorException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns "" when no globaldata exists or nothing was recorded.
	 */
	public String GetLastUserID()
	{
		String result = "";
		InternalInitGlobalUserInfos();
		result = mLastUserID;
		return result;
	}

	/**
	 * An empty user ID is silently ignored; the file is rewritten only when the stored name is
	 * absent or different.
	 */
	public void SetUserIDToPrettyName(String _userID, String _prettyName) throws IOException, InternalErrorException
	{
		if (_userID.length() == 0)
			return;
		InternalInitGlobalUserInfos();
		String prettyName = mUserIDToPrettyName.get(_userID);
		if (prettyName == null || prettyName.compareTo(_prettyName) != 0)
		{
			mUserIDToPrettyName.put(_userID, _prettyName);
	    	InternalStoreGlobalUserInfos();
		}
	}

	public String GetUserIDToPrettyName(String _userID)
	{
	    InternalInitGlobalUserInfos();
	    String _prettyName = mUserIDToPrettyName.get(_userID);
	    if (_prettyName == null)
	    	_prettyName = "";
	    return _prettyName;
	}

	/**
	 * Same pattern as the pretty-name setter: empty ID ignored, rewrite only on change.
	 */
	public void SetUserIDToNTName(String _userID, String name) throws IOException, InternalErrorException
	{
		if (_userID.length() == 0)
			return;
		InternalInitGlobalUserInfos();
		String strStored = mUserIDToNTName.get(_userID);
		if (strStored == null || !strStored.equals(name))
		{
			mUserIDToNTName.put(_userID, name);
	    	InternalStoreGlobalUserInfos();
		}
	}

	/**
	 * Returns "" for unknown users and for users loaded from a version 1 or 2 file, which get ""
	 * stored for this field.
	 */
	public String GetUserNTName(String _userID)
	{
		InternalInitGlobalUserInfos();
		String userNTName = mUserIDToNTName.get(_userID);
		if (userNTName == null)
			userNTName = "";
	    return userNTName;
	}

	/**
	 * Same pattern as the NT name setter, for the principal name map.
	 */
	public void SetUserIDToUserPrincipalName(String _userID, String name) throws IOException, InternalErrorException
	{
		if (_userID.length() == 0)
			return;
		InternalInitGlobalUserInfos();
		String strStored = mUserIDToUPName.get(_userID);
		if (strStored == null || !strStored.equals(name))
		{
			mUserIDToUPName.put(_userID, name);
	    	InternalStoreGlobalUserInfos();
		}
	}

	public String GetUserPrincipalName(String _userID)
	{
		InternalInitGlobalUserInfos();
		String userPN = mUserIDToUPName.get(_userID);
		if (userPN == null)
			userPN = "";
	    return userPN;
	}

	/**
	 * Same pattern as the other setters, for the device ID map.
	 */
	public void SetUserIDToDeviceID(String _userID, String _deviceID) throws IOException, InternalErrorException
	{
		if (_userID.length() == 0)
			return;
	    InternalInitGlobalUserInfos();
	    String deviceID = mUserIDToDeviceID.get(_userID);
	    if (deviceID == null || deviceID.compareTo(_deviceID) != 0)
	    {
	        mUserIDToDeviceID.put(_userID, _deviceID);
	    	InternalStoreGlobalUserInfos();
	    }
	}

	/**
	 * Returns "" for unknown users and for users read from a version 1 file, which stores no
	 * device ID.
	 */
	public String GetUserIDToDeviceID(String _userID)
	{
	    InternalInitGlobalUserInfos();
	    String _deviceID = mUserIDToDeviceID.get(_userID);
	    if (_deviceID == null)
	    	_deviceID = "";
	    return _deviceID;
	}

	/**
	 * Serializes the whole user table as version 3 and overwrites globaldata. Layout: version
	 * byte, last user ID string, user count byte, then per user its ID, pretty name, device ID, NT
	 * name and principal name. Absent map values are written as "".
	 */
	private void InternalStoreGlobalUserInfos() throws IOException, InternalErrorException
	{
	    // The exact blob size is computed first, because Blob is allocated with a fixed length
	    // before any write.
	    int bloblen = 0;
	    bloblen += Blob.getBlobLengthForString(mLastUserID);
	    bloblen += 1;		// version
	    bloblen += 1;		// users count

	    // Both loops walk the same unchanged key set, so the sizes summed here match the strings
	    // written below one for one.
	    Set<String> userIDList = mUserIDToPrettyName.keySet();
	    String userNTName, userPrincipalName;

	    for (Iterator iterator = userIDList.iterator(); iterator.hasNext();)
		{
	    	String userID = (String) iterator.next();
			String prettyName = mUserIDToPrettyName.get(userID);
			String deviceID = mUserIDToDeviceID.get(userID);
	        bloblen += Blob.getBlobLengthForString(userID);
	        bloblen += Blob.getBlobLengthForString(prettyName);
	        // Missing device IDs are sized and written as "" so every user record has all five
	        // strings.
	        if (deviceID != null)
	        	bloblen += Blob.getBlobLengthForString(deviceID);
	        else
	        	bloblen += Blob.getBlobLengthForString("");
	        
			userNTName = mUserIDToNTName.get(userID);
			if (userNTName == null)
				userNTName = "";
			userPrincipalName = mUserIDToUPName.get(userID);
			if (userPrincipalName == null)
				userPrincipalName = "";	    			
	        bloblen += Blob.getBlobLengthForString(userNTName);
	        bloblen += Blob.getBlobLengthForString(userPrincipalName);	        
		}

	    Blob blobToStore = new Blob(bloblen);
	    try
	    {
	        // Version 3 tells the reader to expect the device ID, NT name and principal name for
	        // every user.
	        blobToStore.writeByte(3);		// version
	        blobToStore.writeString(mLastUserID);
	        blobToStore.writeByte(userIDList.size());

		    for (Iterator iterator = userIDList.iterator(); iterator.hasNext();)
			{
		    	String userID = (String) iterator.next();
				String prettyName = mUserIDToPrettyName.get(userID);
				String deviceID = mUserIDToDeviceID.get(userID);
		        blobToStore.writeString(userID);
		        blobToStore.writeString(prettyName);
		        if (deviceID != null)
		        	blobToStore.writeString(deviceID);
		        else
		        	blobToStore.writeString("");
		        
				userNTName = mUserIDToNTName.get(userID);
				if (userNTName == null)
					userNTName = "";
				userPrincipalName = mUserIDToUPName.get(userID);
				if (userPrincipalName == null)
					userPrincipalName = "";	    			
		        blobToStore.writeString(userNTName);
		        blobToStore.writeString(userPrincipalName);	        

			}
        } 
	    catch (BlobException e)
		{
			throw new InternalErrorException();
		}
	    

	    String storageLabel = GLOBALDATA_FILENAME;
	    FileOutputStream fos;
		try
	{
		  // MODE_PRIVATE replaces the file's contents rather than appending.
		  fos = mAppCtx.mContext.openFileOutput(storageLabel, Context.MODE_PRIVATE);
		  fos.write(blobToStore.getBytes());
		  fos.close();
	}
	catch (FileNotFoundException e)
	{
		CommonTools.Log(2, "FileNotFoundException");
		throw new IOException();
	}

	}

	/**
	 * Loads globaldata into the maps once per instance. A read error leaves them empty, while a
	 * BlobException keeps whatever was parsed before it.
	 */
	private void InternalInitGlobalUserInfos()
	{
	    if (mGlobalDataInitialized == false)
	    {
	        mGlobalDataInitialized = true;
		    // The maps are emptied first so a reload starts from a known state.
		    mUserIDToUPName.clear();
		    mUserIDToNTName.clear();
		    mUserIDToPrettyName.clear();
		    mUserIDToDeviceID.clear();
	        mLastUserID = "";
	        String storageLabel = GLOBALDATA_FILENAME;
	        File infosFile = mAppCtx.mContext.getFileStreamPath(storageLabel);
	        // With no file, every getter sees empty maps and mLastUserID stays "".
	        if (infosFile.exists()==false) return;
	        byte[] bData = new byte[(int)infosFile.length()];
	        FileInputStream fos;
			try {
				fos = new FileInputStream(infosFile);
		        fos.read(bData);
		        fos.close();
			} catch (FileNotFoundException e1) {
				return;
			} catch (IOException e1) {
				return;
			}
	        try
			{
				Blob blobData = new Blob(bData);
				// The version byte chooses which fields follow each user: version 1 has ID and
				// name only, 2 adds the device ID, and 3 adds NT and principal names.
				int version = blobData.readByte();
				mLastUserID = blobData.readString();
				int nbUsers = blobData.readByte();
				for (int i = 0; i < nbUsers; i++)
				{
					String userID = blobData.readString();
					String userName = blobData.readString();
					mUserIDToPrettyName.put(userID, userName);
				    if (version >= 2)
				    {
				    	mUserIDToDeviceID.put(userID, blobData.readString());
				    }
				    String userNTName = "";
				    String userUPName = "";
				    if (version >= 3)
				    {
						userNTName = blobData.readString();
						userUPName = blobData.readString();
				    }
					// NT and principal names are stored as "" for older versions, so these two
					// maps always hold an entry for each loaded user.
					mUserIDToNTName.put(userID, userNTName);				    
					mUserIDToUPName.put(userID, userUPName);
				}
				// An empty stored last user is replaced with the first loaded user, or stays ""
				// when the table is empty; this repair lives only in memory until the next store.
				if (mLastUserID.length() == 0)
				{
					Set<String> userIDList = mUserIDToPrettyName.keySet(); 
			  		try
					{
						mLastUserID = userIDList.iterator().next();
				  	}
					catch (NoSuchElementException e)
					{
				    } 
					CommonTools.Log(Log.WARN, "WARNING: must repair user ID to " + mLastUserID);
				}
			}
			catch (BlobException e)
			{
				// never mind
			}
	    }
	}
	
	public void storeUserData()
	{
	}

	//
	// Stored Access Points specific
	//
	
	public void storeAP(StoredAP _storedAP) throws IOException, InternalErrorException, CryptoException, DeviceUncompatibilityException
	{
		// Writes the access point's serialized bytes under its storage label in the shared
		// access-point directory, replacing any earlier file.
		CommonTools.Log(2, "Storage_File store: " + _storedAP.getmStorageLabel());
		File apDir = GetAccessPointsDir();
		File apFile = new File(apDir, _storedAP.getmStorageLabel());
		// Removed before serialization, so a throw from getDataToBeStored leaves no file under
		// that label.
		apFile.delete();

		byte[] data = _storedAP.getDataToBeStored(mCryptoManager, mDeviceIDManager);
		FileOutputStream fos;

		try {
			  fos = new FileOutputStream(apFile);
			  fos.write(data);
			  fos.close();
		} 
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "FileNotFoundException");
			throw new IOException();
		}
	}


	public boolean deleteAPFile(String _storageLabel)
	{
		File apDir = GetAccessPointsDir();
		File apFile = new File(apDir, _storageLabel);
		return apFile.delete();
	}


	/**
	 * Loads every "ap_" file from the shared directory. NoDataException skips an entry, while IO,
	 * crypto, internal or device errors return null for the whole call, so callers must handle
	 * null as well as an empty array.
	 */
	public StoredAP[] enumerateAPs()
	{
		StoredAP[] aps = null;
		File apDir = GetAccessPointsDir();
		String[] sFiles = apDir.list();
		Vector<StoredAP> items = new Vector<StoredAP>(sFiles.length);
		for (int i = 0; i < sFiles.length; i++)
		{
			try
			{
				if (sFiles[i].startsWith(STOREDAP_FILENAME_PREFIX) == false) continue;
				try
				{
					items.add(internalRetrieveStoredAP(sFiles[i]));
				}
				catch (IOException ex)
				{
					// aps is still null at this point; it is assigned only after the loop
					// finishes.
					return aps;
				}
				catch (CryptoException ex)
				{
					return aps;
				}
				catch (InternalErrorException ex)
				{
					return aps;
				}
				catch (DeviceUncompatibilityException ex)
				{
					return aps;
				}
				
			}
			catch (NoDataException e)
			{
				// unreadable entry, skip it
			}
		}
		StoredAP[] ret = new StoredAP[items.size()];
		aps = items.toArray(ret);
		return aps;
	}
	
	/**
	 * The file name is derived by StoredAP from the computer ID and the "ap_" prefix.
	 */
	public StoredAP retrieveStoredAPFromComputerID(String _computerID)
	throws NoDataException, IOException, CryptoException, 
		InternalErrorException, DeviceUncompatibilityException
	{
		String fileName = StoredAP.getStoredAPStorageLabel(_computerID, STOREDAP_FILENAME_PREFIX);
		return internalRetrieveStoredAP(fileName);
	}

	public StoredAP retrieveKeyFromAPStorageLabel(String _storageLabel)
	throws NoDataException, IOException, CryptoException, InternalErrorException, DeviceUncompatibilityException
	{
		return internalRetrieveStoredAP(_storageLabel);
	}
	
	/**
	 * Reads the entire access-point file and parses it with StoredAP; a missing file or a
	 * BlobException both give NoDataException.
	 */
	public StoredAP internalRetrieveStoredAP(String _storageLabel)
	throws NoDataException, IOException, CryptoException,
		InternalErrorException, DeviceUncompatibilityException
	{
		File apDir = GetAccessPointsDir();
		File apFile = new File(apDir, _storageLabel);
		try
		{
			FileInputStream fos = new FileInputStream(apFile);
			byte[] bData = new byte[(int)apFile.length()];
			fos.read(bData);
			fos.close();
			// The user ID passed in is "" because access points are not stored per user.
			StoredAP storedAP = new StoredAP("", _storageLabel, mCryptoManager, mDeviceIDManager, bData, mAppCtx);
			return storedAP;
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "Storage_File FileNotFoundException");
			throw new NoDataException();
		}
		catch (BlobException e)
		{
			CommonTools.Log(2, "Storage_File BlobException");
			throw new NoDataException();
		}
	}



	/**
	 * Returns the stored computer ID, read as a 16-bit-character string, or "" when the user ID is
	 * empty, the file is missing or unreadable, or parsing fails; errors are only logged.
	 */
	public String getPreferredAP(String _userID)
	{
		String s = "";
		if (_userID == null || _userID.length() == 0)
			return s;
		File userDir = GetUserDir(_userID);
		File prefAPFile = new File(userDir, PREFEREDAP_FILENAME);
		try
		{
			FileInputStream fos = new FileInputStream(prefAPFile);
			byte[] bData = new byte[(int)prefAPFile.length()];
			fos.read(bData);
			fos.close();
			Blob blobData = new Blob(bData);
			s = blobData.readString16();
		}
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "Storage_File FileNotFoundException for PreferedAP");
		} 
		catch (IOException e)
		{
			CommonTools.Log(2, "Storage_File IOException for PreferedAP");
		}
		catch (BlobException e)
		{
			CommonTools.Log(2, "Storage_File BlobException for PreferedAP");
		}
		return s;
	}
	
	/**
	 * Always removes the old preference first, so a null or empty computer ID simply clears it.
	 */
	public void setPreferredAP(String _userID, String _computerID)
	{
		if (_userID == null || _userID.length() == 0)
			return;
		File userDir = GetUserDir(_userID);
		File prefAPFile = new File(userDir, PREFEREDAP_FILENAME);
		prefAPFile.delete();
		if (_computerID == null || _computerID.length() == 0)
			return;
		try
		{
			// The blob is sized exactly for one string16 entry, matching what getPreferredAP reads
			// back.
			Blob blobData = new Blob(Blob.getBlobLengthForString16(_computerID));
			blobData.writeString16(_computerID);
			FileOutputStream fos = new FileOutputStream(prefAPFile);
			fos.write(blobData.getBytes());
			fos.close();
		} 
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "Storage_File FileNotFoundException for PreferedAP");
		}
		catch (IOException e)
		{
			CommonTools.Log(2, "Storage_File IOException for PreferedAP");
		}
		catch (BlobException e)
		{
			CommonTools.Log(2, "Storage_File BlobException for PreferedAP");
		}
	}


	/**
	 * Writes the credential's bytes under its storage label in the user directory; the old file is
	 * deleted before serialization, so a throw there leaves no file.
	 */
	public void storeUserWithCredentials(StoredCred _storedCred) throws GenericErrorException, InternalErrorException,
			DeviceUncompatibilityException, PasswordCanceledException, IOException {
		CommonTools.Log(2, "Storage_File store: " + _storedCred.getmStorageLabel());
		File userDir = GetUserDir(_storedCred.getmUserID());
		File userFile = new File(userDir, _storedCred.getmStorageLabel());

		userFile.delete();

		byte[] data = _storedCred.getDataToBeStored(mCryptoManager, mDeviceIDManager);
		FileOutputStream fos;

		try {
			  fos = new FileOutputStream(userFile);
			  fos.write(data);
			  fos.close();
		}  
		catch (FileNotFoundException e)
		{
			CommonTools.Log(2, "FileNotFoundException");
			throw new IOException();
		}
	}


	@Override
	public StoredCred getCredFromLogin(String szCredLogin) {
		return null;
	}


	
	
	/**
	 * Returns null for a null or empty user ID instead of throwing; otherwise reads the file whose
	 * name StoredCred derives from the user ID and the "cred_" prefix.
	 */
	public StoredCred retrieveStoredCred(String _userID)
		throws NoDataException, IOException, CryptoException, 
			InternalErrorException, DeviceUncompatibilityException
	{
		StoredCred result = null;
		if (_userID != null && _userID.length() != 0)
		{
			String fileName = StoredCred.getStoredCredStorageLabel(_userID, STOREDCRED_FILENAME_PREFIX);
			result = internalRetrieveStoredCred(_userID, fileName);
		}
		return result; 
	}


	/**
	 * Reads the whole credential file and lets StoredCred parse it; a missing file or a
	 * BlobException both give NoDataException.
	 */
	public StoredCred internalRetrieveStoredCred(String _userID, String _storageLabel)
	throws NoDataException, IOException, CryptoException, 
		InternalErrorException, DeviceUncompatibilityException
    {
    	File userDir = GetUserDir(_userID);
    	File credFile = new File(userDir, _storageLabel);
    	try
    	{
    		FileInputStream fos = new FileInputStream(credFile);
    		byte[] bData = new byte[(int) credFile.length()];
    		fos.read(bData);
    		fos.close();
    		StoredCred storedCred = new StoredCred(_userID, _storageLabel, mCryptoManager, mDeviceIDManager, bData, mAppCtx);
    		return storedCred;
    	} catch (FileNotFoundException e)
    	{
    		CommonTools.Log(2, "Storage_File FileNotFoundException");
    		throw new NoDataException();
    	} catch (BlobException e)
    	{
    		CommonTools.Log(2, "Storage_File BlobException");
    		throw new NoDataException();
		}
	}

	/**
	 * Maps an item prefix or its reference file name to a subdirectory of getDir(userId), for
	 * example "personalNote_" gives notesFiles. Audit, logos, settings and any other name fall
	 * through to savedFiles.
	 */
	@Override
	public File getParentDir(String fileName ,String userId)
	{
		// This is getDir(userId) without the "user_" prefix, so item files live apart from the
		// directory GetUserDir returns for the same ID.
		File parentDir = mAppCtx.mContext.getDir(userId, Context.MODE_PRIVATE);
		if(fileName.equals(NOTE_FILE_NAME)||fileName.equals(NOTES_REFERENCES_FILE_NAME))
			parentDir = new File(parentDir, NOTES_DIR_NAME);
		else if(fileName.equals(PFCPS_FILE_NAME)||fileName.equals(PFCPS_REFERENCES_FILE_NAME))
			parentDir = new File(parentDir, PFCPS_DIR_NAME);
		else if (fileName.equals(APPLICATION_FILE_NAME)||fileName.equals(APPLICATIONS_REFERENCE_FILE_NAME))
			parentDir = new File(parentDir, APPLICATIONS_DIR_NAME);
		else if(fileName.equals(ACCOUNT_FILE_NAME)||fileName.equals(ACCOUNTS_REFERENCE_FILE_NAME))
			parentDir = new File(parentDir, ACCOUNTS_DIR_NAME);
		else if (fileName.equals(KEY_TABLE_FILE_NAME)||fileName.equals(KEY_TABLE_REFERENCE_FILE_NAME))
			parentDir = new File(parentDir, KEY_TABLE_DIR_NAME);
		else
			parentDir = new File(parentDir, DIR_NAME);
		
		return parentDir;
	}

	/**
	 * Removes getDir(userId) and everything below it; getDir first creates the directory if it is
	 * absent.
	 */
	@Override
	public void deleteUserDir(String userId)
	{
		deleteRecursive(mAppCtx.mContext.getDir(userId, Context.MODE_PRIVATE));
	}
	@Override
	public void deleteRecursive(File fileOrDirectory)
	{
	    // Children are deleted first because File.delete fails on a directory that still has
	    // entries.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	 
	    fileOrDirectory.delete();
	}
	
	/**
	 * Returns the shared cache for a category, keyed by either its item prefix or its reference
	 * file name; any other name gives null, so callers that dereference the result need one of the
	 * listed names.
	 */
	public Map<String, String> getReferenceObject(String fileName)
	{
		Map<String, String> referenceObject = null;
		if(fileName.equals(NOTE_FILE_NAME)||fileName.equals(NOTES_REFERENCES_FILE_NAME)){
			referenceObject = notesReferenceList;
		}else if(fileName.equals(PFCPS_FILE_NAME)||fileName.equals(PFCPS_REFERENCES_FILE_NAME))
			referenceObject = pfcpsReferenceList;
		else if(fileName.equals(AUDIT_FILE_NAME)||fileName.equals(AUDIT_REFERENCES_FILE_NAME))
			referenceObject = auditReferenceList;
		else if(fileName.equals(APPLICATION_FILE_NAME)||fileName.equals(APPLICATIONS_REFERENCE_FILE_NAME))
			referenceObject = applicationsReferenceList;
		else if(fileName.equals(ACCOUNT_FILE_NAME)||fileName.equals(ACCOUNTS_REFERENCE_FILE_NAME))
			referenceObject = accountsReferenceList;
		else if(fileName.equals(KEY_TABLE_FILE_NAME)||fileName.equals(KEY_TABLE_REFERENCE_FILE_NAME))
			referenceObject = ktReferenceList;
		else if(fileName.equals(LOGOS_REFERENCE_FILE_NAME))	
			referenceObject = logosReferenceList;
		return referenceObject;
	}
	/**
	 * Normalizes either name of a category to its reference file name, for example "account_"
	 * gives "accountsReferences"; unknown names give "".
	 */
	@Override
	public String getReferenceFileName(String fileName)
	{
		String referenceFileName ="";
		if(fileName.equals(NOTE_FILE_NAME)||fileName.equals(NOTES_REFERENCES_FILE_NAME))
			referenceFileName = NOTES_REFERENCES_FILE_NAME;
		else if(fileName.equals(PFCPS_FILE_NAME)||fileName.equals(PFCPS_REFERENCES_FILE_NAME))
			referenceFileName = PFCPS_REFERENCES_FILE_NAME;
		else if(fileName.equals(AUDIT_FILE_NAME)||fileName.equals(AUDIT_REFERENCES_FILE_NAME))
			referenceFileName = AUDIT_REFERENCES_FILE_NAME;
		else if(fileName.equals(APPLICATION_FILE_NAME)||fileName.equals(APPLICATIONS_REFERENCE_FILE_NAME))
			referenceFileName = APPLICATIONS_REFERENCE_FILE_NAME;
		else if(fileName.equals(ACCOUNT_FILE_NAME)||fileName.equals(ACCOUNTS_REFERENCE_FILE_NAME))
			referenceFileName = ACCOUNTS_REFERENCE_FILE_NAME;
		else if(fileName.equals(KEY_TABLE_FILE_NAME)||fileName.equals(KEY_TABLE_REFERENCE_FILE_NAME))
			referenceFileName = KEY_TABLE_REFERENCE_FILE_NAME;
		else if(fileName.equals(LOGOS_REFERENCE_FILE_NAME))	
		referenceFileName = LOGOS_REFERENCE_FILE_NAME;	
		return referenceFileName;
	}

	/**
	 * Reloads the category's reference list, removes itemId and saves the list, then deletes the
	 * file named prefix plus ID, for example "kte_" and "7" give keyTables/kte_7.
	 */
	@Override
	public boolean deleteFile(String fileName,String userId,String itemId)
	{
		initReferenceList(fileName, userId);
		deleteReference(fileName, userId, itemId);
		File parentDir = getParentDir(fileName, userId);
		parentDir.mkdirs();
		File fileToDelete = new File(parentDir, fileName + itemId);
		
		return fileToDelete.delete();
	}
	
	/**
	 * Deletes a single file named exactly fileName in its category directory; no reference list is
	 * involved.
	 */
	@Override
	public boolean deleteFile(String fileName, String userId){
		File parentDir = getParentDir(fileName, userId);
		parentDir.mkdirs();
		File fileToDelete = new File(parentDir, fileName);
	
		return fileToDelete.delete();
	}
	
	/**
	 * Removes each ID's reference and file in turn and returns true only if every attempted delete
	 * succeeded.
	 */
	@Override
	public boolean deleteFiles(String fileName,String userId ,List<String> idsList){
		initReferenceList(fileName,userId);
		boolean res = true;
		for (Iterator<String> it = idsList.iterator();it.hasNext();)
		{
			String itemId = it.next();
			deleteReference(fileName,userId,itemId);
			File parentDir = getParentDir(fileName,userId);
			parentDir.mkdirs();
			File fileToDelete = new File(parentDir, fileName + itemId);
			// Once a delete returns false, the remaining files are not passed to delete, but their
			// references are still removed and the list saved.
			if (res == true)
				res = (fileToDelete.delete()?true:false);
			CommonTools.Log(Log.INFO, fileName + "deletion > " + itemId);
		}
		return res;
	}

	/**
	 * The category cache must already be loaded, or the saved list will hold only what the cache
	 * currently contains.
	 */
	@Override
	public void deleteReference(String fileName, String userId, String itemId)
	{
		getReferenceObject(fileName).remove(itemId);
		saveReferenceList(fileName, userId);
	}

	/**
	 * Replaces the category's cache with the contents of its reference file: a count byte followed
	 * by an ID and name string pair per item. A missing file leaves the cache empty.
	 */
	@Override
	public void initReferenceList(String fileName,String userId)
	{
		// Cleared before reading so removed entries do not survive a reload, and a read failure
		// leaves an empty list rather than stale data.
		getReferenceObject(fileName).clear();
		
		File parentDir = getParentDir(getReferenceFileName(fileName),userId);
		parentDir.mkdirs();
		File fileReferences = new File(parentDir, getReferenceFileName(fileName));
		
		if (fileReferences.exists())
		{
			int bloblen = (int)fileReferences.length();
			byte[] bData = new byte[bloblen];
			FileInputStream fos;
			try
			{
				fos = new FileInputStream(fileReferences);
				fos.read(bData);
				fos.close();			
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			try
			{
				Blob blobData = new Blob(bData);
				int nbItems = blobData.readByte();
				for (int i = 0; i < nbItems; i++)
				{
					String itemId = blobData.readString();
					String itemName = blobData.readString();
					getReferenceObject(fileName).put(itemId, itemName);
				}
			} catch (BlobException e)
			{
				// On a BlobException, the pairs parsed before the error stay in the cache.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the item file is missing or empty, since File.length is 0 in both cases,
	 * or when reading it fails.
	 */
	@Override
	public Blob getBlob(String fileName ,String userId,String itemId)
	{
		Blob blob =null;
		File parentDir = getParentDir(fileName, userId);
		File fileToGet = new File(parentDir, fileName+itemId);
		if(fileToGet.length()!=0)
		{
			try {
				byte[] bData=new byte[(int) fileToGet.length()];
				FileInputStream fos = new FileInputStream (fileToGet);
				fos.read(bData) ;
				fos.close();
				blob = new Blob(bData);
				
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return blob;
	}

	/**
	 * Reloads the list from disk on every call and returns "" for an unknown ID.
	 */
	@Override
	public String getPrettyNameFromId(String fileName,String userId,String itemId)
	{
		initReferenceList(fileName,userId);
		String itemName = getReferenceObject(fileName).get(itemId);
		if (itemName == null)
			itemName = "";
		return itemName;
	}

	/**
	 * The returned set is a view of the shared cache, so it changes with later reloads of the same
	 * category.
	 */
	@Override
	public Set<String> getIdsList(String fileName,String userId)
	{
		initReferenceList(fileName,userId);
		return getReferenceObject(fileName).keySet();
	}

	/**
	 * Records or updates the item's reference first, then replaces the item file with the blob's
	 * bytes; returns false only on an IOException during the file write.
	 */
	@Override
	public boolean saveBlob(String fileName,String userId,String itemId,String itemName ,Blob blobToSave)
	{
		addReference(fileName, userId, itemId, itemName);
		File parentDir = getParentDir(fileName,userId);
		parentDir.mkdirs();
		File fileToSave = new File(parentDir,fileName + itemId);
		boolean result = false;
		FileOutputStream fos;
		try	{
			// Deleting and recreating the file means the new bytes replace old contents entirely.
			if (fileToSave.exists())
				fileToSave.delete();
			fileToSave.createNewFile();
			fos = new FileOutputStream(fileToSave);
			fos.write(blobToSave.getBytes());
			fos.close();
			result =true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * Same write as the four-argument form but to a file named exactly fileName, with no
	 * reference-list update.
	 */
	public boolean saveBlob(String fileName,String userId,Blob blobToSave){
		File parentDir = getParentDir(fileName,userId);
		parentDir.mkdirs();
		File fileToSave = new File(parentDir,fileName);
		boolean result = false;
		FileOutputStream fos;
		try	{
			if (fileToSave.exists())
				fileToSave.delete();
			fileToSave.createNewFile();
			fos = new FileOutputStream(fileToSave);
			fos.write(blobToSave.getBytes());
			fos.close();
			result =true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		return result;
	}
	
	/**
	 * Writes the current cache for the category as a count byte and then ID and name string pairs,
	 * sizing the blob exactly beforehand.
	 */
	@Override
	public void saveReferenceList(String fileName,String userId)
	{
		int bloblen = 0;
		// One byte for the item count, as read back by initReferenceList.
		bloblen += 1;
		Set<String> itemIDList = getReferenceObject(fileName).keySet();
		for (Iterator iterator = itemIDList.iterator(); iterator.hasNext();)
		{
			String itemId = (String) iterator.next();
			String itemName = getReferenceObject(fileName).get(itemId);
			bloblen += Blob.getBlobLengthForString(itemId);
			bloblen += Blob.getBlobLengthForString(itemName);
		}
		Blob blobToStore = new Blob(bloblen);
		try
		{
			int nbr = getReferenceObject(fileName).size();
			blobToStore.writeByte(nbr);
			for (Iterator iterator = itemIDList.iterator(); iterator.hasNext();)
			{	
				String itemId = (String) iterator.next();
				String itemName = getReferenceObject(fileName).get(itemId);
				blobToStore.writeString(itemId);
				blobToStore.writeString(itemName);	
			}
		} catch (BlobException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			File parentDir = getParentDir(getReferenceFileName(fileName),userId);
			parentDir.mkdirs();
			File fileReferences = new File(parentDir, getReferenceFileName(fileName));
			FileOutputStream fos = new FileOutputStream(fileReferences);
			fos.write(blobToStore.getBytes());
			fos.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Ignores an empty item ID; otherwise reloads the list from disk and saves only when the ID is
	 * new or its name changed.
	 */
	@Override
	public void addReference(String fileName, String userId, String itemId, String itemName)
	{
		if (itemId.length() != 0)
		{
			initReferenceList(fileName,userId);
			String _itemName = getReferenceObject(fileName).get(itemId);
			if (_itemName == null || _itemName.compareTo(itemName) != 0)
			{
				getReferenceObject(fileName).put(itemId, itemName);		 
				saveReferenceList(fileName,userId);
			}
		}
	}

	/**
	 * Returns the file's lines as read by BufferedReader with the platform default charset, or
	 * null when the file is missing, empty or unreadable.
	 */
	@Override
	public List<String> getFile(String settingsFileName,String userId)
	{
		File parentDir = getParentDir(settingsFileName,userId);
		parentDir.mkdirs();
		File fileToGet = new File(parentDir,settingsFileName);
		List<String> list;
		if (fileToGet.length()==0){
			list = null;
		}else{
			try {
				list = new ArrayList<String>();
				  InputStream ips  = new FileInputStream (fileToGet); 
			      InputStreamReader ipsr  = new InputStreamReader (ips);
			      BufferedReader br  = new BufferedReader (ipsr);
			      String ligne ;
				  while ((ligne=br.readLine())!=null) list.add(ligne);
			      br.close (); 	  
			      return list;
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				list = null;
			} catch (IOException e)
			{
				e.printStackTrace();
				list = null;
			}		
		}
		return list;
	}

	/**
	 * Overwrites the file with the given text as-is; returns false on any IOException.
	 */
	@Override
	public boolean saveFile(String settingsFileName,String userId, String line)
	{
		File parentDir = getParentDir(settingsFileName,userId);
		parentDir.mkdirs();
		File fileToSave = new File(parentDir,settingsFileName);
		boolean result;
		 OutputStream os;
		try
		{
			os = new FileOutputStream(fileToSave);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			BufferedWriter bw = new BufferedWriter(osw);
	        bw.write(line);	      
	        bw.close();
	        result =true;
		} catch (IOException e)
		{
			e.printStackTrace();
			result = false;	
		}		
		return result;
	}

	@Override
	public void updateUserID(String _oldUserID,String _newUserID)
	{
	}

	public StoredKey[] enumerateKeys(String _userID) throws InternalErrorException, DeviceUncompatibilityException,
			UnreadableDeviceDataException
	{
		return null;
	}

}
