/*
 * Drives a two-step enrolment screen. The first OK checks the server address and login, then runs
 * a background request for the global configuration, whose authentication method ("PASSWORD" or
 * "OTPESSO") picks which second panel appears. The second panel's OK generates an RSA key pair,
 * checks its inputs and runs a background enrolment request that passes the base64 modulus. The
 * enrolment result arrives through setEnrollApData, which packs the private key into a blob,
 * stores it for the returned user ID, updates settings and posts enrollApThreadDone through
 * mHandler. State is shared through static fields, and the isUpdating flag blocks leaving the
 * screen while a request runs.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

public class EnrollAPActivity extends ActionBarActivity 
{
	/**
	 * These views are static so the static callbacks below can reach them; each onCreate binds
	 * them again to the views of the newest instance.
	 */
	private static Button btnEnrollApOk;
	private static Button btnEnrollApCancel;
	private static LinearLayout llEnrollApOtp;
	private static LinearLayout llEnrollApPassword;
	private Button btnEnrollApOtp;
	private Button btnEnrollApOtpCancel;
	private Button btnEnrollApPassword;
	private Button btnEnrollApPwdCancel;
	
	private static EditText etEnrollApServerAddress;
	private static EditText etEnrollApLoginField;
	private static EditText etEnrollApOtp;
	private static EditText etEnrollApPassword;
	
	/**
	 * These values are static, so they outlive a single activity instance and are shared by the
	 * static callbacks. They keep their values until resetInterface clears them; the OTP panel's OK
	 * clears the password, which an OTP enrolment does not send.
	 */
	private static String mAuthenticationMethod = "";
	private static String mUserServerName = "";
	private static String mEmail = "";
	private static String mPassword = "";
	private static String mOtp = "";
	private static String mOtpSessionId = "";
	private static String mCloudVersion = "";

	
	/**
	 * Set by generateRsaKeyPair on each second-step OK and read by addUser to build the stored
	 * private key blob; resetInterface sets it to null.
	 */
	private static KeyPair mUserKeyPair;
	private boolean isUpdating = false;

	/**
	 * Base64 of the modulus with its first byte dropped, passed to both background requests; it
	 * stays empty until a key pair has been generated.
	 */
	private static String mEncodedModulus = ""; 
	
	private static CommonPrivateKey mPrivateKey;
	
	/**
	 * Used by key generation and by addUser, where KEY_SIZE / 8 gives the 256-byte length used for
	 * the private exponent and for the key-size WORD.
	 */
	static int KEY_SIZE = 2048;	/* in bits */
	public static final String USER_ID = "USERID";
	public static final int NEW_USER_ID = 0;
	private Menu menu;

	/**
	 * Newest instance, set in onCreate; static methods use it for the menu, the isUpdating flag,
	 * toasts and closing the screen.
	 */
	public static EnrollAPActivity s_enroll_ap_activity;
	
	/**
	 * Result of the enrolment request; when it is non-null, onBackPressed refreshes the
	 * applications list.
	 */
	private static XmlEnrollApData mXmlEnrollApData;
	
	/**
	 * Reached from the handler post in setGlobalConfigData and from
	 * GetGlobalConfigDataTask.onPostExecute when that task ends without an exception; it only
	 * changes visibility, so it does not depend on which caller ran first.
	 */
	protected static void globalConfigDataThreadDone() 
	{
		CommonTools.Log(Log.DEBUG, "threadDone");
		if("PASSWORD".equals(mAuthenticationMethod) || "OTPESSO".equals(mAuthenticationMethod))
		{
			btnEnrollApOk.setVisibility(View.GONE);
			btnEnrollApCancel.setVisibility(View.GONE);
		}

		// "PASSWORD" shows the password step and "OTPESSO" the OTP step. Any other value leaves the
		// first-step buttons shown and shows neither panel.
		if(mAuthenticationMethod != null &&
				mAuthenticationMethod.equals("PASSWORD"))
		{
			llEnrollApPassword.setVisibility(View.VISIBLE);
		}
		else 
		if(mAuthenticationMethod != null &&
				mAuthenticationMethod.equals("OTPESSO"))
		{
			llEnrollApOtp.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posted by addUser after the key is stored. Stopping the indicator first also clears
	 * isUpdating, so the onBackPressed call that follows is not ignored; the screen closes only
	 * when SettingsActivity.mSyncDone is true.
	 */
	protected static void enrollApThreadDone() 
	{
		CommonTools.Log(Log.DEBUG, "enrollApThreadDone");
		EnrollAPActivity.setUpdateAnimation(false);
		MobileAuthContext.GetMobileAuthContext().SwitchUserID(mXmlEnrollApData.getUserId());
		if(SettingsActivity.mSyncDone== true) 
		{
			s_enroll_ap_activity.onBackPressed();
		}
		CommonTools.Log(Log.DEBUG, "enrollApThreadDone: DONE");
	}
	

	/**
	 * Registers this instance as s_enroll_ap_activity before binding views, because the static
	 * callbacks and setUpdateAnimation reach the screen through it.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_ap);
		MobileAuthContext.GetMobileAuthContext().setShowingActivity(4);
		s_enroll_ap_activity = this;
		
		// Below API 29, reflection sets ViewConfiguration's sHasPermanentMenuKey to false so the
		// action bar shows its overflow menu even on devices with a hardware menu key; if the
		// field is missing or inaccessible, the exception is only printed and the screen opens
		// anyway.
		if (android.os.Build.VERSION.SDK_INT < 29) 
		{
		      ViewConfiguration config = ViewConfiguration.get(this);
		      try {
		         Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		         if(menuKeyField != null) {
		            menuKeyField.setAccessible(true);
		            menuKeyField.setBoolean(config, false);
		         }
		      } catch(NoSuchFieldException e) {
		         e.printStackTrace();
		      } catch (IllegalArgumentException e) {
		         e.printStackTrace();
		      } catch (IllegalAccessException e) {
		         e.printStackTrace();
		      }
		}

		initFields(); 
		initButtons();
		
		/* Hide the virtual keyboard */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  
	}

	
	/* Set all the data fields */
	private void initFields() 
	{
		// The screen starts with both second-step panels hidden and the server, login and password
		// fields empty; the OTP field is not cleared here.
		etEnrollApServerAddress = (EditText) findViewById(R.id.etEnrollApServerAddress);
		etEnrollApLoginField = (EditText) findViewById(R.id.etEnrollApLoginField);

		etEnrollApOtp = (EditText) findViewById(R.id.etEnrollApOtp);
		etEnrollApPassword = (EditText) findViewById(R.id.etEnrollApPassword);
		
		etEnrollApServerAddress.setText("");
		etEnrollApLoginField.setText("");
		etEnrollApPassword.setText("");
		
		llEnrollApOtp = (LinearLayout)findViewById(R.id.llEnrollApOtp);
		llEnrollApOtp.setVisibility(View.GONE);
		llEnrollApPassword = (LinearLayout)findViewById(R.id.llEnrollApPassword);
		llEnrollApPassword.setVisibility(View.GONE);
	}

	/**
	 * Wires the OK and Cancel buttons of the three panels. Each OK starts the progress indicator,
	 * copies the inputs into the static fields and starts its background task only when
	 * isReadyToStart accepts them; otherwise it stops the indicator again. Each Cancel button gets
	 * two listeners in turn, and since a View keeps a single OnClickListener, the later one, which
	 * also stops the indicator, is the one that runs.
	 */
	private void initButtons() 
	{
		/* Button OK (of the first window) */
		btnEnrollApOk = (Button) findViewById(R.id.btnEnrollApOk);
		btnEnrollApOk.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				/* Display the animation */
				setUpdateAnimation(true);

				/* 1. Get user's inputs */
				mUserServerName = etEnrollApServerAddress.getText().toString();
				mEmail = etEnrollApLoginField.getText().toString();
				
				/* 2. Check that the fields are not empty */
				/* 3. Start the thread (only if all fields are valid) */
				if(isReadyToStart(getString(R.string.error_cannot_be_empty), false, false)) 
				{
					// The task reads mEmail and mUserServerName from the static fields just set;
					// on success globalConfigDataThreadDone shows the matching second panel.
					new GetGlobalConfigDataTask().execute("");
				} else 
				{
					/* Stop the animations */
					setUpdateAnimation(false);
				}
			}
		});
		
		/* Button OK (of the OTP window) */
		btnEnrollApOtp = (Button) findViewById(R.id.btnEnrollApOtp);
		// The key pair is generated on the UI thread before validation, so a rejected submission
		// still replaces the previous key pair and modulus.
		btnEnrollApOtp.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				/* Display the animation */
				setUpdateAnimation(true);

				/* Generate the RSA Key Pair */
				generateRsaKeyPair();
				
				/* 1. Get user's inputs */
				mUserServerName = etEnrollApServerAddress.getText().toString();
				mEmail = etEnrollApLoginField.getText().toString();
				mOtp = etEnrollApOtp.getText().toString();
				mPassword = "";
				
				/* 2. Check that the fields are not empty */
				/* 3. Start the thread (only if all fields are valid) */
				if(isReadyToStart(getString(R.string.error_cannot_be_empty), false, true)) 
				{
					// The task sends the code together with mOtpSessionId from the
					// global-configuration step and the new modulus.
					new EnrollApTask().execute("");
				} else 
				{
					/* Stop the animations */
					setUpdateAnimation(false);
				}
			}
		});
		
		/* Button OK (of the password window) */
		btnEnrollApPassword = (Button) findViewById(R.id.btnEnrollApPassword);
		// Same flow as the OTP OK, but it checks the password field instead of the code; mOtp is
		// not cleared here, so the request carries whatever code was last stored, which is empty
		// after resetInterface.
		btnEnrollApPassword.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				/* Display the animation */
				setUpdateAnimation(true);
				
				/* Generate the RSA Key Pair */
				generateRsaKeyPair();
				
				/* 1. Get user's inputs */
				mUserServerName = etEnrollApServerAddress.getText().toString();
				mEmail = etEnrollApLoginField.getText().toString();
				mPassword = etEnrollApPassword.getText().toString();
				
				/* 2. Check that the fields are not empty */
				/* 3. Start the thread (only if all fields are valid) */
				if(isReadyToStart(getString(R.string.error_cannot_be_empty), true, false)) 
				{
					new EnrollApTask().execute("");
				} else 
				{
					/* Stop the animations */
					setUpdateAnimation(false);
				}
			}
		});
		
		
		/* Button CANCEL (of the first window) */
		btnEnrollApCancel = (Button) findViewById(R.id.btnEnrollApCancel);
		btnEnrollApCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resetInterface("", "");
			}
		});
		
		/* Button CANCEL (of the OTP window) */
		btnEnrollApOtpCancel = (Button) findViewById(R.id.btnEnrollApOtpCancel);
		btnEnrollApOtpCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resetInterface("", "");
			}
		});
		
		/* Button CANCEL (of the password window) */
		btnEnrollApPwdCancel = (Button) findViewById(R.id.btnEnrollApPwdCancel);
		btnEnrollApPwdCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resetInterface("", "");
			}
		});
		
		/* Button CANCEL (of the first window) */
		btnEnrollApCancel = (Button) findViewById(R.id.btnEnrollApCancel);
		// This is the listener that runs for the first-step Cancel. Stopping the indicator first
		// clears isUpdating, so when both fields are empty, the onBackPressed inside
		// resetInterface is not ignored.
		btnEnrollApCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setUpdateAnimation(false);
				
				resetInterface("", "");
			}
		});
		
		/* Button CANCEL (of the OTP window) */
		btnEnrollApOtpCancel = (Button) findViewById(R.id.btnEnrollApOtpCancel);
		btnEnrollApOtpCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setUpdateAnimation(false);
				resetInterface("", "");
			}
		});
		
		/* Button CANCEL (of the password window) */
		btnEnrollApPwdCancel = (Button) findViewById(R.id.btnEnrollApPwdCancel);
		btnEnrollApPwdCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setUpdateAnimation(false);
				resetInterface("", "");
			}
		});
	}
	
	
	/* Check that all fields are valid / Check that all fields have data */
	private static boolean isReadyToStart(String errorMessage, 
	                                      boolean isPassword, boolean isOtp) 
	{
		// Every field is checked without stopping at the first failure, so all empty fields show
		// the error at once, and valid fields lose any earlier error. Example: empty server,
		// filled login, isOtp true and an empty code mark the server and code fields and return
		// false; the password field is not checked.
		boolean isReadyToStart = true;

		/* Check server's address */
		if(mUserServerName == null || mUserServerName.equals(""))
		{
			etEnrollApServerAddress.setError(errorMessage);
			isReadyToStart = false;
		} else 
		{    
			etEnrollApServerAddress.setError(null);
		}
		
		/* Check login's field */
		if(mEmail == null || mEmail.equals(""))
		{
			etEnrollApLoginField.setError(errorMessage);
			isReadyToStart = false;
		} else
		{
			etEnrollApLoginField.setError(null);
		}
		
		if(isOtp) 
		{
			/* Check code's field */
			if(mOtp == null || mOtp.equals(""))
			{
				etEnrollApOtp.setError(errorMessage);
				isReadyToStart = false;
			} else 
			{
				etEnrollApOtp.setError(null);
			}
		}
		
		if(isPassword) 
		{
			/* Check password's field */
			if(mPassword == null || mPassword.equals(""))
			{
				etEnrollApPassword.setError(errorMessage);
				isReadyToStart = false;
			} else 
			{
				etEnrollApPassword.setError(null);
			}
		}

		return isReadyToStart;
	}
	
	
	/* Store the Global Config information in static fields of the class */
	public static void setGlobalConfigData(XmlGlobalConfigData xmlGlobalConfigData) 
	{
		// The fields are set before the post, so globalConfigDataThreadDone reads the new
		// authentication method when the handler runs it.
		setAuthenticationMethod(xmlGlobalConfigData.getmAuthenticationMethod());
		setOtpSessionId(xmlGlobalConfigData.getmOtpSessionId());
		setCloudVersion(xmlGlobalConfigData.getmCloudVersion());
		mHandler.post(new Runnable() 
		{
		    @Override
		    public void run() {
		    	globalConfigDataThreadDone();
		    }
		});
	}
	
	/* Store the EnrollAP information in static fields of the class */
	public static void setEnrollApData(XmlEnrollApData xmlEnrollApData) 
	{
		// Stored before addUser, which reads the user ID, device ID and certificate serial number
		// from it; resetInterface clears it.
		mXmlEnrollApData = xmlEnrollApData; 
		// Each failure from addUser is printed and reported, which stops the animation and clears
		// isUpdating. enrollApThreadDone is then never posted.
		try 
		{
			addUser();
		} 
		catch (InternalErrorException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		} 
		catch (InvalidCodeException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		} 
		catch (StorageCryptoException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		}
		catch (UnsecureDeviceException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		}
		catch (DeviceUncompatibilityException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		} 
		catch (PasswordCanceledException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		} 
		catch (MustSetPasswordException e) 
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		}
		catch (GenericErrorException e)
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		}
		catch (NotEnrolledException e)
		{
			e.printStackTrace();
			showTaskError(String.valueOf(e));
		}
	}
	
	private static void setAuthenticationMethod(String authenticationMethod) 
	{
		mAuthenticationMethod = authenticationMethod;
	}
	
	private static void setOtpSessionId(String otpSessionId) 
	{
		mOtpSessionId = otpSessionId;
	}
	
	private static void setCloudVersion(String cloudVersion) 
	{
		mCloudVersion = cloudVersion;
	}
	
	/**
	 * Reports an error through a post to mHandler. The text is String.valueOf of the exception,
	 * that is its toString: the class name, then ": " and the message when there is one. Stopping
	 * the indicator also clears isUpdating, so the user can go back or retry.
	 */
	private static void showTaskError(final String message)
	{
		mHandler.post(new Runnable() 
		{
		    @Override
		    public void run() {
		    	setUpdateAnimation(false);
		    	Toast.makeText(s_enroll_ap_activity, message, Toast.LENGTH_LONG).show();
		    }
		});
	}
	
	/**
	 * Sets isUpdating, which gates onBackPressed, and swaps the refresh menu item between a
	 * progress view and its normal look. It needs onCreateOptionsMenu to have stored the menu,
	 * which is read without a null check; a missing item only skips the visual change. Example: on
	 * API 10, starting shows the update icon and stopping shows the delete icon, while API 11 and
	 * later swap the action view.
	 */
	private static void setUpdateAnimation(boolean isActive)
    {	
		s_enroll_ap_activity.isUpdating = isActive;
		MenuItem item = s_enroll_ap_activity.menu.findItem(R.id.menu_update_enroll_ap);
		
		if(item != null) 
		{
			if (isActive)
			{
				if (android.os.Build.VERSION.SDK_INT >= 11)
	              item.setActionView(R.layout.actionbar_indeterminate_progress);
				else
					item.setIcon(R.drawable.ic_button_update);
			} 
			
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= 11)
			      item.setActionView(null);
				else
					item.setIcon(R.drawable.ic_menu_delete);
			}
		}
    } 
	
	/**
	 * Builds a 2048-bit RSA key pair with public exponent F4 (65537) and derives mEncodedModulus
	 * and mPrivateKey from it. If a step throws, the exception is only printed, and fields not yet
	 * reached keep their previous values.
	 */
	private void generateRsaKeyPair() 
	{
		CommonTools.Log(Log.DEBUG, "Generating RSA key pair...");

		
		KeyFactory kf;
		
		try 
		{
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			RSAKeyGenParameterSpec kpgSpec = 
					new RSAKeyGenParameterSpec(KEY_SIZE, RSAKeyGenParameterSpec.F4);
			keyGen.initialize(kpgSpec); 
			mUserKeyPair = keyGen.generateKeyPair();
			
			kf = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec ks2 = kf.getKeySpec(mUserKeyPair.getPublic(), RSAPublicKeySpec.class);    
			BigInteger modulus = ks2.getModulus();
			
			// BigInteger.toByteArray adds a leading sign byte when the top bit is set, as it is
			// for a full 2048-bit modulus. It returns 257 bytes, the first of them zero, and
			// dropping that byte leaves the 256 magnitude bytes.
			byte[] arrayModulus = modulus.toByteArray();
			int len = arrayModulus.length;
			
			/* Skip the first byte of the modulus */
			byte[] smallModulus = new byte[len-1];
			for (int i = 0; i < len-1; i++)
			{
				smallModulus[i] = arrayModulus[i+1];
			}
		
			mEncodedModulus = CommonTools.base64encode(smallModulus);

			// Wraps the private key; addUser builds its stored blob from mUserKeyPair, not from
			// this object.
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

		
		CommonTools.Log(Log.DEBUG, "Generation of RSA key pair done");
		CommonTools.Log(Log.DEBUG, mEncodedModulus);
	}

	
	/**
	 * When server and login are both empty, it leaves the screen instead, and the static state is
	 * not cleared. Otherwise it stops the indicator, returns to the first step with the given
	 * server and login filled in, and clears every static value, so the next attempt starts with a
	 * new global configuration and key pair. Every caller here passes empty strings, which blank
	 * both fields.
	 */
	public void resetInterface(String server, String email) 
	{	
		/* If all fields are empty, leave the screen */
		if(areFieldsEmpty()) 
		{
			// This call is ignored while isUpdating is true, so the screen then stays open and
			// unchanged.
			onBackPressed();
		}

		else /* Otherwise, reset the current view */
		{
			CommonTools.Log(Log.DEBUG, "resetInterface");
			
			/* Stop the animations */
			setUpdateAnimation(false);

			llEnrollApOtp.setVisibility(View.GONE);
			llEnrollApPassword.setVisibility(View.GONE);
			
			btnEnrollApOk.setVisibility(View.VISIBLE);
			btnEnrollApOk.setEnabled(true);
			btnEnrollApCancel.setVisibility(View.VISIBLE);
			btnEnrollApCancel.setEnabled(true);
			
			/* Re-enable the input fields */
			etEnrollApOtp.setEnabled(true);
			etEnrollApPassword.setEnabled(true);
			
			etEnrollApServerAddress.setEnabled(true);
			etEnrollApLoginField.setEnabled(true);
			
			etEnrollApServerAddress.setText(server);
			etEnrollApLoginField.setText(email);
			etEnrollApPassword.setText("");
			etEnrollApOtp.setText("");


			/* Reset all the static variables */
			isUpdating = false;
			mAuthenticationMethod = "";
			mUserServerName = "";
			mEmail = "";
			mPassword = "";
			mOtpSessionId = "";
			mOtp = "";
			mCloudVersion = "";
			mUserKeyPair = null;
			mEncodedModulus = "";
			mPrivateKey = null;
			mXmlEnrollApData = null;
		}
	}

	/**
	 * True only when both the server and the login fields are empty; one filled field is enough to
	 * reset the form instead of leaving.
	 */
	private boolean areFieldsEmpty()
	{	
		String server = etEnrollApServerAddress.getText().toString();
		String login = etEnrollApLoginField.getText().toString();
		
		return (((server == null) || (server.equals("")))
				&& ((login == null) || (login.equals("")))   );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.enroll_ap, menu);
		// Kept for setUpdateAnimation, which looks up the refresh item in it.
		this.menu = menu;
		if (android.os.Build.VERSION.SDK_INT>13)
			getActionBar().setHomeButtonEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
				switch (item.getItemId()) 
				{			
					// Both the home button and the refresh item go back, which onBackPressed
					// ignores while a request runs.
					case android.R.id.home:
						onBackPressed();
						break;
					case R.id.menu_update_enroll_ap:
						onBackPressed();
						break;
				default:
					break;

				}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() 
	{
		CommonTools.Log(Log.DEBUG, "--> EnrollAPActivity.onBackPressed");
		
		if (!isUpdating)
		{
			// A completed enrolment makes the applications list refresh before this screen closes;
			// s_app_list_activity must already exist.
			if (mXmlEnrollApData != null)
				ApplicationsListActivity.s_app_list_activity.refreshDisplay(true);
			super.onBackPressed();
		}
		
		CommonTools.Log(Log.DEBUG, "--> EnrollAPActivity.onBackPressed: DONE");
	}
	
 
	/**
	 * Saves the enrolment result as the user's key and makes that user current. It needs
	 * mXmlEnrollApData from setEnrollApData and mUserKeyPair from generateRsaKeyPair. Storage and
	 * blob failures are mapped to the declared exceptions, and on success enrollApThreadDone is
	 * posted through mHandler.
	 */
	public static void addUser() throws InternalErrorException,
								InvalidCodeException,
								IOException,
								StorageCryptoException,
								UnsecureDeviceException,
								DeviceUncompatibilityException,
								PasswordCanceledException,
								MustSetPasswordException,
								GenericErrorException,
								NotEnrolledException {

		CommonTools.Log(Log.DEBUG, ">> addUser@EnrollAPActivity");
		
		/* Get the Storage_File */
		MobileAuthContext mobileAuthContext = MobileAuthContext.GetMobileAuthContext();
		// The cast requires the context's storage to be a Storage_File; any other type throws
		// ClassCastException.
		Storage_File storage_file = (Storage_File) mobileAuthContext.getStorage();
		
		String userID = mXmlEnrollApData.getUserId();
		String mobileVirtualId = mXmlEnrollApData.getMobileVirtualId();
		String keyId = mXmlEnrollApData.getCertificateSerialNumber();
	
		CommonTools.Log(Log.DEBUG, ">> addUser userID: "           + userID);
		CommonTools.Log(Log.DEBUG, ">> addUser keyId: "            + keyId);
		CommonTools.Log(Log.DEBUG, ">> addUser mobileVirtualId: "  + mobileVirtualId);
		
		/* Build the private key blob */
		KeyFactory kf = null;
		RSAPrivateKeySpec ks = null;
		
		try {
			kf = KeyFactory.getInstance("RSA");
			ks = kf.getKeySpec(mUserKeyPair.getPrivate(), RSAPrivateKeySpec.class);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		    
		// Same sign-byte trim as in generateRsaKeyPair: 257 bytes become the 256-byte modulus.
		byte[] modulus = ks.getModulus().toByteArray();
		byte[] smallModulus = new byte[modulus.length-1];
		for (int i = 0; i < modulus.length-1; i++) {
			smallModulus[i] = modulus[i+1];
		}
		
		/* Keep exactly the last KEY_SIZE / 8 bytes of the private exponent, left-padded with zeros */
		byte[] exponent = ks.getPrivateExponent().toByteArray();
		// nBytes is 256 for a KEY_SIZE of 2048. Example: a 255-byte exponent is copied to indexes
		// 1 to 255 with index 0 left zero, a 257-byte one loses its leading sign byte, and a
		// 256-byte one is kept as it is.
		int nBytes = KEY_SIZE / 8;
		if (exponent.length != nBytes)
		{
			byte[] smallExponent = new byte[nBytes];
			int kept = Math.min(exponent.length, nBytes);
			System.arraycopy(exponent, exponent.length - kept, smallExponent, nBytes - kept, kept);
			exponent = smallExponent;
		}
		
		// The extra 2 matches the key-size WORD written first; the rest is the blob length of n
		// and of d as given by Blob.getBlobLengthForBlob.
		int bLen = 2 + Blob.getBlobLengthForBlob(smallModulus) +  Blob.getBlobLengthForBlob(exponent);
		
		Blob blobKey = new Blob(bLen);
		try {
			// A BlobException while writing is only printed, so storing goes on with whatever was
			// written.
			blobKey.writeWORD(nBytes); // Key size (as WORD)
			blobKey.writeBytes(smallModulus); // n
			blobKey.writeBytes(exponent); // d
		} catch (BlobException e) {
			e.printStackTrace();
		}
		
		/* Create the new StoredKey*/
		StoredKey key;
		try {
			// The key ID is the certificate serial number from the enrolment result; a
			// BlobException or UnsupportedVersionException while building the key becomes
			// DeviceUncompatibilityException.
			key = new StoredKey(keyId,
				userID,
				1,
				2,
				blobKey.getBytes(),
				new Date(),
				storage_file.getKeyFilenamePrefix(),
				mobileAuthContext.getAppContext());
		} catch (BlobException e1) {
			throw new DeviceUncompatibilityException();
		} catch (UnsupportedVersionException e1) {
			throw new DeviceUncompatibilityException();
		}
		
		/* Store the key into tokenfile */
		CommonTools.Log(Log.DEBUG, ">> addUser key.getKeyData: "  + key.getKeyData().toString());
		byte[] blobKeyData = key.getKeyData();

		try 
		{
			/* try to parse the private key blob */
			new CommonPrivateKey(blobKeyData);
		}
		catch (BlobException e1) {
			// The blob is parsed back once before anything is written to storage, so a blob that
			// CommonPrivateKey cannot read is rejected with nothing saved.
			throw new InvalidCodeException("Invalid private key");
		}
			
		try 
		{
			/* Store the prettyname */	
			storage_file.SetUserIDToPrettyName(userID, mEmail);
		
			/* Store the deviceid */
			if(mobileVirtualId != null && mobileVirtualId.length() > 0)
				storage_file.SetUserIDToDeviceID(userID, mobileVirtualId);
		
			/* Delete the user's other keys if the personal key changed */
			try 
			{
				StoredKey[] keyPerso = storage_file.enumerateKeys(userID, 1, false);
		
				// Deletion happens only when enumerateKeys with 1 returns a key whose ID differs,
				// ignoring case, from the new key; then every entry that enumerateKeys returns
				// with 0 is deleted by its storage label. This runs before storeKey, so the new
				// key cannot be among them.
				if(keyPerso.length > 0 && !keyPerso[0].mKeyID.equalsIgnoreCase(key.mKeyID)) 
				{
					StoredKey[] keys = storage_file.enumerateKeys(userID, 0, false);
				
					for(int i = 0; i < keys.length; i++) 
					{	
						storage_file.deleteUserFile(userID, keys[i].mStorageLabel);
					}
				}
			} 
			catch (UnreadableDeviceDataException e) 
			{
				// When the existing data cannot be read, the cleanup is skipped but the new key is
				// still stored.
				e.printStackTrace();
			}
				
			storage_file.storeKey(key);
		}
		catch (IOException e1) {
			// The IOException is rethrown without its message or cause, and a CryptoException
			// becomes StorageCryptoException; both reach the handlers in setEnrollApData.
			throw new IOException();
		} catch (CryptoException e1) {
			throw new StorageCryptoException();
		}
		
		/* Set the new user ID */
		CommonTools.Log(Log.DEBUG, "     SwitchUserID");
		
		String newUserID  = mXmlEnrollApData.getUserId();
		
		mobileAuthContext.SwitchUserID(newUserID);
		mobileAuthContext.setStrResult("");

		// A failure to save the server in the list is only logged and does not stop the enrolment.
		if (mobileAuthContext.getSettingsSaved().putServerInList(mUserServerName))
			CommonTools.Log(Log.INFO, "Save servers list ok");
		else
			CommonTools.Log(Log.ERROR, "Save servers list error");

		mobileAuthContext.getSettingsSaved().setApplicationProtection(0, newUserID);
		mobileAuthContext.getSettingsSaved().setAuthProtection(0, newUserID);
		mobileAuthContext.getSettingsSaved().setAdminProtection(0, newUserID);
		mobileAuthContext.getSettingsSaved().setESSOProtection(0, newUserID);
		
		mobileAuthContext.getSettingsSaved().setRemoteControlAllowed(false);
		
		CommonTools.Log(Log.DEBUG, ">> addUser@EnrollAPActivity: DONE");
		// Reached only after every storage and settings step has succeeded; any thrown exception
		// skips this post.
		mHandler.post(new Runnable() 
		{
		    @Override
		    public void run() {
		    	enrollApThreadDone();
		    }
		});
	}
		
	/* Enroll AP */
    private class EnrollApTask extends AsyncTask<String, Void, Void> 
    {
		/**
		 * Holds an exception thrown on the background thread until onPostExecute reports it on the
		 * UI thread.
		 */
		private Exception mException;
    	
    	public EnrollApTask() {    		
    	}

    	@Override
		protected Void doInBackground(String...args) 
    	{
    		try 
    		{
    			// Set as soon as the task runs, so back navigation stays blocked until
    			// enrollApThreadDone or showTaskError stops the indicator.
    			isUpdating = true;
   			
    			CommonTools.Log(Log.DEBUG, "EnrollApTask thread > Start");
    					
    			// Passes 9 where the global-configuration task passes 8; every other argument is a
    			// static field set by the click handler before execute.
    			SettingsActivity.updateConfigurationAction(s_enroll_ap_activity, 9, "",null, false, mEmail, mOtpSessionId, mOtp, mUserServerName, mPassword, mEncodedModulus,-1);                    
    			
    			CommonTools.Log(Log.DEBUG, "EnrollApTask thread > End");
    		} 
    		catch (Exception e) 
    		{
    			mException = e;
    		}	
    		    		
    		return null;
    	}
    			
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		super.onPostExecute(result);
    		// On success nothing happens here: the indicator keeps running until
    		// enrollApThreadDone or an error report stops it.
    		if (mException != null)
    			showTaskError(String.valueOf(mException));
    	}
    }
	
	/* Get Global Config data */
    private class GetGlobalConfigDataTask extends AsyncTask<String, Void, Void> 
    {
		private Exception mException;

    	public GetGlobalConfigDataTask() {
    	}

    	@Override
		protected Void doInBackground(String...args)
    	{
    		try 
    		{
    			// Blocks back navigation while the configuration request runs; onPostExecute
    			// clears it again through setUpdateAnimation.
    			isUpdating = true;
    			
    			CommonTools.Log(Log.DEBUG, "GetGlobalConfigDataTask thread > Start");
    					
    			// mOtp, mPassword and mEncodedModulus carry whatever is stored at this moment,
    			// which is empty after a reset or on the first attempt.
    			SettingsActivity.updateConfigurationAction(s_enroll_ap_activity, 8, "",null, false, mEmail, mOtpSessionId, mOtp, mUserServerName, mPassword, mEncodedModulus,-1);
    					             
    			CommonTools.Log(Log.DEBUG, "GetGlobalConfigDataTask thread > End");
    		} 
    		catch (Exception e) 
    		{
    			CommonTools.Log(Log.DEBUG, e.getMessage());
    			mException = e;
    		}    	
    		return null;
    	}
    			
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		CommonTools.Log(Log.DEBUG, "onPostExecute");
    		super.onPostExecute(result);

    		if (mException != null)
    			showTaskError(String.valueOf(mException));
    		else
    			globalConfigDataThreadDone();
			// Runs after either branch, because the else covers only the call before it, so the
			// indicator stops and isUpdating clears whenever the task ends.
			setUpdateAnimation(false);
    	}
    }

}
