package com.elrilix.mobile.mobileauth;

import android.util.Log;

import java.io.IOException;

public class Operation_Decrypt extends Operation_Generic implements IOperation
{
	private Blob 			mBlobCyphered 				= null;
	private byte[] 			mBlobOTPObfuscation			= null;
	private String 			mKeyIdentifier				= "";
	private String 			mUserID						= "";
	private int 			mVersion 					= 0;
	/**
	 * Stays -1 unless the version is above 2.
	 */
	private int 			mControllerID 				= -1;
	
	@Override
	public void InitOperationFromBlob( Blob blobOperation ) throws InvalidCodeException, UnsupportedVersionException
	{
		mVersion = 0;
		try
		{
			mVersion				= blobOperation.readByte();
			
		    CommonTools.Log(Log.ERROR, "Operation Decrypt > InitOperationFromBlob > Version = " + mVersion);
			mKeyIdentifier			= blobOperation.readString();
			mUserID					= blobOperation.readString();
			mBlobOTPObfuscation		= blobOperation.readMiniBytes();
			// In versions 0 and 1 the ciphertext takes every remaining byte, so nothing can follow
			// it. That is why the IP and controller fields are read only from version 2 onward.
			if ((mVersion == 0) || (mVersion == 1)) // no blob in version 0 or 1 ....
			{
				mBlobCyphered = new Blob(blobOperation.readLastBytes());
			} else {
				mBlobCyphered = blobOperation.readBlob();
			}
			if (mVersion > 1)
			{
				mComputerIP 			= blobOperation.readString();
				// A session ID follows only a non-empty IP string.
				if( mComputerIP.length() > 0 )
					mFmkSessionID		= blobOperation.readDWORD();
			}
			if( mVersion > 2 )
			{
				mControllerID = (int)blobOperation.readByte();
			}
		}
		catch(BlobException e)
		{
			throw new InvalidCodeException();
		}
	}
	
