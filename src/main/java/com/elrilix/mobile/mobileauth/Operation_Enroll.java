package com.elrilix.mobile.mobileauth;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

/**
 * Handles enrollment: checks the device against the request, imports the key (possibly wrapped by
 * the personal key), stores it and saves the user's protection settings.
 */
public class Operation_Enroll extends Operation_Generic implements IOperation
{
	private String 			mControlCode 		= null;
	private StoredKey 		mKey 				= null;
	private boolean 		mCheckIMEI 			= false;
	private String 			mObfuscateWith 		= null;
	private String 			mUserID				= "";
	private String 			mUserPrettyName		= null;
	private String 			mMobileVirtualID	= "";
	private String 			mMobileName			= "";
	private String 			mExistingUserMobileID= "";
	private int 			mVersion			= 0;

	private String 			mKeyId				= "";
	private String 			mPersonalKeyId		= "";
	private int 			mKeyUsage			= 1;
	private Blob 			mBlobKey			= null;
	
	private int 			mAppProtectionType	= 0 ;
	private int 			mAuthProtectionType	= 0 ;
	private int 			mAdminProtectionType= 0 ;
	private int 			mEssoProtectionType	= 0;
	private boolean         mbRWCAllowed = false ;
	private boolean         mbPersonalNotesAllowed = false ;
	private String[] 		mszlstWebServers    = null ;
	
