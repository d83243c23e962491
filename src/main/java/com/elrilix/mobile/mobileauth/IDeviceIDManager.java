/*
 * Builds a key string from a device identifier chosen by type. Subclasses fill in the IMEI, OS
 * serial and OS ID fields and the current DeviceID. getKey joins a fixed prefix, the chosen
 * identifier and a fixed suffix. When the identifier for the requested type is empty, getKey falls
 * back to guessDeviceID, which takes the first non-empty source in the order IMEI, serial, OS ID.
 * mIMEI is static, so all instances share it.
 */
package com.elrilix.mobile.mobileauth;

public abstract class IDeviceIDManager 
{	
	/**
	 * Stays null until a subclass assigns it; the no-argument getKey reads its type, so calling
	 * that first throws NullPointerException.
	 */
	protected DeviceID	mDeviceID		= null;
	/**
	 * guessDeviceID treats the value "unknown" the same as an empty serial.
	 */
	protected String	mOSSerial		= "unknown";
	protected String	mOSID			= "";
	protected static String	mIMEI		= "";
	protected static final String HARDCODED_STRING1 = "com.elrilix.mobile.mobileauth";
	protected static final String HARDCODED_STRING2 = "DES/CBC/PKCS5Padding";

	public static class DeviceID
	{		
		public int	mDeviceIDType	= DEVICEID_TYPE_NONE;		
		public String	mDeviceIDString	= "";
		
		public static final int DEVICEID_TYPE_UNKNOWN	= 0;
		public static final int DEVICEID_TYPE_NONE	= 1;
		public static final int DEVICEID_TYPE_IMEI	= 2;
		public static final int DEVICEID_TYPE_SERIAL	= 3;
		public static final int DEVICEID_TYPE_OS_ID	= 4;
	}
		
	public DeviceID getDeviceID()
	{
		return mDeviceID;
	}

	// Returns the encryption/decryption key (based on hardcoded strings and current device ID.)
	// throws IllegalArgumentException if deviceID type is not recognized
	public String getKey()
		throws IllegalArgumentException
	{
		// Uses the type stored in mDeviceID, so the key follows whichever identifier was recorded
		// as current.
		return getKey(mDeviceID.mDeviceIDType);
	}
	
	// Returns the encryption/decryption key (based on hardcoded strings and specified device ID.)
	// throws IllegalArgumentException if deviceID type is not recognized
	public String getKey(int _DeviceIDType)
		throws IllegalArgumentException
	{
		// construct key from _DeviceIDType

		String	strDeviceId	= "";
		// Example: type SERIAL with mOSSerial "ABC" gives prefix + "ABC" + suffix. UNKNOWN (0), or
		// any value outside 1..4, throws IllegalArgumentException.
		switch (_DeviceIDType)
		{
			case DeviceID.DEVICEID_TYPE_NONE:
				strDeviceId	= "";
				break;
			case DeviceID.DEVICEID_TYPE_IMEI:
				strDeviceId	= mIMEI;
				break;
			case DeviceID.DEVICEID_TYPE_SERIAL:
				// The default "unknown" is non-empty, so a SERIAL request uses it as-is and does
				// not fall back.
				strDeviceId	= mOSSerial;
				break;
			case DeviceID.DEVICEID_TYPE_OS_ID:
				strDeviceId	= mOSID;
				break;			
			default:
				throw new IllegalArgumentException();
		}
		
		//if deviceID is empty, try to guess the correct one... Apply only if the specified type is not "None"
		if (strDeviceId.length() == 0 && _DeviceIDType != DeviceID.DEVICEID_TYPE_NONE)
		{
			// Only the guessed string is used, not its type. A SERIAL request with an empty serial
			// but a known IMEI yields a key built from the IMEI. If every source is empty, the key
			// is just prefix plus suffix.
			final DeviceID	deviceid = guessDeviceID();
			strDeviceId	= deviceid.mDeviceIDString;
		}
		
		final String	strKey = HARDCODED_STRING1 +
						 strDeviceId +
						 HARDCODED_STRING2;

		return strKey;
	}
						
	protected DeviceID guessDeviceID()
	throws IllegalArgumentException
	{
		final DeviceID	deviceid = new DeviceID();
		// Priority is IMEI first, then a real serial, then OS ID; the first non-empty one wins.
		if (mIMEI.length() > 0)
		{
			deviceid.mDeviceIDString = mIMEI;
			deviceid.mDeviceIDType = DeviceID.DEVICEID_TYPE_IMEI;
		}
		else if (mOSSerial.length() > 0 && ! "unknown".equals(mOSSerial))
		{
			deviceid.mDeviceIDString = mOSSerial;
			deviceid.mDeviceIDType = DeviceID.DEVICEID_TYPE_SERIAL;
		}
		else if (mOSID.length() > 0)
		{
			deviceid.mDeviceIDString = mOSID;
			deviceid.mDeviceIDType = DeviceID.DEVICEID_TYPE_OS_ID;
		}
		else
		{
			// The string keeps its default empty value, so callers get "" with type NONE.
			deviceid.mDeviceIDType = DeviceID.DEVICEID_TYPE_NONE;
		}
		return deviceid;
	}
	
}
