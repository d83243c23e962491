/*
 * Represents one enrolled authentication point: computer ID, display and network names, enrollment
 * date, key type and raw key bytes, plus a public key built on demand. Stored data is nested three
 * deep. The outer record holds version, date, names, device-ID type and an encrypted block. That
 * block decrypts to version, date, computer ID and a key blob. The key blob holds version, key
 * type and key bytes. getDataToBeStored writes exactly what the byte[] constructor reads back, and
 * the computer ID inside the encrypted part is checked against the one the caller supplies.
 */
package com.elrilix.mobile.mobileauth;

import java.util.Date;

/**
 * Stored session.
 *
 */
public class StoredAP
{
  /**
   * Holds the caller's label, an empty string for the three-string constructor, or prefix +
   * computer ID; equals compares it exactly.
   */
  private String mStorageLabel = "";
  /**
   * Set to new Date(0) when a constructor has no date to use.
   */
  private Date mEnrollmentDate = null;
  private String mComputerID = "";
  private String mComputerPrettyName = "";
  private String mComputerNetworkName = "";
  /**
   * Read from the key blob and written back as a single byte.
   */
  private int mKeyType = 0;
  /**
   * Everything after the two header bytes of the key blob. It stays null until a key blob is
   * parsed, and getKey then returns null.
   */
  private byte[] mBlobKeyData = null;
  /**
   * Cache for getKey, filled on the first successful build.
   */
  private ICommonPublicKey mPublicKey = null;

  /**
   * Create a stored session based on data retrieved from the storage.
   * @param _computerID Name of the computer.
   * @param _storageLabel Label of the data in the storage.
   * @param _cryptoManager Crypto manager for the key.
   * @param _deviceIDManager Device ID manager to use.
   * @param _data Session data stored in the storage.
   * @param _appCtx Application context.
   *
   * @throws BlobException Error at blob level.
   * @throws InternalErrorException Internal error.
   * @throws DeviceUncompatibilityException Error due to the background in a mobile device.
   * @throws CryptoException Error at cryptographic level.
   * @throws NoDataException No data associated to the ID.
   */
  StoredAP(String _computerID, String _storageLabel, CryptoManager _cryptoManager, DeviceIDManager _deviceIDManager, byte[] _data, ApplicationContext _appCtx) throws BlobException, InternalErrorException, DeviceUncompatibilityException, CryptoException, NoDataException
  {
    // Failsafe
    if (_data == null)
    {
      throw new NoDataException();
    }

    mStorageLabel = _storageLabel;

    mComputerID = _computerID;

    Blob blob = new Blob(_data);

    //version
    int version = blob.readByte();
    // Version is only logged; the fields below are parsed the same way for any value.
    CommonTools.Log(2, "StoredKey version=" + version);

    //Enrollment date
    long ldate = blob.readLong();
    // This outer clear-text date becomes mEnrollmentDate; the date inside the encrypted part only
    // fills the local enrollmentDate below.
    mEnrollmentDate = new Date(ldate);

    //Computer ID (for local and remote server)
    CommonTools.Log(2, "StoredAP - ComputerID: " + mComputerID);

    //Computer pretty name
    mComputerPrettyName = blob.readString();
    CommonTools.Log(2, "StoredAP - ComputerPrettyName: " + mComputerPrettyName);

    //Computer network name
    mComputerNetworkName = blob.readString();
    CommonTools.Log(2, "StoredAP - ComputerNetworkAddress: " + mComputerNetworkName);

    //DeviceIDType
    int deviceIDType = blob.readByte();
    CommonTools.Log(2, "StoredAP - deviceIDType: " + deviceIDType);

    //Protected Blob
    byte[] blobProtectedEncrypted = blob.readBytes();
    CommonTools.Log(2, "StoredAP - protected blob len: " + blobProtectedEncrypted.length);

    ICommonSymetricKey localKey;
    // A matching device-ID type means the record was written with the current storage key;
    // otherwise a key is derived for the recorded type.
    if(deviceIDType == _deviceIDManager.getDeviceID().mDeviceIDType)
    {
      localKey = _cryptoManager.mStorageKey;
    }
    else
    {
      // The blob was encrypted with a key derived from another device identifier type.

      CommonTools.Log(2, "data was not encrypted with the current key!");

      /*
       * Attention: The call to _deviceIDManager.getKey(deviceIDType) can trigger an Exception DeviceUncompatibilityException,
       * which is passed on to the caller.
       */
      String strKey = _deviceIDManager.getKey(deviceIDType);
      // The derived key is used only to read this record. getDataToBeStored always writes with
      // mStorageKey and the current device-ID type, so saving the record again moves it to the
      // current key.
      localKey = new CommonSymetricKey(strKey);
    }

    Date enrollmentDate = new Date();
    StringBuffer computerID = new StringBuffer();

		/*
		 * Distinguish encrypted and unencrypted storage
		 */
    boolean bEncryptedStorage = true;
    if (bEncryptedStorage)
    {
      //Decrypt blob
      try
      {
        // A wrong key surfaces from decrypt as CryptoException, rethrown unchanged; a
        // BlobException from parsing the clear data also propagates.
        byte[] cleardata = localKey.decrypt(blobProtectedEncrypted);
        Blob blobProtected = new Blob(cleardata);
        initFromBlobProtected(blobProtected, enrollmentDate, computerID);
      }
      catch (CryptoException e)
      {
        throw e;
			}
    }
    if (bEncryptedStorage == false)
    {
      try
      {
        Blob blobProtected = new Blob(blobProtectedEncrypted);
        initFromBlobProtected(blobProtected, enrollmentDate, computerID);
      }
      catch (BlobException e)
      {
        throw new CryptoException(-2130632704);
      }
    }

    // An empty caller ID adopts the ID found in the protected data, so in that case the integrity
    // check below always passes.
    if (mComputerID.length() == 0)
    {
      mComputerID = computerID.toString();
    }

    //Check storage integrity
    if (computerID.toString().equals(mComputerID) == false)
    {
      // The comparison is case-sensitive, unlike equals; a mismatch rejects the record as
      // BlobException.
      CommonTools.Log(2, "StoredKey - Bad userid stored ! - " + computerID + " - " + mComputerID);
      throw new BlobException();
    }
  }