	@Override
	public void InitOperationFromBlob( Blob blobOperation ) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{
		try
		{
			mVersion = blobOperation.readByte();
			// Only versions 0 to 4 are accepted.
			if(mVersion > (byte)4 )
				throw new UnsupportedVersionException();
			
			if( blobOperation.readByte() == 0 )
				mCheckIMEI = false;
			else
				mCheckIMEI = true;
			
			mObfuscateWith			= new String("");
			String[] mobileids = blobOperation.readStringList();
			
			// The IMEI check applies only when the request lists device IDs; with an empty list
			// mCheckIMEI is forced off.
			if( mobileids.length > 0 && mCheckIMEI )
			{
				if( DeviceIDManager.mIMEI==null || DeviceIDManager.mIMEI.length()<=0 )
					throw new IMEINotFoundException();
				
				boolean imeiok = false;
				for( int i=0; i<mobileids.length; i++ )
				{
					if( mobileids[i].equalsIgnoreCase(DeviceIDManager.mIMEI))
					{
						imeiok = true;
						mObfuscateWith = DeviceIDManager.mIMEI;
					}
				}
				if( !imeiok && mCheckIMEI )
				{
					throw new UnauthorizedDeviceException();
				}
			} else {
				mCheckIMEI = false;
			}
			
			mObfuscateWith +=  CommonTools.getOSObfuscationData();
			
			mControlCode			= blobOperation.readString();
			
			int keyprotectiontype = blobOperation.readByte();
			
			mKeyId 					= blobOperation.readString();
			mPersonalKeyId 			= blobOperation.readString();
			mUserID					= blobOperation.readString();
			mUserPrettyName			= blobOperation.readString();
			mKeyUsage				= (int) blobOperation.readByte();
			
			mBlobKey = new Blob( blobOperation.readBlob());
			// An empty user ID is rejected, but only after all fields up to the key blob have been
			// read.
			if( mUserID.length() == 0 )
			{
				throw new InvalidCodeException();
			}

			// call switch user only when needed
			if( !mUserID.equalsIgnoreCase(mMobileAuthContext.GetUserID()) )
			{
				mMobileAuthContext.SwitchUserID(mUserID);
			}
			
			// Default protections, refined below from version 2 on
			mAppProtectionType = 1 ;
			mAuthProtectionType = keyprotectiontype ;
			mAdminProtectionType = keyprotectiontype ;
			mEssoProtectionType = 0 ;
			mbRWCAllowed = false ;
			mbPersonalNotesAllowed = false ;
			mszlstWebServers    = null ;
			
			if( mVersion >= 2 )
			{
				mMobileVirtualID		= blobOperation.readString();
				mMobileName				= blobOperation.readString();
				// keys other than personal ones must target the device already registered for the user
				mExistingUserMobileID = mStorage.GetUserIDToDeviceID( mUserID ) ;
				// For a non-personal key (usage other than 1) the request's device ID must match
				// the one stored for the user; this relies on a stored value being present.
				if (  mKeyUsage != 1 
				   && !mExistingUserMobileID.equalsIgnoreCase( mMobileVirtualID ) )
				{
						throw new UnauthorizedDeviceException();
				}
				mObfuscateWith += mMobileVirtualID;	
				mszlstWebServers = blobOperation.readStringList();
				
				int userProfileFlags     = blobOperation.readByte() ;
				// Bit 0 selects remote control; comparing with 1 works only because the mask is
				// bit 0.
				mbRWCAllowed           = (userProfileFlags & (1 << 0)) == 1 ;
				mbPersonalNotesAllowed = (userProfileFlags & (1 << 1)) == (1 << 1) ;
				
				// Version 2 packs four 2-bit protections into one byte, e.g. 0x96 gives app 2,
				// auth 1, admin 1, ESSO 2; version 3 reads a second byte and uses four 4-bit
				// fields.
				if( mVersion == 2 )
				{
					mAppProtectionType = (keyprotectiontype) & 0x03 ;		
					mAuthProtectionType = (keyprotectiontype & 0x0c) >> 2 ;
					mAdminProtectionType = (keyprotectiontype & 0x30) >> 4 ; 
					mEssoProtectionType = (keyprotectiontype & 0xc0) >> 6 ; 
				}
				else
				{
					int keyprotectiontype2 = blobOperation.readByte();
					mAppProtectionType = (keyprotectiontype) & 0x0f ;		
					mAuthProtectionType = (keyprotectiontype & 0xf0) >> 4 ;
					mAdminProtectionType = (keyprotectiontype2 & 0x0f) ; 
					mEssoProtectionType = (keyprotectiontype2 & 0xf0) >> 4 ;
				}
				// Version 4 first reads the extra byte in the branch above, then reverts to the
				// 2-bit layout of the first byte and reads three more flag bytes; field order
				// matters.
				if( mVersion == 4 ) {
					mAppProtectionType = (keyprotectiontype) & 0x03 ;		
					mAuthProtectionType = (keyprotectiontype & 0x0c) >> 2 ;
					mAdminProtectionType = (keyprotectiontype & 0x30) >> 4 ; 
					mEssoProtectionType = (keyprotectiontype & 0xc0) >> 6 ;
					int addProtectFromFreePhonesToQRCode = (int) blobOperation.readByte();
					int addUsePhoneProtectionToQRCode	= (int) blobOperation.readByte();
					int addIsPhoneLogsONToQRCode 		= (int) blobOperation.readByte();
					
					// RootUtil.isDeviceRooted() is used to check if the device is rooted
					// if so the application is stopped and a notification is shown on the phone
		  	 		if ( RootUtil.isDeviceRooted() && (addProtectFromFreePhonesToQRCode == 1) )
		            {
		         		 String title = "Root !" ;
		         	     notifyUser( title ) ;
		         	     System.exit(1);
		            }	
		   		         
		   		    // check security : pin, password or pattern
		            KeyguardManager km = (KeyguardManager) MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getSystemService(Context.KEYGUARD_SERVICE);
		  	 		// isDeviceSecure needs API 23; older releases fall back to the pattern and
		  	 		// keyguard checks.
		  	 		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
		 	        {
		 	        	if ( km.isDeviceSecure() == false )		 	        		
		 	        	{
		 	        		if ( addUsePhoneProtectionToQRCode == 1 )
		 	        		{
		   		    		     String title = String.format( MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getResources().getString(R.string.msg_device_unsecure), mUserPrettyName != null ? mUserPrettyName : "" ) ;
		   		    		     notifyUser( title ) ;
		   		    		     System.exit(1);
		 	        		}
		 	        	}
		 	        }		 	          
		 	        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		 	        {
		 	        	if ( !isPatternSet() && !isPassOrPinSet() )		 	        		
		 	        	{
		 	        		if ( addUsePhoneProtectionToQRCode == 1 )
		 	        		{
		 	        			String title = String.format( MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getResources().getString(R.string.msg_device_unsecure), mUserPrettyName != null ? mUserPrettyName : "" ) ;
		 	        			notifyUser( title ) ;
		 	        			System.exit(1);		   		    	
		 	        		}
		 	        	}
		 	        }
		   		   
		   		 
		   		 // add Settings for saving logs if needed
		   		if ( addIsPhoneLogsONToQRCode == 1 )
		   		{
		   			MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmSaveLogFiles(true);
		   		}
		   		else 
		   		{
		   			MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmSaveLogFiles(false);
		   		}
				}
			}

		}
		catch(BlobException e)
		{
			throw new InvalidCodeException();
		}
	}

