/*
 * Holds the app-wide state of a mobile authenticator as a single shared instance: the selected
 * user with its storage, crypto, access-point pool and per-user caches, plus the QR code scan
 * pipeline. Scans arrive through handleScan or push notifications and may be split into numbered
 * parts. analyseScan reassembles and decrypts those parts into blobData, and OperationFactory
 * turns the payload into an operation. handleResult then shows that operation's result, may send
 * it as an OTP, and switches to the result's user. Switching user rebuilds every per-user object,
 * so callers must fetch pools and saved lists again afterwards. Password policy checks, password
 * generation and strength scoring share mPwdGenerationErrorCode with the UI helper that displays
 * their outcome.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Single instance created by GetMobileAuthContext(ApplicationContext); almost every method works
 * on the user currently held in mUserID.
 */
public class MobileAuthContext {

	/**
	 * Identifiers passed to setShowingActivity to record which screen is in front;
	 * mShowingActivity starts at 0, which matches none of them.
	 */
	public final static int APPLICATIONS_LIST_ACTIVITY=1;
	public final static int NOTES_LIST_ACTIVITY=2;
	public final static int OTHER_ACTIVITY=3;
	public final static int ENROLL_AP_ACTIVITY=4;
	
	/**
	 * Upper bound on the number of QR code parts one scan may be split into; analyseScan rejects a
	 * header count above this, and also zero or negative counts.
	 */
	private final static int MAX_STEP_COUNT = 50;
	
	private final static int PACKAGE_VARIANT1 = 1;	
	
	/**
	 * Shared instance; stays null until GetMobileAuthContext(ApplicationContext) runs the
	 * constructor successfully.
	 */
	private static MobileAuthContext msContext = null;
	
	private DeviceIDManager mDeviceIDManager = null;
	private IStorage mStorage = null;
	private CryptoManager mCryptoManager = null;
	
	private Blob mBlobs[] = null;	// to reassemble scan with multiple QRCodes
	/**
	 * Number of distinct parts stored in mBlobs so far. Because parts are accepted only in order,
	 * it is also the index of the next part expected.
	 */
	private int mDoneStepCount = 0;
	/**
	 * Set while a part is being processed and cleared on each normal return. Finding it still set
	 * on entry means the previous call threw, and the half-built part state must be dropped.
	 */
	private boolean mScanAnalysisInProgress = false;
	
	/**
	 * Raw text of the last scan passed to analyseScan, kept even when the scan later proves
	 * invalid.
	 */
	public String mScan = "";
	/**
	 * Assembled, decrypted payload of the last complete scan, which the four-argument analyseScan
	 * hands to OperationFactory. A "dummy" scan leaves it unchanged, so the last payload is
	 * reused.
	 */
	private Blob blobData = null;
	
	/**
	 * Request map of the last map-based request; handleRequest replays a copy of it when the scan
	 * text is "dummy".
	 */
	private Map mPreviousRequest = null;
	
	private boolean ssoConfigUpdatedAtStartup = false;
	
	private boolean mNeedBarcodeScanner = false;

	
	// Reminder of previous scan actions
	PendingScan mPendingScan = null;
	private String mPreviousUserID = "";		// ID of user previously selected
	private String mUserID = "";				// ID of selected user
	private ICommonSymetricKey mUserKey = null;		// User Key
	private ICommonPrivateKey mUserPersonalKey = null;
	
	private String launchedAppId="";
	private String launchedAccId="";
	private boolean ssoDone = false;

    /**
     * String resource of the reason the last password policy check failed, or -1 before any check
     * has recorded one; updateForPasswordStrentgh reads it to pick the error text.
     */
    private int mPwdGenerationErrorCode = -1;
	
	
	// result code to send back as activity result
	private String mResultCode = "";
	
	/**
	 * When non-null, analyseScan uses this payload once, rewinds it and clears the field, instead
	 * of decoding parts from the scanned text.
	 */
	private Blob mBlobData = null;
	
	/**
	 * Connection pool to all the APs
	 */
	private APConnectionPool mAPConnectionPool = null;
	private ApplicationsListSaved mApplicationListSaved = null;
	private ProtectionChecker mProtectionChecker = null;
	private SettingsSaved mSettingsSaved = null;
	private SoapRequestPool mSoapRequestPool = null;
	private AuditEventsSaved mAuditEventsSaved = null;
	
	private String strResult = "";
	
	private boolean launchScan = false;


	/**
	 * Activity currently shown
	 */
	private int mShowingActivity = 0;
	
	/**
	 * Each entry is a two-element array holding the application ID, then the account ID.
	 */
	private List<String[]> mRunningApps = new ArrayList<String[]>();
	
	
	// operation save for notifications
	private IOperation mMobileOp = null;
	/**
	 * Set together with mMobileOp by handleResult for notification-driven results, and cleared
	 * once _sendOtpFromNotification has passed them on.
	 */
	private OperationResult mOpResult = null; 

	
	private ApplicationContext mAppCtx = null;
	
	/**
	 * Builds the helpers in dependency order: the device ID manager feeds the crypto manager, and
	 * both feed file storage. The last stored user becomes both the current and the previous user,
	 * so RevertSwitchUserID refuses to act until a real switch happens. The ProtectionChecker
	 * receives the field's current value, which is still null here. Settings, audit events and the
	 * SOAP pool are not created here, so their getters return null until SwitchUserID or the
	 * matching reinit method runs.
	 */
	private MobileAuthContext(ApplicationContext _appCtx) throws InternalErrorException, DeviceUncompatibilityException
	{
		mAppCtx = _appCtx;
		mDeviceIDManager = new DeviceIDManager(mAppCtx);
		mCryptoManager = new CryptoManager(mDeviceIDManager);
		mStorage=new Storage_File(mCryptoManager,mDeviceIDManager,mAppCtx);

		String userID = mStorage.GetLastUserID();
		mUserID = userID;
		mPreviousUserID = mUserID;
		mAPConnectionPool = new APConnectionPool(mUserID, mCryptoManager);
		mProtectionChecker = new ProtectionChecker(this, mProtectionChecker);
	}
	
	/**
	 * True while the current OTP comes from the NFC path; in that case the private handleResult
	 * returns a type 1 result without writing it to the views.
	 */
	private boolean isNfcCommunication = false;
	/**
	 * points out if the current OTP value goes from the NFC stack.
	 * @param nfc
	 */
	public void setNfcCommunication(boolean nfc)
	{
		this.isNfcCommunication = nfc;
	}	
	public boolean isNfcCommunication()
	{
		return this.isNfcCommunication;
	}
	private boolean isAutofillCommunication = false;
	public void setAutofillCommunication(boolean autofill)
	{
		this.isAutofillCommunication = autofill;
	}	
    public boolean isAutofillCommunication()
    {
        return this.isAutofillCommunication;
    }
	
    /**
     * Creates the instance on the first call only; later calls ignore _appCtx and return the
     * existing object. If the constructor throws, msContext stays null and the next call tries
     * again.
     */
    public static MobileAuthContext GetMobileAuthContext(ApplicationContext _appCtx) throws InternalErrorException, DeviceUncompatibilityException
    {
        if(null==msContext)
            msContext = new MobileAuthContext(_appCtx);
        return msContext;
    }

    /**
     * Returns null while the creating overload has not yet succeeded.
     */
    public static MobileAuthContext GetMobileAuthContext()
    {
        return msContext;
    }
    
    /**
     * Always returns false whatever iPV is, so every is... feature flag that relies on it is
     * false.
     */
    private boolean isPackageVariant(int iPV)
    {
    	// used when needed to differentiate project
    	boolean isPackageVariant = false;
    	return isPackageVariant;
    }
    
	public ApplicationContext getAppContext()
	{
		return mAppCtx;
	}

    public final String GetUserID()
    {
        return mUserID;
    }  
    
    public final String getPreferredAP()
    {
    	return (String)mStorage.getPreferredAP(mUserID);
    }  

    public final String GetUserName()
    {
        // Returns an empty string without touching storage when no user is selected; the two name
        // getters below use the same guard.
        return (mUserID!=null && mUserID.length()!=0)?mStorage.GetUserIDToPrettyName(mUserID):""; 
    }

    
    public final String GetUserNTName()
    {
        return (mUserID!=null && mUserID.length()!=0)?mStorage.GetUserNTName(mUserID):""; 
    }
    
    public final String GetUserPrincipalName()
    {
        return (mUserID!=null && mUserID.length()!=0)?mStorage.GetUserPrincipalName(mUserID):""; 
    }
    
    
    /**
     * changes active user
     * @param _userID user ID coming from the QRCode
     * @return true if user is a valid one and has successfully switched
     */
    public final boolean SwitchUserID(String _userID) {
    	// Does nothing and returns false when _userID equals the current user. Otherwise the old
    	// pool's status connections are stopped before the pool is replaced, and every per-user
    	// object is rebuilt for the new ID. Any pool, settings or list fetched earlier through a
    	// getter therefore still belongs to the previous user.
    	boolean ret = false;
        if(!mUserID.equals(_userID))
        {
        	mAPConnectionPool.stopAllStatusConnections(0,"");
            mPreviousUserID = mUserID;
            mUserID = _userID;
            mStorage.SetLastUserID(mUserID);
            mAPConnectionPool = new APConnectionPool(mUserID, mCryptoManager);
            mProtectionChecker = new ProtectionChecker(this, mProtectionChecker);
            // Cached keys belong to the old user; clearing them makes getUserKey and
            // getPersonalKey rebuild for the new user on next use.
            mUserKey = null;
            mUserPersonalKey = null;
            mApplicationListSaved = new ApplicationsListSaved(mAppCtx, mUserID);
            mSettingsSaved = new SettingsSaved();
            mSoapRequestPool = new SoapRequestPool();
            try {
	            mAuditEventsSaved = new AuditEventsSaved();
	            ret = true;
	            
            } catch(ConcurrentModificationException cme)
            {
                cme.printStackTrace();
                // If creating the audit events fails, the whole switch is undone through
                // RevertSwitchUserID and ret stays false; an error during that revert is only
                // printed.
                try {
                    RevertSwitchUserID();
                } catch(Exception e) 
                {
                	e.printStackTrace();
                }
            } 
        }
        
        return ret;
    }

    /**
     * Goes back to previously selected user
     * @return true if it has successfully switch
     */
    public final boolean RevertSwitchUserID() {
    	// Example: after switching from user A to B, mPreviousUserID is A. Reverting calls
    	// SwitchUserID(A), which sets the previous user to B; the assignment that follows
    	// overwrites it with A. Previous then equals current, so a second revert returns false
    	// instead of bouncing back to B.
    	boolean ret = false;
    	if(mUserID.equals(mPreviousUserID))
    		ret = false;		// reverting to the exact same user is not generally OK 
    	else {
    	   boolean switched = SwitchUserID(mPreviousUserID);
           if (switched)
           {    
               mPreviousUserID = mUserID;
               ret = true;
           }
           
    	}

    	return ret;
    }