  /**
   *
   * @param _computerID Name of the computer.
   * @param _computerPrettyName Human-friendly name associated to the computer.
   * @param _computerNetworkName Network name associated to the computer.
   */
  StoredAP(String _computerID, String _computerPrettyName, String _computerNetworkName)
  {
    // No key data is set, so getKey returns null and convertIntoBlobKey cannot be used on this
    // instance.
    mStorageLabel = "";
    mComputerID = _computerID;
    mComputerPrettyName = _computerPrettyName;
    mComputerNetworkName = _computerNetworkName;
    mEnrollmentDate = new Date(0);
  }

  /**
   * AP Constructor by parameters.
   *
   * @param _computerID Name of the computer.
   * @param _computerPrettyName Human-friendly name associated to the computer.
   * @param _computerNetworkName Network name associated to the computer.
   * @param blobKey BlobKey, if there is any or null.
   * @param enrollmentDate Enrollment date, if there is any (ignored otherwise).
   * @param _filenamePrefix Storage filename prefix.
   * @param _appCtx Application context.
   *
   * @throws BlobException Error at blob level.
   * @throws UnsupportedVersionException Unsupported mobile authentication version.
   */
  StoredAP(String _computerID, String _computerPrettyName, String _computerNetworkName, Blob blobKey, Date enrollmentDate, String _filenamePrefix, ApplicationContext _appCtx) throws BlobException, UnsupportedVersionException
  {
    // Prefix + computer ID, as built by getStoredAPStorageLabel.
    mStorageLabel = getStoredAPStorageLabel(_computerID, _filenamePrefix);
    mComputerID = _computerID;
    mComputerPrettyName = _computerPrettyName;
    mComputerNetworkName = _computerNetworkName;

    // A key blob with a version above 1 aborts construction with UnsupportedVersionException
    // before the date is set.
    initFromBlobKey(blobKey);

    mEnrollmentDate = (enrollmentDate != null) ? enrollmentDate : new Date(0);
  }

  /**
   * Accessor to the storage label
   * @return the storageLabel
   */
  public String getmStorageLabel()
  {
    return mStorageLabel;
  }

  /**
   * Accessor to the enrollment date.
   * @return the enrollmentDate
   */
  public Date getmEnrollmentDate()
  {
    return mEnrollmentDate;
  }

  /**
   * Accessor to the enrollment date.
   * @param _enrollmentDate the enrollmentDate to set
   */
  public void setmEnrollmentDate(Date _enrollmentDate)
  {
    this.mEnrollmentDate = _enrollmentDate;
  }

  /**
   * Accessor to the authentication point ID.
   *
   * @return The authentication point ID.
   */
  public String getmComputerID()
  {
    return mComputerID;
  }

