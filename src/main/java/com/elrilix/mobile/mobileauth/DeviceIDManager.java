package com.elrilix.mobile.mobileauth;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

/**
 * Collects identifiers for this device; mIMEI is static and shared by every instance, while the
 * serial, Android ID and device ID are filled per instance.
 */
public class DeviceIDManager extends IDeviceIDManager {
    
	static final String IMEI_NAME = "IMEI";
	

    /**
     * Retries readIMEI only while mIMEI is null or empty, so a found value is never read again.
     */
    static boolean getHasIMEI( ApplicationContext _appCtx )
    {
    	if( mIMEI == null || mIMEI.equals("") )
    		readIMEI( _appCtx );
    	return mIMEI != null && !mIMEI.equals("");
    }
    
    
    /**
     * Initialise the IMEI ( International Mobile Equipment Identifier ) var
     */
    static void readIMEI( ApplicationContext _appCtx )
    {
    	String storedIMEI = null;
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( _appCtx.mContext );
        if( sharedPrefs != null )
        	storedIMEI = sharedPrefs.getString( IMEI_NAME, null );
        
    	String androidId = Settings.Secure.getString(_appCtx.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // From API 26, a stored value is reused only when it still equals the current Android ID;
        // a stored value that differs is read again.
        if( Build.VERSION.SDK_INT >= 26 && storedIMEI != null && !storedIMEI.isEmpty() && storedIMEI.equals(androidId) ) {
        	// If it is an Android ( >= 8.0 Oreo ) device, check if we already have an IMEI stored
        	mIMEI = storedIMEI;
        } else {
        	String deviceId;
        	// Above API 28 the Android ID is used directly and TelephonyManager is never asked on
        	// this branch.
        	if( Build.VERSION.SDK_INT > 28 ) {
	        	// If it is an Android ( >= 10 ) device
	        	// We use the Android ID as DeviceID.
	            deviceId = androidId;
        	}
        	else {
		        // We use the TelephonyManager to get the DeviceID, or the Android ID without permission
		        TelephonyManager mTelephony = (TelephonyManager)_appCtx.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		        // Without READ_PHONE_STATE the Android ID is used, so getDeviceId is called here
		        // only when the permission is granted.
		        if (ActivityCompat.checkSelfPermission( _appCtx.mContext, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED) {
		        	deviceId = androidId;
		        } else {
		        	deviceId = mTelephony.getDeviceId();
		        }
        	}
        	// A new value is stored only on first run; once something is stored, the else branch
        	// runs instead.
        	if( deviceId != null && !deviceId.isEmpty() && (storedIMEI == null || storedIMEI.isEmpty()) ) {
        		// If we found no stored IMEI and a current IMEI, we store this in sharedpreferences
        		mIMEI = deviceId;
        		if( sharedPrefs != null )
        			sharedPrefs.edit().putString( IMEI_NAME, mIMEI ).apply();
        	} else {
		        // Else, infer it from the TelephonyManager...
		        TelephonyManager telmgr = (TelephonyManager)_appCtx.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		        if( telmgr != null )
		        {
		        	try
		        	{
		            	// May throw SecurityException without permission; mIMEI then keeps its
		            	// earlier value.
		            	String tmpIMEI = telmgr.getDeviceId();
		            	mIMEI = ( tmpIMEI == null ? "" : tmpIMEI );
		            	// Don't store an emptystring!
		            	if( !mIMEI.equals( storedIMEI ) && !mIMEI.isEmpty() && sharedPrefs != null )
		            		sharedPrefs.edit().putString( IMEI_NAME, mIMEI ).apply();	            	
		        	}
		        	catch (SecurityException e )
		        	{
		    	    	CommonTools.Log(5, "readIMEI SecurityException");
		        	}
		        	// When the device returns nothing, the stored value is kept rather than an
		        	// empty one.
		        	if( "".equals( mIMEI) && storedIMEI != null && !"".equals( storedIMEI ))
		        		mIMEI = storedIMEI;
		        }
        	}
        }
    }    
    
    /**
     * Constructor: Prepares system identification strings
     */
    public DeviceIDManager( ApplicationContext _appCtx )
    {
        // Read serial from OS
    	
    	try {
    		// Retrieve the phone's serial number
    		String tmpSerial = (String)Build.class.getDeclaredField("SERIAL").get(null);
    		// Null becomes "", so later code sees an empty string, not null.
    		mOSSerial = ( tmpSerial == null ? "" : tmpSerial ); 
    	}
    	catch (SecurityException	// Application does not have grants to access serial number
    			|NoSuchFieldException 		// getDeclaredField fails
    			|IllegalArgumentException 	// Can't access the field specified as parameter
    			|IllegalAccessException e )	// Field is not accessible
        {
    		// Do not save any value
        }
    	
        // Read IMEI from OS ( International Mobile Equipment Identifier ) var
        readIMEI( _appCtx );
        
        // Read other ID fields
		String tmpAndroidID = Settings.Secure.getString(_appCtx.mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
		// Null becomes "" as with the serial.
		mOSID = ( tmpAndroidID == null ? "" : tmpAndroidID);
		
        // Runs last because it may read the fields set above.
        mDeviceID = guessDeviceID();
    }
    
}
