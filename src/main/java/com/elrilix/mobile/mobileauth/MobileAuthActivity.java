/*
 * Hosts the app's scan screen and routes what comes back from it. On creation it restores or shows
 * the last result text. It then does one of three things: starts a QR scan through the
 * camera-permission flow in checkPermissionAndScan, passes a launch intent's data string to
 * handleScan, or runs the protection checker's password check. Scanner, password, credential and
 * add-user results return through onActivityResult, which can demand the device credential first
 * and keeps the scan text in preferences until that screen returns. For enrollment from another
 * AP, setOperation must run before setEnrollApData, whose addUser builds and stores the user key
 * and then posts enrollApThreadDone.
 */
package com.elrilix.mobile.mobileauth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Date;
import java.util.UUID;

/**
 * onCreate stores the live instance in s_activity_maa, so static callbacks such as
 * enrollApThreadDone and setEnrollApData can reach its text views.
 */
public class MobileAuthActivity extends ActionBarActivity {
	/**
	 * Request code passed to PermissionManager.requestPermission and matched in
	 * onRequestPermissionsResult to resume the camera check.
	 */
	static final int PERMISSION_REQUEST_SCAN = 1;
	/**
	 * Request code for the device-credential screen; its result restores the scan content stashed
	 * in preferences before that screen started.
	 */
	private static final int CREDENTIALS_RESULT_PROTECTIONCHECKER = 125;
	/**
	 * Only read by resetInterface, which dismisses it if it is showing and then clears it.
	 */
	private static AlertDialog dialog;
	/**
	 * Static, set through setOperation; addUser reads its key pair, KEY_SIZE and computer IP, so
	 * it must be set before setEnrollApData runs.
	 */
	private static Operation_EnrollFromAP mOperation;

	public static MobileAuthActivity s_activity_maa = null;
	/**
	 * Request codes compared in onActivityResult to decide which screen returned.
	 */
	public static final int ACTIVITY_RESULT_SCAN = 0;
	public static final int ACTIVITY_RESULT_PASSWORD = 1;
	public static final int ACTIVITY_RESULT_MANAGEKEYS = 2;
	public static final int ACTIVITY_RESULT_MANAGEAPS = 3;
	public static final int ACTIVITY_RESULT_ADDUSER = 4;
	public static final int ACTIVITY_RESULT_NOTIFICATION = 5;
	private MobileAuthContext mMobileAuthContext = null;
	/**
	 * Passed by reference to MobileAuthContext.handleScan, which can change its value;
	 * onBackPressed reads 1 or 2 to pick the refreshDisplay argument.
	 */
	private CommonInteger enrolled = new CommonInteger(0);
	public TextView mTextMessage;
	public TextView mTextResult;
	private UserListAdapter mUserListAdapter = null;
	/**
	 * Set when the scanner activity cannot be started; on a cancelled scan it is copied into the
	 * context and suppresses the cancelled message.
	 */
	private static boolean gNeedBarcodeScanner = false;
	/**
	 * Set just before the scanner starts and cleared at the top of onActivityResult for any
	 * request code.
	 */
	private boolean mWaitForScanResult = false;

	/**
	 * Bundle keys under which onSaveInstanceState keeps the two text views' contents for onCreate
	 * to restore.
	 */
	public static final String DISPLAYED_MESSAGE = "DISPLAYED_MESSAGE";
	public static final String DISPLAYED_RESULT = "DISPLAYED_RESULT";
	public static final String ENCRYPTED_PWD = "ENCRYPTED_PWD";
	public static final String EXCHANGE_DATA = "EXCHANGE_DATA";
	/**
	 * While true, onBackPressed refreshes the list but does not leave the screen;
	 * enrollApThreadDone and resetInterface set it back to false.
	 */
	public static boolean isUpdating = false;
	/**
	 * Static enrollment data from setEnrollApData; addUser and enrollApThreadDone read the user ID
	 * from it.
	 */
	private static XmlEnrollApData mXmlEnrollApData;