	@Override
	public OperationResult performOperation(boolean _noDialog , boolean _isFromNotification ) throws NotEnrolledException, StorageCryptoException, IOException, InternalErrorException, UnreadableDeviceDataException, DecryptionException, InvalidCodeException, UnsecureDeviceException, DeviceUncompatibilityException, GenericErrorException
	{
	    CommonTools.Log(Log.VERBOSE, "performOperation: Auth");
	    	   
		StoredKey storedkey = null ; 
        // An empty user ID keeps the current user. A different ID, compared without case, switches
        // users only if that user is enrolled.
        if(mUserID.length() > 0 && !mUserID.equalsIgnoreCase(mMobileAuthContext.GetUserID()) )
		{
			if (!mStorage.testIfUserIsEnrolled(mUserID))
			{
				throw new NotEnrolledException();
			}
			
			mMobileAuthContext.SwitchUserID(mUserID);
		}
        
        boolean keyNeedAuth = false ;
        
        try
		{
			// The first lookup passes true. If it fails with the given error code, the lookup is
			// retried with false and the key is marked as needing authentication.
			storedkey = mStorage.retrieveKeyFromKeyID( mMobileAuthContext.GetUserID() , mKeyIdentifier, true );
		} 
        catch (NoDataException e)
        {
			throw new NotEnrolledException();
        }
        catch (CryptoException e)
        {
			throw new StorageCryptoException();
        }
        catch(GenericErrorException e) 
		{
        	if ( e.mErrorCode == -2080374268 ) 
        	{
        		CommonTools.Log(Log.VERBOSE, "Key needs authentication." ) ;
        		keyNeedAuth = true ;
        		
        		try {
    				storedkey = mStorage.retrieveKeyFromKeyID( mMobileAuthContext.GetUserID() , mKeyIdentifier, false );
    			} 
                catch (NoDataException e1)
                {
        			throw new NotEnrolledException();
                }
                catch (CryptoException e1)
                {
        			throw new StorageCryptoException();
                }
        	}
        	else
        	{
        		// Other generic errors propagate unchanged.
        		throw e ;
        	}
		}

        // Key needs authentication
        if ( keyNeedAuth || ProtectionChecker.userNeedToAuth(mMobileAuthContext , ProtectionChecker.getKeyProtectedObjectType(storedkey) , true ) )
    	{
           // Without a dialog, the caller gets the same error code the retrieval path uses for
           // "needs authentication".
           if( _noDialog )
           {
        	   throw new GenericErrorException( -2080374268 ) ;           
           }
           else    	       
           {
        	   // A notification request checks protection against the app-list activity with
        	   // argument 8. Otherwise it uses the main activity with 5, and both paths return
        	   // null.
        	   if ( _isFromNotification )
        	   {
        		    MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection	(ApplicationsListActivity.s_app_list_activity ,
            		    	 																	ProtectionChecker.getKeyProtectedObjectType(storedkey) ,
 																								   8,
 																								   "", 
																								   "" ); 
        		return null;
        	   }
        	   else
        	   {
	        	    MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection	(MobileAuthActivity.s_activity_maa ,
	        	    																ProtectionChecker.getKeyProtectedObjectType(storedkey) ,
																					5,
        																			"", 
																					""); 
	        	    return null ;
        	   }
           }	 
    	} 
  
		byte [] blobKeyData = storedkey.getKeyData();
		
		ICommonPrivateKey privateKey = null ;
		try 
		{
			privateKey = new CommonPrivateKey( blobKeyData );
		}
        catch (BlobException e)
        {
			throw new UnreadableDeviceDataException();
        }
		
		
		
		byte[] decrypted = null ;
		try 
		{
			// A missing or unreadable key, like a failed decryption, surfaces as a decryption
			// error.
			decrypted = privateKey.decrypt( mBlobCyphered.getBytes(), "" );
		} catch (CryptoException e) 
		{
			throw new DecryptionException();
		}
		catch(RequiredKeyNotReadableException e)
		{
			e.printStackTrace();
			throw new DecryptionException();
		}	
	
		String strOTP1 = "";
		Blob blobDecrypted = new Blob(decrypted); 
		try 
		{
			// The plaintext holds a mini blob (the confounder) followed by the OTP string.
			Blob blobConfounder = blobDecrypted.readMiniBlob();

			// Only when an IP was sent without a session ID (still -1) is the confounder's string
			// taken as the SOAP session ID. A read failure there is ignored.
			if( mComputerIP.length() > 0 && mFmkSessionID == -1 )
			{
				try {
					mSoapOTPSessionID = blobConfounder.readString();
				} catch(BlobException ee) {
				}
			}
			strOTP1 = blobDecrypted.readString();
		} catch(BlobException e) {
			throw new InvalidCodeException();
		}
		String szComputerVID = mStorage.GetUserIDToDeviceID( mMobileAuthContext.GetUserID() );		
		if( szComputerVID != null && szComputerVID.length() > 0 )
		{
			  CommonTools.Log(Log.DEBUG, "Version > " + String.valueOf(mVersion) );
			  CommonTools.Log(Log.DEBUG, "Operation Decrypt" );
			if( mComputerIP.length() > 0 && mFmkSessionID == -1 )
			{
			  CommonTools.Log(Log.DEBUG, "No AP ob" );
			}
			else
			{
		      CommonTools.Log(Log.DEBUG, "Do AP ob" );
			  strOTP1 = CommonTools.obfuscate( strOTP1, szComputerVID.toUpperCase(), mVersion >= 2 ? 0x30004 : 0x30001 );
		    }
		}
		strOTP1 = CommonTools.obfuscate( strOTP1, mBlobOTPObfuscation );
		
		// The controller ID is passed through, so it is -1 for versions below 3.
		OperationResult opres = new OperationResult(mMobileAuthContext.GetUserID(), 1, 0, strOTP1);
		opres.mControllerID = mControllerID ;
		return opres; 
	}

}