    /**
     * changes the old user ID to the new one
     * @param _oldUserID
     * @param _newUserID
     */
    public void updateUserID(String _oldUserID, String _newUserID)
    {
        // Renames the user in storage first, so the switch that follows records the new ID as the
        // last user. The switch to _newUserID happens even when the renamed user was not the
        // current one; when the current user already is _newUserID, nothing is rebuilt.
        mStorage.updateUserID(_oldUserID, _newUserID);
        SwitchUserID(_newUserID);  
    }
    
    
    public void removeEnrolledUser()
    {
        if(mUserID!=null && mUserID.length()!=0)
        {
            // Deletes the current user's enrolment record and directory, then selects whichever ID
            // storage now reports as the last user.
            mStorage.removeEnrolledUser(mUserID);
            mStorage.deleteUserDir(mUserID);
            // switch to the last stored user
            SwitchUserID(mStorage.GetLastUserID());
        }
    }
    
    
    /**
	 * Retrieving common key from storage
	 * @return common key
	 * @throws GenericErrorException 
	 */
    public ICommonSymetricKey getUserKey() throws GenericErrorException
    {
        // Builds the key lazily and caches it in mUserKey until the next user switch. The key
        // material wraps the current user ID in fixed text, so each user gets a different key.
        // Construction failures become GenericErrorException codes, one per cause; an empty user
        // ID is refused before any work.
        if(mUserID==null || mUserID.length()==0 )
        	throw new GenericErrorException(-2130640891);
        else if (null!=mUserKey)
            return mUserKey;
        else
        	
        {
        	
        	try {
				mUserKey = 
					new CommonSymetricKey("8e3a97ab" + "5b7ecc40" + mUserID + "91660dd9" + "44af6ea6", 1205, 128, 1);
	        } catch (InternalErrorException e) {
	        	throw new GenericErrorException(-2130640892);
			} catch (DeviceUncompatibilityException e) {
				throw new GenericErrorException(-2080374784);
			}
        	return mUserKey;
        }
    }
    
    /**
     * Gets personal key from the storage.
     * If the key is already in memory then it returns it from there.
     * Before retrieving it from the storage it will check if the user is enrolled.
     * @return the personal key 
     * @throws GenericErrorException 
     * @throws CryptoException 
     */
    public ICommonPrivateKey getPersonalKey() throws GenericErrorException, CryptoException {
    	if(mUserID==null || mUserID.length()==0)
    		throw new GenericErrorException(-2130640891);
        else if (null!=mUserPersonalKey)
            return mUserPersonalKey;
        else {
        	try {
        		// Reads the key stored under this user's personal key ID, wraps its bytes as a
        		// private key and caches the result. handleResult clears the cache after a type 0
        		// operation, so the next call reads storage again. Each failure maps to its own
        		// GenericErrorException code, except that IOException and BlobException share one.
        		StoredKey persoKey = mStorage.retrieveKeyFromKeyID(mUserID, mStorage.getPersonalKeyID(mUserID), true);
    			mUserPersonalKey = new CommonPrivateKey(persoKey.getKeyData());
    			return mUserPersonalKey;
        	}
        	catch (NoDataException nde) {
	    		// unable to find the personalkey in the storage
	    		throw new GenericErrorException(-2080374783);
	    	}
        	catch (IOException ioe) {
	    		// unable to open the specified file
	    		throw new GenericErrorException(-2080374782);
	    	} 
        	catch (InternalErrorException e) {
	        	throw new GenericErrorException(-2130640892);
			} 
        	catch (DeviceUncompatibilityException e) {
				throw new GenericErrorException(-2080374784);
			} 
        	catch (BlobException be) {
        		// unable to read the private key from the data
	    		throw new GenericErrorException(-2080374782);
        	} catch (UnsecureDeviceException e) {
        		throw new GenericErrorException(-2080374781);
			}
        }
    }

	public boolean isSsoConfigUpdatedAtStartup() {
		return ssoConfigUpdatedAtStartup;
	}

	public void setSsoConfigUpdatedAtStartup(
			boolean ssoConfigUpdatedAtStartup) {
		this.ssoConfigUpdatedAtStartup = ssoConfigUpdatedAtStartup;
	}
	
	public SettingsSaved getSettingsSaved() 
    {
        return mSettingsSaved;
    }

	public void setResultCode(String _resultCode) {
		this.mResultCode  = _resultCode;
	}
	public String getResultCode() {
		return this.mResultCode ;
	}
    
    /**
     * Stores one of the ..._ACTIVITY constants; the value is not checked.
     */
    public void setShowingActivity(int _ShowingActivity)
    {
    	mShowingActivity = _ShowingActivity;
    }
    
    public int getShowingActivity()
    {
    	return mShowingActivity;
    }

    public SoapRequestPool getSoapRequestPool()
    {
    	return mSoapRequestPool;
    }
    
    public AuditEventsSaved getAuditEventsSaved()
    {
    	return mAuditEventsSaved;
    }
    
	public boolean getNeedBarcodeScanner() {
		return mNeedBarcodeScanner;
	}

	public void setNeedBarcodeScanner(boolean _needBarcodeScanner) {
		this.mNeedBarcodeScanner = _needBarcodeScanner;
	}
	
	public String getLaunchedAppId() {
		return launchedAppId;
	}
	public void setLaunchedAppId(String launchedAppId) {
		this.launchedAppId = launchedAppId;
	}
	public String getLaunchedAccId() {
		return launchedAccId;
	}
	public void setLaunchedAccId(String launchedAccId) {
		this.launchedAccId = launchedAccId;
	}
	public boolean getSsoDone() {
		return ssoDone;
	}
	public void setSsoDone(boolean b) {
		this.ssoDone = b;
	}
    
	public IStorage getStorage()
	{
	    return mStorage;        
	}

	public APConnectionPool getAPConnectionPool()
	{
		return mAPConnectionPool;
	}
	
	public ApplicationsListSaved getApplicationListSaved() {
		// Created on demand for the current user. SwitchUserID and reinitApplicationListSaved
		// replace it, so callers should not keep the returned object across a switch.
		if (mApplicationListSaved == null)
		{
			mApplicationListSaved = new ApplicationsListSaved(mAppCtx, mUserID);
		}
		return mApplicationListSaved;
	}

	public ApplicationsListSaved reinitApplicationListSaved() {
		// Discards the cached list and reloads it for the current user.
		mApplicationListSaved = new ApplicationsListSaved(mAppCtx, mUserID);
		return 	mApplicationListSaved;
	}
	
	public void reinitSettingsSaved() 
    {
        mSettingsSaved = new SettingsSaved();
    }
	
	public void reinitAuditEventsSaved()
	{
		mAuditEventsSaved = new AuditEventsSaved();
	}
	
	public void reinitSoapRequestPool()
	{
		mSoapRequestPool = new SoapRequestPool();
	}

	public ProtectionChecker getProtectionChecker() {
		return mProtectionChecker;
	}
	
	public void setStrResult(String _strResult) {
		// Only the length is logged, never the result text itself.
		CommonTools.Log(3, "setStrResult: " + (_strResult == null ? 0 : _strResult.length()) + " chars");
		strResult = _strResult;
	}
	
	public String getStrResult() {
		CommonTools.Log(3, "getStrResult: " + (strResult == null ? 0 : strResult.length()) + " chars");
		return strResult;
	}

	public boolean isLaunchScan() {
		return launchScan;
	}

	public void setLaunchScan(boolean launchScan) {
		this.launchScan = launchScan;
	}
	
	/**
	 * Full scan path: assembles the parts and, once the last part has arrived, builds the
	 * operation from blobData. It performs that operation and passes the result to handleResult,
	 * which may send the OTP and switch user. A partial result is returned untouched, and nothing
	 * is performed for it.
	 */
	public OperationResult analyseScan (String sScan,  boolean _automaticOTP, boolean _noDialog,boolean _isFromNotification) 
		throws IOException, NotEnrolledException, UnknownOperationException, InvalidCodeException, InternalErrorException,  
			StorageCryptoException, UnreadableDeviceDataException, DecryptionException, UnauthorizedDeviceException, IMEINotFoundException,
			UnsecureDeviceException, DeviceUncompatibilityException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException,
			PasswordCanceledException, MustSetPasswordException, UnsupportedVersionException, GenericErrorException
	{
		OperationResult opResult = analyseScan(sScan);
		
		// status 2: partial scan, another code has to be scanned
		if (opResult.mStatus != 2)
		{
			// blobData here is the payload just assembled or, for a "dummy" scan, the one kept
			// from the previous complete scan.
			IOperation mobileop = OperationFactory.getMobileOperation(blobData);
			opResult = mobileop.performOperation(_noDialog,_isFromNotification);

			// handleResult runs here, so handleRequest keeps its own mobileop null on this path
			// and the result is not handled twice.
			this.handleResult(opResult, mobileop, _automaticOTP, _isFromNotification);
		}
		

		return opResult;		
	}

	
	