  /**
   * Accessor to the authentication point computer pretty name.
   * @return the computerPrettyName
   */
  public String getmComputerPrettyName()
  {
    return mComputerPrettyName;
  }

  /**
   * Accessor to the authentication point computer network address.
   * @return the computerNetworkAddress
   */
  public String getmComputerNetworkAddress()
  {
    return mComputerNetworkName;
  }

  /**
   * Accessor to the key type.
   * @return the mKeyType
   */
  public int getmKeyType()
  {
    return mKeyType;
  }

  /**
   * Accessor to the blob key data.
   * @return the mBlobKeyData
   */
  public byte[] getKeyData()
  {
    // Returns the internal array itself, so changes made by the caller alter this object's key
    // data.
    return mBlobKeyData;
  }

  /**
   * Accessor to the ICommonPublicKey.
   *
   * @return The public key built from the key data, or null.
   */
  public ICommonPublicKey getKey()
  {
    // A key, once cached, is returned as is and never rebuilt.
    if (mPublicKey != null)
    {
      return mPublicKey;
    }

    if (mBlobKeyData == null)
    {
      return null;
    }

    // Parse and compatibility failures are swallowed and null is returned. Nothing was cached, so
    // the next call tries again.
    try
    {
      mPublicKey = new CommonPublicKey(getKeyData());
    }
    catch (BlobException e)
    {
      // The key stays null
    }
    catch (DeviceUncompatibilityException e)
    {
      // The key stays null
    }

    return mPublicKey;
  }

  /**
   * Construct the storage label of an AP based on its name.
   *
   * Note: the storage name uses the filename prefix and the computer ID.
   *
   * @param _computerID Name of the computer.
   * @param _filenamePrefix Storage filename prefix.
   *
   * @return The storage label
   */
  public static String getStoredAPStorageLabel(String _computerID, String _filenamePrefix)
  {
    // Plain concatenation: prefix "ap_" and ID "PC1" give "ap_PC1", and a null argument becomes
    // the text "null".
    return _filenamePrefix + _computerID;
  }

  /**
   * Accessor to the AP data to be stored in the storage:
   * - Convert into a blob.
   * - Encrypt the blob with the cryptographic context local key.
   * <p>
   *
   * @param _cryptomgr Cryptographic context.
   * @param _deviceIDManager Device ID manager to use.
   *
   * @return AP data protected and encrypted.
   *
   * @throws InternalErrorException Internal error.
   * @throws DeviceUncompatibilityException Error due to the background in a mobile device.
   */
  public byte[] getDataToBeStored(CryptoManager _cryptomgr, DeviceIDManager _deviceIDManager) throws InternalErrorException, DeviceUncompatibilityException
  {
    // Always the current storage key, whatever key the record was read with.
    ICommonSymetricKey localKey = _cryptomgr.mStorageKey;

    Blob blobDataProtected = convertIntoBlobProtected();

    byte[] blobDataProtectedEncrypted;
    try
    {
      blobDataProtectedEncrypted = localKey.encrypt(blobDataProtected.getBytes());
    }
    catch(CryptoException e)
    {
      // The CryptoException is not kept; only InternalErrorException reaches the caller.
      CommonTools.Log(6, "getDataToBeStored encryption error");
      throw new InternalErrorException();
    }

    // Exact size: 1 version byte, 8 date bytes, the two encoded strings, 1 device-ID type byte and
    // the encoded encrypted block, in the read order of the byte[] constructor.
    int bloblen = 1 + 8
        + Blob.getBlobLengthForString(mComputerPrettyName)
        + Blob.getBlobLengthForString(mComputerNetworkName)
        + 1
        + Blob.getBlobLengthForBlob(blobDataProtectedEncrypted);

    try
    {
      Blob blobToStore = new Blob(bloblen);
      blobToStore.writeByte(1); // Version (8 bit)
      long lDate = mEnrollmentDate.getTime();
      blobToStore.writeLong(lDate); // Enrollment date (64 bit on JAVA)
      blobToStore.writeString(mComputerPrettyName); // Computer pretty name
      blobToStore.writeString(mComputerNetworkName); // Computer network address
      // Records the current device-ID type, so a later read picks mStorageKey instead of deriving
      // a key.
      blobToStore.writeByte(_deviceIDManager.getDeviceID().mDeviceIDType); // DeviceIDType
      blobToStore.writeBlob(blobDataProtectedEncrypted); // Data protected by crypto and encrypted

      return blobToStore.getBytes();
    }
    catch (BlobException e)
    {
      CommonTools.Log(6, "BlobException in getDataToBeStored (2)");
      throw new InternalErrorException();
    }
  }

