/*
 * Holds one login and password credential and converts it to and from a versioned byte record for
 * device storage. To write, getDataToBeStored calls convertIntoBlobProtected, which calls
 * convertIntoBlobCred; the login and password are nested inside a protected record with the user
 * ID and enrollment time, encrypted with the crypto manager's storage key, and wrapped in a clear
 * outer record. The loading constructor reverses this. It reads the outer fields, picks a
 * decryption key by device ID type, then fills login and password through initFromBlobProtected
 * and initFromBlobCred. A stored user ID that differs from the expected one aborts loading.
 */
package com.elrilix.mobile.mobileauth;

import java.util.Date;

public class StoredCred
{
  /**
   * Name the record is kept under: built from prefix plus credential ID in the first constructor,
   * taken as given when loading.
   */
  private String mStorageLabel = "";
  private String mCredID = "";
  private Date mEnrollmentDate = null;
  
  /** @brief Date de dernière mise à jour, lors d'un login ou changement de mot de passe. */
  private Date mLastUpdate = null;
  
  /** @brief Date du dernier changement de mot de passe. */
  private Date mLastPwdUpdate = null;
  
  /**
   * Expected owner; loading rejects a record whose protected user ID is not exactly this string.
   */
  private String mUserID = "";
    
  // Decrypted Data
  private String mCredLogin = "";
  
  /** @brief Indique la protection des données : 0 (aucune protection), 1 (protection système), 2 (encrypté par mot de passe) */
  public int mProtectionType = 0;
  
  /**
   * Only bit 0 of mProtectionType is tested on load: a value such as PROTECTION_SECUREPHONE (1)
   * marks the password as readable only on a secured phone, while PROTECTION_PWDENCRYPTED (2) has
   * no effect here.
   */
  public static final int PROTECTION_NONE = 0;
  public static final int PROTECTION_SECUREPHONE = 1;
  public static final int PROTECTION_PWDENCRYPTED = 2;
  
  public static final int USAGE_UNKNOWN = 0;
  public static final int USAGE_PERSONAL = 1;
  public static final int USAGE_ADMIN = 2;
  
  /**
   * Set during loading when the record needs a secured phone but the device is not secured;
   * getPassword throws it instead of returning the password, and setPassword clears it.
   */
  private UnsecureDeviceException mNullDataReasonException = null;
  
  /**
   * Starts null; setPassword and setLogin call compareTo on the current values, so both must be
   * non-null before those setters are used.
   */
  private String mCredPwd = null;
  
  /**
   * Set to true by both constructors, so the loading constructor always takes the decrypting
   * branch.
   */
  private final boolean mEncryptedStorage;
  
  public String getmCredID()
  {
    return this.mCredID;
  }
  
  public String getmUserID()
  {
    return this.mUserID;
  }
  
  public String getmStorageLabel()
  {
    return this.mStorageLabel;
  }
  
  public Date getmEnrollmentDate()
  {
    return this.mEnrollmentDate;
  }
  
  /**
   * Plain concatenation with no separator, e.g. prefix "cred_" and ID "42" give "cred_42".
   */
  public static String getStoredCredStorageLabel(final String _credID,
    final String _filenamePrefix)
  {
    final String filename = _filenamePrefix + _credID;
    return filename;
  }  
  
  /**
   * Builds a new credential from clear values. Last update and last password change start as
   * separate copies of the enrollment date, so EnrollmentDate must be non-null and later setTime
   * calls on one Date leave the others unchanged.
   */
  StoredCred(final String _credID, final String _userID,
    final String _credLogin, final String _credPwd, final int _ProtectionType,
    final Date EnrollmentDate, final String _filenamePrefix,
    final ApplicationContext _appCtx)
  {
    this.mEncryptedStorage = true;
    this.mStorageLabel = getStoredCredStorageLabel(_credID, _filenamePrefix);
    this.mCredID = _credID;
    this.mUserID = _userID;
    this.mCredLogin = _credLogin;
    this.mCredPwd = _credPwd;
    this.mProtectionType = _ProtectionType;
    this.mEnrollmentDate = EnrollmentDate;
    this.mLastUpdate = new Date(EnrollmentDate.getTime());
    this.mLastPwdUpdate = new Date(EnrollmentDate.getTime());
  }
  