	/**
	 * Picks the layout by orientation, restores text, and then chooses the first start action in
	 * this order: forced scan when protection requires it, scan when the context asks for a launch
	 * scan, an already handled launch intent, the password check, or creating the context and
	 * running the password check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CommonTools.Log(3, "--> MobileAuthActivity.onCreate");
		super.onCreate(savedInstanceState);
		s_activity_maa = this;
		// The shared context can still be null at this point; the last branch below creates it,
		// and the activity finishes if creation throws.
		mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();

		if (mMobileAuthContext == null) {
			CommonTools.Log(3,
					"MobileAuthContext is null");
		}

		// check landscape or portrait
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.main_horizontal);
		} else {
			setContentView(R.layout.main);
		}

		String displayedMessage = null;
		String displayedResult = null;
		// Text saved by onSaveInstanceState wins over the context's stored result, so a rotation
		// keeps exactly what was on screen.
		if (savedInstanceState != null) {
			displayedMessage = savedInstanceState
					.getString(MobileAuthActivity.DISPLAYED_MESSAGE);
			displayedResult = savedInstanceState
					.getString(MobileAuthActivity.DISPLAYED_RESULT);
		}

		mTextMessage = (TextView) findViewById(R.id.msg);
		if (null != displayedMessage)
			mTextMessage.setText(displayedMessage);

		mTextResult = (TextView) findViewById(R.id.result);
		if (null != displayedResult)
			mTextResult.setText(displayedResult);

		String strResultSaved;
		strResultSaved = MobileAuthContext.GetMobileAuthContext() == null ? null
				: MobileAuthContext.GetMobileAuthContext().getStrResult();

		// The saved result is shown only on a fresh start. For example, with no bundle and
		// strResult "123456", the message becomes the confirmation-code label and the result shows
		// 123456; an empty strResult leaves both views blank.
		if ((null == displayedMessage) && (null == displayedResult)
				&& (strResultSaved != null) && (!strResultSaved.equals(""))) {
			mTextMessage.setText(getResources().getString(
					R.string.msg_confirmation_code));
			mTextResult.setText(strResultSaved);
		}

		Button buttonScan = (Button) findViewById(R.id.button_scan);
		buttonScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPermissionAndScan(true);
			}
		});

		// Show the Up button in the action bar.
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
		// support for launches with QR codes
		Intent intent = getIntent();
		// Records that the launch intent's data was already passed to handleScan, so the start
		// logic below does not run a second password check.
		boolean bLaunchScanHandled = false;
		if (intent != null) {
			// A non-empty data string, such as a URI from a scanned QR code that opened the app,
			// goes straight to handleScan without any camera scan.
			String scanReceived = intent.getDataString();
			if (scanReceived != null) {
				if (scanReceived.length() > 0) {
					handleScan(scanReceived);
					bLaunchScanHandled = true;
				}
			}
		}

		if (mMobileAuthContext != null) {
			// Starts the protection checker with this activity before any of the check or scan
			// calls below use it.
			mMobileAuthContext.getProtectionChecker().onStart(this);
		}
		
		// Stays 0 when there is no context, so a missing context never forces a scan.
		int protectionRequired = 0;
		if (MobileAuthContext.GetMobileAuthContext() != null) {
			protectionRequired = ProtectionChecker.getProtectionRequired(
					MobileAuthContext.GetMobileAuthContext(),
					2);
		}

		if (protectionRequired == 1) {
			checkPermissionAndScan(true);
		} else	if ((mMobileAuthContext != null)
				&& (mMobileAuthContext.isLaunchScan())) {
			checkPermissionAndScan(true);
		} else if (bLaunchScanHandled) {
			// The scanned operation has run its own protection check, whose dialog stays.
		} else if (MobileAuthContext.GetMobileAuthContext() != null) {
			// verify password
			MobileAuthContext.GetMobileAuthContext().getProtectionChecker()
					.checkProtection(MobileAuthActivity.s_activity_maa,
							2,
							2, "", "");
		} else {
			try {
				mMobileAuthContext = MobileAuthContext
						.GetMobileAuthContext(
								new ApplicationContext(getApplicationContext()));
				mMobileAuthContext
						.getProtectionChecker()
						.checkProtection(MobileAuthActivity.s_activity_maa,
								2,
								2, "", "");
			} catch (InternalErrorException e) {
				finish();
				return;
			} catch (DeviceUncompatibilityException e) {
				finish();
				return;
			}
		}

		CommonTools.Log(3, "<-- MobileAuthActivity.onCreate");
	}

	/**
	 * Layout is chosen only in onCreate; this override just logs and delegates to the action-bar
	 * base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.onConfigurationChanged");
		// call ActionBarActivity's onConfigurationChanged, does stuff for
		// ActionBar compatibility
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		CommonTools.Log(3, "--> MobileAuthActivity.onStart");
		super.onStart();
	}

	/**
	 * When the activity is finishing, onStop leaves the showing-activity value that onPause set;
	 * otherwise it writes 3 again.
	 */
	@Override
	protected void onStop() {
		CommonTools.Log(3, "--> MobileAuthActivity.onStop");
		if (!isFinishing())
			MobileAuthContext.GetMobileAuthContext().setShowingActivity(
					3);
		super.onStop();
	}

	/**
	 * onPause writes 1 and onResume writes 3, so the context's showing-activity value follows
	 * whether this screen is in front.
	 */
	@Override
	protected void onPause() {
		CommonTools.Log(3, "--> MobileAuthActivity.onPause");
		MobileAuthContext.GetMobileAuthContext().setShowingActivity(
				1);
		super.onPause();
	}

	@Override
	protected void onResume() {
		CommonTools
				.Log(3, "--> MobileAuthActivity.onResume");
		MobileAuthContext.GetMobileAuthContext().setShowingActivity(
				3);

		super.onResume();
	}