	/**
	 * Returns a partial result while parts are still missing, and a non-partial one for "dummy"
	 * text or when the last part completes the payload; only the completed case replaces blobData.
	 * Parts must arrive in order. mBlobs, mDoneStepCount and mPendingScan carry the state between
	 * calls until the final part arrives.
	 */
	public OperationResult analyseScan(String sScan)  
		throws IOException, NotEnrolledException, UnknownOperationException, InvalidCodeException, InternalErrorException,  
			StorageCryptoException, UnreadableDeviceDataException, DecryptionException, UnauthorizedDeviceException, IMEINotFoundException,
			UnsecureDeviceException, DeviceUncompatibilityException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException,
			PasswordCanceledException, MustSetPasswordException, UnsupportedVersionException, GenericErrorException
	{
		CommonTools.Log(2, "analyseScan: " + (sScan.length()));
		
		mScan = sScan;
		
		if (sScan != null && !(sScan.equals("dummy")))
		{		

		    // The marker may appear anywhere in the text; only what follows it is decoded, and
		    // fewer than 10 characters after it are rejected.
		    String prefix = "qrentry?";
		    int prefixIdx = sScan.indexOf(prefix);
		    if(prefixIdx == -1)
		    	throw new InvalidCodeException("no qrentry prefix");
		    String s = sScan.substring(prefixIdx + prefix.length());
		    if(s.length() < 10)
		    	throw new InvalidCodeException("too short length");
		    // Everything from "lpfPrivate" on is cut off, but only when the marker is past the
		    // first character, because an index of 0 does not pass the test.
		    int ilpf = s.indexOf("lpfPrivate");
		    if(ilpf > 0)
		    	s = s.substring(0, ilpf);

			byte [] blob;
			// A payload stored in mBlobData beforehand takes priority over the scanned text. It is
			// used once, and its read position is rewound before OperationFactory reads it.
			if (mBlobData != null)
			{
				blobData = mBlobData;
				mBlobData = null;
				blobData.reinitOffset();
				
			}
			else
			{
				int count;
				int index;
				
				// Leftover state from an interrupted call is discarded, so the new scan starts
				// from part 0.
				if (mScanAnalysisInProgress)
				{
					CommonTools.Log(5, "Last call to analyseScan was interrupted, probably by a previous exception");
					mBlobs = null;
					mDoneStepCount = 0;
				}
				
				mScanAnalysisInProgress = true;
				
				// A fresh PendingScan is created for every part; it is filled only when a partial
				// result is returned, and set to null after assembly.
				mPendingScan = new PendingScan();
				
				try {
					blob = CommonTools.base64decode(s);
				}	
				catch(RuntimeException iae){
					throw new InvalidCodeException("Content is not a valid Base64 string");
				}
				Blob blobGeneral = new Blob(blob);
				
				
				try {
					int version;
					// Part header layout: version (0 to 2 accepted), total part count, this part's
					// index, and then one byte that is read and ignored. The remaining bytes are
					// the part's data.
					version = blobGeneral.readByte();
					CommonTools.Log(2,"analyseScan: General Version: " + version);

					if (version < 0 || version > 2)
						throw new UnsupportedVersionException();
					
					count = blobGeneral.readByte();
					
					CommonTools.Log(2,"analyseScan: count: " + count);													

					if (count > MAX_STEP_COUNT || count <= 0)
						throw new InvalidCodeException("bad part count");
					
					// The array is sized from the first part's count and kept for the later parts
					// of the same scan.
					if (mBlobs == null)
						mBlobs = new Blob[count];
					index = blobGeneral.readByte();
					CommonTools.Log(2,"analyseScan: index: " + index);
					
					blobGeneral.readByte();
										
					// Example with count 3 and only part 0 stored (mDoneStepCount 1): scanning
					// part 2 is refused here, and mPendingScan asks for part 1 instead. Part 2 is
					// not kept and must be scanned again later.
					if (index >= count)
						throw new InvalidCodeException("bad part index");
					else if (index > mDoneStepCount)
					{
						// for infos purpose only - always has to be able to process the blob that has been missed
						CommonTools.Log(5, "Unexpected index: " + index + "/" + count);
						
						OperationResult result = new OperationResult(-1, 2);
						mPendingScan.mCount = count;
						mPendingScan.mIndex = mDoneStepCount;
						
						mScanAnalysisInProgress = false;
						
						return result;
					}
				} catch (BlobException e) {
					throw new InvalidCodeException("bad part header");
				}
				
								
				// Scanning a stored part again replaces its data but does not count it twice.
				if (mBlobs[index] != null)
				{
					CommonTools.Log(5, "partial data already scanned: " + index + "/" + count);
				}
				else
				{
					mDoneStepCount++;
					
					CommonTools.Log(2, "partial data step count: " + mDoneStepCount);
				}
				
				mBlobs[index] = new Blob(blobGeneral.readLastBytes());						
				
				// Every part except the last stops here and points mPendingScan at the next index.
				// Example with count 3: parts 0 and 1 return asking for 1 and 2, and part 2 falls
				// through to assembly with mDoneStepCount at 3.
				if (index < count - 1)
				{
					OperationResult result = new OperationResult(-1, 2);
					mPendingScan.mCount = count;
					mPendingScan.mIndex = index + 1;
					
					mScanAnalysisInProgress = false;
					
					return result;
				}
				
				// Concatenates the first mDoneStepCount parts in index order; with parts accepted
				// in order, these are parts 0 to count - 1.
				Blob blobCypheredData = new Blob();
				for (int i = 0;i < mDoneStepCount;i++)
				{
					blobCypheredData.appendBlob(mBlobs[i]);
				}
					
				// Part state is cleared before decryption, so if decryption fails the user
				// restarts from the first part.
				mScanAnalysisInProgress = false;
				mBlobs = null;
				mDoneStepCount = 0;
				mPendingScan = null;
				
				// Without a QR code key, the concatenated bytes are used as they are.
				if(mCryptoManager.mQRCodeKey!=null) {
					byte[] blobClear;
					try {
						blobClear = mCryptoManager.mQRCodeKey.decrypt(blobCypheredData.getBytes());
					} catch (CryptoException e) {
						throw new InvalidCodeException("Unable to decrypt code");
					}
					
					blobData = new Blob(blobClear);
				}
				else
					blobData = new Blob(blobCypheredData.getBytes());
			}
			
		}

		OperationResult req = new OperationResult(-1, 0);
		return req;
	}
	
	/**
	 * Handles the result of a performed operation: sends the OTP if requested
	 * and switches to the user of the result
	 * 
	 * @param opResult
	 * @param mobileop
	 * @param _isFromNotification
	 */
	public void handleResult (OperationResult opResult, IOperation mobileop, boolean _automaticOTP, boolean _isFromNotification) 
	{
		
		// Enrolment operations are handed to the main activity first, whatever the result status.
		if (mobileop.getClass() == Operation_EnrollFromAP.class)
		{
			MobileAuthActivity.s_activity_maa.setOperation((Operation_EnrollFromAP) mobileop);
		}
		
		// Acts only on a status 0 result that names a user, or on type 3, which may name none. For
		// type 3 with an empty user ID, the switch below receives that empty ID.
		if(opResult.mStatus == 0 && 
				(opResult.mUserID.length()>0 || opResult.mType == 3))
		{
			if (opResult.mType == 0)
			{
				// A type 0 result drops the cached personal key, so the next getPersonalKey reads
				// storage again.
				mUserPersonalKey = null;
			}
			

			// Results that come from a notification never send the OTP here; they are kept below
			// and sent later through _sendOtpFromNotification.
			if(_automaticOTP && !_isFromNotification)
				_sendOTP(mobileop, opResult);
			
			
			SwitchUserID(opResult.mUserID);			
		}	
		
		// Only the latest notification result is kept; a newer one overwrites an earlier one that
		// was not yet sent.
		if (_isFromNotification)
		{
			mMobileOp = mobileop;
			mOpResult = opResult;
		}
	}
	
	
	/**
	 * Null after a scan completes; otherwise holds the part count and the index of the next part
	 * to ask for.
	 */
	public PendingScan getPendingScan()
	{
		return mPendingScan;
	}
	
	public byte[] checkPassword(String _pwd) throws BadPasswordException, IOException, InternalErrorException, DeviceUncompatibilityException
	{
		byte[] data;
		// A correct password is proven by decrypting the stored blob with a key derived from _pwd.
		// The clear bytes are discarded, and only a decryption failure counts as a bad password.
		// On success, the password itself is returned encrypted with the QR code key.
		try {
			data = mStorage.getPasswordEncryptedData(mUserID);
		} catch (NoDataException e1) {
			CommonTools.Log(6,"NoDataException in checkPassword");
			throw new InternalErrorException();
		}
		
		ICommonSymetricKey key = new CommonSymetricKey(_pwd);
		
		try 
		{
			key.decrypt(data);
		} 
		catch (CryptoException e) 
		{
			throw new BadPasswordException();
		}
		
		try 
		{
			byte[] returnData = mCryptoManager.mQRCodeKey.encrypt(_pwd.getBytes());
			return returnData;
		} 
		catch (CryptoException e) 
		{
			CommonTools.Log(6,"CryptoException in checkPassword");
			throw new InternalErrorException();
		}

	}	
	
	// verify the user pin code
    public boolean checkPin(byte[] pinToTest) throws CryptoException, IOException, NoDataException 
    {
    	byte[] pinEncrypted;
    	
    	// Decrypts the stored PIN with the storage key and compares the contents with
    	// Arrays.equals. Storage must be a Storage_File, or the cast throws ClassCastException.
    	pinEncrypted = ((Storage_File)mStorage).getPinEncryptedData(mUserID);
    	byte[] pinDecrypted = mCryptoManager.mStorageKey.decrypt(pinEncrypted);
    	return(Arrays.equals(pinDecrypted, pinToTest));

    }
    
    // encrypt and store the user pin code
    public boolean setNewPin(byte[] newPin) throws CryptoException, IOException
    {
    	byte [] dataToStore = null;
    	
		// Only the encrypted form is stored; checkPin decrypts it with the same storage key.
		dataToStore = mCryptoManager.mStorageKey.encrypt(newPin);
		return(((Storage_File)mStorage).setPinEncryptedData(mUserID, dataToStore));

    }
    
	/**
	 * Send OTP for notifications (without X seconds check)
	 * @throws InternalErrorException 
	 */
	public void _sendOtpFromNotification() throws InternalErrorException
	{	
		// Requires a pair saved by handleResult for a notification. Both fields are cleared after
		// the send, so each saved result reaches _sendOTP at most once, and a second call throws.
		if (mMobileOp == null || mOpResult == null)
		{
			throw new InternalErrorException();
		}
		_sendOTP(mMobileOp, mOpResult);
		
		mMobileOp = null;
		mOpResult = null;
	}
	