  /** Init a credential from stored data */
  StoredCred(final String _userID, final String _storageLabel,
    final CryptoManager _cryptoManager, final DeviceIDManager _deviceIDManager,
    final byte[] _data, final ApplicationContext _appCtx)  throws BlobException, 
  InternalErrorException, DeviceUncompatibilityException, CryptoException, 
  NoDataException
  {
    int    deviceIDType;
    int    tbyte;
    final StringBuffer   userID = new StringBuffer();
    long   TimeStamp;
    Date   EnrollmentDate;
    byte[] blobProtectedEncrypted;
    Blob   blobProtected;
    byte[] cleardata;
    ICommonSymetricKey localKey;
    boolean bEncryptedStorage;
    
    this.mEncryptedStorage=true;
    // Null input fails before any field other than mEncryptedStorage is set.
    if ( _data == null )
    {
      throw new NoDataException();
    }
    
    this.mStorageLabel = _storageLabel;
    this.mUserID = _userID;
    // The outer record is read in a fixed order: version byte, three 8-byte timestamps
    // (enrollment, last update, last password change), credential ID, protection byte, device ID
    // type byte, encrypted bytes. This must match the write order in getDataToBeStored.
    final Blob blob = new Blob( _data );
  
    // version
    tbyte = blob.readByte();
    // The version is only logged; no value is rejected.
    CommonTools.Log( 2, "StoredCred version=" + tbyte );
    
    // enrollment date
    TimeStamp = blob.readLong(); 
    this.mEnrollmentDate = new Date( TimeStamp );
  
    // date de dernière mise à jour
    TimeStamp = blob.readLong(); 
    this.mLastUpdate = new Date( TimeStamp );

    // date du dernier changement de mot de passe
    TimeStamp = blob.readLong(); 
    this.mLastPwdUpdate = new Date( TimeStamp );

    // credid
    this.mCredID = blob.readString();
    CommonTools.Log( 2, "StoredCred - credid: " + this.mCredID );
    
    this.mProtectionType = blob.readByte();
    CommonTools.Log( 2, "StoredCred - ProtectionType: " + this.mProtectionType );
    
    // The record is still loaded; the exception is only raised later by getPassword.
    if ((this.mProtectionType & 1) == 1 && !CommonTools.isPhoneSecured(_appCtx))
    {
       mNullDataReasonException = new UnsecureDeviceException();    
    }
    
    // deviceid used for encryption
    deviceIDType = blob.readByte();
    CommonTools.Log( 2, "StoredCred - deviceIDType: " + deviceIDType );
    
    // encrypted data
    blobProtectedEncrypted = blob.readBytes();
    CommonTools.Log( 2, "StoredCred - protected blob len: " + blobProtectedEncrypted.length );
    
    // If the record was written under the current device ID type, the shared storage key is
    // reused. Otherwise a key is rebuilt from the string the device ID manager returns for the
    // stored type, so records written under another device ID type can still be decrypted.
    if ( deviceIDType == _deviceIDManager.getDeviceID().mDeviceIDType )
    {
      localKey = _cryptoManager.mStorageKey;
    }
    else
    {
      CommonTools.Log( 2, "data was not encrypted with the current key!" );
      final String strKey = _deviceIDManager.getKey( deviceIDType );
      localKey = new CommonSymetricKey( strKey );
    }

    
    // *** init the data ***
    EnrollmentDate = new Date();
    
    bEncryptedStorage = true;
    if ( this.mEncryptedStorage == true /*MISRA*/ )
    {    
      // 1- Decryption
      try
      {
        // Decryption failures propagate unchanged as CryptoException; parse errors in the
        // decrypted bytes surface as BlobException.
        cleardata = localKey.decrypt( blobProtectedEncrypted );
        // 2- Convert into blob
        blobProtected = new Blob( cleardata );
        // 3- Convert into normal values
        initFromBlobProtected( blobProtected, EnrollmentDate, userID );
      }
      catch ( CryptoException e )
      {
        throw e;
      }
    }
    
    if ( !bEncryptedStorage )
    {
      try
      {
        // 1- Convert into blob
        blobProtected = new Blob( blobProtectedEncrypted );
        // 2- Convert into normal values
        initFromBlobProtected( blobProtected, EnrollmentDate, userID );
      }
      catch ( BlobException e )
      {
        // Data were not crypted, file has been modified !!!
        throw new CryptoException( -2130632704 );
      }
    }
    
    // The comparison is case-sensitive, unlike equals, which ignores case for user IDs.
    if ( !userID.toString().equals( this.mUserID ) )
    {
      CommonTools.Log( 2,
        "StoredCred - Bad userid stored ! - " + userID + " - "
          + this.mUserID );
      throw new BlobException();
    }
  }

  
  
