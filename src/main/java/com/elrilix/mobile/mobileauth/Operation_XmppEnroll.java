/*
 * Enrolls this device from a push-enrollment request. InitOperationFromBlob must run first: it
 * builds mEnrollment, fills it from the request bytes and validates it. performOperation then
 * checks for a network and gets a Firebase token. Without a token, it registers an observer that
 * replays the activity result once a token arrives, and returns a pending result. With a token, it
 * switches user, may stop to ask for a PIN or authentication, sends the enrollment response, saves
 * the key and settings, and schedules the activity to close.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.IOException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class Operation_XmppEnroll extends Operation_Generic implements IOperation
{

	/**
	 * Created by initEnrollment, filled by initFromBlob, then read and updated by every later
	 * step.
	 */
	private XmppPushEnrollment	mEnrollment;
	/**
	 * Only versions 3 and below are parsed; validateRequest rejects anything higher.
	 */
	private int					miRequestVersion;
	/**
	 * Bit flags: value 1 allows RWC, and value 2 turns on both the IMEI check and personal notes.
	 */
	private int					miProfileOptions;
	/**
	 * Two 4-bit fields: low nibble is app protection, high nibble is auth protection; for example
	 * 0x32 gives app 2 and auth 3.
	 */
	private int					miProtectionType1;
	private int					miProtectionType2;

	// this method initialize enrollment data
	void initEnrollment()
	{
		// Key usage 1 set here reaches the StoredKey in checkProtection, which copies protection
		// settings only for usage 1.
		mEnrollment = new XmppPushEnrollment();
		mEnrollment.setKeyType( 2 );
		mEnrollment.setKeyUsage( 1 );
		mEnrollment.setMobileAuthContext( mMobileAuthContext );
	}

	// initialization of operation from blob
	@Override
	public void InitOperationFromBlob( Blob pBlob ) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException,
			RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException,
			InternalErrorException, UnsupportedVersionException
	{
		try
		{
			// initEnrollment must come first so that initFromBlob fills a fresh enrollment.
			initEnrollment();
			initFromBlob( pBlob );
			validateRequest();
		}
		catch ( Exception e )
		{
			// Declared exception types are rethrown unchanged; any other exception, such as one
			// from a short or malformed blob, becomes InvalidCodeException.
			if ( e instanceof InvalidCodeException )
				throw (InvalidCodeException)e;
			if ( e instanceof UnauthorizedDeviceException )
				throw (UnauthorizedDeviceException)e;
			if ( e instanceof IMEINotFoundException )
				throw (IMEINotFoundException)e;
			if ( e instanceof RequiredKeyNotEnrolledException )
				throw (RequiredKeyNotEnrolledException)e;
			if ( e instanceof RequiredKeyNotReadableException )
				throw (RequiredKeyNotReadableException)e;
			if ( e instanceof UnsecureDeviceException )
				throw (UnsecureDeviceException)e;
			if ( e instanceof DeviceUncompatibilityException )
				throw (DeviceUncompatibilityException)e;
			if ( e instanceof InternalErrorException )
				throw (InternalErrorException)e;
			if ( e instanceof UnsupportedVersionException )
				throw (UnsupportedVersionException)e;
			// unreadable request data
			throw new InvalidCodeException();
		}
	}

	private void initFromBlob( Blob pBlob ) throws Exception
	{
		// For a version above 3 no fields are read, so mEnrollment keeps only its defaults until
		// validateRequest throws.
		miRequestVersion = pBlob.readByte(); // request version
		if ( miRequestVersion <= 3 )
		{
			// The reads run in a fixed order that must match the request layout: strings, a mini
			// blob, three bytes, then a string list.
			mEnrollment.setVirtualMobileID( pBlob.readString() ); // request virtualmobileid
			mEnrollment.setKeyID( pBlob.readString() ); // request keyid
			mEnrollment.setUserGUID( pBlob.readString() ); // request userguid
			mEnrollment.setUserName( pBlob.readString() ); // request username
			mEnrollment.setMobileName( pBlob.readString() ); // request mobilename
			mEnrollment.setFCMSenderID( pBlob.readString() ); // firebase
																				// senderid
			mEnrollment.setFCMAndroidID( pBlob.readString() ); // firebase android
																				// id
			mEnrollment.setFCMAndroidKey( pBlob.readString() ); // firebase api key
			// Read only to move past these two fields.
			pBlob.readString(); // unused
			pBlob.readString(); // unused
			mEnrollment.setController( pBlob.readString() ); // request controller
			mEnrollment.setControllerSessionKey( pBlob.readMiniBlob() ); // request sessionkey
			miProfileOptions = pBlob.readByte(); // request options
			miProtectionType1 = pBlob.readByte(); // app and authentication protection
			miProtectionType2 = pBlob.readByte(); // admin and esso
			// protection
			mEnrollment.setMobileIDs( pBlob.readStringList() ); // request compids
			// set settings
			mEnrollment.setCheckIMEI( ( miProfileOptions & 2 ) == 2 ); // according
																						// to
			// profile
			mEnrollment.setRWCAllowed( ( miProfileOptions & 1 ) == 1 );
			// Uses the same bit as the IMEI check.
			mEnrollment.setPersonalNotesAllowed( ( miProfileOptions & 2 ) == 2 );
			mEnrollment.setAppProtectionType( ( miProtectionType1 & 0x0F ) );
			mEnrollment.setAuthProtectionType( ( miProtectionType1 & 0xF0 ) >> 4 );
			// Same split as protection byte 1: admin in the low nibble, ESSO in the high nibble.
			mEnrollment.setAdminProtectionType( ( miProtectionType2 & 0x0F ) );
			mEnrollment.setEssoProtectionType( ( miProtectionType2 & 0xF0 ) >> 4 );
		}
	}

	private void validateRequest() throws Exception
	{
		// check version number
		if ( miRequestVersion > 3 )
			throw new UnsupportedVersionException();
		// Checked against the device IMEI, after the version test.
		mEnrollment.validate( DeviceIDManager.mIMEI );
	}

	private boolean isNetworkReachable()
	{
		boolean isConnected;
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// unreachable.
		ConnectivityManager connectivityManager = (ConnectivityManager)mMobileAuthContext.getAppContext().mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		isConnected = ( activeNetInfo != null && activeNetInfo.isConnected() );

		return isConnected;
	}

	@Override
	public OperationResult performOperation( boolean pbNoDialog, boolean pbIsFromNotification ) throws InternalErrorException, InvalidCodeException,
			IOException, StorageCryptoException, UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException,
			MustSetPasswordException, GenericErrorException, NotEnrolledException
	{
		OperationResult pResult = null;

		if ( !isNetworkReachable() )
		{
			// With no network, nothing is sent or saved.
			pResult = new OperationResult( "", "", 4, 1, "" );
		}
		else
		{
			FirebaseManager fbm = FirebaseManager.getFirebaseManager();
			String token = null;
			try {
				// An exception here is handled like a missing token.
				token = fbm.getToken( mEnrollment.getFCMSenderID());
			}catch(Exception ex) {
				//do nothing
			}

			if(token==null || "".equals(token)) {

				// Acts only once a non-empty token exists. It removes itself so later
				// notifications do nothing, then on the UI thread calls onActivityResult with
				// request code 1, RESULT_OK (-1) and PWD_DLG_TYPE 1.
				Observer o = new Observer() {

					@Override
					public void update( Observable arg0, Object arg1 ) {
						try
						{
							String tok=FirebaseManager.getFirebaseManager().getToken(mEnrollment.getFCMSenderID());
							if(!(tok==null || "".equals(tok))) {
								CommonTools.Log( 3, "================ observer update ======================" );
								// restart enrollment after token has been set
								arg0.deleteObserver( this );
								Runnable runnner = new Runnable()	{
									@Override
									public void run() {
										try {
											Intent xmppOperationIntent = new Intent();
											xmppOperationIntent.putExtra( "PWD_DLG_TYPE", 1 );
											if ( MobileAuthActivity.s_activity_maa != null )
												MobileAuthActivity.s_activity_maa.onActivityResult( 1, -1, xmppOperationIntent );
										}catch (Throwable t) {
											CommonTools.Log( 3, t.toString() );
										}
									}
								};
								if ( MobileAuthActivity.s_activity_maa != null )
									MobileAuthActivity.s_activity_maa.runOnUiThread(runnner);
							}
						} catch (Throwable t) {
							CommonTools.Log( 3, t.toString() );
						}
					}
				};
				
				// The observer is added before initializeApp and refreshTokens, so notifications
				// they cause reach it.
				fbm.addObserver(o);
				fbm.initializeApp(mEnrollment.getFCMSenderID(), mEnrollment.getFCMAndroidID(), mEnrollment.getFCMAndroidKey(),"");
				fbm.refreshTokens();
				String szUID = "";
				String szCompId = "";
				// Pending result: empty user and mobile IDs, carrying only the user name.
				pResult = new OperationResult(szUID,szCompId,4,2,mEnrollment.getUserName());
			} else {
				
				mEnrollment.setNotificationToken( token );
	
				try
				{
					// The user switch comes first so that the protection settings and the stored
					// key belong to the enrolled user.
					switchUser();
					// change password if necessary
					if ( checkProtection( pbNoDialog ) )
						return null;
	
					// The message ID is stored in the enrollment before the response is built and
					// sent.
					mEnrollment.setMessageId( fbm.generateMessageId() );
					fbm.sendMessage( mEnrollment.getFCMSenderID(), mEnrollment.getMessageId(), mEnrollment.getEnrollmentResponse() );
	
					// The key and settings are saved only if sendMessage returned without an
					// exception.
					enrollUser();
					pResult = new OperationResult( mEnrollment.getUserGUID(), mEnrollment.getVirtualMobileID(), 4, 0, mEnrollment.getUserName() );
	
					try
					{
						// new Handler() needs a Looper on the calling thread; without one it
						// throws, which the catch below only logs.
						Handler handler = new Handler();
						// After 5000 ms the activity is closed via onBackPressed, if it still
						// exists.
						handler.postDelayed( new Runnable() {
	
							@Override
							public void run()
							{
								try
								{
									if ( MobileAuthActivity.s_activity_maa != null )
										MobileAuthActivity.s_activity_maa.onBackPressed();
	
								}
								catch ( Exception e )
								{
	
								}
							}
						}, 5000 );
					}
					catch ( Exception ex4 )
					{
						try
						{
							CommonTools.Log( 3, ex4.toString() );
						}
						catch ( Exception e )
						{
	
						}
					}
				}
				catch ( InternalErrorException | InvalidCodeException | IOException | StorageCryptoException | UnsecureDeviceException | DeviceUncompatibilityException
						| PasswordCanceledException | MustSetPasswordException | GenericErrorException | NotEnrolledException ex )
				{
					// Declared exceptions pass through unchanged.
					throw ex;
				}
				catch ( Exception ex )
				{
					// Any other failure during switching, sending or saving is an internal error.
					throw new InternalErrorException();
				}
			}
		}
		
		return pResult;
	}

	private void switchUser() throws Exception
	{
		// switch user according to received user
		if ( mEnrollment.getUserGUID().length() == 0 )
			throw new InvalidCodeException();
		// The comparison ignores case, so a GUID that differs only in letter case does not switch
		// user.
		if ( !mEnrollment.getUserGUID().equalsIgnoreCase( mMobileAuthContext.GetUserID() ) )
		{
			mMobileAuthContext.SwitchUserID( mEnrollment.getUserGUID() );
		}
	}

	// save everything
	private void enrollUser() throws Exception
	{
		// The key goes to mStorage first, then the settings go to the saved settings object.
		mEnrollment.writeToStorage( mStorage );
		mEnrollment.saveSettings( mMobileAuthContext.getSettingsSaved() );
	}

	private boolean checkProtection( boolean pbNoDialog ) throws Exception
	{
		// Built from the request IDs and the current date only to drive the protection checks
		// below; this method does not store it.
		StoredKey dummyKey = new StoredKey( mEnrollment.getKeyID(), mEnrollment.getUserGUID(), mEnrollment.getKeyUsage(), mEnrollment.getKeyType(), null, new Date(),
				mStorage.getKeyFilenamePrefix(), mMobileAuthContext.getAppContext() );

		// Settings are copied when usage is 1 and any of app, auth or ESSO protection is 2 or
		// higher. Admin protection is copied too but is not part of the test.
		if ( dummyKey != null && dummyKey.mKeyUsage == 1 && ( mEnrollment.getAppProtectionType() >= 2 || mEnrollment.getAuthProtectionType() >= 2 || mEnrollment.getEssoProtectionType() >= 2 ) )
		{
			mMobileAuthContext.getSettingsSaved().setApplicationProtection( mEnrollment.getAppProtectionType(), mEnrollment.getUserGUID() );
			mMobileAuthContext.getSettingsSaved().setAuthProtection( mEnrollment.getAuthProtectionType(), mEnrollment.getUserGUID() );
			mMobileAuthContext.getSettingsSaved().setAdminProtection( mEnrollment.getAdminProtectionType(), mEnrollment.getUserGUID() );
			mMobileAuthContext.getSettingsSaved().setESSOProtection( mEnrollment.getEssoProtectionType(), mEnrollment.getUserGUID() );
		}
		if ( ProtectionChecker.isNeedingToCreatePinOrAuthenticate( mMobileAuthContext, dummyKey ) )
		{
			// When dialogs are not allowed, a fixed error code is thrown instead.
			if ( pbNoDialog )
			{
				throw new GenericErrorException( -2080374268 );
			}

			// The default 2 is replaced by the type taken from the key.
			int iProtectedObjectType = 2;
			if ( dummyKey != null )
				iProtectedObjectType = ProtectionChecker.getKeyProtectedObjectType( dummyKey );

			// Starts the PIN or authentication flow on the activity; returning true makes
			// performOperation return null before anything is sent.
			MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection( MobileAuthActivity.s_activity_maa, iProtectedObjectType, 4, "", "" );
			return true;
		}

		return false;
	}
}