	/**
	 * Sends the OTP result to the server
	 * @param _operation operation that produced the OTP
	 * @param _opResult result holding the OTP
	 */
	public void _sendOTP(IOperation _operation, OperationResult _opResult)
	{
		// Values are read on the calling thread, but the send itself runs on a new background
		// thread. This method therefore returns before any network activity, and the caller never
		// learns whether delivery worked.
		final String szOTP = _opResult.mStrResult;
		final int iOPType = _opResult.mType;
		final int iControllerID = _opResult.mControllerID;
		// Nothing is sent when the operation has no computer address or the OTP is empty.
		if(_operation.getComputerIP().length()>0 && szOTP.length()>0) {
			new Thread(new Runnable() {
				public void run() {
					String szServerName = _operation.getComputerIP();
					String _soapOTPSessionID = _operation.getSoapOTPSessionID();

					// no response is sent to the server for this operation type
					if(iOPType == 3)
						return;

					if(_soapOTPSessionID.length() > 0 && szServerName.length() > 0)
					{
						// Inner request of type 11 carrying the session ID and the OTP; the
						// controller ID element is added only when the ID is zero or greater.
						String szMessage = "<SoapXmlRequest xml-version=\"1.0\" type=\"11\">";
						szMessage += "<OTPSessionID>" + _soapOTPSessionID + "</OTPSessionID>";
						szMessage += "<OTP>" + szOTP + "</OTP>";
						if (iControllerID >= 0)
						{
							szMessage += "<ControllerID>" + iControllerID + "</ControllerID>";
						}
						szMessage += "</SoapXmlRequest>";

						String xml = 
							"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<soap:Body><wgws:GenericCommand  xmlns:wgws=\"urn:wg-ws\">" +
							"<wgws:WGSession xsi:type=\"xsd:int\">0</wgws:WGSession>" +
							"<wgws:RequestType xsi:type=\"xsd:int\">11</wgws:RequestType>" +
							"<wgws:XmlRequest xsi:type=\"xsd:string\">" + szMessage + "</wgws:XmlRequest>" +
							"</wgws:GenericCommand></soap:Body></soap:Envelope>";
						HttpPost httpPost;
						if(szServerName.contains(":"))
							httpPost = new HttpPost("https://" + szServerName + "/soap/");
						else
							httpPost = new HttpPost("https://" + szServerName + ":9765/soap/");
						try {                      
							StringEntity entity=new StringEntity(xml, "UTF-8");
							httpPost.setHeader("Content-Type","text/xml;charset=UTF-8");

							httpPost.setEntity(entity);

							KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
							trustStore.load(null, null);

							SSLSocketFactory sf = new mSSLSocketFactory(trustStore);
							sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);


							HttpParams params = new BasicHttpParams();
							HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
							HttpProtocolParams.setContentCharset(params, "UTF-8");


							// Set the timeout in milliseconds until a connection is established.
							int timeoutConnection = 15000;
							HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
							// Set the default socket timeout (SO_TIMEOUT) 
							// in milliseconds which is the timeout for waiting for data.
							int timeoutSocket = 180000;
							HttpConnectionParams.setSoTimeout(params, timeoutSocket);

							// The registry gives plain http port 9764 and https port 9765 as
							// defaults for URLs that carry no port.
							SchemeRegistry registry = new SchemeRegistry();
							registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 9764));
							registry.register(new Scheme("https", sf, 9765));

							// Create an HttpClient with the ThreadSafeClientConnManager.
							// This connection manager must be used if more than one thread will
							// be using the HttpClient.
							ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

							// The response body is only logged; any failure, timeouts included, is
							// logged and dropped.
							HttpResponse response = new DefaultHttpClient(ccm, params).execute(httpPost);
							String response_string = EntityUtils.toString(response.getEntity());
							CommonTools.Log(6,"Response: " + response_string);
						
						} catch (Exception e) {
							CommonTools.Log(6,"Error while sending OTP to: " + szServerName);
							
						}

					}
					else if (szServerName.startsWith("http://") || szServerName.startsWith("https://")) {
						HttpClient httpClient;
						
						// The OTP is appended with "&confirmation=", so the server URL is expected
						// to carry a query string already.
						String szUrl = szServerName + "&confirmation=" + szOTP;
						HttpPost httpPost = new HttpPost(szUrl);
						
						HttpResponse response;
						
						httpClient = new DefaultHttpClient();
						
						try {
							if(szServerName.startsWith("https://")) {
								httpClient = CommonTools.getSecuredHttpClient(httpClient);
							}
							response = httpClient.execute(httpPost);
							response.getEntity();
						} catch (Exception e1) {
							CommonTools.Log(6,"Error while sending OTP to: " + szServerName);
						}
					}
					else {
				        // Fallback transport: a generic blob request through NetworkClient carries
				        // the framework session ID and the OTP; failures are only logged.
				        NetworkClient networkClient=new NetworkClient(mCryptoManager);
				        
				        try {
				            // errors are reported through exceptions
				            networkClient.connect(szServerName,3644,30000,null);
				            
				            // create the corresponding request
				            UserAuthGenericBlobRequestData requestData=new UserAuthGenericBlobRequestData(196609);
				            requestData.set_MOBILEAUTH_SENDOTP_DataIN(_operation.getFmkSessionID(), szOTP);
				            
			                // send the request
				            // errors are reported through exceptions
				            int iRequestResult = networkClient.executeRequest(requestData,2,null);
				            				             
				            CommonTools.Log(4,"executeRequest returned : " + iRequestResult);
						} catch (Exception e) {
							CommonTools.Log(6,"Error while sending OTP to: " + szServerName);
							e.printStackTrace();
						}
					}
				};
			}).start();
		}
	}

	/**
	 * Checks if the user has a pin code stored
	 * @return
	 */
	public boolean hasUserAPin() {
		// False when storage has no PIN entry or cannot be read; the errors are logged, not
		// thrown.
		boolean hasPin = false;
		try {
			hasPin = (((Storage_File)mStorage).getPinEncryptedData(mUserID) != null);
		} catch (NoDataException e) {
			CommonTools.Log(3, "hasUserAPin() " + e.toString());
		} catch (IOException e) {
			CommonTools.Log(3, "hasUserAPin() " + e.toString());
		}
		return hasPin;
	}
	
	/**
	 * Method that deletes the user pin in the file
	 */
	public void deletePin() {
		((Storage_File)mStorage).deletePinEncryptedData(mUserID);
	}

	/**
	 * Check if the user is enrolled with an OtCard
	 * @return
	 */
	public boolean hasUserAnOtCard() {
		// False on missing data or read errors; the exceptions are printed rather than thrown.
		boolean hasOtCard = false;
		
		try {
			hasOtCard = (((Storage_File) mStorage).getOtCardEncryptedData(mUserID) != null);
		} catch (NoDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return hasOtCard;
	}
	
	public byte[] getUserOtCardEncryptedData() throws NoDataException, IOException {
		return ((Storage_File) mStorage).getOtCardEncryptedData(mUserID);
	}

	public boolean setOtCardEncryptedData(byte[] _otCardDataEncrypted) throws CryptoException, IOException {
		return ((Storage_File) mStorage).setOtCardEncryptedData(this.mUserID, _otCardDataEncrypted);
	}

	public void setOtCardKey(CommonSymetricKey _otCardKey) throws NoDataException, IOException, CryptoException, InternalErrorException, DeviceUncompatibilityException, PasswordCanceledException, GenericErrorException {
		// The personal key is read before the card key changes. When one exists, it is written
		// back through storeKey after ProtectionChecker holds the new card key, so storage saves
		// it while the new key is in effect. A user without a personal key only gets the in-memory
		// key set.
		StoredKey persoKey = null;
		try {
        	// If the key is protected against the Pwd or Pin 
			persoKey = mStorage.retrieveKeyFromKeyID(mUserID, mStorage.getPersonalKeyID(mUserID), true);
		} catch (NoDataException e) {}
		
		// Use the setter of the ProtectionChecker to set the OtCard key in memory
		mProtectionChecker.setOtCardKey(_otCardKey);
		
		if (persoKey != null)
		{
			mStorage.storeKey(persoKey);
		}
	}
	
	public void deleteOtCardData() {
		((Storage_File) mStorage).deleteOtCardEncryptedData(this.mUserID);
	}

	/**
	 * Check if the user is enrolled with a MyID card
	 * @return
	 */
	public boolean hasUserAMyIDCard() {
		boolean hasMyIDCard = false;
		
		try {
			hasMyIDCard = (((Storage_File) mStorage).getMyIDCardEncryptedData(mUserID) != null);
		} catch (NoDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return hasMyIDCard;
	}
	
	public byte[] getUserMyIDCardEncryptedData() throws NoDataException, IOException {
		return ((Storage_File) mStorage).getMyIDCardEncryptedData(mUserID);
	}

	public boolean setMyIDCardEncryptedData(byte[] _MyIdDataEncrypted) throws CryptoException, IOException{
		return ((Storage_File) mStorage).setMyIDCardEncryptedData(this.mUserID, _MyIdDataEncrypted);
	}

	public void setMyIDCardKey(CommonSymetricKey _MyIDCardKey) throws NoDataException, IOException, CryptoException, InternalErrorException, DeviceUncompatibilityException, PasswordCanceledException, GenericErrorException {
		// Same order as setOtCardKey: read the personal key, install the new card key in
		// ProtectionChecker, then store the personal key again if one was found.
		StoredKey persoKey = null;
		try {
        	// If the key is protected against the Pwd or Pin 
			persoKey = mStorage.retrieveKeyFromKeyID(mUserID, mStorage.getPersonalKeyID(mUserID), true);
		} catch (NoDataException e) {}
		
		// Use the setter of the ProtectionChecker to set the MyID Card key in memory
		mProtectionChecker.setMyIDCardKey(_MyIDCardKey);
		
		if (persoKey != null)
		{
			mStorage.storeKey(persoKey);
		}
	}
	
	public void deleteMyIDCardData() {
		((Storage_File) mStorage).deleteMyIDCardEncryptedData(this.mUserID);
	}

	
	public int getPersonalKeyProtectionType() {
		// Reads the stored personal key with its last argument false, unlike getPersonalKey, and
		// returns its protection type. 0 means no user, no key, or a read or crypto failure; each
		// failure is only logged.
		int protectionType = 0;
		if(mUserID!=null && mUserID.length()!=0 ) {
			StoredKey persoKey;
			try {
				persoKey = mStorage.retrieveKeyFromKeyID(mUserID, mStorage.getPersonalKeyID(mUserID), false);
				protectionType = persoKey.mKeyProtectionType;
			} 
			catch (NoDataException nde) {
				CommonTools.Log(3, "getPersonalKeyProtectionType: " + nde.toString());
			} catch (IOException ioe) {
				// unable to read the file
				CommonTools.Log(3, "getPersonalKeyProtectionType: " + ioe.toString());
			} catch (CryptoException ce) {
				CommonTools.Log(3, "getPersonalKeyProtectionType: " + ce.toString());
			} catch (InternalErrorException e) {
				CommonTools.Log(3, "getPersonalKeyProtectionType: " + e.toString());
			} catch (DeviceUncompatibilityException e) {
				CommonTools.Log(3, "getPersonalKeyProtectionType: " + e.toString());
			} catch (GenericErrorException e) {
				CommonTools.Log(3, "getPersonalKeyProtectionType: " + e.toString());
			} 
		}
		return protectionType;
	}

	public void addAppToRunningApps(String appId, String accId) 
	{
		// Pairs already present are skipped, but isAppRunning reports false for null or empty IDs,
		// so such pairs are always added.
		if(!isAppRunning(appId, accId))
		{
			String[] myStringArray = {appId, accId};

			mRunningApps.add(myStringArray);
		}
		
	}
	
	public void removeAppFromRunningApps(String appId, String accId) 
	{
		// Removes every matching entry through the iterator, which allows removal while looping
		// without ConcurrentModificationException; entries with a null or empty ID never match.
		int i = 0;
		Iterator<String[]> runningAppsIt = mRunningApps.iterator();
		while (runningAppsIt.hasNext()) {
		    String[] appIds = (String[]) runningAppsIt.next();
		    if (appIds[0] != null && !appIds[0].equals("") && appIds[0].equals(appId) &&
		    	appIds[1] != null && !appIds[1].equals("") && appIds[1].equals(accId))
		    {
		    	runningAppsIt.remove();
		    }
		    i++;
		}
	}
	
	
	public void removeAllAppsFromRunningApps() 
	{
		// Only pairs with both IDs non-empty are removed; entries holding a null or empty ID stay
		// in the list.
		int i = 0;
		Iterator<String[]> runningAppsIt = mRunningApps.iterator();
		while (runningAppsIt.hasNext()) {
		    String[] appIds = (String[]) runningAppsIt.next();
		    if (appIds[0] != null && !appIds[0].equals("") && 
		    	appIds[1] != null && !appIds[1].equals(""))
		    {
		    	runningAppsIt.remove();
		    }
		    i++;
		}
	}
	
	
	public boolean isAppRunning(String appId, String accId) 
	{
		
		// Null or empty IDs never count as running.
		if (appId == null || appId.equals("") ||
	    	accId == null || accId.equals(""))
		{
			return false;
		}
		
			
		Iterator<String[]> runningAppsIt = mRunningApps.iterator();
		while (runningAppsIt.hasNext()) {
		    String[] appIds = (String[]) runningAppsIt.next();
		    if (appIds[0] != null && !appIds[0].equals("") && appIds[0].equals(appId) &&
		    	appIds[1] != null && !appIds[1].equals("") && appIds[1].equals(accId))
		    {
		    	return true;
		    }
		}
		return false;
	}
	
	public List<String[]> getRunningApps() 
	{
		// Returns the live list itself, so changes made by the caller affect this context.
		return mRunningApps;
	}
	
	
	/**
     *	Generates a random password that respects the given configuration
     *	@param pfcp a valid password policy
     *   */ 
    public String generatePassword(PFCPConfiguration pfcp, String _oldPwd) {
        // Builds one character pool per position class (first, middle, last) from the categories
        // the policy allows there, minus forbidden characters. It then draws random candidates
        // until one passes isPasswordCompliantWithPfcp. The result is empty when no policy is
        // given or when 10000 candidates all fail, and each failed check leaves its reason in
        // mPwdGenerationErrorCode.
        if (pfcp != null) {
        	// possible characters are set in these strings
        	String min = "abcdefghijklmnopqrstuvwxyz";
            String maj = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String num = "0123456789";
            String spe = pfcp.getSpecialCharacterList();
            
            String beginSet = "";
        	String midSet = "";
        	String endSet = "";
        	
        	// Each forbidden character is removed from the first pool that contains it, checked in
        	// the order lower, upper, digit, special.
        	List<String> forbiddenChars=Arrays.asList(pfcp.getForbiddenChars().split(""));
            for(String letter : forbiddenChars){
            	if(min.contains(letter)){
            		min = min.replace(letter, "");
            	} else if(maj.contains(letter)){
            		maj = maj.replace(letter, "");
            	} else if(num.contains(letter)){
            		num = num.replace(letter, "");
            	} else if(spe.contains(letter)){
            		spe = spe.replace(letter, "");
            	}
            }
            // allowed character sets are added for each position
            if (pfcp.isAllowLCChar()) {
               	if (pfcp.isLowerBegin()) {
                	beginSet += min;
                }
                if (pfcp.isLowerMiddle()) {
                	midSet += min;
                }
                if (pfcp.isLowerEnd()) {
                	endSet += min;
                }
            }
            if (pfcp.isAllowUCChar()) {
            	if (pfcp.isUpperBegin()) {
            		beginSet += maj;
            	}
            	if (pfcp.isUpperMiddle()) {
            		midSet += maj;
                }
            	if (pfcp.isUpperEnd()) {
            		endSet += maj;
                }
            }
            if (pfcp.isAllowDigit()) {
            	if (pfcp.isNumberBegin()) {
            		beginSet += num;
            	}
            	if (pfcp.isNumberMiddle()) {
                	midSet += num;
                }
            	if (pfcp.isNumberEnd()) {
            		endSet += num;
                }
            }
            if (pfcp.isAllowSpecChar()) {
            	if (pfcp.isSpecBegin()) {
            		beginSet += spe;
            	}
            	if (pfcp.isSpecMiddle()) {
            		midSet += spe;
                }
            	if (pfcp.isSpecEnd()) {
            		endSet += spe;
                }
            }
            // strings are shuffled to make generation more random
            beginSet = this.suffle(beginSet);
            midSet = this.suffle(midSet);
            endSet = this.suffle(endSet);
            // The length is always the policy maximum: one start character, pwdSize - 2 middle
            // characters and one end character, so a maximum of 12 gives 1 + 10 + 1. With a
            // maximum below 2, the middle loop does not run and the candidate has 2 characters.
            // That exceeds the maximum, every try fails, and the result is empty.
            int pwdSize = pfcp.getPwdLengthMax();
            
            for (int iTries =0; iTries < 10000; iTries++) { // number of tries to find a valid generated password
                String generatedPwd = "";
                generatedPwd += getRandomChar(beginSet);
                for (int i = 0; i < (int) (pwdSize - 2) ; i++) {
                    generatedPwd += getRandomChar(midSet);
                }
                generatedPwd += getRandomChar(endSet);
                // A candidate can still fail on counts, repetitions, sequences or reuse of the old
                // password, which is why many tries are allowed.
                if (this.isPasswordCompliantWithPfcp(pfcp, generatedPwd, _oldPwd)) {
                    return generatedPwd;
                }
            }
            return "";
        } else {
            return "";
        }
    }
    
    // random source used for password generation
    private static final SecureRandom sRandom = new SecureRandom();
    
    /**
     *	Randomly sorts the characters of a string
     *  @param _strToShuffle string to mix
     *  @return mixed characters string
     */
    private String suffle(String _strToShuffle) {
        // divide string into char array, shuffle it and then put back in a string
    	List<String> letters = Arrays.asList(_strToShuffle.split(""));
    	// Collections.shuffle reorders the fixed-size list view of the array in place, which is
    	// allowed because no elements are added or removed.
    	Collections.shuffle(letters, sRandom);
    	String shuffled = "";
    	for(String letter : letters){
    		shuffled+=letter;
    	}
    	return shuffled;
    }
    
    /**
     * Returns a random character from the given charSet.
     * @param _charSet the set of letters. Must be filtered before
     * @return a char in charSet
     */
    private String getRandomChar(String _charSet) {
       // random character picker
        char [] characters = _charSet.toCharArray();
        // _charSet must not be empty, because nextInt throws IllegalArgumentException for a bound
        // of 0; a position where the policy allows no category leads there.
        int rand = sRandom.nextInt(_charSet.length());
        return String.valueOf(characters[rand]);
    }
    
    /**
     * Computes the strength of the password.
     * The strength is 0 if the password is empty.
     * 
     * @param pfcp the given password policy
     * @param szPwd the password
     * @return the strength of the password
     */
    public int getPasswordStrength(PFCPConfiguration pfcp, String szPwd) {
        // The score starts at 4 points per character and adds bonuses for mixed case, digits,
        // symbols, and digits or symbols away from the ends. It subtracts penalties for
        // letter-only or digit-only passwords, repeats and runs, and never goes below 0. Symbols
        // are recognised only from the policy's special character list, so without a policy no
        // character counts as a symbol.
        int iScore = 0;
        	if(szPwd == null || szPwd.equals(""))    // if password is empty, we return 0
        		    return iScore;
        	boolean isPfcpExisting = true;
        	if(pfcp == null)
        		isPfcpExisting = false;
        	int nAlphaUC = 0; // upper case characters count
        	int nAlphaLC = 0; // lower case characters count
        	int nNumber = 0; // number characters count
        	int nSymbol = 0; // symbols characters count
        	int nMidChar = 0; // number and symbols (not at the beginning and at the end) count
        	int nRepChar = 0; // duplicate characters count
        	int nRepInc = 0; // duplicate characters space (ie: aya -> need 2 steps to be caught again)
        	int nConsecAlphaUC = 0; // consecutive upper case characters count
        	int nConsecAlphaLC = 0; // consecutive lower case characters count
        	int nConsecNumber = 0; // consecutive number characters count
        	int nConsecSymbol = 0; // consecutive symbols characters count
        	int nSeqAlpha = 0; // sequence of at least 3 alpha characters (forward or backward)
        	int nSeqNumber = 0; // sequence of at least 3 number characters (forward or backward)
        	int nSeqSymbol = 0; // sequence of at least 3 symbol characters (forward or backward)
        	int nMultMidChar = 2; // points per number or symbol
        	int nMultConsecAlphaUC = 2; // points per consecutive upper case characters
        	int nMultConsecAlphaLC = 2; // points per consecutive lower case characters
        	int nMultConsecNumber = 2; // points per consecutive number
        	int nMultSeqAlpha = 3; // points per sequence
        	int nMultSeqNumber = 3; // points per sequence
        	int nMultSeqSymbol = 3; // points per sequence
        	int nMultLength = 4; // points per length
        	int nMultNumber = 4; // points per number
        	int nMultSymbol = 6; // points per symbol
        	int nTmpAlphaUC = -1;
        	int nTmpAlphaLC = -1;
        	int nTmpNumber = -1;
        	int nTmpSymbol = -1;
        	String szAlphas = "abcdefghijklmnopqrstuvwxyz"; // lower case characters
        	String szALPHAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // upper case characters
        	String szNumerics = "0123456789"; // number characters
        	String szSymbols = "";
        	if(isPfcpExisting)
        		szSymbols = pfcp.getSpecialCharacterList();
        	int nSeqGroupLen = 3;
        	int nLength = szPwd.length();                // password length
            iScore = nLength * nMultLength;
            boolean bCharExists = false;
            int nMaxRepetitions = 0; // max repetitions for one character (ie: aya -> 2)
            String szPwdLower = szPwd.toLowerCase();     // lower bar version of password
            List<String> pwdLetters = Arrays.asList(szPwd.split("")); // password array split letter by letter
            
            for(int a = 0; a < nLength; a++ ){
            	String c = pwdLetters.get(a);
                
                    if(szALPHAS.contains(c)){ // chars upper case
                        if(nTmpAlphaUC == a)
                            nConsecAlphaUC++;
                        nTmpAlphaUC = a;
                        nAlphaUC += 1;
                    }
                    else if(szAlphas.contains(c)){ // chars lower case
                        if(nTmpAlphaLC == a)
                            nConsecAlphaLC++;
                        nTmpAlphaLC = a;
                        nAlphaLC += 1;
                    }
                    else if(szNumerics.contains(c)){ // chars number
                        if(a > 0 && a < (nLength - 1))
                            nMidChar += 1;
                        if(nTmpNumber == a)
                            nConsecNumber += 1;
                        nTmpNumber = a;
                        nNumber += 1;
                    }
                    else if(szSymbols.contains(c)){ // chars symbols
                        if(a > 0 && a < (nLength - 1))
                            nMidChar += 1;
                        if(nTmpSymbol == a)
                            nConsecSymbol += 1;
                        nTmpSymbol = a;
                        nSymbol += 1;
                    }
                    int nRepetitions = 1;
                    for(int b = 0; b < nLength; b++){ // check sequences/repetitions
                        if(a == b)
                            continue;
                        if(c == pwdLetters.get(b)){
                            nRepetitions++;
                            bCharExists = true;
                            nRepInc += Math.abs(nLength/(b-a));
                        }
                    }
                    if(bCharExists){
                        nRepChar++;
                        int nUnqChar = nLength - nRepChar;
                        if(nUnqChar != 0)
                            nRepInc =  (int) Math.ceil((double) nRepInc/nUnqChar);
                        else
                            nRepInc =  (int) Math.ceil(nRepInc);
                        if(nRepetitions > nMaxRepetitions)
                            nMaxRepetitions = nRepetitions;
                    }
            }
            // sequences detection
            if(nLength >= nSeqGroupLen){
                int s;
	            for(s = 0; s < szAlphas.length()-nSeqGroupLen; s++){
                    String szFwd = szAlphas.substring(s, s+nSeqGroupLen);
                    String szRev = reverse(szFwd);
                    if(szPwdLower.indexOf(szFwd) != -1 ||
                       szPwdLower.indexOf(szRev) != -1)
                        nSeqAlpha++;
                }
                for(s = 0; s < szNumerics.length()-nSeqGroupLen; s++){
                    String szFwd = szNumerics.substring(s, s+nSeqGroupLen);
                    String szRev = szFwd;
                    reverse(szRev);
                    if(szPwdLower.indexOf(szFwd) != -1 || 
                       szPwdLower.indexOf(szRev) != -1)
                        nSeqNumber++;
                }
                for(s = 0; s < szSymbols.length()-nSeqGroupLen; s++){
                    String szFwd = szSymbols.substring(s, s+nSeqGroupLen);
                    String szRev = szFwd;
                    reverse(szRev);
                    if(szPwdLower.indexOf(szFwd) != -1 ||
                       szPwdLower.indexOf(szRev) != -1)
                        nSeqSymbol++;
                }
            }
            
            // Example for "abc123": length gives 24, three lower-case letters add (6 - 3) * 2 = 6,
            // and three digits add 12. The digits at indexes 3 and 4 are middle characters and add
            // 4, for 46. The sequences "abc" and "123" cost 3 each, so the final score is 40.
            if(nAlphaUC > 0 && nAlphaUC < nLength)
                iScore += (nLength - nAlphaUC) * 2;
            if(nAlphaLC > 0 && nAlphaLC < nLength)
                iScore += (nLength - nAlphaLC) * 2;
            if(nNumber > 0 && nNumber < nLength)
                iScore += nNumber * nMultNumber;
            if(nSymbol > 0)
                iScore += nSymbol * nMultSymbol;
            if(nMidChar > 0)
                iScore += nMidChar * nMultMidChar;
            // Point deductions for poor practices
            if((nAlphaLC > 0 || nAlphaUC > 0) && nSymbol == 0 && nNumber == 0){  // Only Letters
                iScore -= nLength;
            }
            if(nAlphaLC == 0 && nAlphaUC == 0 && nSymbol == 0 && nNumber > 0){  // Only Numbers
                iScore -= nLength;
            }
            if(nRepChar > 0){  // Same character exists more than once
                iScore -= nRepInc;
            }
            if(nConsecAlphaUC > 0){  // Consecutive Uppercase Letters exist
                iScore -= nConsecAlphaUC * nMultConsecAlphaUC;
            }
            if(nConsecAlphaLC > 0){  // Consecutive Lowercase Letters exist
                iScore -= nConsecAlphaLC * nMultConsecAlphaLC;
            }
            if(nConsecNumber > 0){  // Consecutive Numbers exist
                iScore -= nConsecNumber * nMultConsecNumber;
            }
            if(nSeqAlpha > 0){  // Sequential alpha strings exist (3 characters or more)
                iScore -= nSeqAlpha * nMultSeqAlpha;
            }
            if(nSeqNumber > 0){  // Sequential numeric strings exist (3 characters or more)
                iScore -= nSeqNumber * nMultSeqNumber;
            }
            if(nSeqSymbol > 0){  // Sequential symbol strings exist (3 characters or more)
                iScore -= nSeqSymbol * nMultSeqSymbol;
            }
            
            if(iScore < 0) // the score cannot be negative
                iScore = 0;

        return iScore;
    }
    
    // Reverse a string
    private String reverse(String szString){
    	String szReversed = "";
    	for(int i = szString.length() - 1; i >= 0; i--){
    		szReversed += szString.charAt(i);
    	}
    	return szReversed;
    }
    
    /**
     * Checks if the given password is compliant to the given policy
     * @param pfcp password policy
     * @param _newPwd password to check
     * @param _oldPwd old password
     * @return true if the new password is compliant to the policy
     */
    public boolean isPasswordCompliantWithPfcp(PFCPConfiguration pfcp, String _newPwd, String _oldPwd) {
        // Checks run in a fixed order and stop at the first failure, each leaving its own string
        // resource in mPwdGenerationErrorCode. The order is: empty, length, allowed categories and
        // forbidden characters, category counts, repetitions, adjacent repeats, position rules,
        // forbidden sequences, then reuse of old characters. The code is written only on failures
        // and on the no-policy path, so after a true result it keeps whatever an earlier call
        // left.
        if (_newPwd == null || _newPwd.equals("")) {
            setPwdGenerationErrorCode(R.string.password_wrong_password_len);
            return false;
        }
        // there is no policy given
        if(pfcp == null)
        {
        	// Without a policy any non-empty password passes, yet the no-policy code is still
        	// recorded.
        	setPwdGenerationErrorCode(R.string.password_no_pfcp);
        	return true;
        }
        else
        {
            // possible characters are set in these strings
        	String min = "abcdefghijklmnopqrstuvwxyz";
            String maj = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String num = "0123456789";
            String spe = pfcp.getSpecialCharacterList();
            
            // characters counts
            int iNbDigit = 0;
            int iNbLc = 0;
            int iNbUc = 0;
            int iNbSpC = 0;
            
            
            int iSizePwd = _newPwd.length(); 
            
            // check length of pwd
            if (iSizePwd > pfcp.getPwdLengthMax()  || iSizePwd < pfcp.getPwdLengthMin() ) {
                setPwdGenerationErrorCode(R.string.password_wrong_password_len);
                return false;
            }
            
            // Splitting on the empty pattern gives one-character strings. The checks below skip
            // any empty element, which every String.contains call would match, so it is never
            // judged as forbidden.
            List<String> newPwdLetters = Arrays.asList(_newPwd.split(""));
            
            for (String letter : newPwdLetters) {
            	// check forbidden chars and count minimum requirements char
            	boolean bInvalid = false;
            	// Forbidden characters win over every category, and a character found in none of
            	// the four pools is rejected in the same way.
            	if (pfcp.getForbiddenChars().contains(letter))
                {
            		bInvalid = true;
                }
                else if (num.contains(letter))
                {
                	if (!pfcp.isAllowDigit())
                    {
                		setPwdGenerationErrorCode(R.string.password_num_not_allowed);
                        return false;
                    }
                    else
                    {
                    	iNbDigit++;
                    }                	
                }
                else if (min.contains(letter))
                {	                		
                	if (!pfcp.isAllowLCChar())
                    {
                		setPwdGenerationErrorCode(R.string.password_min_not_allowed);
                        return false;
                    }
                    else
                    {
                    	iNbLc++;
                    }                	
                }
                else if (maj.contains(letter))
                {	
                	if (!pfcp.isAllowUCChar())
                    {
                		setPwdGenerationErrorCode(R.string.password_maj_not_allowed);
                        return false;
                    }
                    else
                    {
                    	iNbUc++;
                    }                	
                }
                else if (spe.contains(letter))
                {
                	if (!pfcp.isAllowSpecChar())
                    {
                		setPwdGenerationErrorCode(R.string.password_spe_not_allowed);
                        return false;
                    }	                		
                    else
                    {
                    	iNbSpC++;
                    }                	
                }
                else 
                {
                	bInvalid = true;
                }
            	
            	if (bInvalid && !letter.equals(""))
            	{
            		setPwdGenerationErrorCode(R.string.password_forbidden_chars);
        			return false;
            	}
        	}
            
            // Each category count must lie inside the policy's inclusive range; with digits
            // limited to 1 to 2, "abc" (0 digits) and "a123" (3 digits) both fail.
            if (!(iNbDigit >= pfcp.getDigitNbMin()  &&  iNbDigit <= pfcp.getDigitNbMax()))
            {
            	setPwdGenerationErrorCode(R.string.password_wrong_num_nb);
        		return false;
            }
            
            if (!(iNbLc >= pfcp.getLCNbMin()  &&  iNbLc <= pfcp.getLCNbMax()))
            {
            	setPwdGenerationErrorCode(R.string.password_wrong_min_nb);
        		return false;
            }
            
            if (!(iNbUc >= pfcp.getUCNbMin()  &&  iNbUc <= pfcp.getUCNbMax()))
            {
            	setPwdGenerationErrorCode(R.string.password_wrong_maj_nb);
        		return false;
            }
            
            if (!(iNbSpC >= pfcp.getSpecMin()  &&  iNbSpC <= pfcp.getSpecMax()))
            {
            	setPwdGenerationErrorCode(R.string.password_wrong_spe_nb);
        		return false;
            }
            
        	// Check repetition number
        	for(int i=0; i<newPwdLetters.size(); i++){
        		// Counts how often each character appears in the whole password, not only next to
        		// itself. With a limit of 2, "abab" passes but "abaca" fails, because a appears 3
        		// times.
        		int tmp=0;
	        	for(String letter : newPwdLetters){
	        		if(letter.equals(newPwdLetters.get(i)) && !letter.equals("")){
	        			tmp++;
	        		}
	        	}
	        	if(tmp > pfcp.getRepetitionNb()) {
	    			setPwdGenerationErrorCode(R.string.password_wrong_repetition_nb);
	    			return false;
	        	}
        	}
        	
        	// Check successive occurences
        	if(pfcp.isDisalllowSuccessiveOccurences())
            {
            	// When the policy forbids successive occurrences, adjacent equal characters fail;
            	// "abba" fails on its middle pair.
            	for(int i=0; i<newPwdLetters.size()-1; i++){
            		if( newPwdLetters.get(i).equals(newPwdLetters.get(i+1))) {
            			setPwdGenerationErrorCode(R.string.password_wrong_successive_occurence);
            			return false;
            		}
            	}
            }
	            	
        	// checks specific positions 
        	for (int i=0; i<_newPwd.length(); i++)
        	{
        		// Index 0 uses the begin rules, the last index the end rules, and every other
        		// index the middle rules; a one-character password is checked only against the
        		// begin rules.
        		String szChar = newPwdLetters.get(i);
        		
        		if (!szChar.equals(""))
        		{
	        		if (i==0) // first position
	                {
	                	if (!pfcp.isNumberBegin() && 
	                		num.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_num_begin_pos_forbidden);
	                		return false;
	                	}
	                	
	                	else if	(!pfcp.isLowerBegin() && 
	                			min.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_min_begin_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isUpperBegin() && 
	                			maj.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_maj_begin_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isSpecBegin() && 
	                			spe.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_spe_begin_pos_forbidden);
	                		return false;
	                	}
	                }
	                else if (i==_newPwd.length()-1) // last position
	                {
	                	if (!pfcp.isNumberEnd() && 
	                		num.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_num_end_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isLowerEnd() && 
	                			min.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_min_end_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isUpperEnd() && 
	                			maj.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_maj_end_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isSpecEnd() && 
	                			spe.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_spe_end_pos_forbidden);
	                		return false;
	                	}
	                }
	                else // every other position
	                {
	                	if (!pfcp.isNumberMiddle() && 
	                		num.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_num_middle_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isLowerMiddle() && 
	                			min.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_min_middle_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isUpperMiddle() && 
	                			maj.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_maj_middle_pos_forbidden);
	                		return false;
	                	}
	                	else if	(!pfcp.isSpecMiddle() && 
	                			spe.contains(szChar))
	                	{
	                		setPwdGenerationErrorCode(R.string.password_spe_middle_pos_forbidden);
	                		return false;
	                	}
	                }
        		}
        	}
        	
        	// Check forbidden chars sequences
        	int listSize = pfcp.getCharSequenceList().size();
        	// Each listed sequence is matched as an exact, case-sensitive substring anywhere in
        	// the password.
        	for(int i = 0; i < listSize; i++){
        		String szSequence = (String) pfcp.getCharSequenceList().get(i);
                if(_newPwd.indexOf(szSequence) != -1){
                	setPwdGenerationErrorCode(R.string.password_wrong_char_sequence);
        			return false;
                }
        	}
        	
        	// Check not used symbols 
        	if(pfcp.isReuseSymbolAtSamePlace()) 
        	{
        		// Compares the new and old passwords position by position over the shorter length.
        		// A character equal to the old one at the same index fails, ignoring case when the
        		// policy is case-insensitive. Example: old "Abc1" and new "aXy2" fail under
        		// case-insensitive rules, because index 0 holds a and A.
        		List<String> oldPwdLetters = Arrays.asList(_oldPwd.split(""));
        		
            	for(int i=0; i<minimum(newPwdLetters.size(), oldPwdLetters.size()); i++){
            		if( !newPwdLetters.get(i).equals("")) {
            			if(!pfcp.isCaseInsensitive())
            			{
	                		if( newPwdLetters.get(i).equals(oldPwdLetters.get(i)) ) {
	                			setPwdGenerationErrorCode(R.string.password_char_reuse);
	                			return false;
	                		}	
            			}
                		else
                		{
                			String szChar1 = newPwdLetters.get(i);
                			szChar1 = szChar1.toUpperCase();
                			String szChar2 = oldPwdLetters.get(i);
                			szChar2 = szChar2.toUpperCase();
                			
                			if(szChar1.equals(szChar2) ) {
	                			setPwdGenerationErrorCode(R.string.password_char_reuse);
	                			return false;
	                		}
                		}
            		}
            	}
        	}
        	
        	return true;
        }
    }
    
    private int minimum(int length1, int length2) {
    	return (length1 > length2) ? length2 : length1; 
	}
 

	public int getPwdGenerationErrorCode() {
        return mPwdGenerationErrorCode;
    }

    public void setPwdGenerationErrorCode(int _passwordMinNotAllowed) {
        this.mPwdGenerationErrorCode = _passwordMinNotAllowed;
    }
    
    public void updateForPasswordStrentgh(Context _ctx, Editable s, String appId, String accId,
			TextView tvStrengthLevel, TextView tvErrorText,
			ProgressBar pbLoadingBar) {

		// Looks up the policy through the role configuration of this application and account, and
		// the account's clear old password for the reuse rule.
		PFCPConfiguration pfcp = this.getApplicationListSaved().getPfcpConfig(
				this.getApplicationListSaved().getRoleConfig(appId, accId)
						.getPfcpId());
		String oldPwd = (String) this.getApplicationListSaved()
				.getClearPassword(accId);
		// Strength and compliance are independent: the bar shows the score while the error text
		// reflects the policy check, so a strong password can still be reported as non-compliant.
		int score = getPasswordStrength(pfcp, s.toString());
		boolean pwdOk = this.isPasswordCompliantWithPfcp(pfcp, s.toString(), oldPwd);

		// The bar is always full; only its drawable changes with the score band.
		pbLoadingBar.setProgress(100);

		// Strength level text and progress bar
		if (score < 20) {
			// Bands have exclusive upper limits: below 20 is very weak, 20-39 weak, 40-59 medium,
			// 60-79 strong, and 80 and above very strong. A score of 40, as for "abc123", shows
			// medium.
			tvStrengthLevel.setTextColor(Color.RED);
			tvStrengthLevel.setText(_ctx.getResources().getText(
					R.string.password_strength_very_weak));
			pbLoadingBar
					.setProgressDrawable(_ctx
							.getResources()
							.getDrawable(
									R.drawable.password_str_progress_very_weak));
		} else if (score < 40) {
			tvStrengthLevel.setTextColor(Color.rgb(254, 75, 0)); // Orange/red
			tvStrengthLevel.setText(_ctx.getResources().getText(
					R.string.password_strength_weak));
			pbLoadingBar.setProgressDrawable(_ctx.getResources().getDrawable(
					R.drawable.password_str_progress_weak));
		} else if (score < 60) {
			tvStrengthLevel.setTextColor(Color.rgb(253, 151, 0)); // Orange
			tvStrengthLevel.setText(_ctx.getResources().getText(
					R.string.password_strength_medium));
			pbLoadingBar.setProgressDrawable(_ctx.getResources().getDrawable(
					R.drawable.password_str_progress_medium));
		} else if (score < 80) {
			tvStrengthLevel.setTextColor(Color.rgb(227, 208, 41)); // Yellow
			tvStrengthLevel.setText(_ctx.getResources().getText(
					R.string.password_strength_strong));
			pbLoadingBar.setProgressDrawable(_ctx.getResources().getDrawable(
					R.drawable.password_str_progress_strong));
		} else {
			tvStrengthLevel.setTextColor(Color.rgb(175, 214, 13)); // Green
			tvStrengthLevel.setText(_ctx.getResources().getText(
					R.string.password_strength_very_strong));
			pbLoadingBar.setProgressDrawable(_ctx.getResources().getDrawable(
					R.drawable.password_str_progress_very_strong));
		}

		// Error/Compliant level text
		if (pwdOk) {
			tvErrorText.setTextColor(Color.GREEN);
			tvErrorText
					.setText(_ctx.getResources().getText(R.string.password_ok));
		} else {
			tvErrorText.setTextColor(Color.RED);
			int errorCode = this.getPwdGenerationErrorCode();
			// -1 means no check has recorded a reason yet, so the error text is left blank.
			if (errorCode != -1) {
				tvErrorText.setText(_ctx.getResources().getText(errorCode));
			} else {
				tvErrorText.setText("");
			}
		}
	}

    
    /**
     * handle scan activity from QR Code with default preferences
     * @param _scan the qrcode
     * @param _textMessage message to display
     * @param _textResult result to display
     * @param enrolled receives the enrollment state on success
     * @param _srcActivity
     * @param _isFromNotification true is the activity was launched because of a notification
     * @return the operation result string
     */
	public String handleScan(String _scan, TextView _textMessage, TextView _textResult, CommonInteger enrolled, Activity _srcActivity, boolean _isFromNotification)
	{
		// Same as handleRequest without a request map, so the scan text alone drives the
		// operation.
		return handleRequest(null, _scan, _textMessage, _textResult, enrolled,_srcActivity,_isFromNotification);
	}
	
	/**
	 * Chooses between two paths. A non-empty scan is analysed and performed through analyseScan.
	 * An empty or null scan, or "dummy" when a previous request exists, builds the operation from
	 * a request map instead. The map used is remembered in mPreviousRequest so a later "dummy"
	 * scan can replay it, and every checked failure becomes a message in _textMessage with an
	 * empty return value.
	 */
	public String handleRequest(Map mapRequestData, String _scan, TextView _textMessage, TextView _textResult, CommonInteger enrolled, Activity _srcActivity, boolean _isFromNotification)
	{
		IOperation mobileop = null;
		String result = "";
		boolean automaticOTP = true;
		boolean noDialog = false;
		OperationResult opResult = null;
		boolean bAnalyseScan = true;
		
		try {
            if (_scan != null && !"".equals(_scan))
            {
            	// "dummy" replays a copy of the last map request, marked with a "replay" entry.
            	// Without a previous request it goes to analyseScan, which skips decoding and
            	// rebuilds the operation from the last assembled payload.
            	if (_scan.equals("dummy") && mPreviousRequest != null)
            	{
            		bAnalyseScan = false;
            		mapRequestData = new HashMap(mPreviousRequest);
            		mapRequestData.put("replay", "replay");
            	}
            }
            else
            {
            	bAnalyseScan = false;
            }
            
            CommonTools.Log(4, "analyseScan: " + new Boolean(bAnalyseScan).toString());
            
            if (bAnalyseScan)
            {                	   
            	// A real scan ends replay by dropping the remembered request.
            	mPreviousRequest = null;                 	
            	
            	CommonTools.Log(4, "before analyseScan");
            	opResult = this.analyseScan(_scan,automaticOTP,noDialog,_isFromNotification);
            	CommonTools.Log(4, "after analyseScan");
            }
            else
            {
            	// On this path the caller's map, possibly null, becomes the request that a later
            	// "dummy" scan replays.
            	mPreviousRequest = mapRequestData;
            	
            	mobileop = OperationFactory.getMobileOperation(mapRequestData);
            	
            	// Only the map path gives the operation the source activity.
            	mobileop.setActivity(_srcActivity);
            	
            	opResult = mobileop.performOperation(noDialog, _isFromNotification);
            }
            
        } catch (IOException ioe) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_io));
        	return result;
        } catch (NotEnrolledException nee) {
        	
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_not_enrolled));
        	return result;
        }
        catch (NullPointerException npe) 
        {
        	// case or return with scan
			setText(_textMessage, "");
        	// Any NullPointerException from the steps above ends quietly with an empty message and
        	// an empty result.
        	return result;
        }
        catch (InvalidCodeException ice) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_code_not_supported));
        	return result;
        } catch (InternalErrorException iee) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_internal));
        	return result;
        }
        catch (UnknownOperationException uoe) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_code_not_supported));
        	return result;
        }
        catch (StorageCryptoException sce) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_must_reenroll));
        	return result;
        }
        catch (UnreadableDeviceDataException udde) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_must_reenroll));
        	return result;
        }
        catch (DecryptionException de) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_must_reenroll));
        	return result;
        }
        catch (UnauthorizedDeviceException ude) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_unauthorized_device));
        	return result;
        }
        catch (IMEINotFoundException imde) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_no_device_id));
        	return result;
        }
        catch (UnsecureDeviceException usde) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_unsecure_device));
        	return result;
        }
        catch (DeviceUncompatibilityException dce) {
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_uncompatible_device));
        	return result;
        }
        catch (RequiredKeyNotEnrolledException rknee) {          
        	
        	// When a required key is missing or unreadable, the context goes back to the
        	// previously selected user before reporting that the user is not enrolled.
        	this.RevertSwitchUserID();
        	
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_not_enrolled));
        	return result;
        }
        catch (RequiredKeyNotReadableException rknre) {          
        	
        	this.RevertSwitchUserID();
        	
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_not_enrolled));
        	return result;
        }
        catch (PasswordCanceledException pce) {          
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_password_needed));
        	return result;
        }
        catch (MustSetPasswordException msp_e) {          
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_password_needed));
        	return result;
        }
        catch (UnsupportedVersionException usve) {          
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_unsupported_version));
        	return result;
        }
        catch (GenericErrorException ugee) {          
        	setText(_textMessage, _srcActivity.getResources().getString(R.string.error_internal));
        	return result;
        }
        
        
        try {
        	// mobileop is non-null only on the map path. On the scan path, analyseScan already
        	// called the public handleResult, so it is not called a second time.
        	return handleResult(opResult, mobileop, automaticOTP, _isFromNotification, _textMessage, _textResult, enrolled, _srcActivity);
        }
        catch (NullPointerException npe)
        {
        	setText(_textMessage, "");
        	return result;
        }
	}
	
	
	private String handleResult(OperationResult opResult, IOperation mobileop, boolean automaticOTP, boolean _isFromNotification, TextView _textMessage, TextView _textResult, CommonInteger enrolled, Activity _srcActivity)
	{
		String result = "";
		// The public handleResult runs here only for operations built from a request map.
		if (mobileop != null)
        {
        	handleResult(opResult, mobileop, automaticOTP, _isFromNotification);
        }

        // status 2: partial result
        if (opResult.mStatus == 2)
        {
        	// A partial result of type 4 is shown as work in progress with its text; any other
        	// partial result asks the user to scan the next QR code part.
        	if (opResult.mType == 4)
        	{
	        	setText(_textMessage, "Working...");
	        	setText(_textResult, opResult.mStrResult);
	        	result = opResult.mStrResult;
        	}
        	else
        	{
            	CommonTools.Log(4, "Partial result - must call scan again");
            	setText(_textMessage, _srcActivity.getResources().getString(R.string.msg_scan_next));
            	setText(_textResult, "");
            	result = opResult.mStrResult;
        	}        		        	
        }
        else
        { 
            // The complete result text is kept in the context and can be read later through
            // getStrResult.
            this.setStrResult(opResult.mStrResult);
            
            switch(opResult.mType)
            {
            	case 0:
	                setText(_textMessage, _srcActivity.getResources().getString(R.string.msg_confirmation_code));
	                setText(_textResult, opResult.mStrResult);
	                // enrolled receives 1 for a type 0 result and 2 for a successful type 4
	                // result; other types leave it unchanged.
	                if (enrolled != null)
	                	enrolled.mInteger = 1;
	                
	                result = opResult.mStrResult;
	                break;
	            case 1:
            		// In NFC mode a type 1 result is returned without writing to the views.
            		if (this.isNfcCommunication() == true) {
            			//return the result for nfc otp communication
            			result = opResult.mStrResult;
            			break;
            		} 
					setText(_textMessage, _srcActivity.getResources().getString(R.string.msg_confirmation_code));
	                setText(_textResult, opResult.mStrResult);
                    
                    result = opResult.mStrResult;
					break;
					
	            case 2:
	            	setText(_textMessage, _srcActivity.getResources().getString(R.string.msg_ap_enrollment_done));
	            	setText(_textResult, opResult.mStrResult);
	            		            
	            	String userID = this.GetUserID();
	                if(userID.length()>0) {
	                	StoredAP[] storedAP = this.getStorage().enumerateAPs();
	                	// When the user now has exactly one stored access point, it becomes the
	                	// preferred one.
	                	if(storedAP!=null && storedAP.length ==1) {
	                		this.getStorage().setPreferredAP((String)userID, storedAP[0].getmComputerID());
	                	}
	                }
	                
	                result = opResult.mStrResult;
	                break;
	                
	            case 3:
                        result = opResult.mStrResult;
	            	break;
	            case 4:
	            	
	            	int result_type = opResult.mStatus;
	            	
	        		// For type 4, a status of 1 is shown as a cancelled operation with a
	        		// connectivity error and yields an empty result.
	        		if(result_type == 1)
	        		{
	        		   setText(_textMessage, _srcActivity.getResources().getString(R.string.msg_operation_cancelled));
	                   setText(_textResult, _srcActivity.getResources().getString(R.string.error_connectivity));	    
	                   result = "";
	        		} 
	        		else
	        		{
	        	        setText(_textMessage, _srcActivity.getResources().getString(R.string.msg_operation_successful));
	                    setText(_textResult, opResult.mStrResult);
	                    
	                    if (enrolled != null)
	                    	enrolled.mInteger = 2;	                    
	                    result = opResult.mStrResult;
	        		}
                	break;
	            default:
	            	result = opResult.mStrResult;
	        }
        }
        
        return result;
	}
	
	private void setText(TextView _textView, String _text)
	{
		// Null views are allowed so notification handling can call handleRequest without a screen.
		if(_textView!=null) {
			_textView.setText(_text);
		}
	}	
	
	
	/**
	 * Each feature flag below always returns false, because isPackageVariant does.
	 */
	boolean isWhitelistCertificates()
    {
        return this.isPackageVariant(PACKAGE_VARIANT1);
        
    }
    
    boolean isHideNotes()
	{
		return this.isPackageVariant(PACKAGE_VARIANT1);       
        
	}
    
    boolean isHideComputers()
	{
        return this.isPackageVariant(PACKAGE_VARIANT1);        
	}
    
    boolean isDisableCopyText()
    {
        return this.isPackageVariant(PACKAGE_VARIANT1);
                
    }
    
    boolean isForbidMailTo()
    {
        return this.isPackageVariant(PACKAGE_VARIANT1);
                    
    }
    
	boolean isPerformWAMAuthentication()
	{
		return this.isPackageVariant(PACKAGE_VARIANT1);
	}
	
	
	///////   Firebase methods:
	
	void initFirebase(Activity activity) 
	{
		// Every stored user with a complete push configuration, meaning a non-empty sender ID, API
		// ID and API key, has the push app initialised with that user's stored token.
		Context context = getAppContext().mContext;
		IStorage storage = getStorage();
		
		FirebaseManager.getFirebaseManager().setActivity(activity);
		
		StoredUser[] users = storage.enumerateUsers();
		List<StoredUser> liUsers = Arrays.asList(users);
		for(StoredUser oUser : liUsers) 
		{
    		String szUserId = oUser.mUserID;
    		SettingsSaved ss = new SettingsSaved(szUserId);
    		if(ss!=null && context!=null && szUserId!=null) 
    		{
    			String szPushSenderId = ss.getPushSenderId();
    			String szPushApiId = ss.getPushApiId();
    			String szPushApiKey = ss.getPushApiKey();
    			String szToken = ss.getPushNotificationTokenStored();
    			if(szPushSenderId.length()>0 && szPushApiId.length()>0 && szPushApiKey.length()>0) 
    			{
    				FirebaseManager.getFirebaseManager().initializeApp(szPushSenderId, szPushApiId, szPushApiKey, szToken);	
    			}
    		}
    	}
		
		// After a change, the observer checks every user's token. The current user's in-memory
		// settings are reused and other users' settings are loaded fresh. A token that differs
		// from the stored one is saved, then followed by a sync through the applications list
		// activity.
		Observer obs = new Observer()
		{
			public void update(Observable arg0, Object arg1) 
			{
				SettingsSaved currentSS = getSettingsSaved();
				IStorage storage = getStorage();
				
				StoredUser[] users = storage.enumerateUsers();
				List<StoredUser> liUsers = Arrays.asList(users);
				for(StoredUser oUser : liUsers) 
				{
		    		String szUserId = oUser.mUserID;
		    		
		    		SettingsSaved ss = currentSS;
		    		if(!ss.getUserID().equals(szUserId))
		    		{
		    			ss = new SettingsSaved(szUserId);
		    		}
		    		if(ss!=null && szUserId!=null) 
		    		{
		    			String szPushSenderId = ss.getPushSenderId();
		    			String szToken = ss.getPushNotificationTokenStored();
		    			String szNewToken = FirebaseManager.getFirebaseManager().getToken(szPushSenderId);
		    			if(szNewToken!=null && szNewToken.length()!=0 && 
	  					   !szNewToken.equals(szToken)) 
		    			{
		    				// Token has changed !
		    				ss.setPushNotificationTokenStored(szNewToken);
		    				sendTokenToServer(ApplicationsListActivity.s_app_list_activity);
		    			}
		    		}
		    	}
			}
		};
		
		// The observer is registered before the tokens are refreshed, so changes caused by the
		// refresh reach it.
		FirebaseManager.getFirebaseManager().addObserver(obs);
		FirebaseManager.getFirebaseManager().refreshTokens();
	}
	
	
	void sendTokenToServer(Activity activity)
	{
		try {
			// Starts the sync on the UI thread of the given activity; any exception, such as one
			// from a null activity, is swallowed.
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					CommonTools.Log(3, "================ start sync ======================");
					ApplicationsListActivity.s_app_list_activity.startSyncThread(true, true);	
				}
			});
		} catch(Exception e) {}
	}
	
	
    String getUserNotificationToken(String szUserId)
    {
    	// Uses the sender ID from the current settings; returns null when no settings exist or
    	// they hold no sender ID.
    	String tok = null;
    	String szPushSenderId = null;
    	SettingsSaved ss = getSettingsSaved();
    	if(ss!=null) {
    		szPushSenderId = ss.getPushSenderId();	
    	}
    	
    	if(szPushSenderId!=null) {
    		tok = FirebaseManager.getFirebaseManager().getToken(szPushSenderId);
    	}
		return tok;
    }
	
	
	void onNotificationReceived(RemoteMessage _remoteMessage, Activity activity) 
	{
		try 
		{
			Object key = null;
			HashMap mapMsg = new HashMap();
			// A "message_data" entry takes priority and is forwarded with the sender. Otherwise a
			// "qrcode" entry marks a cloud mode request carrying the access point, user GUID and
			// user name, and a message with neither is ignored. Any exception is swallowed.
			Map<String,String> map = _remoteMessage.getData();
			// Priority over other type of notifications
			key = map.get("message_data");
			if(key!=null) {
				mapMsg.put("data", key);
				mapMsg.put("sender", _remoteMessage.getFrom());
			}	
			else {
				// Check if this is a cloud mode notification
				key = map.get("qrcode");
				if(key==null) {
					return;
				}
				mapMsg.put("scan", key);
				mapMsg.put("accesspoint", map.get("accesspoint"));
				mapMsg.put("userguid", map.get("userguid"));
				mapMsg.put("username", map.get("username"));
			}
			
			onNotificationReceived(mapMsg, activity);
		}
		catch(Exception e) {}
	}
	

	/// Note: developed for onNewIntent() if activity is launched or brought to top because of a push notification
	void onNotificationReceived(Bundle bundle, Activity activity) 
	{
		try 
		{
			Object key = null;
			HashMap mapMsg = new HashMap();
			// Same mapping as the push message overload, using the bundle's "from" entry as the
			// sender.
			key = bundle.getString("message_data");
			if(key!=null) 
			{
				mapMsg.put("data", key);
				mapMsg.put("sender", bundle.getString("from"));
			}	
			else {
				// Check if this is a cloud mode notification
				key = bundle.getString("qrcode");
				if(key==null) {
					return;
				}
				mapMsg.put("scan", key);
				mapMsg.put("accesspoint", bundle.getString("accesspoint"));
				mapMsg.put("userguid", bundle.getString("userguid"));
				mapMsg.put("username", bundle.getString("username"));
			}
			
			
			// Important ! Otherwise, the Message will be again processed in onResume()
			bundle.clear();
			bundle = null;
			activity.getIntent().replaceExtras(bundle);
			
			onNotificationReceived(mapMsg, activity);
		}
		catch(Exception e) {}
	}
	
	
	/// Note: developed for onNewIntent() if activity is launched or brought to top because of a push notification
	void onNotificationReceived(Map map, Activity activity) 
	{
		try 
		{
			// A non-empty "scan" entry means cloud mode. "data" messages leave szScan null, so
			// handleRequest takes its map path.
			String szScan = (String)map.get("scan");
			String szResult = "";
			boolean bCloudMode = (szScan != null && !"".equals(szScan));
			
			boolean bFromNotification = true;
			boolean bAuthRequired = false;
			if(bCloudMode) 
			{
				// Perform cloud mode without dialog nor automatic OTP sending
				try 
				{
					boolean automaticOTP = false;
					boolean noDialog = true;
					// Runs the scan silently, without sending the OTP. Because it comes from a
					// notification, the public handleResult keeps the operation and result for a
					// later _sendOtpFromNotification; failures other than the one below are
					// ignored.
					analyseScan(szScan, automaticOTP, noDialog, bFromNotification);
				}
				catch(GenericErrorException gee) 
				{
					// When analyseScan fails with this code, handleRequest is skipped and the
					// prompt below receives an empty result.
					if(gee.mErrorCode == -2080374268)
					{
						// authentication is required before handling the request
						bAuthRequired = true;
					}
				}
				catch(Exception e) 
				{
				}
			}
			if(!bAuthRequired) {
				// With no views passed, handleRequest only computes szResult. In cloud mode it
				// receives the same scan string and processes it again through its own path.
				szResult = handleRequest(map, szScan, null, null, null, activity, bFromNotification);		
			}
			
			if(bCloudMode) 
			{
				String szAccessPoint = (String)map.get("accesspoint");
				String szUserGuid = (String)map.get("userguid");
				String szUserName = (String)map.get("username");
				// Missing fields are replaced with empty strings before the prompt is shown.
				if(szAccessPoint==null) szAccessPoint = "";
				if(szUserGuid==null) szUserGuid = "";
				if(szUserName==null) szUserName = "";
				
				// Warn user through OTP sending prompt
				ApplicationsListActivity.s_app_list_activity.showOtpSendingPrompt(szResult, szAccessPoint, szUserGuid, szUserName, false);
			}	
			
			
		}
		catch(Exception e) {}
	}

	/**
	 * Tells the scan screen how far a multi-part scan has got: mCount is the total number of
	 * parts, and mIndex is the zero-based part to scan next.
	 */
	public static class PendingScan {
		public int mIndex = 0;
		public int mCount = 0;
	}
}
