/*
 * Enrolls the device with a computer whose details come from a scanned code. InitOperationFromBlob
 * reads the connection fields and, for version 2 codes, enforces the root and screen-lock
 * requirements and sets log saving. performOperation then generates a fresh 2048-bit RSA key pair
 * and keeps it in static fields. It starts EnrollApTask on a background thread, which passes the
 * session ID, control code, server name, encoded modulus and controller ID to
 * SettingsActivity.updateConfigurationAction. The result returns at once, and a later failure
 * shows up only as a notification through notifyUser.
 */
package com.elrilix.mobile.mobileauth;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Implementation of the EnrollAP operation (from MobileAuth).
 */
public class Operation_EnrollFromAP extends Operation_Generic implements IOperation
{
	private int mVersion = 0;
	private String mControlCode = null;
	private StoredKey			mKey = null;

	/**
	 * Runs the configuration update off the main thread; doInBackground captures any exception,
	 * and onPostExecute reports it as a notification on the main thread.
	 */
	private class EnrollApTask extends AsyncTask<String, Void, Void>
	{
		private Exception mException;
		private String mOtpSessionId;
		private String mOtp;
		private String mUserServerName;

		public EnrollApTask(String otpSessionID, String otp, String serverName)
		{
			mOtpSessionId = otpSessionID;
			mOtp = otp;
			mUserServerName = serverName;
		}

		protected Void doInBackground(String... params)
		{
			try
			{
				MobileAuthActivity.isUpdating = true;

				CommonTools.Log (3, "EnrollApTask thread > Start");
				// Reads mEncodedModulus and mControllerID from the enclosing class, so
				// InitOperationFromBlob and generateRsaKeyPair must both have run before this task
				// starts.
				SettingsActivity.updateConfigurationAction(MobileAuthActivity.s_activity_maa, 9,"",null,false,"", mOtpSessionId, mOtp, mUserServerName, "", mEncodedModulus, mControllerID);
				CommonTools.Log (3, "EnrollApTask thread > End");
			}
			catch (Exception e)
			{
				// The exception is kept instead of thrown so that onPostExecute can report it.
				mException = e;
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (mException != null)
			{
				CommonTools.Log (3, "EnrollApTask thread > Failed: " + mException.toString());
				notifyUser(mException.toString());
			}
		}
	}

	/**
	 * These fields are static, so every instance shares the most recent key pair and modulus, and
	 * each enrollment overwrites them.
	 */
	private static String			mEncodedModulus = "";
	private static KeyPair			mUserKeyPair;
	private static CommonPrivateKey mPrivateKey;

	/**
	 * Initializes an operation from a given blob.
	 *
	 * @param  blobOperation   binary blob
	 * @throws InvalidCodeException   if the code is invalid
	 */
	public void InitOperationFromBlob(Blob blobOperation) throws InvalidCodeException, UnauthorizedDeviceException, IMEINotFoundException, RequiredKeyNotEnrolledException, RequiredKeyNotReadableException, UnsecureDeviceException, DeviceUncompatibilityException, InternalErrorException, UnsupportedVersionException
	{
		try
		{
			//Read the blob
			mVersion = blobOperation.readByte();

			// Versions 0 to 2 are accepted, and only version 2 carries the three trailing option
			// bytes.
			if (mVersion > 2)
				throw new UnsupportedVersionException();

			// The IP and session ID go into fields inherited from Operation_Generic, where
			// getComputerIP and getSoapOTPSessionID expose them; the controller ID is read as a
			// single byte.
			mComputerIP = blobOperation.readString();
			mSoapOTPSessionID = blobOperation.readString();
			mControlCode = blobOperation.readString();
			mControllerID = blobOperation.readByte();

			// optional parameter
			if (mVersion == 2)
			{
				int addProtectFromFreePhonesToQRCode = blobOperation.readByte();
				int addUsePhoneProtectionToQRCode = blobOperation.readByte();
				int addIsPhoneLogsONToQRCode = blobOperation.readByte();

				// test addProtectFromFreePhonesToQRCode
				if ((RootUtil.isDeviceRooted()) && (addProtectFromFreePhonesToQRCode == 1))
				{
					// When the first option byte is 1, a rooted device is fatal: the user gets a
					// notification and the process exits.
					notifyUser("Root !");
					System.exit(1);
				}

				// test addUsePhoneProtectionToQRCode
				KeyguardManager km = (KeyguardManager) MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getSystemService(Context.KEYGUARD_SERVICE);

				// From Android M, isDeviceSecure answers directly; from Jelly Bean up to M the
				// code instead checks for either a lock pattern or a secure keyguard.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if ((!km.isDeviceSecure()) && (addUsePhoneProtectionToQRCode == 1))
					{
						notifyUser(String.format(MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getResources().getString(R.string.msg_device_unsecure), "NA"));
						System.exit(1);
					}
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					if (!isPatternSet() && !isPassOrPinSet())
					{
						if (addUsePhoneProtectionToQRCode == 1)
						{
							notifyUser(String.format(MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getResources().getString(R.string.msg_device_unsecure), "NA"));
							System.exit(1);
						}
					}
				}

				// test addIsPhoneLogsONToQRCode
				if (addIsPhoneLogsONToQRCode == 1)
				{
					// Log saving is turned on when the third option byte is 1 and off for any
					// other value, so every version 2 code overwrites this setting.
					MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmSaveLogFiles(true);
				}
				else
				{
					MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmSaveLogFiles(false);
				}
			}
		}
		catch (BlobException  ex)
		{
			throw new InvalidCodeException ();
		}
	}


