/*
 * Holds one stored key's raw bytes with its ID, owner, usage, type and protection kind, and
 * converts them to and from a versioned byte record. getDataToBeStored nests version, key type and
 * key bytes (convertIntoBlobKey) inside a record with user ID and enrollment time
 * (convertIntoBlobProtected). It encrypts that record with an OT card key, a MyID card key or the
 * storage key, and wraps it in a clear outer record. The loading constructor reads the outer
 * record and, when asked to decrypt, picks the key from the protection type or device ID type. It
 * then fills key type and bytes through initFromBlobProtected and initFromBlobKey. Card keys come
 * from the process-wide MobileAuthContext's protection checker.
 */
package com.elrilix.mobile.mobileauth;

import java.util.Date;

/**  
 * Mobile storage
 */

public class StoredKey
{
  /**
   * Built as filename prefix plus key ID, with no separator.
   */
  public String mStorageLabel = "";
  public String mKeyID = "";
  public Date mEnrollmentDate = null;
  public String mUserID = null;
  /**
   * Only USAGE_PERSONAL changes behavior: such keys may be encrypted with a card key.
   */
  public int mKeyUsage = 0;
  public int mKeyType = 0;
  /**
   * Values used here: 0 for storage key, 4 for OT card, 6 for MyID card; getDataToBeStored sets it
   * and the loading constructor reads it to choose the key.
   */
  public int mKeyProtectionType = 0;
  /**
   * Raw key bytes; stays null when a record is loaded without decryption.
   */
  private byte[] mBlobKeyData = null;
  
  public static final int USAGE_UNKNOWN = 0;
  public static final int USAGE_PERSONAL = 1;
  public static final int USAGE_ADMIN = 2;

  private final boolean mEncryptedStorage;
  
  /**
   * New key from clear bytes; the protection type stays 0 until getDataToBeStored chooses an
   * encryption key.
   */
  StoredKey(final String keyID, final String userID, final int keyUsage, final int keyType, final byte[] blobKeyData, final Date EnrollmentDate, final String _filenamePrefix, final ApplicationContext _appCtx) throws BlobException, UnsupportedVersionException {
    this.mEncryptedStorage = true;
    this.mStorageLabel = _filenamePrefix + keyID;
    this.mKeyID = keyID;
    this.mUserID = userID;
    this.mKeyUsage = keyUsage;
    this.mKeyType = keyType;
    this.mBlobKeyData = blobKeyData;
    this.mEnrollmentDate = EnrollmentDate;
  }
  
  
  /**
   * Key type and bytes are parsed from a key record laid out as convertIntoBlobKey writes it.
   */
  StoredKey(final String keyID, final String userID, final int keyUsage, final Blob blobKey, final Date EnrollmentDate, final String _filenamePrefix, final ApplicationContext _appCtx) throws BlobException, UnsupportedVersionException {
    this.mEncryptedStorage = true;
    this.mStorageLabel = _filenamePrefix + keyID;
    this.mKeyID = keyID;
    this.mUserID = userID;
    this.mKeyUsage = keyUsage;
    initFromBlobKey( blobKey );
    this.mEnrollmentDate = EnrollmentDate;
  }
  