  /**
   * Always encrypts with the storage key and records the current device ID type, so a reload picks
   * the same key while that type is unchanged. Encryption or write failures become
   * InternalErrorException.
   */
  public byte[] getDataToBeStored(final CryptoManager _cryptomgr, final DeviceIDManager _deviceIDManager) throws InternalErrorException, DeviceUncompatibilityException, PasswordCanceledException
  {
    final Blob blobToStore; // Blob which store will store
    Blob blobDataProtected; // Blob which will be encrypetd
    byte[] blobDataProtectedEncrypted; // Blob encrypted which will contain data to be stored
    final int bloblen; // len of data to be stored
    final ICommonSymetricKey localKey;
    long lDate;
    
    // *** encoding the key into bytes ***
    localKey = _cryptomgr.mStorageKey;    
    
    // first step : contruct our protected data from decrypted key
    blobDataProtected = convertIntoBlobProtected();

    
    try
    {
      // Chiffrement après le calcul de la taille après l'encryption
      blobDataProtectedEncrypted = localKey.encrypt( blobDataProtected.getBytes() );
    }
    catch ( CryptoException e )
    {
      CommonTools.Log( 2, "getDataToBeStored encryption error" );
      throw new InternalErrorException();
    }

    
    // Construction du blob par prédiction de la taille à stocker
    // version 1, timeStamps 3*8, credid 2+n byteArray n, protection 1, deviceIDType 1, blobDataProtectedEncrypted 4+n
    bloblen = 25 + Blob.getBlobLengthForString( this.mCredID ) + 1 + 1
        + Blob.getBlobLengthForBlob( blobDataProtectedEncrypted );

    try
    {
      // The buffer is sized in advance from the predicted length: 25 bytes for the version plus
      // the three timestamps, then the credential ID, two single bytes, and the encrypted array.
      blobToStore = new Blob( bloblen );
      blobToStore.writeByte( 1 /*version 1*/);
      lDate = this.mEnrollmentDate.getTime() ;
      blobToStore.writeLong( lDate );
      lDate = this.mLastUpdate.getTime() ;
      blobToStore.writeLong( lDate );
      lDate = this.mLastPwdUpdate.getTime() ;
      blobToStore.writeLong( lDate );
      blobToStore.writeString( this.mCredID );
      // Protection type and device ID type each take one byte.
      blobToStore.writeByte( this.mProtectionType );
      blobToStore.writeByte( _deviceIDManager.getDeviceID().mDeviceIDType ); // deviceIDType used for encryption
      blobToStore.writeBlob( blobDataProtectedEncrypted );
    }
    catch ( BlobException e )
    {
      CommonTools.Log( 6, "BlobException in getDataToBeStored (2)" );
      throw new InternalErrorException();
    }

    return blobToStore.getBytes();
  }
  
  /**
   * Reads and ignores the inner version, writes the inner enrollment time into the caller's Date,
   * and replaces the buffer contents with the stored user ID. It then hands the nested credential
   * record to initFromBlobCred, turning UnsupportedVersionException into BlobException. The
   * caller-owned Date and buffer are how the loading constructor gets these values back for its
   * user ID check.
   */
  public void initFromBlobProtected(final Blob blob, final Date _enrollmentDate, final StringBuffer _userID) throws BlobException
  {
    long ldate;
    
    blob.readByte(); // version
    //
    ldate = blob.readLong(); // EnrollmentDate
    _enrollmentDate.setTime( ldate );
    //
    _userID.delete( 0, _userID.length() );
    _userID.append( blob.readString() ); // userid
        
    final Blob blobCred = blob.readBlob();
    
    try
    {
      initFromBlobCred( blobCred );
    }
    catch ( final UnsupportedVersionException localUnsupportedVersionException )
    {
      throw new BlobException();
    }
  }
  