  /**
   * Initialize the object based on a blob.
   *
   * @param blob Blob to process.
   * @param _enrollmentDate Enrollment date of the key.
   * @param _computerID identifier of the computer.
   *
   * @throws BlobException Error at blob level.
   */
  public void initFromBlobProtected(Blob blob, Date _enrollmentDate, StringBuffer _computerID) throws BlobException
  {
    //version
    blob.readByte();

    //Enrollment date
    long ldate = blob.readLong();

    // Results leave through the mutable arguments: the date is set in place, and the buffer is
    // cleared and then refilled. The version byte read just before is not checked.
    _enrollmentDate.setTime(ldate);

    // Computer ID
    _computerID.delete(0, _computerID.length());
    _computerID.append(blob.readString());

    //KeyBlob
    Blob blobKey = blob.readBlob();
    try
    {
      initFromBlobKey(blobKey);
    }
    catch (UnsupportedVersionException e)
    {
      // Version problems become BlobException, so callers of this method handle only blob errors.
      throw new BlobException();
    }
  }

  /**
   * Convert the object into a blob.
   *
   * @return The blob representing the StoredAP
   *
   * @throws InternalErrorException Internal error.
   */
  public Blob convertIntoBlobProtected() throws InternalErrorException
  {
    // Needs key data. The length covers 1 version byte, 8 date bytes, the encoded computer ID and
    // the encoded key blob.
    Blob blobKey = convertIntoBlobKey();

    // Add blob len
    int bloblen = 1 + 8
        + Blob.getBlobLengthForString(mComputerID)
        + Blob.getBlobLengthForBlob(blobKey);
    //Storage
    try
    {
      Blob blob = new Blob(bloblen);

      blob.writeByte(1); // Version (8 bit)
      long lDate = mEnrollmentDate.getTime();
      blob.writeLong(lDate); // Enrollment date (64 bit on JAVA)
      blob.writeString(mComputerID); // Computer ID
      blob.writeBlob(blobKey); // Key stored

      return blob;
    }
    catch (BlobException e)
    {
      CommonTools.Log(6, "BlobException in getDataToBeStored (1)");
      throw new InternalErrorException();
    }

  }

  /**
   * Initialize the object based on a blob.
   *
   * @param blobKey BlobKey stored in storage.
   *
   * @throws BlobException Error at blob level.
   * @throws UnsupportedVersionException Unsupported mobile authentication version.
   */
  public void initFromBlobKey(Blob blobKey) throws BlobException, UnsupportedVersionException
  {
    //Version
    if (blobKey.readByte() > 1)
    {
      // Versions above 1 are refused; 1 is the version convertIntoBlobKey writes.
      throw new UnsupportedVersionException();
    }

    //Key type
    mKeyType = blobKey.readByte();

    //data
    mBlobKeyData = blobKey.readLastBytes();
  }

  /**
   * Convert the key data into a blob.
   *
   * @return The blob representing the key
   *
   * @throws InternalErrorException Internal error.
   */
  public Blob convertIntoBlobKey() throws InternalErrorException
  {
    // Adds blob len and data len
    int bloblen = 1 + 1
        + mBlobKeyData.length;
    //Storage
    try
    {
      // Size is 2 header bytes plus the key, so a 64-byte key gives 66. The key bytes carry no
      // length prefix, which is why initFromBlobKey reads them with readLastBytes.
      Blob blobKey = new Blob(bloblen);

      //Version
      blobKey.writeByte(1);

      //Key type
      blobKey.writeByte(mKeyType);

      //data
      blobKey.writeBytes(mBlobKeyData);

      return blobKey;
    }
    catch (BlobException e)
    {
      CommonTools.Log(6, "BlobException in convertIntoBlobKey");
      throw new InternalErrorException();
    }

  }

  /**
   * Check if two StoredAPs are equal.
   *
   * @param o StoredAP to compare with.
   *
   * @return true if the two StoredAPs are equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    if (!(o instanceof StoredAP))
    {
      return false;
    }

    StoredAP oAP = (StoredAP) o;

    // Computer IDs match ignoring case, and storage labels match exactly, with two nulls counting
    // as equal. Names, date and key are not compared.
    if (oAP.mComputerID.equalsIgnoreCase(mComputerID) == false ||
        (mStorageLabel == null ? oAP.mStorageLabel != null : !mStorageLabel.equals(oAP.mStorageLabel)))
    {
      return false;
    }

    return true;
  }
}