  /** Init a key from stored data
   * 
   * @param _userID
   * @param _storageLabel
   * @param _cryptoManager
   * @param _deviceIDManager
   * @param _data
   * @param _appCtx
   */
  StoredKey(final String _userID, final String _storageLabel, final CryptoManager _cryptoManager, final DeviceIDManager _deviceIDManager, final byte[] _data, final ApplicationContext _appCtx, final boolean _decryptKey) throws BlobException, InternalErrorException, DeviceUncompatibilityException, CryptoException, NoDataException, GenericErrorException 
  {
    int    deviceIDType;
    int    tbyte;
    final StringBuffer   userID = new StringBuffer();
    long   TimeStamp;
    Date   EnrollmentDate;
    byte[] blobProtectedEncrypted;
    Blob   blobProtected;
    ICommonSymetricKey localKey = null;
    boolean bEncryptedStorage;
    
    this.mEncryptedStorage = true;
    
    if ( _data == null )
    {
      throw new NoDataException();
    }
    
    this.mStorageLabel = _storageLabel;
    this.mUserID = _userID;
    
    // The outer layout is the version byte, one 8-byte timestamp, key ID, usage byte, protection
    // byte, device ID type byte, then encrypted bytes. Unlike StoredCred, it has a single
    // timestamp and an extra usage byte.
    final Blob blob = new Blob( _data );
        
    // version
    tbyte = blob.readByte();
    CommonTools.Log( 2, "StoredKey version=" + tbyte );
    
    // enrollment date
    TimeStamp = blob.readLong(); 
    this.mEnrollmentDate = new Date( TimeStamp );
    
    // keyid
    this.mKeyID = blob.readString();
    CommonTools.Log( 2, "StoredKey - keyid: " + this.mKeyID );
    
    // keyUsage
    this.mKeyUsage= blob.readByte();
    CommonTools.Log( 2, "StoredKey - keyusage: " + this.mKeyUsage );
    
    // protection type
    this.mKeyProtectionType = blob.readByte();
    
    // deviceid used for encryption
    deviceIDType = blob.readByte();
    CommonTools.Log( 2, "StoredKey - deviceIDType: " + deviceIDType );
    
    // encrypted data
    blobProtectedEncrypted = blob.readBytes();
    CommonTools.Log( 2, "StoredKey - protected blob len: " + blobProtectedEncrypted.length );
    
    // With _decryptKey false, no key is chosen and the protected record is not parsed, so key type
    // and key bytes keep their defaults of 0 and null.
    if ( _decryptKey == true )
    {
      // 4: protected by OT card
      if (this.mKeyProtectionType == 4)
      {
        CommonTools.Log( 2,  "data encrypted by OT card" );

        localKey = MobileAuthContext.GetMobileAuthContext().getProtectionChecker().getOtCardKey();
        if (localKey == null)
        {
          CommonTools.Log( 2, "OT card key not initialized !" );
          throw new GenericErrorException( -2080374268 );
        }
      }

      // 6: protected by MyID card
      else if (this.mKeyProtectionType == 6 )
      {
        CommonTools.Log( 2,  "data encrypted by MyID card" );

        localKey = MobileAuthContext.GetMobileAuthContext().getProtectionChecker().getMyIDCardKey();
        if (localKey == null)
        {
          CommonTools.Log( 2, "MyID card key not initialized !" );
          throw new GenericErrorException( -2080374268 );
        }
      }
      
      else if ( deviceIDType == _deviceIDManager.getDeviceID().mDeviceIDType )
      {
        // Same key choice as for credentials: the shared storage key when the device ID type
        // matches, otherwise a key rebuilt for the stored type.
        localKey = _cryptoManager.mStorageKey;
      }
      else
      {
        CommonTools.Log( 2, "data was not encrypted with the current key!" );
        final String strKey = _deviceIDManager.getKey( deviceIDType );
        localKey = new CommonSymetricKey( strKey );
      }
    }
    
    // *** init the data ***
    EnrollmentDate = new Date();
    
    bEncryptedStorage = true;
    if ( _decryptKey == true )
    {
      if ( this.mEncryptedStorage == true /*MISRA*/ )
      {
        // 1- Decryption
        try
        {
          // Decryption errors propagate as CryptoException; bad inner data surfaces as
          // BlobException from initFromBlobProtected.
          final byte[] cleardata = localKey.decrypt(blobProtectedEncrypted);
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
    }
    else
    {
      // Without decryption, the buffer is filled with the expected user ID, so the check below
      // passes.
      userID.delete( 0, userID.length() );
      userID.append( this.mUserID );
    }

    // A case-sensitive comparison of the user ID from the decrypted record with the one supplied
    // by the caller.
    if ( !userID.toString().equals( this.mUserID ) )
    {
      CommonTools.Log( 2, "StoredKey - Bad userid stored ! - " + userID + " - " + this.mUserID );
      throw new BlobException();
    }
  }


  /**
   * Only personal keys consider cards: the OT card key is preferred, and the MyID key is fetched
   * only if no OT key exists; otherwise the storage key is used. mKeyProtectionType is reset to 0
   * and then set to 4 or 6, so this call changes the object to match what it writes. Example: a
   * personal key with no OT key but a MyID key is stored with protection 6; an admin key is stored
   * with protection 0 even when cards are present.
   */
  public byte[] getDataToBeStored(final CryptoManager _cryptomgr, final DeviceIDManager _deviceIDManager) throws InternalErrorException, DeviceUncompatibilityException, PasswordCanceledException
  {
    final Blob blobToStore; // Blob which store will store
    Blob blobDataProtected; // Blob which will be encrypetd
    byte[] blobDataProtectedEncrypted; // Blob encrypted which will contain data to be stored
    final int bloblen; // len of data to be stored
    final ICommonSymetricKey localKey;
    long lDate;
    CommonSymetricKey otCardKey = null, myIDCardKey = null;
  
    // *** encoding the key into bytes ***
    localKey = _cryptomgr.mStorageKey;
  
    if (this.mKeyUsage == StoredKey.USAGE_PERSONAL)
    {
      otCardKey = MobileAuthContext.GetMobileAuthContext().getProtectionChecker().getOtCardKey();
      if (otCardKey == null)
      {
        myIDCardKey = MobileAuthContext.GetMobileAuthContext().getProtectionChecker().getMyIDCardKey();
      }
    }
    
    // first step : contruct our protected data from decrypted key
    blobDataProtected = convertIntoBlobProtected();
  
    // 0: not protected by a card
    this.mKeyProtectionType = 0;
    try
    {
      // Chiffrement par la carte si disponible, sinon par la clé de stockage
      if ( otCardKey != null )
      {
        CommonTools.Log( 2, "Use OT card for encryption" );
        blobDataProtectedEncrypted = otCardKey.encrypt( blobDataProtected.getBytes() );
        this.mKeyProtectionType = 4;
      }
      else if ( myIDCardKey != null )
      {
        CommonTools.Log( 2, "Use MyID card for encryption" );
        blobDataProtectedEncrypted = myIDCardKey.encrypt( blobDataProtected.getBytes() );
        this.mKeyProtectionType = 6;
      }
      else
      {
        blobDataProtectedEncrypted = localKey.encrypt( blobDataProtected.getBytes() );
      }
    }
    catch ( final CryptoException e )
    {
      CommonTools.Log( 2, "getDataToBeStored encryption error" );
      throw new InternalErrorException();
    }
  
    // Construction du blob par prédiction de la taille à stocker
    // version 1, timeStamp 8, keyid 2+n byteArray n, usage 1, protection 1, deviceIDType 1, blobDataProtectedEncrypted 4+n
    bloblen = 9 + Blob.getBlobLengthForString( this.mKeyID ) + 1 + 1 + 1 + Blob.getBlobLengthForBlob( blobDataProtectedEncrypted );
  
    // The fixed 9 bytes are the version plus the timestamp, followed by three single bytes. The
    // device ID type is written even for card-encrypted data, where loading ignores it.
    try
    {
      blobToStore = new Blob( bloblen );
      blobToStore.writeByte( 1 /*version 1*/);
      lDate = this.mEnrollmentDate.getTime() ;
      blobToStore.writeLong( lDate );
      blobToStore.writeString( this.mKeyID );
      blobToStore.writeByte( this.mKeyUsage );
      blobToStore.writeByte( this.mKeyProtectionType );
      blobToStore.writeByte( _deviceIDManager.getDeviceID().mDeviceIDType ); // deviceIDType used for encryption
      blobToStore.writeBlob( blobDataProtectedEncrypted );
    }
    catch ( final BlobException e )
    {
      CommonTools.Log( 6, "BlobException in getDataToBeStored (2)" );
      throw new InternalErrorException();
    }
  
    return blobToStore.getBytes();
  }
  
  
  /**
   * Same steps as the credential version: inner version ignored, inner enrollment time into the
   * caller's Date, and the buffer replaced by the stored user ID. The nested key record goes to
   * initFromBlobKey, with UnsupportedVersionException turned into BlobException.
   */
  public void initFromBlobProtected(final Blob blob, final Date _enrollmentDate, final StringBuffer _userID) throws BlobException
  {
    final Blob blobKey;
    long ldate;
    
    blob.readByte(); // version
    //
    ldate = blob.readLong(); // EnrollmentDate
    _enrollmentDate.setTime( ldate );
    //
    _userID.delete( 0, _userID.length() );
    _userID.append( blob.readString() ); // userid
    //
    blobKey = blob.readBlob(); // BlobKey
    
    try
    {
      initFromBlobKey( blobKey );
    }
    catch ( final UnsupportedVersionException localUnsupportedVersionException )
    {
      throw new BlobException();
    }
  }
  
  
  /**
   * Builds the record that gets encrypted: version byte, enrollment timestamp, user ID, then the
   * key record; it must be read back in this order by initFromBlobProtected.
   */
  public Blob convertIntoBlobProtected() throws InternalErrorException
  {
    final Blob blob;
    final Blob blobKey;
    final int  bloblen;
    long       lDate;
    
    blobKey = convertIntoBlobKey();
    
    // Construction du blob par prédiction de la taille à stocker
    // version 1, timeStamp 8, userid 2+n byteArray n, blobkey 4 + n
    bloblen = 9 + Blob.getBlobLengthForString( this.mUserID ) + Blob.getBlobLengthForBlob( blobKey );
  
    try
    {
      // Construction du blob à chiffrer
      blob = new Blob( bloblen );
      blob.writeByte( 1 /*version 1*/);
      lDate = this.mEnrollmentDate.getTime() ;
      blob.writeLong( lDate );
      blob.writeString( this.mUserID );
      blob.writeBlob( blobKey );
    }
    catch ( final BlobException e )
    {
      CommonTools.Log( 6, "BlobException in getDataToBeStored (1)" );
      throw new InternalErrorException();
    }
  
    return blob;
  }
  
  
  /**
   * Version bytes above 1 are rejected. The key type byte is read, then the remaining bytes are
   * taken as key data, which is why the key bytes sit last in the record.
   */
  public void initFromBlobKey(final Blob blobKey) throws BlobException, UnsupportedVersionException
  {
    if ( blobKey.readByte() /*version*/> 1 )
    {
      throw new UnsupportedVersionException();
    }

    this.mKeyType = blobKey.readByte();
    
    this.mBlobKeyData = blobKey.readLastBytes();
  }
  
  
  /**
   * Size is the version byte and key type byte plus the key bytes, e.g. a 32-byte key gives 34.
   * mBlobKeyData must be non-null.
   */
  public Blob convertIntoBlobKey() throws InternalErrorException
  {
    final Blob blobKey;
    final int bloblen;
    
    // Construction du blob par prédiction de la taille à stocker
    bloblen = 2 + this.mBlobKeyData.length;
    
    try
    {
      blobKey = new Blob( bloblen );
      blobKey.writeByte( 1 /*version 1*/);
      blobKey.writeByte( this.mKeyType );
      blobKey.writeBytes( this.mBlobKeyData );
    }
    catch ( final BlobException e )
    {
      CommonTools.Log( 
        6,
        "BlobException in convertIntoBlobKey" );
      throw new InternalErrorException();
    }
  
    return blobKey;
  }
  
  public byte[] getKeyData() throws UnsecureDeviceException
  {
    // Returns the internal array itself, not a copy; null if the key was loaded without
    // decryption.
    return this.mBlobKeyData;
  }
  
  @Override
  public boolean equals(final Object o)
  {
    // Matches on user ID ignoring case, on usage, and on storage label exactly; key ID, key type
    // and key bytes are not compared. The other object's user ID must be non-null.
    if ( o == this )
    {
      return true;
    }
    if ( !(o instanceof StoredKey) )
    {
      return false;
    }
    
    final StoredKey okey = (StoredKey) o;
    
    return    (okey.mUserID.equalsIgnoreCase(this.mUserID))
           && (okey.mKeyUsage == this.mKeyUsage)
           && (okey.mStorageLabel == null ? this.mStorageLabel == null : okey.mStorageLabel.equals(this.mStorageLabel));
  }
}