	/**
	 * Does nothing while mUserListAdapter is null. When the context accepts the user switch, both
	 * text views are cleared so no result from the previous user remains.
	 */
	public void onItemSelected(int _position) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.onItemSelected");

		if (mUserListAdapter != null) {
			StoredUser user = mUserListAdapter.getItem(_position);
			if (user != null) {
				if (mMobileAuthContext.SwitchUserID(user.mUserID)) {
					mTextMessage.setText("");
					mTextResult.setText("");
				}
			}
		}
	}

	/**
	 * Stores the current message and result text under the DISPLAYED_ keys so onCreate can put
	 * them back after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
		if (mTextMessage != null)
			savedInstanceState.putString(MobileAuthActivity.DISPLAYED_MESSAGE,
					mTextMessage.getText().toString());
		if (mTextResult != null)
			savedInstanceState.putString(MobileAuthActivity.DISPLAYED_RESULT,
					mTextResult.getText().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.onCreateOptionsMenu");

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes through onBackPressed, so the same refresh and isUpdating rules apply; every item is
	 * also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			onBackPressed();
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * If enrolled is 1 or 2, clears the stored result and refreshes the applications list with
	 * true or false. It leaves only when isUpdating is false, and also refreshes when enrollment
	 * data exists but enrolled is still 0.
	 */
	@Override
	public void onBackPressed() {
		CommonTools.Log(3,
				"--> MobileAuthActivity.onBackPressed");
		if (enrolled.mInteger == 1) {
			mMobileAuthContext.setStrResult("");
			ApplicationsListActivity.s_app_list_activity.refreshDisplay(true);
		} else
		if (enrolled.mInteger == 2) {
			mMobileAuthContext.setStrResult("");
			ApplicationsListActivity.s_app_list_activity.refreshDisplay(false);
		}
		if (!isUpdating) {
			MobileAuthContext.GetMobileAuthContext().setShowingActivity(
					1);
			if (mXmlEnrollApData != null && enrolled.mInteger == 0)
				ApplicationsListActivity.s_app_list_activity
						.refreshDisplay(true);

			super.onBackPressed();
		}
	}

	/**
	 * Re-runs the camera check with bAskUser false, so a refusal leads to the rationale or the
	 * denial dialog instead of another direct request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		PermissionResponse response = new PermissionResponse(requestCode, permissions, grantResults);

		if (response.getRequestCode() == PERMISSION_REQUEST_SCAN) {
			if (response.isUses(Manifest.permission.CAMERA)) {
				checkPermissionAndScan(false);
			}
		}
	}

	/**
	 * Decides between requesting the camera permission, explaining it, scanning, or giving up.
	 * Trace: the first call (true, no permission, no flag) requests it. After a refusal, the
	 * callback (false) shows the rationale if the system allows. OK on the rationale requests
	 * again and sets the flag. If it is still refused, the flag makes the next pass show the
	 * denial dialog.
	 */
	void checkPermissionAndScan(boolean bAskUser) {
		final String prefValue = Boolean.TRUE.toString();
		boolean bShowRationale = false, bRequestPermission = false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is stored as the string "true"; any other stored value, or none, counts as not
		// shown.
		final String storedValue = prefs.getString("haveShownCameraRationale", null);
		final boolean bHaveShownRationale = prefValue.equals(storedValue);
		final boolean bHavePermission = PermissionManager.isHavePermission(this, Manifest.permission.CAMERA);

		if (!bHavePermission && !bHaveShownRationale) {
			if (bAskUser) {
				bRequestPermission = true;
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				bShowRationale = true;
			}
		} else if (bHavePermission && bHaveShownRationale) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("haveShownCameraRationale");
			editor.apply();
		}

		if (bRequestPermission) {
			PermissionManager.requestPermission(this, Manifest.permission.CAMERA, PERMISSION_REQUEST_SCAN);
		} else if (bShowRationale) {
			// No permission: explain why the camera is needed.
			String strTitle = getString(R.string.camera_perm_rationale_title);
			// Fallback text used if a resource lookup returns null.
			if (null == strTitle) strTitle = "'Access camera' permission";

			String strRationale = getString(R.string.camera_perm_rationale_request);
			if (null == strRationale) strRationale = "You have not given QRentry permission to access the camera.\n\nSome operations will not be possible.";

			String strOK = getString(R.string.alert_dialog_ok);
			if (null == strOK) strOK = "OK";

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(strTitle);
			alert.setCancelable(false);
			alert.setMessage(strRationale);
			alert.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The request is made before the flag is written, so this call still takes the
					// request branch; the stored flag only affects later passes.
					checkPermissionAndScan(true);

					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("haveShownCameraRationale", prefValue);
					editor.apply();
				}
			});
			alert.show();
		} else if (bHavePermission) {
			// Permission granted
			scan();
		} else {
			// The denial path clears the flag, so a later visit begins with a fresh request.
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove("haveShownCameraRationale");
			editor.apply();

			String strTitle = getString(R.string.camera_perm_denied_title);
			if (null == strTitle) strTitle = "Cannot scan";

			String strMessage = getString(R.string.camera_perm_denied_message);
			if (null == strMessage) strMessage = "QRentry does not have permission to access the camera.";

			String strOK = getString(R.string.alert_dialog_ok);
			if (null == strOK) strOK = "OK";
			// Permission denied: tell the user, then leave
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(strTitle);
			alert.setCancelable(false);
			alert.setMessage(strMessage);
			alert.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
					// Calls the base class's onBackPressed directly, skipping this class's
					// override and its isUpdating and refresh handling.
					MobileAuthActivity.super.onBackPressed();
				}
			});
			alert.show();
		}
	}

	/**
	 * Starts the scanner activity for ACTIVITY_RESULT_SCAN; the pending-scan log only reports
	 * index and count for multi-part scans.
	 */
	protected void scan() {
		CommonTools.Log(3, "--> MobileAuthActivity.scan ");

		if (mMobileAuthContext.getPendingScan() != null)
			CommonTools.Log(4,
					"scan with index: "
							+ mMobileAuthContext.getPendingScan()
							.mIndex
							+ " and count: "
							+ mMobileAuthContext.getPendingScan()
									.mCount);

		try {
			CommonTools.Log(3,
					"Barcode Scanner not found - trying internal version");

			mWaitForScanResult = true;
			Intent intent = new Intent(
					"com.google.zxing.client.android.QRENTRY");
			// The extras request QR-only mode, no history, a 1 ms result display and a 10000 by
			// 10000 frame, plus the prompt text.
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			intent.putExtra("SAVE_HISTORY", false);
			intent.putExtra("RESULT_DISPLAY_DURATION_MS", (long) 1);
			intent.putExtra("WIDTH", 10000);
			intent.putExtra("HEIGHT", 10000);
			intent.putExtra("PROMPT_MESSAGE", getResources().getString(
					R.string.msg_barcodescanner_scan));

			startActivityForResult(intent, ACTIVITY_RESULT_SCAN);
		} catch (ActivityNotFoundException e) {
			CommonTools
					.Log(4,
							"Barcode Scanner not found - Internal version not working");
			gNeedBarcodeScanner = true;
		}
	}

	/**
	 * Dispatches on the request code. Scan results may pass through the device-credential check,
	 * password results replay handleScan, key and AP management clear the screen, add-user results
	 * go to handleNewCreds, and the credential screen's result releases or discards the stashed
	 * scan.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		CommonTools.Log(3, "--> MobileAuthActivity.onActivityResult");
		CommonTools.Log(3,
				"onActivityResult - requestCode: " + requestCode
						+ " -  resultCode " + resultCode);
		mWaitForScanResult = false;
		// Clears the launch-scan request for every result so that a later onCreate does not start
		// another automatic scan.
		mMobileAuthContext.setLaunchScan(false);

		if (requestCode == ACTIVITY_RESULT_SCAN) {
			if (resultCode == RESULT_OK) {
				int protectionRequired = 0;
				if (MobileAuthContext.GetMobileAuthContext() != null) {
					protectionRequired = ProtectionChecker
							.getProtectionRequired(
									MobileAuthContext.GetMobileAuthContext(),
									2);
				}

				// When protection is required, a phone with a secured lock screen must confirm its
				// credential, and an unsecured one gets a warning.
				if (protectionRequired == 1) {
					boolean bScreenLocked = CommonTools
							.isDeviceScreenLocked(MobileAuthContext
									.GetMobileAuthContext().getAppContext().mContext);
					if (bScreenLocked) {
						KeyguardManager km = (KeyguardManager) this
								.getSystemService(Activity.KEYGUARD_SERVICE);
						Intent i = null;
						// createConfirmDeviceCredentialIntent needs API level 21; below that, or
						// without a KeyguardManager, i stays null and this branch takes no further
						// action with the scan.
						if (Build.VERSION.SDK_INT >= 21) {
							if (km != null) {
								/*
								 * asks the user for the device password/PIN
								 */
								i = km
										.createConfirmDeviceCredentialIntent(
												"Password required",
												"please authenticate");
							}
						}

						// The scan content is stashed in preferences before the device credential
						// screen starts. It is restored in the
						// CREDENTIALS_RESULT_PROTECTIONCHECKER branch. Inside the grace delay the
						// scan is handled at once.
						if (i != null) {
							// Outside the grace delay the user must authenticate first, so the
							// scan text is stashed; inside it the scan is handled at once.
							if (ProtectionChecker.isDelaiGraceElapsed_PhoneAuth()) {
								CommonTools.Log(4,
										"RESULT_OK");
								// keep the scan result until the user has authenticated
								String contents = intent
										.getStringExtra("SCAN_RESULT");
								// The preferences file name and the "value" key must match the
								// restore code in the CREDENTIALS_RESULT_PROTECTIONCHECKER branch.
								String apNAme = "authenticatingPhoneScanContent";
								final SharedPreferences.Editor editor = this
										.getSharedPreferences(apNAme, 0).edit();
								editor.putString("value", contents);
								editor.apply();

								this.startActivityForResult(i,
										CREDENTIALS_RESULT_PROTECTIONCHECKER);
							} else {
								handleScan(intent.getStringExtra("SCAN_RESULT"));
							}
						}

					} else {
						// Without a secured lock screen, a warning names the current user and
						// offers to open the system settings.
						AlertDialog.Builder dlgWarning = new AlertDialog.Builder(
								this);
						String msgWarning = String.format(
								getString(R.string.msg_device_unsecure),
								MobileAuthContext.GetMobileAuthContext()
										.GetUserName());

						dlgWarning.setMessage(msgWarning);
						dlgWarning.setTitle(R.string.msg_alert_error);

						dlgWarning.setPositiveButton(
								getString(R.string.alert_set_protection),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										MobileAuthContext
												.GetMobileAuthContext()
												.setLaunchScan(false);
										// Starts a new instance of this screen before the settings
										// screen, then finishes this one, so leaving settings
										// lands on a fresh scan screen.
										MobileAuthActivity.this
												.startActivity(new Intent(
														MobileAuthActivity.this,
														MobileAuthActivity.this
																.getClass()));
										MobileAuthActivity.this
												.startActivity(new Intent(
														Settings.ACTION_SETTINGS));
										MobileAuthActivity.this.finish();
									}
								});
						dlgWarning.setNegativeButton(
								R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();

									}
								});

						AlertDialog alertProtection = dlgWarning.create();
						alertProtection.show();
						// Cancelling the dialog finishes the activity, while the negative button
						// only dismisses it and leaves the screen open.
						alertProtection.setCancelable(true);
						alertProtection
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										MobileAuthActivity.this.finish();
									}
								});
					}
				} else {
					CommonTools.Log(4, "RESULT_OK");
					// handle scan result
					String contents = intent.getStringExtra("SCAN_RESULT");
					handleScan(contents);
				}
			} else if (resultCode == RESULT_CANCELED) {
				CommonTools.Log(4, "RESULT_CANCELED");
				// A cancelled scan always finishes the activity; the cancelled message is skipped
				// when the scanner could not be found.
				if (!gNeedBarcodeScanner) {
					mTextMessage.setText(getResources().getString(
							R.string.msg_operation_cancelled));
				}

				mMobileAuthContext.setNeedBarcodeScanner(gNeedBarcodeScanner);
				mTextResult.setText("");
				finish();
			}
		} else if (requestCode == ACTIVITY_RESULT_PASSWORD) {
			mTextResult.setText("");
			// Dialog types 0 and 1 both replay handleScan with the text "dummy" and return; any
			// other type falls through with nothing more done.
			if (intent != null && resultCode == RESULT_OK) {
				int type = intent.getIntExtra(
						"PWD_DLG_TYPE",
						0);
				switch (type) {
				case 0:
					handleScan("dummy");
					return;
				case 1:
					handleScan("dummy");
					return;
				}
			} else
				switch (resultCode) {
				case RESULT_CANCELED:
					mTextMessage.setText(getResources().getString(
							R.string.msg_password_cancel));
					finish();
					break;
				case 2:
					mTextMessage.setText(getResources().getString(
							R.string.error_internal));
					break;
				case 3:
					mTextMessage.setText(getResources().getString(
							R.string.error_uncompatible_device));
					break;
				case 4:
					mTextMessage.setText(getResources().getString(
							R.string.error_io));
					break;
				default:
					mTextMessage.setText(getResources().getString(
							R.string.error_internal)
							+ "(unhandled resultcode)");
					break;
				}
		} else if (requestCode == ACTIVITY_RESULT_MANAGEKEYS) {
			// Only result codes 2 and 3 from key management reset the display; other codes leave
			// it as it is.
			if ((resultCode == 2)
					|| (resultCode == 3)) {
				// reset display
				mTextMessage.setText("");
				mTextResult.setText("");

			}
		} else if (requestCode == ACTIVITY_RESULT_MANAGEAPS) {
			// go back an initial screen
			mTextMessage.setText("");
			mTextResult.setText("");

		} else if (requestCode == ACTIVITY_RESULT_ADDUSER) {
			// go back an initial screen
			mTextMessage.setText("");
			mTextResult.setText("");
			mTextResult.setText("");
			// The result code and data are passed unchanged to handleNewCreds, which reports
			// cancel or errors itself.
			handleNewCreds(resultCode, intent);
		} else if (requestCode == CREDENTIALS_RESULT_PROTECTIONCHECKER) {
			if (resultCode == RESULT_OK) {
				// Records the time of a good device authentication before the stashed scan is
				// handled.
				MobileAuthContext
						.GetMobileAuthContext()
						.getSettingsSaved()
						.setLastGoodPhoneAuth(
								System.currentTimeMillis());
				// restore the scan content
				String apNAme = "authenticatingPhoneScanContent";
				final SharedPreferences prefs = this.getSharedPreferences(apNAme, 0);
				// Falls back to "dummy" when nothing was stashed. After handling, the value is
				// overwritten with "dummy" so a later credential result does not replay the same
				// scan.
				String contents = prefs.getString("value", "dummy");
				handleScan(contents);

				final SharedPreferences.Editor editor1 = prefs.edit();
				editor1.putString("value", "dummy");
				editor1.apply();
			} else {
				// A failed or cancelled device authentication moves the task back and ends the
				// process.
				this.moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		}

	}

	/**
	 * Restarts the protection checker, then passes the text views and the enrolled holder so the
	 * context can write its output and enrollment state.
	 */
	private void handleScan(String _scan) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.handleScan");
		mMobileAuthContext.getProtectionChecker().onStart(this);
		mMobileAuthContext.handleScan(_scan, mTextMessage, mTextResult,
				this.enrolled, this, false);
	}

	/**
	 * Only dialog type 1 is handled. If a credential for that login already exists, the user
	 * confirms the overwrite in a dialog; otherwise a new credential is made with a random UUID.
	 * Either way, storeCredAndSwitchUser saves it and makes it current.
	 */
	public void handleNewCreds(int resultCode, Intent intent) {
		CommonTools.Log(3,
				"--> MobileAuthActivity.handleNewCreds");
		if (intent == null || resultCode != RESULT_OK) {
			switch (resultCode) {
			case RESULT_CANCELED:
				mTextMessage.setText(getResources().getString(
						R.string.msg_operation_cancelled));
				break;
			default:
				mTextMessage.setText(getResources().getString(
						R.string.error_internal)
						+ "(unhandled resultcode: " + resultCode + ")");
				break;
			}
		} else {
			int type = intent.getIntExtra(
					"PWD_DLG_TYPE",
					0);

			switch (type) {
			case 1:
				final String szCredLogin = intent.getStringExtra("LOGIN");
				final String szCredPwd = intent.getStringExtra("PWD");
				String szUserPrettyName = szCredLogin;

				String szText = "enrolled: " + szCredLogin;

				mTextMessage.setText(szText);
				IStorage storage = mMobileAuthContext.getStorage();
				StoredUser storedUsersBefore[] = mMobileAuthContext
						.getStorage().enumerateUsers();

				StoredCred storedCred = storage.getCredFromLogin(szCredLogin);
				String szUserID;
				if (storedCred != null) {
					szUserID = storedCred.getmCredID();
					// Final copies let the dialog's listener update and store the existing
					// credential after this method has returned.
					final StoredCred existingCred = storedCred;
					final String szExistingUserID = szUserID;

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.msg_usercred_override)
							.setCancelable(false)
							.setPositiveButton(R.string.alert_dialog_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Both buttons show the alert_dialog_yes text as a
											// toast; only the positive one stores the credential.
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getText(
																	R.string.alert_dialog_yes),
													Toast.LENGTH_SHORT).show();
											existingCred.setPassword(szCredPwd);
											existingCred.setLogin(szCredLogin);
											storeCredAndSwitchUser(existingCred, szExistingUserID, szCredLogin);
										}
									})
							.setNegativeButton(R.string.alert_dialog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getText(
																	R.string.alert_dialog_yes),
													Toast.LENGTH_SHORT).show();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					// Returns from the switch here, so for an existing login the store and the
					// preferred-AP step run only if the user picks yes, and the preferred-AP step
					// never runs.
					break;
				} else {
					// A new credential uses the same UUID as both of its IDs, and szUserID then
					// names the user being switched to.
					szUserID = UUID.randomUUID().toString();
					storedCred = new StoredCred(szUserID, szUserID, szCredLogin,
							szCredPwd, 0, new Date(),
							storage.getCredFilenamePrefix(),
							mMobileAuthContext.getAppContext());
				}

				StoredUser storedUsers[] = mMobileAuthContext.getStorage()
						.enumerateUsers();
				// if there was no user before and now there is one, set the
				// only ap as preferred
				if ((storedUsersBefore == null
						|| (storedUsersBefore.length == 0))
						&& (storedUsers != null) && (storedUsers.length == 1)) {
					StoredAP[] storedAP = mMobileAuthContext.getStorage()
							.enumerateAPs();
					if ((storedAP != null) && (storedAP.length == 1)) {
						mMobileAuthContext
								.getStorage()
								.setPreferredAP(storedUsers[0].mUserID,
										storedAP[0].getmComputerID());
					}
				}
				storeCredAndSwitchUser(storedCred, szUserID, szUserPrettyName);
				break;
			default:

				mTextMessage.setText("unhandled activity type: " + type);
				break;
			}
		}
	}

	/**
	 * Stores the credential under its user, names the user, and makes it the current one.
	 */
	private void storeCredAndSwitchUser(StoredCred storedCred, String szUserID, String szUserPrettyName) {
		IStorage storage = mMobileAuthContext.getStorage();
		try {
			storage.storeUserWithCredentials(storedCred);
			storage.SetUserIDToPrettyName(szUserID, szUserPrettyName);
		} catch (GenericErrorException e1) {
			e1.printStackTrace();
		} catch (InternalErrorException e) {
			e.printStackTrace();
		} catch (DeviceUncompatibilityException e) {
			e.printStackTrace();
		} catch (PasswordCanceledException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mMobileAuthContext.SwitchUserID(szUserID);
	}

	/**
	 * Runs through EnrollAPActivity's handler once addUser has finished. It switches to the
	 * enrolled user and shows success, and leaves the screen if SettingsActivity reports that sync
	 * is done.
	 */
	protected static void enrollApThreadDone() {
		CommonTools.Log(3, "enrollApThreadDone");
		isUpdating = false;
		
		MobileAuthContext.GetMobileAuthContext().SwitchUserID(mXmlEnrollApData.getUserId());
		
		s_activity_maa.mTextMessage.setText(s_activity_maa
				.getString(R.string.msg_operation_successful));
		if (SettingsActivity.mSyncDone)
			s_activity_maa.onBackPressed();

		CommonTools.Log(3, "enrollApThreadDone");

	}

	/**
	 * Saves the enrollment data and runs addUser at once; any exception from it shows the
	 * cancelled message on the live instance.
	 */
	public static void setEnrollApData(XmlEnrollApData xmlEnrollApData) {
		mXmlEnrollApData = xmlEnrollApData;
		try {
			addUser();
		} catch (Exception e) {
			e.printStackTrace();
			s_activity_maa.mTextMessage.setText(s_activity_maa
					.getString(R.string.msg_operation_cancelled));
		}

	}

	/**
	 * Converts the operation's RSA private key into the stored key format, checks that it parses,
	 * stores it for the user, then switches to that user, saves the server and resets protection
	 * settings before signalling completion.
	 */
	public static void addUser() throws InternalErrorException,
			InvalidCodeException, IOException, StorageCryptoException,
			UnsecureDeviceException, DeviceUncompatibilityException,
			PasswordCanceledException, MustSetPasswordException,
			GenericErrorException, NotEnrolledException {
			CommonTools.Log(3,
					"performOperation: addUser-enrollFromOtherAP");
			MobileAuthContext mobileAuthContext = MobileAuthContext
					.GetMobileAuthContext();
			Storage_File storageFile = (Storage_File) mobileAuthContext
					.getStorage();

			// ///////////////////////////////////////////////////////////////////////////////
			// Process User
			// ///////////////////////////////////////////////////////////////////////////////
			String userID = mXmlEnrollApData.getUserId();
			String mobileVirtualId = mXmlEnrollApData.getMobileVirtualId();
			String keyId = mXmlEnrollApData.getCertificateSerialNumber();
			RSAPrivateKeySpec privateKeySpec = null;
			try {
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				privateKeySpec = keyFactory.getKeySpec(
						mOperation.getUserKeyPair().getPrivate(),
						RSAPrivateKeySpec.class);
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (InvalidKeySpecException e2) {
				e2.printStackTrace();
			}
			// drop the leading byte of the modulus
			byte[] privateModulus = privateKeySpec.getModulus().toByteArray();
			byte[] privateModulusUnsigned = new byte[privateModulus.length - 1];
			for (int i = 0; i < privateModulus.length - 1; ++i) {
				privateModulusUnsigned[i] = privateModulus[i + 1];
			}

			byte[] privateExponentFullBytes = privateKeySpec
					.getPrivateExponent().toByteArray();

			// trim to max len expected
			int maxLen = mOperation.KEY_SIZE / 8;
			if (privateExponentFullBytes.length > maxLen) {
				byte[] pExponent = new byte[maxLen];
				System.arraycopy(privateExponentFullBytes,
						privateExponentFullBytes.length - maxLen, pExponent, 0,
						maxLen);
				privateExponentFullBytes = pExponent;
			}
			// The 2 bytes hold the WORD key size written first, followed by the blob lengths of
			// the modulus and the exponent.
			int lenBlob = 2 + Blob
					.getBlobLengthForBlob(privateModulusUnsigned)
					+ Blob.getBlobLengthForBlob(privateExponentFullBytes);

			Blob bKeyData = new Blob(lenBlob);
			try {
				// key size in bytes
				bKeyData.writeWORD(maxLen);
				// write modulus
				bKeyData.writeBytes(privateModulusUnsigned);
				// write exponent
				bKeyData.writeBytes(privateExponentFullBytes);
			} catch (BlobException e) {
				e.printStackTrace();
			}

			StoredKey s_key;
			try {
				// Blob or version errors while building the stored key are reported as
				// DeviceUncompatibilityException.
				s_key = new StoredKey(
						keyId,
						userID,
						1,
						2,
						bKeyData.getBytes(),
						new Date(), 
						storageFile.getKeyFilenamePrefix(),
						mobileAuthContext.getAppContext()
						);

			} catch (BlobException e) {
				throw new DeviceUncompatibilityException();
			} catch (UnsupportedVersionException e) {
				throw new DeviceUncompatibilityException();
			}
			byte[] pData = s_key.getKeyData();
			try {
				// Parses the stored key data once so that a malformed key is rejected before
				// anything is written to storage.
				new CommonPrivateKey(pData);
			} catch (BlobException e) {
				throw new InvalidCodeException("Invalid private key");
			}

			// ///////////////////////////////////////////////////////////////////////////////
			// Process Key
			// ///////////////////////////////////////////////////////////////////////////////
			try {
				// The user's pretty name is set to the user ID itself, and a device ID is mapped
				// only when the virtual ID is non-empty.
				storageFile.SetUserIDToPrettyName(userID, userID);

				if (mobileVirtualId != null && mobileVirtualId.length() > 0) {
					storageFile.SetUserIDToDeviceID(userID, mobileVirtualId);
				}
				try {
					StoredKey keyPerso[] = storageFile.enumerateKeys(userID,
							1, false);
					// If the user's first key of kind 1 has a different ID from the new key, every
					// key file listed for the user with 0 is deleted before the new key is stored.
					if (keyPerso.length > 0) {
						if (!keyPerso[0].mKeyID.equalsIgnoreCase(s_key.mKeyID)) {
							StoredKey keysUserID[] = storageFile.enumerateKeys(
									userID, 0, false);
							for (int i = 0; i < keysUserID.length; ++i) {
								storageFile.deleteUserFile(userID,
										keysUserID[i].mStorageLabel);
							}
						}
					}
				} catch (UnreadableDeviceDataException e) {
					e.printStackTrace();
				}

				storageFile.storeKey(s_key);
			} catch (IOException e) {
				throw new IOException();
			} catch (CryptoException e) {
				throw new StorageCryptoException();
			}

			// ///////////////////////////////////////////////////////////////////////////////
			// Process AP
			// ///////////////////////////////////////////////////////////////////////////////

			// Update User ID
			CommonTools.Log(3, "     SwitchUserID");
			String newUserID = mXmlEnrollApData.getUserId();
			mobileAuthContext.SwitchUserID(newUserID);

			mobileAuthContext.setStrResult("");
					
			if (mobileAuthContext.getSettingsSaved().putServerInList(
					mOperation.getComputerIP())) {
				CommonTools.Log(4,
						"Save servers list ok");
			} else {
				CommonTools.Log(6,
						"Save servers list error");
			}
			// Protection settings for the new user are all set to 0, and remote control is turned
			// off.
			mobileAuthContext.getSettingsSaved().setApplicationProtection(
					0, newUserID);
			mobileAuthContext.getSettingsSaved().setAuthProtection(
					0, newUserID);
			mobileAuthContext.getSettingsSaved().setAdminProtection(
					0, newUserID);
			mobileAuthContext.getSettingsSaved().setESSOProtection(
					0, newUserID);
			mobileAuthContext.getSettingsSaved().setRemoteControlAllowed(false);

			// Completion is posted to EnrollAPActivity's handler, so enrollApThreadDone runs on
			// that handler's thread.
			EnrollAPActivity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					MobileAuthActivity.enrollApThreadDone();
				}
			});
	}

	/**
	 * Writes the static mOperation through the instance, so the value is shared by every instance
	 * and read by the static addUser.
	 */
	public void setOperation(Operation_EnrollFromAP result) {
		this.mOperation = result;

	}

	/**
	 * Clears the screen and both instance and static enrollment state. enrolled is replaced by a
	 * new holder, so later handleScan calls get the fresh object.
	 */
	public void resetInterface() {
		this.isUpdating=false;
		this.mTextMessage.setText("");
		this.mTextResult.setText("");

		this.gNeedBarcodeScanner = false;
		this.enrolled = new CommonInteger(0);
		this.mUserListAdapter = null;

		this.mXmlEnrollApData = null;
		if (MobileAuthActivity.dialog != null && MobileAuthActivity.dialog.isShowing())
			MobileAuthActivity.dialog.dismiss();
		MobileAuthActivity.dialog=null;
		MobileAuthActivity.mOperation=null;
		MobileAuthActivity.isUpdating=false;
	}
}