	@Override
	public OperationResult performOperation( boolean _noDialog , boolean _isFromNotification ) throws 	InternalErrorException, InvalidCodeException, IOException,  StorageCryptoException, 
																												UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException,
																												MustSetPasswordException, GenericErrorException, NotEnrolledException
	{
		CommonTools.Log(Log.VERBOSE, "performOperation: Enroll");
		ICommonPrivateKey personalprivateKey = null ;
		StoredKey personalkey = null ;

		boolean keyNeedAuth = false ;
	    // A non-empty personal key ID means mBlobKey is encrypted with that key and must be
	    // decrypted before the new key can be built.
	    if(mPersonalKeyId.length() > 0 )
	    {
	    	try
			{
	    		personalkey = mStorage.retrieveKeyFromKeyID( mMobileAuthContext.GetUserID() , mPersonalKeyId , true );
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
	        			personalkey = mStorage.retrieveKeyFromKeyID( mMobileAuthContext.GetUserID() , mPersonalKeyId , false );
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
	        		throw e ;
	        	}
			}
	    	
	    	// When the personal key needs authentication the blob stays encrypted and mKey stays
	    	// null; the prompt below then uses the personal key's protection type.
	    	if ( keyNeedAuth == false )
	    	{
				byte [] blobKeyData = personalkey.getKeyData();
				
				try 
				{
					personalprivateKey = new CommonPrivateKey( blobKeyData );
				}
				catch (BlobException e)
		        {
					throw new NotEnrolledException();
		        }
	
				byte[] keydatadecryptedbytes = null ;
				try 
				{
					keydatadecryptedbytes = personalprivateKey.decrypt( mBlobKey.getBytes(), "");
				} catch (CryptoException e) 
				{
					throw new NotEnrolledException();
				}
				catch(RequiredKeyNotReadableException e)
				{
					throw new NotEnrolledException();
				}
				
				mBlobKey = new Blob( keydatadecryptedbytes );
	    	}
		}
	    
	    // key has been decrypted, create it
	    if ( keyNeedAuth == false )
	    {
			try 
			{
				mKey = new StoredKey( mKeyId, mUserID, mKeyUsage, mBlobKey, new Date( ), mStorage.getKeyFilenamePrefix(), mMobileAuthContext.getAppContext());        
			} catch (BlobException e) {
				throw new DeviceUncompatibilityException();
	        } catch (UnsupportedVersionException e) {
	            throw new DeviceUncompatibilityException();
	        }
	    }
	    
	    // save the protections beforehand when the personal key requires a PIN
	    if ( mKey != null 
	      && mKey.mKeyUsage == 1 
	      && ( mAppProtectionType >= 2 || mAuthProtectionType >= 2 || mEssoProtectionType >= 2 ) )
	    {
			mMobileAuthContext.getSettingsSaved().setApplicationProtection( mAppProtectionType, mUserID );			
			mMobileAuthContext.getSettingsSaved().setAuthProtection( mAuthProtectionType, mUserID );	
			mMobileAuthContext.getSettingsSaved().setAdminProtection( mAdminProtectionType, mUserID );	
			mMobileAuthContext.getSettingsSaved().setESSOProtection( mEssoProtectionType, mUserID );
	    }
	    


	    if( keyNeedAuth || ProtectionChecker.isNeedingToCreatePinOrAuthenticate( mMobileAuthContext, mKey ) )
	    {
	       if( _noDialog )
	       {
	    	   throw new GenericErrorException( -2080374268 ) ;           
	       }
	       else
	       {
	    	   // The protection type 2 is the fallback when neither key is available.
	    	   int iProtectedObjectType = 2 ;
	    	   if( mKey != null )
	    	   {
	    		   iProtectedObjectType = ProtectionChecker.getKeyProtectedObjectType( mKey );
	    	   }
	    	   else if( personalprivateKey != null )
	    	   {
	    		   iProtectedObjectType = ProtectionChecker.getKeyProtectedObjectType( personalkey );
	    	   }
	    	   
    	       MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection( MobileAuthActivity.s_activity_maa ,
																								iProtectedObjectType,
	    	    																				4,
																								"" ,
																								"") ;
	    	   
	    	   // Returning null ends this pass; enrollment has to be run again after
	    	   // authentication.
	    	   return null ;
	       }
	    }
	    
		byte [] blobKeyData = mKey.getKeyData();
		
		try
		{
			// Parsed only to validate the key data; the object is discarded.
			new CommonPrivateKey( blobKeyData );
		}
		catch(BlobException e)
		{
			throw new InvalidCodeException("Invalid private key");	
		}