  public Blob convertIntoBlobProtected() throws InternalErrorException
  {
    final Blob blob;
    long lDate;
    final Blob blobCred = convertIntoBlobCred();
    
    // Construction du blob par prédiction de la taille à stocker
    // version 1, timeStamp 8, userid 2+n byteArray n, blobcred 4 + n
    final int bloblen = 
      9 + Blob.getBlobLengthForString( this.mUserID ) + Blob.getBlobLengthForBlob(blobCred);

    // The fixed 9 bytes are the version byte plus the 8-byte enrollment timestamp; the last update
    // dates are kept only in the outer record.
    try
    {
      // Construction du blob à chiffrer
      blob = new Blob( bloblen );
      blob.writeByte( 1 /*version 1*/);
      lDate = this.mEnrollmentDate.getTime() ;
      blob.writeLong( lDate );
      blob.writeString( this.mUserID );
      blob.writeBlob( blobCred );
    }
    catch ( BlobException e )
    {
      CommonTools.Log( 6, "BlobException in getDataToBeStored (1)" );
      throw new InternalErrorException();
    }

    return blob;
  }
  
  /**
   * Any version byte above 1 is rejected. Otherwise the login and then the password are read, the
   * same order convertIntoBlobCred writes them.
   */
  public void initFromBlobCred(final Blob blobCred) throws BlobException, UnsupportedVersionException
  {
    // credlogin
    if ( blobCred.readByte() /*version*/ > 1 )
    {
      throw new UnsupportedVersionException();
    }
    this.mCredLogin = blobCred.readString();

    // cred password
    this.mCredPwd = blobCred.readString();
  }
  
  /**
   * Layout is one version byte, then login, then password.
   */
  public Blob convertIntoBlobCred() throws InternalErrorException
  {
    // Construction du blob par prédiction de la taille à stocker
    final int bloblen = 1 + Blob.getBlobLengthForString( this.mCredLogin ) + Blob.getBlobLengthForString(this.mCredPwd);
    try
    {
      final Blob blobCred1 = new Blob( bloblen );
      blobCred1.writeByte( 1 /*version 1*/);
      blobCred1.writeString( this.mCredLogin );
      blobCred1.writeString( this.mCredPwd );
      
      return blobCred1;
    }
    catch ( BlobException e )
    {
       CommonTools.Log( 6, "BlobException in convertIntoBlobKey" );
       throw new InternalErrorException();
    }
  }
  
  public String getPassword() throws UnsecureDeviceException
  {
    // Throws only for records loaded on an unsecured phone with bit 0 of the protection type set,
    // and only until setPassword is called.
    if ( this.mNullDataReasonException != null )
    {
      throw this.mNullDataReasonException;
    }
    return this.mCredPwd;
  }
  
  /**
   * Bumps both dates, sharing one Date object, only when the value actually changes; setting the
   * same password keeps them. A null argument makes compareTo throw.
   */
  public void setPassword(final String _credPwd)
  {
    this.mNullDataReasonException = null;
    if (this.mCredPwd.compareTo(_credPwd) != 0)
    {
      this.mLastUpdate = new Date();
      this.mLastPwdUpdate = this.mLastUpdate;
    }
    this.mCredPwd = _credPwd;
  }
  
  public String getLogin()
  {
    return this.mCredLogin;
  }
  
  public void setLogin(final String _credLogin)
  {
    // A login change also moves the last password change date.
    if (this.mCredLogin.compareTo(_credLogin) != 0)
    {
      this.mLastUpdate = new Date();
      this.mLastPwdUpdate = this.mLastUpdate;
    }
    this.mCredLogin = _credLogin;
  }
  
  @Override
  public boolean equals(final Object o)
  {
    // Matches on user ID ignoring case, and on credential ID, storage label and login exactly; the
    // password and dates are not compared. The other object's user ID and login must be non-null.
    if ( o == this )
    {
      return true;
    }
    if ( !(o instanceof StoredCred) )
    {
      return false;
    }
    
    final StoredCred okey = (StoredCred) o;
    
    return    (okey.mUserID.equalsIgnoreCase(this.mUserID)) 
           && (okey.mCredID == null ? this.mCredID == null : okey.mCredID.equals(this.mCredID)) 
           && (okey.mStorageLabel == null ? this.mStorageLabel == null : okey.mStorageLabel.equals(this.mStorageLabel))
           && (okey.mCredLogin.compareTo(mCredLogin) == 0);
  }
}
