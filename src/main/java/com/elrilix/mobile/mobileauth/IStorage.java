/*
 * Storage contract keyed mostly by user ID. It holds per-user references as type, name and value
 * entries, labelled files and blobs, naming data per user (NT name, pretty name, principal name,
 * device ID), password-encrypted bytes, and stored credentials, keys, APs and users. Retrieval by
 * label, computer ID or key ID declares NoDataException alongside crypto and device errors. Plain
 * getters return values directly.
 */
package com.elrilix.mobile.mobileauth;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IStorage 
{
	// Data access
	public void addReference(String userId, String refType, 
			String refName,  String refValue);
	public void deleteReference(String userId, String refType, 
			String refName);
	/**
	 * Takes a File rather than a user ID, so it operates on whatever path it is given.
	 */
	public void deleteRecursive(File fileOrDirectory);
	public void deleteUserDir(String userId);
	public String getPrettyNameFromId(String userId, String refType, 
			String refValue);

	/**
	 * Returns the IDs of one reference type for a user as a Set, so duplicates cannot appear.
	 */
	public Set<String> getIdsList(String userId, String refType);

	public int getEnrolledUsersCount();
	public List<String> getFile(String userId, String storageLabel);
	public boolean saveFile(String userId, String storageLabel, String value);
	/**
	 * @return a File instance on the parent directory
	 */
	public File getParentDir(String userId, String dataID);
	public String getCredFilenamePrefix();
	public String getKeyFilenamePrefix();
	public String getAPFilenamePrefix();
	public String getReferenceFileName(String userId);
	/**
	 * The reference list is addressed by user and dataID; initReferenceList takes the same pair.
	 */
	public void saveReferenceList(String userId, String dataID);
	public void initReferenceList(String userId, String dataID);
	/**
	 * Takes both a string value and a Blob for the same user, dataID and label; getBlob reads back
	 * by that triple.
	 */
	public boolean saveBlob(String userId, String dataID, String storageLabel, String value, Blob blobVal);
	public Blob getBlob(String userId, String dataID, String storageLabel);
	public boolean deleteFiles(String userId, String dataID,
			List<String> valueList);
	/**
	 * Unlike the two-argument deleteFile below, this overload also takes a dataID.
	 */
	public boolean deleteFile(String userId, String dataID,
			String finalStorageLabel);
	public StoredCred getCredFromLogin(String login);
	public Map<String, String> getReferenceObject(String userId);

	// User
	public void updateUserID(String oldUserId, String newUserId);
	public boolean deleteFile(String userId, String storageLabel);
    public String GetUserIDToPrettyName(String userId);
    public String GetUserIDToDeviceID(String userId);
    
    public void SetUserIDToNTName(String userId, String ntname) throws IOException, InternalErrorException;
    public void SetUserIDToPrettyName(String userId, String prettyname) throws IOException, InternalErrorException;
    public void SetUserIDToUserPrincipalName(String userId, String userPrincipalName) throws IOException, InternalErrorException;
    public void SetUserIDToDeviceID(String userId, String deviceID) throws IOException, InternalErrorException;
    
    public String GetUserNTName(String userId);
    public String GetUserPrincipalName(String userId);
    
    /**
     * The parameter is the user ID to store, despite its name.
     */
    public void SetLastUserID(String getLastUserId);
    public String GetLastUserID();
    
    public boolean deleteAPFile(String casLabel);
    /**
     * KeyListAdapter removes a single key with this call, passing the key's user ID and storage
     * label.
     */
    public boolean deleteUserFile(String userID, String storageLabel);
    public boolean removeEnrolledUser(String userID);
    public void setPreferredAP(String userId, String casLabel);
    /**
     * KeyListAdapter calls this with usage 0 and protectionOnly false, then groups the returned
     * keys by mKeyUsage 1, 2 and 0.
     */
    public StoredKey[] enumerateKeys(String userId, int usage, boolean protectionOnly) throws InternalErrorException, DeviceUncompatibilityException, UnreadableDeviceDataException, GenericErrorException;
	public StoredAP[] enumerateAPs();
	
	
	// Data storage
    public void setPasswordEncryptedData(String userId, byte[] clientData) throws IOException;
    public byte[] getPasswordEncryptedData(String userId) throws NoDataException, IOException;
    public void deletePasswordEncryptedData(String userId) throws IOException;

    
    // Accounts 
    public void storeUserWithCredentials(StoredCred storedCred) throws GenericErrorException, InternalErrorException, DeviceUncompatibilityException,
			PasswordCanceledException, IOException;
	public boolean testIfUserIsEnrolled(String userID);
	public void storeUserData();
	
	public void storeAP(StoredAP ap) throws IOException, InternalErrorException, CryptoException, DeviceUncompatibilityException;
	
	public StoredAP retrieveKeyFromAPStorageLabel(String storageLabel)
			throws NoDataException, IOException, CryptoException,
			InternalErrorException, DeviceUncompatibilityException;
	public StoredCred retrieveStoredCred(String userID)
			throws NoDataException, IOException, CryptoException,
			InternalErrorException, DeviceUncompatibilityException;

	public void storeKey(StoredKey storedKey)  throws IOException, InternalErrorException, CryptoException, DeviceUncompatibilityException, PasswordCanceledException;
	public StoredAP retrieveStoredAPFromComputerID(
			String computerID)
			throws NoDataException, IOException, CryptoException,
			InternalErrorException, DeviceUncompatibilityException;
	/**
	 * The two lookups differ only in whether the key is found by key ID or by storage label; both
	 * take a protector ID and an appendUserID flag.
	 */
	public StoredKey retrieveKeyFromKeyID(String keyID, String protectorID, boolean appendUserID) 
			throws NoDataException, IOException, CryptoException, InternalErrorException,
			DeviceUncompatibilityException, GenericErrorException;

	public StoredKey retrieveKeyFromKeyStorageLabel(String storageLabel, String protectorID, boolean appendUserID) 
			throws NoDataException, IOException, CryptoException,
			InternalErrorException, DeviceUncompatibilityException, GenericErrorException;

	public String getPreferredAP(String userId);
	public String getPersonalKeyID(String userId);
	public StoredUser[] enumerateUsers();
}