		String controlcode = mControlCode;
		if( mObfuscateWith!=null )
		{
			  CommonTools.Log(Log.DEBUG, "Version > " + String.valueOf(mVersion) );
			  CommonTools.Log(Log.DEBUG, "Operation Decrypt" );
			controlcode = CommonTools.obfuscate( mControlCode, mObfuscateWith.toUpperCase(), mVersion >= 2 ? 0x30004 : 0x30001 );
		}
		try 
		{
			mStorage.SetUserIDToPrettyName( mUserID, mUserPrettyName );
			if( mMobileVirtualID != null && mMobileVirtualID.length() > 0 )
			{
				mStorage.SetUserIDToDeviceID( mUserID, mMobileVirtualID );
			}
			// delete existing keys as this new key is usage personal
			if( mKey.mKeyUsage == 0x01 )
			{
				try {
					StoredKey keyPerso[] = mStorage.enumerateKeys( mUserID, 1, false );
					// only when the existing personal key is not the new one
					if( keyPerso.length > 0 && !keyPerso[0].mKeyID.equalsIgnoreCase( mKey.mKeyID ) )
					{
						// remove every existing key of the user
						StoredKey keys[] = mStorage.enumerateKeys( mUserID, 0, false );
						for( int i=0; i<keys.length; i++ )
						{
							mStorage.deleteUserFile(mUserID, keys[i].mStorageLabel);
						}
					}
				} catch (UnreadableDeviceDataException e1) 
				{
					e1.printStackTrace();
				}
			}
	        mStorage.storeKey( mKey );
		}
		catch( IOException e )
		{
			throw new IOException();
		} catch (CryptoException e) {
			throw new StorageCryptoException();
		}
		   
		if ( mszlstWebServers != null )
		{
			if ( mMobileAuthContext.getSettingsSaved().setServerAddressesList( mszlstWebServers , mUserID ) )
			{
				CommonTools.Log(Log.INFO, "Save servers list ok") ;
			}
			else
			{
				CommonTools.Log(Log.ERROR, "Save servers list error") ;
			}				
		}
			
		mMobileAuthContext.getSettingsSaved().setApplicationProtection( mAppProtectionType, mUserID );			
		mMobileAuthContext.getSettingsSaved().setAuthProtection( mAuthProtectionType, mUserID );	
		mMobileAuthContext.getSettingsSaved().setAdminProtection( mAdminProtectionType, mUserID );	
		mMobileAuthContext.getSettingsSaved().setESSOProtection( mEssoProtectionType, mUserID );		
        mMobileAuthContext.getSettingsSaved().setRemoteControlAllowed( mbRWCAllowed );
		
		return new OperationResult( mUserID, 0, 0, controlcode );
	}
	
	// Whether a lock pattern is enabled
	private boolean isPatternSet() 
	{
        ContentResolver cr = MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getContentResolver();
        try 
        {
            int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) 
        {
            return false;
        }
    }
	
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private boolean isPassOrPinSet() 
	{
        KeyguardManager keyguardManager = (KeyguardManager) MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure(); 
    }
    
	// Creates a notification and shows it in the OS drag-down status bar
	private void notifyUser( String message ) 
	{
		
		Context c = MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getApplicationContext();
		
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		int mNotificationId = 249;
		int notificationIcon = R.drawable.ic_notification;
		String CHANNEL_ID = "channel-nfc";// The id of the channel.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) 
		{
			CharSequence name = "NFC Channel";// The user-visible name of the channel.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			if (mNotificationManager != null) 
			{
				mNotificationManager.createNotificationChannel(mChannel);
			}
		}
		
		String title = "Enrollment failed!" ;
		String body = message ;
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(c, CHANNEL_ID)
                        .setSmallIcon(notificationIcon)
                        .setContentTitle(title)
                        .setContentText(body);

		// Open the system settings when the notification is clicked
    	Intent intentApplicationsListActivity = new Intent(android.provider.Settings.ACTION_SETTINGS);
	 	intentApplicationsListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	 	// The masked time, at most 28 bits, gives each pending intent a distinct non-negative
	 	// request code.
	 	int leastSignificantTime = (int) (System.currentTimeMillis() & 0xFFFFFFFL);
	 	PendingIntent pending = PendingIntent.getActivity(c, leastSignificantTime, intentApplicationsListActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pending);
        // Auto cancel after clicking on the notification
        mBuilder.setAutoCancel(true);
        
        // Issue the notification.
	    if (mNotificationManager != null) 
	    {
	    	mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
	}
}