	/**
	 * Performs the operation.
	 * 
	 *
	 * @return              result of the operation
	 * @throws InvalidCodeException   if the code is invalid
	 * @throws IOException            on error reading or writing from a file
	 * @throws StorageCryptoException on encryption/decryption errors from a file
	 * @throws UnsecureDeviceException if the device is not secure enough
	 * @throws DeviceUncompatibilityException if the device is not secure enough
	 */
	public OperationResult performOperation(boolean _NoDialog, boolean _IsFromNotification) throws InternalErrorException, InvalidCodeException, IOException, StorageCryptoException, UnsecureDeviceException, DeviceUncompatibilityException, PasswordCanceledException, MustSetPasswordException,  GenericErrorException, NotEnrolledException
	{
		CommonTools.Log (2, "performOperation: EnrollFromAP");

		// Key generation runs synchronously on the calling thread; if it fails, mEncodedModulus
		// keeps its previous value, which is empty before the first success.
		generateRsaKeyPair();

		EnrollApTask task = new EnrollApTask(mSoapOTPSessionID, mControlCode, mComputerIP);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Returns without waiting for EnrollApTask, so this result only means that enrollment was
		// started; the control code is passed back in it.
		return new OperationResult ("", 3, 0, mControlCode);
	}

	int KEY_SIZE = 2048;

	private void generateRsaKeyPair(){

		CommonTools.Log ( 3, "Generating RSA key pair...");

		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

			// RSAKeyGenParameterSpec.F4 is the public exponent 65537.
			RSAKeyGenParameterSpec kpgSpec = new RSAKeyGenParameterSpec (KEY_SIZE, RSAKeyGenParameterSpec.F4);

			kpg.initialize(kpgSpec);

			mUserKeyPair = kpg.generateKeyPair();

			KeyFactory fact = KeyFactory.getInstance("RSA");

			RSAPublicKeySpec ks = fact.getKeySpec(mUserKeyPair.getPublic(), RSAPublicKeySpec.class);

			BigInteger modulus = ks.getModulus();

			// A 2048-bit modulus has its top bit set, so toByteArray returns 257 bytes whose first
			// byte is a zero sign byte; copying bytes 1 to 256 leaves the 256-byte unsigned
			// modulus that is then base64-encoded.
			byte[] arrayModulus = modulus.toByteArray();

			// Drop the leading sign byte of the modulus
			byte[] smallModulus = new byte[arrayModulus.length-1];

			for (int i = 0; i < arrayModulus.length-1; i++)
			{
				smallModulus[i] = arrayModulus[i+1];
			}

			mEncodedModulus = CommonTools.base64encode(smallModulus);

			// The private key is kept wrapped in a CommonPrivateKey, while getUserKeyPair exposes
			// the raw pair.
			mPrivateKey = new CommonPrivateKey(mUserKeyPair.getPrivate());

		}
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}

		CommonTools.Log ( 3, "Generation of RSA key pair done");
		CommonTools.Log ( 3, mEncodedModulus);

	}

	public KeyPair getUserKeyPair()
	{
		return mUserKeyPair;
	}

	// Generate a notification with a specific title and description
	private void notifyUser(String message)
	{
		Context context = MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getApplicationContext();

		//Get the notification manager which is used to send the notification.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the notification ID is fixed, a newer failure notification replaces the previous
		// one instead of stacking.
		int notificationId = 249;
		String channelId = "channel-nfc";

		// Create a channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist only from Android O; on earlier versions the builder ignores the
			// channel ID.
			String channelName = "NFC Channel";
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

			if (notificationManager != null)
			{
				notificationManager.createNotificationChannel(mChannel);
			}
		}

		// Notification variables
		String title = "Enrollment failed!";
		String body = message;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(body);

		// Pending intent
		Intent intentApplicationsListActivity = new Intent(Settings.ACTION_SETTINGS);
		// Tapping the notification opens the system settings screen in a fresh task.
		intentApplicationsListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Masking with 0xfffffff keeps the low 28 bits, giving a non-negative request code that
		// differs between calls, so each PendingIntent stays distinct.
		int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, uniqueInt, intentApplicationsListActivity,PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		// Allows the notification to disappear after clicking on it
		mBuilder.setAutoCancel(true);

		// Launch the notification
		if (notificationManager != null)
		{
			notificationManager.notify(notificationId, mBuilder.build());
		}
	}

	// Check if a pattern has been set on the device
	private boolean isPatternSet() {
		ContentResolver cr = MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getContentResolver();
		try {
			// A missing LOCK_PATTERN_ENABLED setting is treated as no pattern set.
			int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
			return lockPatternEnable == 1;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}

	// Check if a pin or password has been set on the device
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private boolean isPassOrPinSet() {
		KeyguardManager keyguardManager = (KeyguardManager) MobileAuthContext.GetMobileAuthContext().getAppContext().mContext.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isKeyguardSecure();
	}
}
