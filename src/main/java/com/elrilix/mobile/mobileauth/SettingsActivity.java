/*
 * Runs the settings screen and, through static members, the SOAP synchronisation that other
 * screens call. The two tabs load their controls from the saved settings before attaching
 * listeners. Each listener writes through a setter and, when that setter returns true, raises
 * settingsChanged and shows a toast; onBackPressed later uses settingsChanged to refresh the
 * application list. Other screens call updateConfigurationAction, which builds an XML request for
 * a request id and hands it to askSoapServer. askSoapServer posts it over HTTPS, unwraps the reply
 * and dispatches on the request id. On an SSL failure it asks the user through
 * askUnverifiedSSLPeer, which reruns the request in RelaunchSyncTask with forceSSL set; on an I/O
 * failure it moves to the next server in the saved list. The static fields mSyncDone, mTrustSSL,
 * mLastServerName, mLastTrust and dialog are shared by all of these paths.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity also owns the static sync helpers, so callers reach them without an instance. Only
 * the interface and "other" tabs hold UI state here; everything after getMarginFormatted is static
 * and takes the calling Activity as ctx.
 */
@SuppressLint("DefaultLocale")
public class SettingsActivity extends ActionBarActivity {

	/**
	 * Set in onCreate and used as the Context for toasts, intents and string lookups from
	 * listeners. It keeps pointing at the most recently created instance.
	 */
	public static SettingsActivity s_settings_screen_activity = null;

	/**
	 * Public flag that every askSoapServer call sets to true on entry. It is cleared again on SSL,
	 * I/O and generic failures, on one particular server result code, and by the Cancel button of
	 * the connectivity dialogs.
	 */
	public static boolean mSyncDone = false;
	/**
	 * Set when the user accepts the certificate prompt shown on the notes screen. While it is
	 * true, an SSLException raised for a NotesListActivity context does not prompt again.
	 * updateConfigurationAction clears it when resetTrustSslForNotes is passed.
	 */
	public static boolean mTrustSSL = false;
	/**
	 * Server name of the last request sent with forceSSL; paired with mLastTrust to keep the
	 * certificate prompt from repeating for the same server.
	 */
	private static String mLastServerName = "";
	/**
	 * Time in milliseconds of the last forceSSL attempt. An SSLException for the same server less
	 * than 10000 ms later does not prompt.
	 */
	private static long mLastTrust = 0;

	/**
	 * Request code passed to startActivityForResult by openAutofillAndroidSettings and matched in
	 * onActivityResult.
	 */
	private static final int AUTOFILL_SETTINGS_REQUEST = 53;

	/**
	 * Captured once in onCreate. An empty value blocks the show-keys button with the not-enrolled
	 * toast.
	 */
	private String mUserID = "";
	/**
	 * Raised only when a setter reports a stored change. onBackPressed reads it to decide whether
	 * the application list must be redrawn.
	 */
	private boolean settingsChanged = false;

	private ToggleButton tbSSLCertificate = null;
	private RadioButton rbAppearanceAppName = null;
	private RadioButton rbAppearanceRank = null;
	private ToggleButton tbAppName = null;
	private ToggleButton tbBorder = null;
	private SeekBar sbLinesMargin = null;
	private TextView tvLinesMarginValue = null;
	private Button btnGenerateLogFile = null;
	private TextView tvLogGeneratedMessage = null;
	private Button btnGoToAccessibilitySettings = null;

	private LinearLayout llExpandChangePin = null;
	private Button btnExpandChangePin = null;
	private LinearLayout llChangePin = null;
	private EditText etCurrentPin = null;
	private EditText etNewPin = null;
	private EditText etConfirmPin = null;
	private Button btnChangePin = null;

	private LinearLayout llServerConfiguration = null;
	private Button btnServerConfiguration = null;
	private EditText etAddServer = null;
	private ImageButton ibAddServer = null;

	private Button btnShowAudit = null;
	private Button btnShowKeys = null;
	private OrientationEventListener mOrientationListener;

	/**
	 * Index of the selected tab. The tab listener keeps it current and onConfigurationChanged
	 * re-selects it.
	 */
	private int mCurrentTab = 0;

	private LinearLayout llAutofill = null;

	/**
	 * Builds the screen in order: layout first, so that findViewById works in the init methods;
	 * then showing-activity code 3, which marks settings as the visible screen; then the tabs and
	 * their controls; then the action bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		MobileAuthContext.GetMobileAuthContext().setShowingActivity(3);
		s_settings_screen_activity = this;

		// Below API 29 a reflection write forces ViewConfiguration's permanent-menu-key flag to
		// false, so the overflow button is drawn. Any reflection failure is only printed and the
		// screen continues.
		if(android.os.Build.VERSION.SDK_INT < 29){// Show the overflow menu button even if the device has a menu key
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = null;
			try {
				menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// The TabHost must be set up before the tab contents are populated, because setup() builds
		// the tab widget that the content views hang from.
		initTabHost();

		initTabInterface();
		initTabOthers();

		// The subtitle and mUserID come from the context at creation time, so later changes to the
		// user show only after the activity is recreated.
		mActionBarHelper.setSubtitle(MobileAuthContext.GetMobileAuthContext().GetUserName());
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
		mUserID = MobileAuthContext.GetMobileAuthContext().GetUserID();
		// Keeps the soft keyboard closed when the screen opens, even though the PIN and server
		// fields can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Adds two tabs, tag1 over R.id.tab1 and tag2 over R.id.tab2, and starts on tab 0.
	 */
	private void initTabHost() {
		final TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
		// setup() is required because the TabHost comes from findViewById rather than from a
		// TabActivity; addTab would fail without it.
		tabs.setup();

		TabHost.TabSpec spec = tabs.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getString(R.string.settings_interface));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getString(R.string.settings_other));
		tabs.addTab(spec);

		tabs.setCurrentTab(0);
		mCurrentTab = 0;

		// Every tab switch copies the TabHost's current index into mCurrentTab, so a configuration
		// change can restore it.
		tabs.setOnTabChangedListener(new OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				CommonTools.Log(Log.ERROR, "==> Current tab changed. Before: " + mCurrentTab);
				mCurrentTab = tabs.getCurrentTab();
				CommonTools.Log(Log.ERROR, "==> Current tab changed. After: " + mCurrentTab);
			}
		});
	}

	/**
	 * Copies the saved appearance values into the controls before any listener is attached.
	 * Because of this order, the initial setChecked and setProgress calls do not write anything
	 * back or show a toast.
	 */
	private void initTabInterface() {
		rbAppearanceAppName = (RadioButton)findViewById(R.id.rbAppearanceAppName);
		rbAppearanceRank = (RadioButton)findViewById(R.id.rbAppearanceRank);
		tbAppName = (ToggleButton)findViewById(R.id.tbAppName);
		tbBorder = (ToggleButton)findViewById(R.id.tbBorder);
		sbLinesMargin = (SeekBar)findViewById(R.id.sbLinesMargin);
		// The margin range is 0 to 50 pixels; the saved margin is applied as progress and echoed
		// in the label with a "px" suffix.
		sbLinesMargin.setMax(50);
		tvLinesMarginValue = (TextView) findViewById(R.id.tvLinesMarginValue);

		// A saved list mode of 0 selects the rank button; any other value selects the app-name
		// button.
		if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getApplicationList() == 0){
			rbAppearanceAppName.setChecked(false);
			rbAppearanceRank.setChecked(true);
		} else {
			rbAppearanceAppName.setChecked(true);
			rbAppearanceRank.setChecked(false);
		}

		tbAppName.setChecked(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().isShowAppName());
		tbBorder.setChecked(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().isShowAppBorder());
		sbLinesMargin.setProgress(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getCellsMargin());
		tvLinesMarginValue.setText(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getCellsMargin()+"px");

		// Only the app-name button carries a listener: checking it stores 1 and unchecking it
		// stores 0. Selecting the rank button saves 0 only if that unchecks the app-name button.
		rbAppearanceAppName.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setApplicationList(1)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setApplicationList(0)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The same pattern as the list mode: the toggle writes its boolean, and the toast and
		// settingsChanged follow only a true return from the setter.
		tbAppName.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setShowAppName(true)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setShowAppName(false)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		tbBorder.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setShowAppBorder(true)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setShowAppBorder(false)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The label follows the thumb on every progress change, but the value is saved only when
		// the touch ends. For example, dragging from 10 to 25 updates the label at each step and
		// saves 25 once on release; releasing back on 10 saves nothing.
		sbLinesMargin.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			// Compares with the stored margin first, so a release at the unchanged value neither
			// writes nor toasts.
			public void onStopTrackingTouch(SeekBar seekBar){
				int margin = sbLinesMargin.getProgress();
				if(margin != MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getCellsMargin()){
					tvLinesMarginValue.setText(margin+"px");
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setCellsMargin(margin)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvLinesMarginValue.setText(progress+"px");
			}
		});
	}

	/**
	 * The server configuration is built first; the autofill section is set up only on API 26 and
	 * above, where AutofillManager exists.
	 */
	private void initTabOthers() {
		initUpdateConfig();
		initAuditButton();
		initShowKeysButton();
		initChangePassword();
		initGenerateLogFile();
		initGoToAccessibilitySettings();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			initAutofillConf();
		}
	}

	/**
	 * Opens the system accessibility settings so the user can enable the app's accessibility
	 * service from there.
	 */
	private void initGoToAccessibilitySettings() {
		btnGoToAccessibilitySettings = (Button)findViewById(R.id.btnGoToAccessibilitySettings);
		btnGoToAccessibilitySettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
				// application context rather than from this activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(i);
			}
		});
	}

	/**
	 * The result label starts empty and hidden; displayGeneratedMessage fills it and makes it
	 * visible after a log attempt.
	 */
	private void initGenerateLogFile() {
		btnGenerateLogFile = (Button)findViewById(R.id.btnGenerateLogFile);
		btnGenerateLogFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				generateLogFile();
			}
		});
		tvLogGeneratedMessage = (TextView)findViewById(R.id.tvLogGeneratedMessage);
		tvLogGeneratedMessage.setText("");
		tvLogGeneratedMessage.setVisibility(View.GONE);
	}

	/**
	 * Writes the current log buffer to a timestamped text file, but only when saving log files is
	 * enabled; otherwise it only reports that no file was generated.
	 */
	@SuppressLint("NewApi")
	protected void generateLogFile() {
		if(!MobileAuthContext.GetMobileAuthContext().getSettingsSaved().ismSaveLogFiles()){
			displayGeneratedMessage(String.format(s_settings_screen_activity.getString(R.string.settings_log_file_not_generated)));
		} else {
			StringBuilder log = new StringBuilder();
			String dirName = "Logs";
			try {
				// The -d option makes logcat dump the buffer and exit, so the read loop below ends
				// at end of stream; -v time prefixes each line with its time.
				Process process = Runtime.getRuntime().exec("logcat -d -v time QRentry");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				// Each line is preceded by a newline, so the written text begins with an empty
				// line.
				while ((line = bufferedReader.readLine()) != null) {
					log.append("\n");
					log.append(line);
				}
				String logString = new String(log.toString());
				// Files go to a Logs folder under the app's external files directory, which mkdirs
				// creates on first use.
				File dir = new File(s_settings_screen_activity.getExternalFilesDir(null),dirName);
				dir.mkdirs();
				dirName = dir.getAbsolutePath();


				// A fixed English locale keeps the digits of the name stable, for example a name
				// ending in _20240101_093000.txt shape, built as yyyyMMdd_HHmmss.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
				String fileName = "QRentry_log_" + sdf.format(new Date()) + ".txt";

				File file = new File(dir, fileName);

				// Two exports within the same second produce the same name; the older file is
				// deleted and recreated empty before it is written.
				if(!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}

				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);

				osw.write(logString);
				osw.flush();
				osw.close();

				// The success message receives the full path, directory plus file name, as its
				// format argument.
				displayGeneratedMessage(String.format(s_settings_screen_activity.getString(R.string.settings_log_file_generated), dirName+"/"+fileName));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(s_settings_screen_activity, "Error writing file to storage:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reports a log-export result three ways: a long toast, a debug log line, and the label under
	 * the button, which stays visible.
	 */
	private void displayGeneratedMessage(String message) {
		Toast.makeText(s_settings_screen_activity, message, Toast.LENGTH_LONG).show();
		CommonTools.Log(Log.DEBUG, message);
		tvLogGeneratedMessage.setText(message);
		tvLogGeneratedMessage.setVisibility(View.VISIBLE);
	}

	// Start of initializations for change password mechanism

	private void initChangePassword() {
		// The change-PIN section is hidden entirely when the user has no PIN. Otherwise its button
		// toggles the form.
		llExpandChangePin = (LinearLayout)findViewById(R.id.llExpandChangePin);
		if(!MobileAuthContext.GetMobileAuthContext().hasUserAPin()){
			llExpandChangePin.setVisibility(View.GONE);
		} else {
			llExpandChangePin.setVisibility(View.VISIBLE);
			llChangePin = (LinearLayout)findViewById(R.id.llChangePin);
			btnExpandChangePin = (Button)findViewById(R.id.btnExpandChangePin);
			btnExpandChangePin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fields and their listeners are looked up on every expand, so each expand
					// replaces the earlier listeners rather than adding to them.
					if(llChangePin.getVisibility() == View.GONE){
						llChangePin.setVisibility(View.VISIBLE);

						// Initialize UI components and listeners
						etCurrentPin = (EditText)findViewById(R.id.etCurrentPin);
						etNewPin = (EditText)findViewById(R.id.etNewPin);
						etConfirmPin = (EditText)findViewById(R.id.etConfirmPin);
						btnChangePin = (Button)findViewById(R.id.btnChangePin);

						etConfirmPin.setOnEditorActionListener(new OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								// Enter, Done and Next on the confirm field all submit. Returning
								// false lets the keyboard's default action still run.
								if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))
								{
									checkAskPin();
								}
								return false;
							}
						});

						btnChangePin.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								checkAskPin();
							}
						});
					} else {
						llChangePin.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Verifies the current PIN by its SHA-256 hash before anything else. A match resets the
	 * bad-try counter and records a good-PIN time, even if the new PIN is then rejected. A
	 * mismatch increments the counter and records a bad-PIN time. Hashing, I/O and missing-data
	 * exceptions are printed and leave the form unchanged.
	 */
	protected void checkAskPin() {
		try {
			boolean pinOk = MobileAuthContext.GetMobileAuthContext().checkPin(CryptoManager.getSHA256FromString(etCurrentPin.getText().toString()));
			if(pinOk) {
				MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setLastGoodPin(System.currentTimeMillis());
				MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setBadPinTries(0);

				// The new and confirmation PINs are trimmed before they are validated and
				// compared.
				String pinOne = etNewPin.getText().toString().trim();
				String pinTwo = etConfirmPin.getText().toString().trim();
				if(pinOne != null && !pinOne.equals("")){
					int isValidPin = ProtectionChecker.isValidPin(pinOne);
					// A result of 0 from isValidPin means the new PIN passed validation; codes 1
					// and 2 both show the length error and any other code shows no message.
					if(isValidPin == 0) {
						// An empty confirmation gets its own error. Errors on both fields are
						// cleared first, so only one message is on screen at a time.
						if(pinTwo == null || pinTwo.equals("")) {
							etNewPin.setError(null);
							etConfirmPin.setError(null);
							etConfirmPin.setError(getString(R.string.error_pin_confirm));
						} else {
							if (pinOne.equals(pinTwo)) {
								try {
									// On success the stored PIN becomes the hash of the new
									// field's text, the good-PIN time is refreshed, and both
									// new-PIN fields are emptied; the current-PIN field keeps its
									// text.
									MobileAuthContext.GetMobileAuthContext().setNewPin(CryptoManager.getSHA256FromString(etNewPin.getText().toString()));
									MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setLastGoodPin(System.currentTimeMillis());

									Toast.makeText(s_settings_screen_activity, "PIN changed", Toast.LENGTH_LONG).show();
									etNewPin.setText("");
									etConfirmPin.setText("");
								} catch (IOException e) {
									e.printStackTrace();
								} catch (CryptoException e) {
									e.printStackTrace();
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								}
							} else {
								etNewPin.setError(null);
								etConfirmPin.setError(null);
								etConfirmPin.setError(getString(R.string.error_pin_donotmatch));
							}
						}
					} else {
						etNewPin.setError(null);
						etConfirmPin.setError(null);
						switch (isValidPin) {
						case 1:
							etNewPin.setError(getString(R.string.error_pin_length));
							break;
						case 2:
							etNewPin.setError(getString(R.string.error_pin_length));
							break;
						default:
							break;
						}
					}
				} else {
					// An empty new PIN clears both errors and flags the new-PIN field.
					etNewPin.setError(null);
					etConfirmPin.setError(null);
					etNewPin.setError(getString(R.string.error_pin_enter));
				}
			} else {
				etCurrentPin.setError(getString(R.string.wrong_pin));

				// The counter update reads and writes through the saved settings, for example
				// raising 2 to 3 bad tries, with the time of this failure stored next to it.
				MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setBadPinTries(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getBadPinTries()+1);
				MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setLastBadPin(System.currentTimeMillis());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptoException e) {
			e.printStackTrace();
		} catch (NoDataException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	// End of initializations for change password mechanism


	// Start of initializations for update server configuration mechanism

	private void initUpdateConfig() {
		// Initialize UI components and listeners
		llServerConfiguration = (LinearLayout)findViewById(R.id.llServerConfiguration);
		// Rebuilds the whole server section every time it is called. Row buttons and the add
		// button call it again after a change, so the table always reflects the saved list. The
		// add and SSL listeners are re-attached on each rebuild.
		llServerConfiguration.setVisibility(View.GONE);
		btnServerConfiguration = (Button)findViewById(R.id.btnServerConfiguration);
		btnServerConfiguration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(llServerConfiguration.getVisibility() == View.GONE){
					llServerConfiguration.setVisibility(View.VISIBLE);
				} else {
					llServerConfiguration.setVisibility(View.GONE);
				}
			}
		});
		// Rows follow the iteration order of the saved address map's values, which is the order
		// the up and down buttons change.
		List<String> serversList = new ArrayList<String>();
		serversList.addAll(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getServerAddressesList().values());
		TableLayout tlServerList = (TableLayout)findViewById(R.id.tlServerList);
		// Old rows are removed before the list is redrawn, so repeated calls do not duplicate
		// entries.
		tlServerList.removeAllViews();
		for(final String serverName : serversList) {
			LinearLayout llRow = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.server_list_item, null);
			TextView tvServerName = (TextView)llRow.findViewById(R.id.tvServerName);
			tvServerName.setText(serverName);
			// Real addresses get a delete action. The "..." placeholder row loses its up, down and
			// delete buttons and its divider. A null or empty name keeps the buttons, but its
			// delete button gets no listener.
			if(serverName != null && !serverName.equals("") && !serverName.equals("...")){
				ImageButton ibDelete = (ImageButton)llRow.findViewById(R.id.ibDelete);
				ibDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MobileAuthContext.GetMobileAuthContext().getSettingsSaved().removeServerAddress(serverName);
						initUpdateConfig();
					}
				});
			} else if(serverName != null && !serverName.equals("")) {
				// The predefined ... server can't be moved or deleted
				((ImageButton)llRow.findViewById(R.id.ibUp)).setVisibility(View.GONE);
				((ImageButton)llRow.findViewById(R.id.ibDown)).setVisibility(View.GONE);
				((ImageButton)llRow.findViewById(R.id.ibDelete)).setVisibility(View.GONE);
				llRow.findViewById(R.id.divider2).setVisibility(View.GONE);
			}

			// Moving a row down or up toasts only when the setter reports a change, but the table
			// is redrawn in either case.
			ImageButton ibDown = (ImageButton)llRow.findViewById(R.id.ibDown);
			ibDown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setServerDown(serverName)){
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
					initUpdateConfig();
				}
			});
			ImageButton ibUp = (ImageButton)llRow.findViewById(R.id.ibUp);
			ibUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setServerUp(serverName)){
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
					initUpdateConfig();
				}
			});

			// Add row to table
			TableRow trRow = new TableRow(this);
			trRow.addView(llRow);
			tlServerList.addView(trRow);
		}

		etAddServer = (EditText)findViewById(R.id.etAddServer);

		ibAddServer = (ImageButton)findViewById(R.id.ibAddServer);
		// Empty input shows an error. Otherwise the keyboard is hidden and the text is added; the
		// field is cleared and the toast shown only when putServerInList returns true, and the
		// table is redrawn either way.
		ibAddServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = etAddServer.getText().toString();
				if(text == null || text.equals("")) {
					etAddServer.setError(getString(R.string.settings_error_no_input));
				} else {
					// reset error in case of last request failed
					etAddServer.setError(null);

					// Hide the virtual keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etAddServer.getWindowToken(),0);

					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().putServerInList(text)){
						etAddServer.setText("");
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
					initUpdateConfig();
				}
			}
		});

		// TabOthers Synchronization settings

		tbSSLCertificate = (ToggleButton)findViewById(R.id.tbSSLCertificate);
		// Shows the saved certificate-trust choice before attaching the listener, so the initial
		// check does not write. The same saved value is also changed by the save-answer box of the
		// certificate prompt.
		tbSSLCertificate.setChecked(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().isSSLTrusted());
		tbSSLCertificate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(false)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	// End of initializations for update server configuration mechanism


	// Start of initializations for audit button

	private void initAuditButton() {
		// Opens the audit events screen on top of this one.
		btnShowAudit = (Button)findViewById(R.id.btnShowAudit);
		btnShowAudit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(s_settings_screen_activity, AuditEventsActivity.class);
				startActivity(i);
			}
		});
	}

	// End of initializations for audit button

	// Start of initializations for show keys button

	private void initShowKeysButton() {
		// The button id ends in 2; it opens the key manager only for an enrolled user.
		btnShowKeys = (Button)findViewById(R.id.btnShowKeys2);
		btnShowKeys.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty user id captured in onCreate means no enrolment, so a toast is shown
				// instead of the key manager.
				if (mUserID == null || mUserID.length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_not_enrolled), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Intent intent = new Intent(s_settings_screen_activity, KeyManagerActivity.class);
					// CLEAR_TOP removes any activities above an existing key manager instance
					// instead of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						// Started for result with request code 2; onActivityResult then finishes
						// this screen when it returns, because finish() runs for every request
						// code.
						startActivityForResult(intent, 2);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});
	}

	// End of initializations for show keys button

	protected String getMarginFormatted(String margin) {
		// Strips leading zeros and anything from the first '.' or ',' onwards, recursing one step
		// at a time. For example "007.5" becomes "07.5", then "07", then "7"; "000" becomes "00",
		// then "0", which stays as it is because a lone zero is kept; "" is returned unchanged.
		if(margin.startsWith("00")) {
			return getMarginFormatted(margin.substring(1));
		} else if(margin.indexOf(".") >= 0) {
			return getMarginFormatted(margin.substring(0, margin.indexOf(".")));
		} else if(margin.indexOf(",") >= 0) {
			return getMarginFormatted(margin.substring(0, margin.indexOf(",")));
		} else if(margin.startsWith("0") && margin.length() > 1) {
			return getMarginFormatted(margin.substring(1));
		}
		return margin;
	}

	/**
	 * Unchecked, so updateConfigurationAction can throw it to the application list without a
	 * throws clause; it is raised only for request 1 from that screen when no server is known.
	 */
	public static class NoConfiguredServerException extends RuntimeException {}

	/**
	 * Shorthand for the device-token header: authentication type 0 with empty user credentials.
	 */
	private static String getSoapAuthHeader(int _requestID, Activity ctx) {
		return getSoapAuthHeader(_requestID, ctx, 0, "", "");
	}

	/**
	 * Opens a SoapXmlRequest and leaves it open, so the caller must append the body and the
	 * closing tag. Type 0 embeds the device token under the given request id. Type 1 fixes the
	 * request type at 1 and uses a credential token built with identifier type 3. Any other type,
	 * such as 3 for requests 8 and 11, adds no token. The default locale's language is appended
	 * next, then a notification token when a non-empty one exists.
	 */
	private static String getSoapAuthHeader(int _requestID, Activity ctx, int authType, String userId, String userPwd) {
		String header;
		switch (authType) {
		case 0:
			// For request 7 this yields an opening tag with type="7", an AuthenticationToken
			// element of type 0 and the preferred language; an empty token still produces an empty
			// element.
			header = "<SoapXmlRequest xml-version=\"1.0\" type=\"" + _requestID + "\"><AuthenticationToken type=\"0\">" + getAuthenticationToken(ctx) + "</AuthenticationToken>";
			break;
		case 1:
			header = "<SoapXmlRequest xml-version=\"1.0\" type=\"1\"><AuthenticationToken type=\"1\">" + getAuthenticationToken(ctx, 3, userId, userPwd) + "</AuthenticationToken>";
			break;
		default:
			header = "<SoapXmlRequest xml-version=\"1.0\" type=\"" + _requestID + "\">";
			break;
		}
		header += "<PreferredLanguage>" + Locale.getDefault().getLanguage() + "</PreferredLanguage>";
		try {
			// The token is looked up for userId, which is "" on every call from the short
			// overload. Any exception is swallowed and the header is returned without the element.
			String szToken = MobileAuthContext.GetMobileAuthContext().getUserNotificationToken(userId);
			if(szToken != null && !"".equals(szToken)) {
				header += "<NotificationToken>" + szToken + "</NotificationToken>";
			}
		} catch(Exception e) {
			e.getMessage();
		}
		return header;
	}

	/**
	 * The email/password header carries a type 1 token and the language, but never a notification
	 * token.
	 */
	private static String getSoapAuthHeader(int _requestID, Activity ctx, String email, String password) {
		return "<SoapXmlRequest xml-version=\"1.0\" type=\"" + _requestID + "\"><AuthenticationToken type=\"1\">" + getAuthenticationToken(ctx, email, password) + "</AuthenticationToken><PreferredLanguage>" + Locale.getDefault().getLanguage() + "</PreferredLanguage>";
	}

	/**
	 * The OTP header carries a type 2 token; ControllerID is added unless the caller passes -1,
	 * which the short updateConfigurationAction overload does.
	 */
	private static String getSoapAuthHeader(int _requestID, Activity ctx, String email, String otpSessionId, String otp, int controllerID) {
		String header = "<SoapXmlRequest xml-version=\"1.0\" type=\"" + _requestID + "\"><AuthenticationToken type=\"2\">" + getAuthenticationToken(ctx, email, otpSessionId, otp) + "</AuthenticationToken><PreferredLanguage>" + Locale.getDefault().getLanguage() + "</PreferredLanguage>";
		if(controllerID != -1) {
			header += "<ControllerID>" + controllerID + "</ControllerID>";
		}
		return header;
	}

	/**
	 * Each token overload returns "" on failure. With the specific error code, the device and
	 * email overloads start checkProtection on ctx so the user is prompted, while this user-id
	 * overload only logs. Other error codes and CryptoException also leave the token empty.
	 */
	private static String getAuthenticationToken(Activity ctx, int userIdType, String userId, String userPwd) {
		String szAuthToken = "";
		try {
			szAuthToken = CryptoManager.generateSoapXmlAuthenticationToken(MobileAuthContext.GetMobileAuthContext(), userIdType, userId, userPwd);
		} catch (GenericErrorException e) {
			// Here the specific code is only logged; no prompt is started from this overload.
			if(e.mErrorCode == -2080374268) {
				CommonTools.Log(Log.INFO, "Need to prompt user for authentication");
			}
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		return szAuthToken;
	}

	private static String getAuthenticationToken(Activity ctx) {
		String szAuthToken = "";
		try {
			szAuthToken = CryptoManager.generateSoapXmlAuthenticationToken(MobileAuthContext.GetMobileAuthContext());
		} catch (GenericErrorException e) {
			// Requests a protection check on ctx with mode 2 and no controller, then returns the
			// empty token; the request is still built and sent with an empty token element.
			if(e.mErrorCode == -2080374268) {
				CommonTools.Log(Log.INFO, "Need to prompt user for authentication");
				MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(ctx, 2, -1, "", "");
				return szAuthToken;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		if(szAuthToken.length() == 0) {}
		return szAuthToken;
	}

	/**
	 * Same failure handling as the device-token overload, but the token is derived from the email
	 * and password given.
	 */
	private static String getAuthenticationToken(Activity ctx, String email, String password) {
		String szAuthToken = "";
		try {
			szAuthToken = CryptoManager.generateSoapXmlAuthenticationToken(MobileAuthContext.GetMobileAuthContext(), email, password);
		} catch (GenericErrorException e) {
			if(e.mErrorCode == -2080374268) {
				CommonTools.Log(Log.INFO, "Need to prompt user for authentication");
				MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(ctx, 2, -1, "", "");
				return szAuthToken;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		if(szAuthToken.length() == 0) {}
		return szAuthToken;
	}

	/**
	 * Same failure handling again; the token is derived from the email, the OTP session id and the
	 * OTP.
	 */
	private static String getAuthenticationToken(Activity ctx, String email, String otpSessionId, String otp) {
		String szAuthToken = "";
		try {
			szAuthToken = CryptoManager.generateSoapXmlAuthenticationToken(MobileAuthContext.GetMobileAuthContext(), email, otpSessionId, otp);
		} catch (GenericErrorException e) {
			if(e.mErrorCode == -2080374268) {
				CommonTools.Log(Log.INFO, "Need to prompt user for authentication");
				MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(ctx, 2, -1, "", "");
				return szAuthToken;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		if(szAuthToken.length() == 0) {}
		return szAuthToken;
	}

	/**
	 * Convenience form for requests that need no enrolment data: all strings empty and
	 * controllerID -1.
	 */
	public static void updateConfigurationAction(Activity ctx, int _requestID, String appId, final XmlConfiguration xmlConfig, boolean resetTrustSslForNotes) {
		updateConfigurationAction(ctx, _requestID, appId, xmlConfig, resetTrustSslForNotes, "", "", "", "", "", "", -1);
	}

	/**
	 * Entry point for every server request. It decides whether any server is known, records which
	 * screen is showing, builds the request body for _requestID, picks the target server and sends
	 * it through askSoapServer on the caller's thread. Request 7 is skipped when no audit events
	 * exist.
	 */
	public static void updateConfigurationAction(Activity ctx, int _requestID, String appId, final XmlConfiguration xmlConfig, boolean resetTrustSslForNotes, String email, String otpSessionId, String OTP, String userServerName, String password, String encodedModulus, int controllerID) {
		CommonTools.Log(Log.INFO, "updateConfigurationAction: " + _requestID);
		// A server is known when the saved selection, or failing that userServerName, is neither
		// empty nor the "..." placeholder; any exception while reading them counts as no server.
		boolean bHaveServer = false;
		try {
			String soapServer = MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getSelectedServerAddress();
			if(soapServer == null || "".equals(soapServer) || "...".equals(soapServer)) {
				bHaveServer = false;
			} else {
				bHaveServer = true;
			}
			if(!bHaveServer) {
				if(userServerName == null || "".equals(userServerName) || "...".equals(userServerName)) {
					bHaveServer = false;
				} else {
					bHaveServer = true;
				}
			}
		} catch(Exception e) {
			// ignore
		}

		if(!bHaveServer) {
			CommonTools.Log(Log.INFO, "no server configured");

			// Only the application list asking for request 1 is stopped here; every other caller
			// goes on and may send to "...".
			if((ctx instanceof ApplicationsListActivity) && (_requestID == 1)) {
				throw new SettingsActivity.NoConfiguredServerException();
			}
		}

		// Passing true withdraws an earlier acceptance on the notes screen, so the next
		// certificate failure prompts again.
		if(resetTrustSslForNotes)
			mTrustSSL = false;

		// Showing-activity codes are 1 for the application list, 2 for notes, 4 for enrolment and
		// 3 for everything else. askSoapServer and askUnverifiedSSLPeer check these codes before
		// touching any screen.
		if(ctx instanceof ApplicationsListActivity){
			MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
		} else if(ctx instanceof NotesListActivity) {
			MobileAuthContext.GetMobileAuthContext().setShowingActivity(2);
		} else if(ctx instanceof EnrollAPActivity) {
			MobileAuthContext.GetMobileAuthContext().setShowingActivity(4);
		} else {
			MobileAuthContext.GetMobileAuthContext().setShowingActivity(3);
		}

		// The user id is read before any request is sent; it is passed through for saving the
		// results and for error audit events.
		String userId = MobileAuthContext.GetMobileAuthContext().GetUserID();

		String serverName = "";
		boolean sendAudit = false;

		String message = "";
		// Each case builds a complete SoapXmlRequest body. 2, 3, 5, 6 and 7 use the device-token
		// header; 8 and 11 use a header without a token; 9 uses the email/password or OTP header;
		// every other id, 0 and 1 included, takes the default branch.
		switch (_requestID) {
		// Request 2 casts xmlConfig to an account configuration and sends only its account id.
		case 2:
			XmlAccountConfiguration accGetAccountDataDisplay = (XmlAccountConfiguration)xmlConfig;
			String accountId = accGetAccountDataDisplay.getAccountId();
			message = getSoapAuthHeader(_requestID, ctx);
			message += "<Account id=\"" + accountId + "\"></Account></SoapXmlRequest>";
			break;
		// Request 3 sends the edited account: its login, the encrypted password with its key
		// category and type, each parameter, and the two modification timestamps.
		case 3:
			XmlAccountConfiguration accSetAccountData = (XmlAccountConfiguration)xmlConfig;
			accountId = accSetAccountData.getAccountId();
			// The login is rendered using the primary account format of the role found for appId
			// and the account id.
			String newLogin = accSetAccountData.getLogin(MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getRoleConfig(appId, accountId).getPrimaryAccountFormat());
			String newEncryptedPassword = accSetAccountData.getEncryptedPassword();
			String keyCat = accSetAccountData.getKeyCat();
			String keyType = accSetAccountData.getKeyType();
			String lastModify = accSetAccountData.getLastModify();
			String lastChange = accSetAccountData.getLastChange();
			message = getSoapAuthHeader(_requestID, ctx);
			message += "<Account id=\"" + accountId + "\">";
			message += "<Login>" + newLogin + "</Login>";
			message += "<Password key-cat=\"" + keyCat + "\" key-type=\"" + keyType + "\">" + newEncryptedPassword + "</Password>";

			// Every parameter becomes one Parameter element carrying its name, id, default flag
			// and type, with its value as the element text.
			for (Iterator<XmlParameterConfiguration> it = accSetAccountData.getParamList().iterator(); it.hasNext(); ) {
				XmlParameterConfiguration param = it.next();
				message += "<Parameter name=\"" + param.getName() + "\" id=\"" + param.getParamId() + "\" is-default=\"" + param.getIsDefault() + "\" type=\"" + String.valueOf(param.getType()) + "\" >" + param.getValue() + "</Parameter>";
			}

			message += "<Infos><LastModify>" + lastModify + "</LastModify><LastChange>" + lastChange + "</LastChange></Infos>";
			message += "</Account></SoapXmlRequest>";
			break;
		// Request 5 sends a note's encrypted content with its key category and type and its
		// last-modify value; request 6 below sends only the id and last-modify value.
		case 5:
			XmlNoteConfiguration noteConfigSet = (XmlNoteConfiguration)xmlConfig;
			String noteId = noteConfigSet.getId();
			message = getSoapAuthHeader(_requestID, ctx);
			message += "<Note id=\"" + noteId + "\"><Content key-cat=\"" + noteConfigSet.getKeyCat() + "\" key-type=\"" + noteConfigSet.getKeyType() + "\">" + noteConfigSet.getContent() + "</Content><LastModify>" + noteConfigSet.getLastModify() + "</LastModify></Note></SoapXmlRequest>";
			break;
		case 6:
			XmlNoteConfiguration noteConfigDelete = (XmlNoteConfiguration)xmlConfig;
			noteId = noteConfigDelete.getId();
			message = getSoapAuthHeader(_requestID, ctx);
			message += "<Note id=\"" + noteId + "\"><LastModify>" + noteConfigDelete.getLastModify() + "</LastModify></Note></SoapXmlRequest>";
			break;
		// Request 7 sends only the audit events not yet synchronized.
		case 7:
			message = getSoapAuthHeader(_requestID, ctx);
			message += "<AuditEvents>";
			List<AuditEvent> requests = MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents();
			if(requests != null) {
				if(requests.size() > 0) {
					// sendAudit depends only on the list being non-empty, so a list whose events
					// are all synchronized still sends an empty AuditEvents element.
					sendAudit = true;
				}
				for(Iterator<AuditEvent> itAuditEvents = requests.iterator(); itAuditEvents.hasNext(); ){
					AuditEvent event = itAuditEvents.next();
					// Each event carries its type, date and ap attribute plus the user id.
					if(!event.isSynchronized()) {
						message += "<AuditEvent id=\"" + event.getType() + "\" date=\"" + event.getDate() + "\" ap=\"" + event.getAp() + "\">";
						message += "<UserId>" + event.getUserId() + "</UserId>";
						// Four listed event types add the application id and login, three others
						// add the note id, and any other type carries only the user id.
						if((event.getType() == 50331661L) || (event.getType() == 50331654L) || (event.getType() == 50331649L) || (event.getType() == 50331659L)){
							message += "<ApplicationId>" + event.getAppId() + "</ApplicationId>";
							message += "<Login>" + event.getLogin() + "</Login>";
						} else if(event.getType() == 50331666L || event.getType() == 50331668L || event.getType() == 50331667L) {
							message += "<NoteId>" + event.getNoteId() + "</NoteId>";
						}
						message += "</AuditEvent>";
					}
				}
			}
			message += "</AuditEvents></SoapXmlRequest>";
			break;
		// Request 8 sends only the email, with InitAuthentication set to yes.
		case 8:
			message = getSoapAuthHeader(_requestID, ctx, 3, "", "");
			message += "<UserEMail>" + email + "</UserEMail><InitAuthentication>yes</InitAuthentication></SoapXmlRequest>";
			break;
		// A non-empty password selects the email/password header; otherwise a non-empty OTP
		// selects the OTP header.
		case 9:
			if (password != null && !password.equals(""))
				message = getSoapAuthHeader(_requestID, ctx, email, password);
			else if (OTP != null && !OTP.equals(""))
				message = getSoapAuthHeader(_requestID, ctx, email, otpSessionId, OTP, controllerID);
			// One 32-character random id ties the MobileEnrollment entry to the Certificate entry
			// in the same request.
			String certifId = getGeneratedRandom(32);
			// The device model and the platform serial number identify the mobile; the enrolment
			// is sent with type 1 and state 2.
			message += "<Mobile name=\"" + Build.MODEL + "\" type=\"1\" id=\"" + Build.SERIAL + "\" virtual-id=\"\"  shared=\"no\">"
					+ "<MobileEnrollments><MobileEnrollment type=\"1\" state=\"2\" id=\"" + certifId + "\">"
					+ "</MobileEnrollment></MobileEnrollments>";
			// The public key is sent as a 2048-bit CryptoKey whose modulus is the caller's encoded
			// value; the exponent and algorithm attributes are fixed.
			message += "</Mobile><Certificates >"
					+ "<Certificate  id=\"" + certifId + "\"  serial-number=\"\" >"
					+ "<CryptoKey  type=\"2\"  algo=\"131073\"  length=\"2048\" >"
					+ "<Modulo>" + encodedModulus + "</Modulo>"
					+ "<PublicExponent>AQABAA==</PublicExponent>"
					+ "</CryptoKey>"
					+ "</Certificate>"
					+ "</Certificates>";
			message += "</SoapXmlRequest>";
			break;
		// Request 11 sends the OTP session id and the OTP without an authentication token.
		case 11:
			message = getSoapAuthHeader(_requestID, ctx, 3, "", "");
			message += "<OTPSessionID>" + otpSessionId + "</OTPSessionID><OTP>" + OTP + "</OTP></SoapXmlRequest>";
			break;
		// The default branch builds the same audit list as request 7 for every other request id;
		// sendAudit is set here too but only gates request 7.
		default:
			message = getSoapAuthHeader(_requestID, ctx);
			message += "<AuditEvents>";
			List<AuditEvent> requestsDef = MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents();
			if(requestsDef != null) {
				if(requestsDef.size() > 0) {
					sendAudit = true;
				}
				for(Iterator<AuditEvent> itAuditEvents = requestsDef.iterator(); itAuditEvents.hasNext(); ){
					AuditEvent event = itAuditEvents.next();
					if(!event.isSynchronized()) {
						message += "<AuditEvent id=\"" + event.getType() + "\" date=\"" + event.getDate() + "\" ap=\"" + event.getAp() + "\">";
						message += "<UserId>" + event.getUserId() + "</UserId>";
						if((event.getType() == 50331661L) || (event.getType() == 50331654L) || (event.getType() == 50331649L) || (event.getType() == 50331659L)){
							message += "<ApplicationId>" + event.getAppId() + "</ApplicationId>";
							message += "<Login>" + event.getLogin() + "</Login>";
						} else if(event.getType() == 50331666L || event.getType() == 50331668L || event.getType() == 50331667L) {
							message += "<NoteId>" + event.getNoteId() + "</NoteId>";
						}
						message += "</AuditEvent>";
					}
				}
			}
			message += "</AuditEvents>";

			// Request 1 also carries the applications' last-modify XML, placed between newlines
			// when it is non-empty.
			if (_requestID == 1) {
				String szAppsForLastModify = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().userConfig.getXmlApplicationsForLastModify();
				if (szAppsForLastModify.length() > 0) {
					message += "\n" + szAppsForLastModify + "\n";
				}
			}
			message += "</SoapXmlRequest>";
			break;
		}
		// The request holds the authentication token, only its size is logged
		CommonTools.Log(Log.DEBUG, "Xml sent: " + message.length() + " characters");

		// Request 0 is sent as request 1 to no saved server. For example, id 0 builds a body whose
		// header says type="0"; serverName stays "" and becomes "...", and a non-empty
		// userServerName then replaces it because the id is now 1.
		if (_requestID != 0) {
			serverName = MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getSelectedServerAddress();
		} else {
			_requestID = 1;
		}
		// An empty or null selection becomes "...", which keeps serverName non-empty for
		// askSoapServer.
		if (serverName == null || serverName.equals(""))
			serverName = "...";
		// Only requests 1, 8 and 9 let a non-empty userServerName override the saved selection.
		if ((_requestID == 9 || _requestID == 8 || _requestID == 1) && userServerName != null && !userServerName.equals(""))
			serverName = userServerName;

		// Request 7 is sent only when there were audit events; every other id is always sent.
		if ((_requestID == 7 && sendAudit) || _requestID != 7) {
			askSoapServer(serverName, false, 0, _requestID, userId, appId, xmlConfig, message, ctx, false);
		}
	}

	/**
	 * Builds len characters drawn from the 36 lowercase letters and digits; len 32 gives a
	 * 32-character id.
	 */
	private static String getGeneratedRandom(int len) {
		String res = "";
		String chars = "0123456789abcdefghijklmnopqrstuvwxyz";

		for (int i = 0; i < len; i ++) {
			int rNum = new Random().nextInt(36);
			res += chars.charAt(rNum);
		}
		return res;
	}

	/**
	 * Sends one request and handles its outcome on the calling thread. It wraps the message in a
	 * SOAP envelope, posts it, unwraps the reply and checks the result code, then saves or applies
	 * the data per request id. It finally records the answering server as selected. Failures
	 * branch by type: parse errors queue request 3, SSL errors prompt or retry, I/O errors fail
	 * over, and anything else toasts. serverName must be non-empty because its first character is
	 * read before the try block.
	 */
	private static void askSoapServer(String serverName, boolean serverAlreadyTested, int _wgSession, final int _requestID, String userId, String appId, final XmlConfiguration config, String message, final Activity ctx, boolean forceSSL) {
		// Raised before anything is sent; the case handlers and the failure branches below may
		// lower it again.
		mSyncDone = true;
		CommonTools.Log(Log.DEBUG, "============================================");
		CommonTools.Log(Log.DEBUG, "=            Server: " + serverName + "         =");
		CommonTools.Log(Log.DEBUG, "============================================");

		StringBuilder stringBuilder = new StringBuilder();
		// The XML request goes into XmlRequest as it is. The session is 0 on every call reached
		// from updateConfigurationAction, and RequestType repeats _requestID.
		stringBuilder.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><wgws:GenericCommand  xmlns:wgws=\"urn:wg-ws\"><wgws:WGSession xsi:type=\"xsd:int\">" + _wgSession + "</wgws:WGSession><wgws:RequestType xsi:type=\"xsd:int\">" + _requestID + "</wgws:RequestType><wgws:XmlRequest xsi:type=\"xsd:string\">" + message + "</wgws:XmlRequest></wgws:GenericCommand></soap:Body></soap:Envelope>");
		String xml  = stringBuilder.toString();

		HttpPost httpPost;
		String response_string;

		// Resolution of host names to IP addresses is disabled
		boolean resolveHostAddress = false;
		if(!Character.isDigit(serverName.charAt(0)) && resolveHostAddress) {
			String address = serverName;
			String port = "";
			if(serverName.contains(":")) {
				int substringIndex = serverName.indexOf(":");
				port = serverName.substring(substringIndex, serverName.length());
				address = serverName.substring(0, substringIndex);
			}

			try {
				address = InetAddress.getByName(address).getHostAddress();
			} catch (UnknownHostException e) {
				mSyncDone = false;
				e.printStackTrace();
			}
			httpPost = new HttpPost("https://" + address + port + "/soap/");
		} else if(serverName.contains(":")) {
			httpPost = new HttpPost("https://" + serverName + "/soap/");
		} else {
			httpPost = new HttpPost("https://" + serverName + ":9765/soap/");
		}

		// Storage is fetched once and used by the account, key-table and note saves below.
		IStorage storage = MobileAuthContext.GetMobileAuthContext().getStorage();

		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			httpPost.setHeader(HTTP.CONTENT_TYPE, "text/xml;charset=UTF-8");
			httpPost.setEntity(entity);

			DefaultHttpClient client = null;
			// The forced path builds the custom SSL client and stamps mLastServerName and
			// mLastTrust. The normal path uses a default client with a 15 s connect timeout and a
			// 180 s read timeout.
			if(forceSSL) {
				client = getNewHttpClient();

				mLastServerName = serverName;
				mLastTrust = new Date().getTime();
			} else {
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 180000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				client = new DefaultHttpClient(httpParameters);	
			}


			// Runs synchronously, so the caller must already be off the UI thread;
			// RelaunchSyncTask does this for the relaunched requests.
			HttpResponse response = client.execute(httpPost);
			response_string = EntityUtils.toString(response.getEntity());
			// Any completed HTTP exchange, even one that is later rejected, marks the startup
			// configuration update as done.
			if(MobileAuthContext.GetMobileAuthContext().isSsoConfigUpdatedAtStartup() == false) {
				MobileAuthContext.GetMobileAuthContext().setSsoConfigUpdatedAtStartup(true);
			}
			if (response_string != null && !response_string.equals("")) {
				CommonTools.Log(Log.INFO, "RESPONSE LENGTH: " + response_string.length());
				CommonTools.Log(Log.DEBUG, "Response: " + response_string);

				// Parse Soap Envelope
				response_string = parseSoapEnvelope(response_string, ctx);
				if(response_string == null || response_string.equals("")) {
					CommonTools.Log(Log.ERROR, "invalid soap response");
					throw new IOException();
				}

				//check result-code from server response
				String resultCode = parseSoapEnvelopeForResultCode(response_string);
				if(resultCode != null && resultCode.equals("0x81012000")){
					mSyncDone = false;
				} else if(resultCode != null && !resultCode.equals("0x0")) {
					// Only requests 3, 5 and 6 produce an audit event here, and nothing is parsed
					// or saved for this response.
					generateErrorAuditEvent(_requestID, resultCode, userId, appId, config);
				} else {
					CommonTools.Log(Log.INFO, "============================================");
					CommonTools.Log(Log.INFO, "=            XML parsing started        a   =");

					XmlConfigurationParser confParser = new XmlConfigurationParser(ctx);

					CommonTools.Log(Log.INFO, "_requestID > " + _requestID);
					// Dispatches on the id actually sent, so request 0 arrives here as 1.
					switch (_requestID) {
					case 1:

						// Request 1 sent every pending audit event, so all of them are marked
						// synchronized before the received configuration is saved.
						setAuditEventsToSynchronized();
						saveUserConfig(confParser.parseSsoXml(response_string), userId, ctx);
						break;
					// Request 2 decrypts the returned password with the key of the account's
					// key-table entry and passes it to the application list to display. Failures
					// are only printed.
					case 2:
						XmlAccountConfiguration accConfigDisplay = confParser.parseAccountXml(response_string);

						String encryptedPwdDisplay = accConfigDisplay.getEncryptedPassword();
						try {
							ICommonSymetricKey decypheredTableEntryDisplay = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getKteKey(accConfigDisplay);
							String pwd = CryptoManager.decryptSSOPwd(decypheredTableEntryDisplay, CommonTools.getBlobFromBase64(encryptedPwdDisplay));
							ApplicationsListActivity.actionShowPassword(appId, accConfigDisplay.getAccountId(), pwd);
						} catch (GenericErrorException e) {
							e.printStackTrace();
						} catch (CryptoException e) {
							e.printStackTrace();
						}

						break;

					// Request 3 saves the returned account. The application list is refreshed on
					// its UI thread only when it is the showing screen, after any open alert there
					// is dismissed.
					case 3:
						XmlAccountConfiguration accConfig = confParser.parseAccountXml(response_string);
						accConfig.saveToFile(userId, storage);

						int shownActivity = MobileAuthContext.GetMobileAuthContext().getShowingActivity();
						if(shownActivity == 1){
							// Refresh view with new account configuration
							if (ApplicationsListActivity.alert != null)
								ApplicationsListActivity.alert.dismiss();

							ApplicationsListActivity.s_app_list_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ApplicationsListActivity.s_app_list_activity.refreshDisplay(false);
								}
							});
						}
						break;

					// Request 4 saves every received key-table entry, merges the notes through
					// handleNotesReceived, then opens the notes list with CLEAR_TOP.
					case 4:
						CommonTools.Log(Log.ERROR, "Get User notes > 0x0");
						mSyncDone = true;
						XmlUserConfiguration userConfig = confParser.parseNoteListXml(response_string);

						// Removing ids from kteIds has no other effect in this branch; each entry
						// is saved regardless.
						Set<String> kteIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getKteIdsList();
						for(Iterator<XmlKeyTableEntryConfiguration> kteIt = userConfig.getKteList().iterator(); kteIt.hasNext(); ) {
							XmlKeyTableEntryConfiguration kteConfig = kteIt.next();
							if(kteIds.contains(kteConfig.getId())) {
								kteIds.remove(kteConfig.getId());
							}
							kteConfig.saveToFile(userId, storage);
						}

						handleNotesReceived(userConfig.getNoteList(), userId);

						CommonTools.Log(Log.ERROR, "Starting new Notes Activity");
						Intent intent = new Intent(ctx, NotesListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							ctx.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ctx, "ActivityNotFoundException", Toast.LENGTH_SHORT).show();
						}
						break;

					// Request 5 saves the returned note as synchronized. The saved application
					// list is rebuilt only when the returned note differs from the local copy.
					case 5:
						mSyncDone = true;
						XmlNoteConfiguration noteConfigSet = confParser.parseNoteXml(response_string);

						if(noteConfigSet != null && noteConfigSet.getId().length() > 0) {
							// The comparison must run before saveToFile, while the local copy
							// still holds the old content.
							boolean bSame = noteConfigSet.equals( MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteConfigSet.getId()));
							noteConfigSet.setSynchronized(true);
							noteConfigSet.saveToFile(userId, storage);
							if(!bSame) {
								MobileAuthContext.GetMobileAuthContext().reinitApplicationListSaved();
							}
						}
						break;
					// Request 6 saves a returned note as synchronized and rebuilds the application
					// list. Without a usable reply it removes the note named in the request from
					// the list and deletes its file.
					case 6:
						XmlNoteConfiguration noteConfigDelete = confParser.parseNoteXml(response_string);
						if(noteConfigDelete != null && noteConfigDelete.getId().length() > 0) {
							noteConfigDelete.setSynchronized(true);
							noteConfigDelete.saveToFile(userId, storage);
							MobileAuthContext.GetMobileAuthContext().reinitApplicationListSaved();
						} else {
							noteConfigDelete = (XmlNoteConfiguration)config;
							MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().removeNoteFromList(noteConfigDelete.getId());
							MobileAuthContext.GetMobileAuthContext().getStorage().deleteFile("personalNote_", MobileAuthContext.GetMobileAuthContext().GetUserID(), noteConfigDelete.getId());
						}
						mSyncDone = true;

						// The notes screen is redrawn on its UI thread in both cases.
						NotesListActivity.s_notes_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NotesListActivity.s_notes_activity.refreshDisplay();
							}
						});
						break;
					// Request 7 needs no parsing; a success only marks the sent audit events as
					// synchronized.
					case 7:
						setAuditEventsToSynchronized();
						break;
					// Requests 8 and 9 hand their parsed data to the enrolment screen, or for 9 to
					// the main activity when ctx is not the enrolment screen.
					case 8:
						EnrollAPActivity.setGlobalConfigData(confParser.parseGetGlobalConfigDataXml(response_string));
						mSyncDone = true;
						break;
					case 9:
						if(ctx instanceof EnrollAPActivity)
							EnrollAPActivity.setEnrollApData(confParser.parseEnrollApDataXml(response_string));
						else
							MobileAuthActivity.setEnrollApData(confParser.parseEnrollApDataXml(response_string));
						mSyncDone = true;
						break;
					default:
						break;
					}
				}
			} else {
				response_string = "empty soap envelope";
				CommonTools.Log(Log.ERROR, response_string);
			}

			// Runs after every HTTP reply, error codes and empty envelopes included, so a fallback
			// server that answered becomes the selected server for later requests.
			MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSelectedServerAddress(serverName);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			if (_requestID == 3) {
				MobileAuthContext.GetMobileAuthContext().getSoapRequestPool().addSoapRequestToPool(((XmlAccountConfiguration) config).getAccountId());
			}
			if ((ctx instanceof ApplicationsListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1) {
				ApplicationsListActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, MobileAuthContext.GetMobileAuthContext().getResultCode(), Toast.LENGTH_LONG).show();
						((ApplicationsListActivity) ctx).setOptionIcon(true);
					}
				});
			} else if ((ctx instanceof NotesListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 2) {
				NotesListActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, MobileAuthContext.GetMobileAuthContext().getResultCode(), Toast.LENGTH_LONG).show();
						((NotesListActivity)ctx).setImageResource(true);
					}
				});
			}
			CommonTools.Log(Log.ERROR, "XML parser exception");
		} catch (SSLException e) {
			mSyncDone = false;
			CommonTools.Log(Log.DEBUG, "Unverified SSL Peer...");
			SettingsSaved settingsSaved = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
			// The prompt appears only when all three hold: certificates are not trusted in
			// settings; mTrustSSL is false or the caller is not the notes screen; and the server
			// differs from the last forced one or at least 10000 ms have passed since that
			// attempt.
			if((!settingsSaved.isSSLTrusted()) && ((mTrustSSL == false) || (!(ctx instanceof NotesListActivity))) && ((!serverName.equals(mLastServerName)) || ((new Date().getTime() - mLastTrust) >= 10000))){
				CommonTools.Log(Log.DEBUG, "\tAsking user...");
				askUnverifiedSSLPeer(serverName, _wgSession, _requestID, userId, appId, config, message, ctx);
			} else if(!forceSSL) {
				CommonTools.Log(Log.DEBUG, "SSL automatically trusted");
				askSoapServer(serverName, false, _wgSession, _requestID, userId, appId, config, message, ctx, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			mSyncDone = false;
			int pos = MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getServerPosition(serverName);

			if(resolveHostAddress) {
				askSoapServer(serverName, true, _wgSession, _requestID, userId, appId, config, message, ctx, forceSSL);
			} else if(pos + 1 < MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getServerAddressesList().size() && _requestID != 9 && _requestID != 8){
				askSoapServer(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getServerAddress(pos + 1), false, _wgSession, _requestID, userId, appId, config, message, ctx, forceSSL);
			} else {
				CommonTools.Log(Log.ERROR, "IO exception");
				// Only the screen that made the request and is still showing gets the connectivity
				// dialog; other contexts only get the log line.
				if ((ctx instanceof ApplicationsListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1) {
					ApplicationsListActivity.mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setCancelable(false);
							builder.setTitle(ctx.getString(R.string.error_connectivity));
							builder.setMessage(ctx.getString(R.string.error_unreachable_server));
							builder.setCancelable(true);
							// The builder's button listeners are empty; the real handlers are set
							// on the buttons after show(), so clicking runs those handlers and
							// each one dismisses explicitly.
							builder.setPositiveButton(ctx.getString(R.string.alert_dialog_try_again), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							builder.setNegativeButton(ctx.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});

							// initDialog closes any dialog already held in the shared static field
							// before it is replaced.
							initDialog();
							dialog = builder.create();

							if (MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1) {
								try {
									dialog.show();
									// getButton returns the buttons only once the dialog is
									// showing, which is why these listeners are attached after
									// show().
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											((ApplicationsListActivity) ctx).startSyncThread(true);
										}
									});
									// Cancel resets the sync icon, queues the account id for
									// request 3 and lowers mSyncDone; Try again above starts a new
									// sync thread instead.
									dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											if (ApplicationsListActivity.s_app_list_activity != null)
												((ApplicationsListActivity) ctx).setOptionIcon(true);
											if (_requestID == 3) {
												MobileAuthContext.GetMobileAuthContext().getSoapRequestPool().addSoapRequestToPool(((XmlAccountConfiguration) config).getAccountId());
											}
											mSyncDone = false;
										}
									});
								} catch (Exception e) {
								}
							}
						}
					});
				} else if ((ctx instanceof NotesListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 2) {
					// The notes screen gets the same dialog, but shows it without checking the
					// showing code again; Cancel redraws the notes list.
					NotesListActivity.mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setCancelable(false);
							builder.setTitle(ctx.getString(R.string.error_connectivity));
							builder.setMessage(ctx.getString(R.string.error_unreachable_server));
							builder.setCancelable(true);
							builder.setPositiveButton(ctx.getString(R.string.alert_dialog_try_again), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							builder.setNegativeButton(ctx.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});

							initDialog();
							dialog = builder.create();
							dialog.show();
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									((NotesListActivity)ctx).startSyncThread();
								}
							});
							dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									if (NotesListActivity.s_notes_activity != null) {
										NotesListActivity.s_notes_activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												NotesListActivity.s_notes_activity.refreshDisplay();
											}
										});
									}
									mSyncDone = false;
								}
							});
						}
					});
				} else if ((ctx instanceof EnrollAPActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 4) {
					EnrollAPActivity.mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setCancelable(false);
							builder.setTitle(ctx.getString(R.string.error_connectivity));
							builder.setMessage(ctx.getString(R.string.error_unreachable_server));
							builder.setCancelable(true);
							builder.setPositiveButton(ctx.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});

							initDialog();
							dialog = builder.create();
							dialog.show();
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									EnrollAPActivity.s_enroll_ap_activity.resetInterface("", "");
								}
							});
						}
					});
				} else if((ctx instanceof MobileAuthActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 3) {

					// The main activity's updating flag is cleared on the sync thread before its
					// single-button dialog is posted.
					MobileAuthActivity.isUpdating = false;
					MobileAuthActivity.mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setCancelable(false);
							builder.setTitle(ctx.getString(R.string.error_connectivity));
							builder.setMessage(ctx.getString(R.string.error_unreachable_server));
							builder.setCancelable(true);
							builder.setPositiveButton(ctx.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});

							initDialog();
							dialog = builder.create();
							dialog.show();
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						}
					});
				}
			}
		} catch (Exception e) {
			mSyncDone = false;
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "Ask Soap server exception > " + e.getMessage());
			String errorMessage = MobileAuthContext.GetMobileAuthContext().getResultCode();
			if (errorMessage == null || errorMessage.equals("")) {
				errorMessage = e.getMessage();
			}

			// This one exception text is replaced by the server-list error string.
			if (errorMessage != null && errorMessage.equals("Host name may not be null")) {
				errorMessage = ctx.getString(R.string.error_server_list);
			}

			final String toastableErrorMessage = errorMessage;

			// Request 3 queues its account id here as in the parse-error branch.
			if (_requestID == 3) {
				MobileAuthContext.GetMobileAuthContext().getSoapRequestPool().addSoapRequestToPool(((XmlAccountConfiguration) config).getAccountId());
			}
			if ((ctx instanceof ApplicationsListActivity)) {
				ApplicationsListActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, toastableErrorMessage, Toast.LENGTH_LONG).show();
						if (ctx instanceof ApplicationsListActivity) {
							((ApplicationsListActivity) ctx).setOptionIcon(true);
						}
					}
				});
			} else if ((ctx instanceof NotesListActivity)) {
				NotesListActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, toastableErrorMessage, Toast.LENGTH_LONG).show();
						if (ctx instanceof NotesListActivity) {
							((NotesListActivity) ctx).setImageResource(true);
						}
					}
				});
			} else if ((ctx instanceof EnrollAPActivity)) {
				EnrollAPActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, toastableErrorMessage, Toast.LENGTH_LONG).show();
						if (ctx instanceof EnrollAPActivity) {
							EnrollAPActivity.s_enroll_ap_activity.resetInterface("", "");
						}
					}
				});
			} else if ((ctx instanceof MobileAuthActivity)) {
				MobileAuthActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, toastableErrorMessage, Toast.LENGTH_LONG).show();
						if (ctx instanceof MobileAuthActivity) {
							MobileAuthActivity.s_activity_maa.resetInterface();
						}
					}
				});
			}

			CommonTools.Log(Log.ERROR, "XML parser exception");
		}
	}

	/**
	 * Records a failed write as an audit event with a timestamp in seconds. Request 3 logs the
	 * account's formatted login and stores the server result code on the event; requests 5 and 6
	 * log the note id without it; other ids record nothing.
	 */
	private static void generateErrorAuditEvent(int _requestID, String resultCode, String userId, String appId, XmlConfiguration config) {
		MobileAuthContext maContext = MobileAuthContext.GetMobileAuthContext();
		switch(_requestID) {
		case 3:
			// The login is rendered with the same role format used when building request 3, so the
			// event matches what was sent.
			AuditEvent eventAccount = new AuditEvent(50331654L, System.currentTimeMillis()/1000, maContext.getStorage().GetUserIDToDeviceID(maContext.GetUserID()), maContext.GetUserID(), appId, ((XmlAccountConfiguration) config).getLogin(maContext.getApplicationListSaved().getRoleConfig(appId, ((XmlAccountConfiguration)config).getAccountId()).getPrimaryAccountFormat()), "", false);
			eventAccount.setErrorCode(resultCode);
			maContext.getAuditEventsSaved().addAuditEventToList(eventAccount);
			break;
		case 5:
			AuditEvent eventNoteModify = new AuditEvent(50331667L, System.currentTimeMillis()/1000, maContext.getStorage().GetUserIDToDeviceID(maContext.GetUserID()), maContext.GetUserID(), "", "", ((XmlNoteConfiguration)config).getId(), false);
			maContext.getAuditEventsSaved().addAuditEventToList(eventNoteModify);
			break;
		case 6:
			AuditEvent eventNoteDelete = new AuditEvent(50331659L, System.currentTimeMillis()/1000, maContext.getStorage().GetUserIDToDeviceID(maContext.GetUserID()), maContext.GetUserID(), "", "", ((XmlNoteConfiguration)config).getId(), false);
			maContext.getAuditEventsSaved().addAuditEventToList(eventNoteDelete);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the HTTP client used for forced-SSL requests. Preparation failures on older systems
	 * are only logged, and any failure while building the client falls back to a plain
	 * DefaultHttpClient.
	 */
	private static DefaultHttpClient getNewHttpClient() {
		// On API 21 and below, ProviderInstaller is asked to update the security provider and a
		// TLSv1.2 context is initialised; each failure is only logged.
		if (Build.VERSION.SDK_INT <= 21) {
			// Only for API 21 and lower
			try {
				ProviderInstaller.installIfNeeded(MobileAuthContext.GetMobileAuthContext().getAppContext().mContext);
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				sslContext.createSSLEngine();
			} catch (GooglePlayServicesRepairableException e) {
				CommonTools.Log(Log.ERROR, "getNewHttpClient error GooglePlayServicesRepairableException");
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				// Indicates a non-recoverable error; the ProviderInstaller is not able
				// to install an up-to-date Provider.
				CommonTools.Log(Log.ERROR, "getNewHttpClient error GooglePlayServicesNotAvailableException");
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				CommonTools.Log(Log.ERROR, "getNewHttpClient SSLContext no tls1.2");
				e.printStackTrace();
			} catch (KeyManagementException e) {
				CommonTools.Log(Log.ERROR, "getNewHttpClient couldnt initialize SSLContext tls1.2");
				e.printStackTrace();
			}
		}

		DefaultHttpClient ret = null;
		try {
			// mSSLSocketFactory receives a freshly initialised key store of the platform's default
			// type.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new mSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);


			// The protocol is fixed at HTTP/1.1 with UTF-8 content; the timeouts match the
			// unforced client, 15 s to connect and 180 s to read.
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 180000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			// The default ports are registered as 9764 for http and 9765 for https; a URL without
			// a port uses these.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 9764));
			registry.register(new Scheme("https", sf, 9765));

			// The thread-safe connection manager lets this client serve requests from several
			// threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			ret = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
			ret = new DefaultHttpClient();
		}

		return ret;
	}

	/**
	 * One dialog at a time is held across all screens; initDialog closes the previous one before a
	 * new one is stored here.
	 */
	public static AlertDialog dialog;
	/**
	 * Shows the certificate prompt on the screen that made the request, chosen by context type and
	 * showing code. Yes reruns the request in RelaunchSyncTask with forceSSL, and No leaves it
	 * unsent. Only the three list screens save the answer through the checkbox. Any other context
	 * is only logged.
	 */
	private static void askUnverifiedSSLPeer(final String serverName, final int _wgSession, final int _requestID, final String userId, final String appId, final XmlConfiguration accConfig2, final String message, final Activity ctx) {
		// Called from the sync thread, so each branch posts to that screen's handler before
		// touching any view.
		if((ctx instanceof ApplicationsListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1) {
			CommonTools.Log(Log.DEBUG, "\t\tAskSSL > ALA");
			// The application list branch turns the sync icon off on Yes and back on after No.
			ApplicationsListActivity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dlgWarning = new AlertDialog.Builder(ctx);
					dlgWarning.setTitle(ctx.getString(R.string.error_ssl_title));
					dlgWarning.setCancelable(false);
					dlgWarning.setPositiveButton(ctx.getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dlgWarning.setNegativeButton(R.string.settings_no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
					// Any dialog already shown is dismissed first, so two prompts never stack.
					initDialog();
					dialog = dlgWarning.create();

					LayoutInflater layoutInflater = LayoutInflater.from(ctx);
					// The checkbox layout is inflated against ctx and set on the dialog before
					// show().
					View view = layoutInflater.inflate(R.layout.layout_ask_ssl, (ViewGroup)ctx.findViewById(R.id.llAskSSL));
					final CheckBox cbSaveAnswer = (CheckBox)view.findViewById(R.id.cbSaveAnswer);

					dialog.setView(view);
					dialog.show();

					// Buttons can only be fetched after show(); these listeners replace the
					// builder's empty ones and dismiss the dialog themselves.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(cbSaveAnswer.isChecked()){
								MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true);
							}

							if((ctx instanceof ApplicationsListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1)
								((ApplicationsListActivity)ctx).setOptionIcon(false);

							dialog.dismiss();
							// Forces showing code 1 before relaunching, so a later prompt from the
							// relaunched request is again handled by this branch.
							MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
							new RelaunchSyncTask(serverName, false, _wgSession, _requestID, userId, appId, accConfig2, message, ctx, true).execute();
						}
					});
					// A ticked box on No stores distrust in the settings; the request is not
					// relaunched.
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(cbSaveAnswer.isChecked()){
								MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(false);
							}
							if((ctx instanceof ApplicationsListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1)
								((ApplicationsListActivity)ctx).setOptionIcon(true);
							dialog.dismiss();
						}
					});
				}
			});
		} else if((ctx instanceof NotesListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 2) {
			// The notes screen branch also sets mTrustSSL on Yes, so that screen is not asked
			// again until the flag is reset.
			CommonTools.Log(Log.DEBUG, "\t\tAskSSL > NLA");
			NotesListActivity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dlgWarning = new AlertDialog.Builder(ctx);
					dlgWarning.setTitle(ctx.getString(R.string.error_ssl_title));
					dlgWarning.setCancelable(false);
					dlgWarning.setPositiveButton(ctx.getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dlgWarning.setNegativeButton(R.string.settings_no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel
						}
					});
					initDialog();
					dialog = dlgWarning.create();

					LayoutInflater layoutInflater = LayoutInflater.from(ctx);
					View view = layoutInflater.inflate(R.layout.layout_ask_ssl, (ViewGroup)ctx.findViewById(R.id.llAskSSL));
					final CheckBox cbSaveAnswer = (CheckBox)view.findViewById(R.id.cbSaveAnswer);

					dialog.setView(view);
					dialog.show();

					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Set before the relaunch, so an SSLException in the relaunched
							// request skips the prompt for this screen.
							mTrustSSL = true;
							if(cbSaveAnswer.isChecked()){
								MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true);
							}
							new RelaunchSyncTask(serverName, false, _wgSession, _requestID, userId, appId, accConfig2, message, ctx, true).execute();
						}
					});
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(cbSaveAnswer.isChecked()){
								MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(false);
							}
							if((ctx instanceof NotesListActivity))
								((NotesListActivity)ctx).setImageResource(true);
							dialog.dismiss();
						}
					});
				}
			});
		} else if((ctx instanceof BrowserActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 3) {
			// The browser branch matches showing code 3, the code used by every screen other than
			// the list and enrolment screens.
			CommonTools.Log(Log.DEBUG, "\t\tAskSSL > BrowserActivity");
			BrowserActivity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dlgWarning = new AlertDialog.Builder(ctx);
					dlgWarning.setTitle(ctx.getString(R.string.error_ssl_title));
					dlgWarning.setCancelable(false);
					dlgWarning.setPositiveButton(ctx.getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dlgWarning.setNegativeButton(R.string.settings_no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel
						}
					});
					initDialog();
					dialog = dlgWarning.create();

					LayoutInflater layoutInflater = LayoutInflater.from(ctx);
					View view = layoutInflater.inflate(R.layout.layout_ask_ssl, (ViewGroup)ctx.findViewById(R.id.llAskSSL));
					final CheckBox cbSaveAnswer = (CheckBox)view.findViewById(R.id.cbSaveAnswer);

					dialog.setView(view);
					dialog.show();

					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(cbSaveAnswer.isChecked()){
								MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true);
							}
							// The request is relaunched before the dialog closes; the order has no
							// effect because the request runs on a background thread.
							new RelaunchSyncTask(serverName, false, _wgSession, _requestID, userId, appId, accConfig2, message, ctx, true).execute();
							dialog.dismiss();
						}
					});
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(cbSaveAnswer.isChecked()){
								MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(false);
							}
							dialog.dismiss();
						}
					});
				}
			});
		} else if((ctx instanceof EnrollAPActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 4) {
			// The enrolment branch hides the save checkbox, so the answer applies to this one
			// request only.
			CommonTools.Log(Log.DEBUG, "\t\tAskSSL > EnrollAPActivity");
			EnrollAPActivity.mHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder dlgWarning = new AlertDialog.Builder(ctx);
					dlgWarning.setTitle(ctx.getString(R.string.error_ssl_title));
					dlgWarning.setCancelable(false);
					dlgWarning.setPositiveButton(ctx.getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dlgWarning.setNegativeButton(R.string.settings_no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel
						}
					});
					initDialog();
					dialog = dlgWarning.create();

					LayoutInflater layoutInflater = LayoutInflater.from(ctx);
					View view = layoutInflater.inflate(R.layout.layout_ask_ssl, (ViewGroup)ctx.findViewById(R.id.llAskSSL));
					final CheckBox cbSaveAnswer = (CheckBox)view.findViewById(R.id.cbSaveAnswer);
					// Hidden here, so the stored certificate-trust setting is never changed from
					// this prompt.
					cbSaveAnswer.setVisibility(View.GONE);

					dialog.setView(view);
					dialog.show();

					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							new RelaunchSyncTask(serverName, false, _wgSession, _requestID, userId, appId, accConfig2, message, ctx, true).execute();
							dialog.dismiss();
						}
					});
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		} else if((ctx instanceof MobileAuthActivity) && (MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 3 || MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1)) {
			// The main activity answers to showing codes 3 and 1, and it also hides the checkbox.
			CommonTools.Log(Log.DEBUG, "\t\tAskSSL > MobileAuthActivity");
			MobileAuthActivity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dlgWarning = new AlertDialog.Builder(ctx);
					dlgWarning.setTitle(ctx.getString(R.string.error_ssl_title));
					dlgWarning.setCancelable(false);
					dlgWarning.setPositiveButton(ctx.getString(R.string.settings_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dlgWarning.setNegativeButton(R.string.settings_no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel
						}
					});
					initDialog();
					dialog = dlgWarning.create();

					LayoutInflater layoutInflater = LayoutInflater.from(ctx);
					View view = layoutInflater.inflate(R.layout.layout_ask_ssl, (ViewGroup)ctx.findViewById(R.id.llAskSSL));
					final CheckBox cbSaveAnswer = (CheckBox)view.findViewById(R.id.cbSaveAnswer);
					cbSaveAnswer.setVisibility(View.GONE);

					dialog.setView(view);
					dialog.show();

					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							new RelaunchSyncTask(serverName, false, _wgSession, _requestID, userId, appId, accConfig2, message, ctx, true).execute();
							dialog.dismiss();
						}
					});
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		} else {
			// No dialog is shown and the request is dropped, leaving mSyncDone false from the SSL
			// branch.
			CommonTools.Log(Log.ERROR, "\t\tAskSSL > Activity not recognized");
			CommonTools.Log(Log.ERROR, "\t\tAskSSL > " + MobileAuthContext.GetMobileAuthContext().getShowingActivity());
		}
	}

	/**
	 * Dismisses the shared dialog if it is showing and clears the field; an
	 * IllegalArgumentException from the dismiss is only logged.
	 */
	protected static void initDialog() {
		try{
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (IllegalArgumentException e){
			CommonTools.Log(Log.DEBUG, e.toString());
		}
	}

	/**
	 * Returns the text of the envelope's "response" element, or null when there is none or parsing
	 * fails; askSoapServer treats null like an empty reply.
	 */
	private static String parseSoapEnvelope(String response_string, Activity ctx) {
		String s = null;
		// The bytes use the platform default charset, and the input encoding is left for the
		// parser to detect.
		InputStream in = new ByteArrayInputStream(response_string.getBytes());
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing on, getName returns local names, so "response" matches
			// whatever prefix the server uses.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			// nextTag moves to the root element before the scan starts.
			parser.nextTag();
			String xmlResponse = readEnveloppe(parser, ctx);
			in.close();
			s = xmlResponse;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "XML parser exception");
		} catch (IOException e) {
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "IO exception");
		}
		return s;
	}

	/**
	 * Scans forward for a "response" start tag followed directly by text and returns that text,
	 * which holds the inner XML; it returns null at end of document.
	 */
	private static String readEnveloppe(XmlPullParser parser, Activity ctx) throws XmlPullParserException, IOException {
		parser.next();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Text content of the "response" element
			if (parser.getName().equals("response") && parser.next() == XmlPullParser.TEXT) {
				return parser.getText();
			}
			// After a start tag that does not match, one extra event is consumed before the loop
			// advances again.
			parser.next();
		}
		return null;
	}

	/**
	 * Runs on the inner XML already extracted and returns the first "result-code" text, or null;
	 * askSoapServer treats null like a success.
	 */
	private static String parseSoapEnvelopeForResultCode(String response_string) {
		String s = null;
		InputStream in = new ByteArrayInputStream(response_string.getBytes());
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			parser.nextTag();
			String xmlResponse = readEnveloppeForResultCode(parser);
			in.close();
			s = xmlResponse;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "XML parser exception");
		} catch (IOException e) {
			e.printStackTrace();
			CommonTools.Log(Log.ERROR, "IO exception");
		}
		return s;
	}

	/**
	 * Unlike readEnveloppe it advances one event at a time, testing each start tag for
	 * "result-code" with text right after it.
	 */
	private static String readEnveloppeForResultCode(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.next();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// The text is returned exactly as found, so the string comparisons in askSoapServer
			// need the exact spelling, such as "0x0".
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("result-code") && parser.next() == XmlPullParser.TEXT) {
				return parser.getText();
			}
		}
		return null;
	}

	/**
	 * Reruns a request after the certificate prompt. The constructor keeps every askSoapServer
	 * argument, doInBackground runs the blocking request off the UI thread, and onPostExecute
	 * reports completion to the application list.
	 */
	private static class RelaunchSyncTask extends AsyncTask<String, Void, Void>
	{
		private String mServerName;
		private boolean mServerAlreadyTested;
		private int mWgSession;
		private int mRequestID;
		private String mUserId;
		private String mAppId;
		private XmlConfiguration mAccConfig2;
		private String mMessage;
		private Activity mCtx;
		private boolean mForceSSL;

		/**
		 * The task's own parameters are unused; everything it needs is captured here when the
		 * dialog button is pressed.
		 */
		public RelaunchSyncTask(String _serverName, boolean _serverAlreadyTested, int _wgSession, int _requestID, String _userId, String _appId, XmlConfiguration _accConfig2, String _message, Activity _ctx, boolean _forceSSL)
		{
			mServerName = _serverName;
			mServerAlreadyTested = _serverAlreadyTested;
			mWgSession = _wgSession;
			mRequestID = _requestID;
			mUserId = _userId;
			mAppId = _appId;
			mAccConfig2 = _accConfig2;
			mMessage = _message;
			mCtx = _ctx;
			mForceSSL = _forceSSL;
		}

		/**
		 * Any outcome, including another prompt, is handled inside askSoapServer; the task itself
		 * returns nothing.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// Runs the request off the UI thread
			askSoapServer(mServerName, mServerAlreadyTested, mWgSession, mRequestID, mUserId, mAppId, mAccConfig2, mMessage, mCtx, mForceSSL);
			return null;
		}

		/**
		 * Runs on the UI thread after the request finishes, whatever its result.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Only the application list is told, and only while it is still the showing screen.
			if((mCtx instanceof ApplicationsListActivity) && MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1) {
				((ApplicationsListActivity)mCtx).mainThreadDone();
			}
		}
	}

	/**
	 * Adds the About entry to the action bar menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up navigation goes through onBackPressed, so it does the same showing-code and refresh work
	 * as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Hands the showing code back to the application list before leaving.
	 */
	@Override
	public void onBackPressed() {
		MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);

		// The list is redrawn only when a setting was actually stored while this screen was open.
		if(settingsChanged) {
			ApplicationsListActivity.s_app_list_activity.refreshDisplay(false);
		}

		super.onBackPressed();
	}

	/**
	 * Re-selects the tab recorded in mCurrentTab after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		CommonTools.Log(Log.ERROR, "==> Configuration changed");

		CommonTools.Log(Log.ERROR, "==> Set current tab to: " + mCurrentTab);
		TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(mCurrentTab);
	}

	/**
	 * Marks every stored audit event as synchronized and saves each one, whether or not it was
	 * unsynchronized when the request was sent. A save failure skips only that event. A
	 * ConcurrentModificationException stops the loop, leaving the remaining events unchanged.
	 */
	private static void setAuditEventsToSynchronized() {
		CommonTools.Log(Log.INFO, "Starting to set audit events to synchronized = true");
		List<AuditEvent> requests = MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents();
		if(requests != null) {
			CommonTools.Log(Log.INFO, "Audits number > " + requests.size());
			try {
				// The loop runs over the live list returned by the audit store.
				for(Iterator<AuditEvent> itAuditEvents = requests.iterator(); itAuditEvents.hasNext(); ){
					AuditEvent event = itAuditEvents.next();
					event.setSynchronized(true);
					CommonTools.Log(Log.INFO, "Audit set to synchronized > " + event.getLogin() + event.getNoteId());
					try {
						event.saveToFile(MobileAuthContext.GetMobileAuthContext().GetUserID(), MobileAuthContext.GetMobileAuthContext().getStorage());
					} catch (BlobException e) {
						e.printStackTrace();
					}
				}
			} catch(ConcurrentModificationException cme) {
				cme.printStackTrace();
			}
		} else {
			CommonTools.Log(Log.INFO, "No audit event found");
		}
	}

	/**
	 * Stores a received user configuration. It first captures the local id sets, then saves each
	 * received application, account, key-table entry and PFCP, removing its id from the matching
	 * set. Ids left in a set are deletion candidates for deleteOldElements. Notes go through
	 * handleNotesReceived. It then refreshes the application list, handles the push token and
	 * stamps the update time.
	 */
	private static void saveUserConfig(XmlUserConfiguration user_Config, String userId, Activity ctx) {
		CommonTools.Log(Log.INFO, "============================================");
		CommonTools.Log(Log.INFO, "=             Save user config             =");
		IStorage storage = MobileAuthContext.GetMobileAuthContext().getStorage();

		// The display name is rewritten only when the server's name differs from the current one;
		// failures are printed.
		if(user_Config.getPrettyName() != null && !user_Config.getPrettyName().equals(MobileAuthContext.GetMobileAuthContext().GetUserName())){
			try{
				MobileAuthContext.GetMobileAuthContext().getStorage().SetUserIDToPrettyName(userId, user_Config.getPrettyName());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		try{
			// The NT name and user principal name are stored only when present; one exception
			// skips both.
			String sNT = user_Config.getNTName();
			if(sNT != null)
				storage.SetUserIDToNTName(userId, sNT);
			sNT = user_Config.getUserPrincipalName();
			if(sNT != null)
				storage.SetUserIDToUserPrincipalName(userId, sNT);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Manage old elements for deletion
		Set<String> appsIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getApplicationsIdsList();
		// These sets are taken before anything is saved, so they describe the state before this
		// sync.
		Set<String> accsIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getAccountsIdsList();
		Set<String> kteIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getKteIdsList();
		Set<String> noteIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteIdsList();
		Set<String> pfcpIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getPfcpIdsList();

		// Manage received elements

		// Applications
		List<XmlApplicationConfiguration> appList = user_Config.getAppList();
		// The cached data is applied to the received list before that list is iterated and saved.
		MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().userConfig.updateAppsFromUnchangedCachedData(appList);
		for(Iterator<XmlApplicationConfiguration> appIt = appList.iterator(); appIt.hasNext(); ) {
			XmlApplicationConfiguration appConfig = appIt.next();
			// A received id is removed from the candidate set, and then the item is saved whether
			// or not it existed before.
			if(appsIds.contains(appConfig.getAppId())) {
				appsIds.remove(appConfig.getAppId());
			}
			try {
				appConfig.saveToFile(userId, storage);
			} catch (BlobException e) {
				e.printStackTrace();
			}
		}

		// Accounts
		List<XmlAccountConfiguration> accList = user_Config.getAccList();
		for(Iterator<XmlAccountConfiguration> accIt = accList.iterator(); accIt.hasNext(); ) {
			XmlAccountConfiguration accConfig = accIt.next();
			if(accsIds.contains(accConfig.getAccountId())) {
				accsIds.remove(accConfig.getAccountId());
			}
			try {
				accConfig.saveToFile(userId, storage);
			} catch (BlobException e) {
				e.printStackTrace();
			}
		}

		// Key Table Entries
		List<XmlKeyTableEntryConfiguration> kteList = user_Config.getKteList();
		for(Iterator<XmlKeyTableEntryConfiguration> kteIt = kteList.iterator(); kteIt.hasNext(); ) {
			XmlKeyTableEntryConfiguration kteConfig = kteIt.next();
			if(kteIds.contains(kteConfig.getId())) {
				kteIds.remove(kteConfig.getId());
			}
			try {
				kteConfig.saveToFile(userId, storage);
			} catch (BlobException e) {
				e.printStackTrace();
			}
		}

		// Notes
		handleNotesReceived(user_Config.getNoteList(), userId);

		// PFCPs
		List<PFCPConfiguration> pfcpList = user_Config.getPfcpList();
		for(Iterator<PFCPConfiguration> pfcpIt = pfcpList.iterator(); pfcpIt.hasNext();) {
			PFCPConfiguration pfcpConfig = pfcpIt.next();
			if(pfcpIds.contains(pfcpConfig.getId())) {
				pfcpIds.remove(pfcpConfig.getId());
			}
			try {
				pfcpConfig.saveToFile(userId, storage);
			} catch (BlobException e) {
				e.printStackTrace();
			}
		}

		// Deletion runs after all saves, so only ids missing from the received configuration are
		// considered.
		deleteOldElements(user_Config, appsIds, accsIds, kteIds, noteIds, pfcpIds, userId, ctx);

		// The screen is touched only while the application list is showing; otherwise only a debug
		// line is logged.
		if(MobileAuthContext.GetMobileAuthContext().getShowingActivity() == 1) {
			if (ApplicationsListActivity.alert != null)
				ApplicationsListActivity.alert.dismiss();

			Intent intent = new Intent(ctx, ApplicationsListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				// A new list activity is started only when no instance exists; the refresh below
				// then runs on the existing one.
				if (ApplicationsListActivity.s_app_list_activity == null) {
					ctx.startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ctx, "ActivityNotFoundException", Toast.LENGTH_SHORT).show();
			}

			// Refresh view with new elements
			ApplicationsListActivity.s_app_list_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ApplicationsListActivity.s_app_list_activity.refreshNavigationList();
					ApplicationsListActivity.s_app_list_activity.refreshDisplay(false);
				}
			});
		} else {
			CommonTools.Log(Log.DEBUG, "Activity is not ALA");
		}

		// The push-token handling runs after every successful request 1, whichever screen is
		// showing.
		SettingsSaved ss = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
		FirebaseManager fbm = FirebaseManager.getFirebaseManager();

		// A null token means the push client is not set up, so it is initialised and its tokens
		// refreshed. A non-empty token that differs from the stored one is stored and sent to the
		// server. An empty or unchanged token does nothing.
		String szNotificationToken = fbm.getToken(ss.getPushSenderId());
		if(szNotificationToken == null) {
			fbm.initializeApp(ss.getPushSenderId(), ss.getPushApiId(), ss.getPushApiKey());

			fbm.refreshTokens();
		} else if(!szNotificationToken.isEmpty() && !szNotificationToken.equals(ss.getPushNotificationTokenStored())) {
			CommonTools.Log(Log.DEBUG, "token exists - save and send to server");
			ss.setPushNotificationTokenStored(szNotificationToken);
			MobileAuthContext.GetMobileAuthContext().sendTokenToServer(ApplicationsListActivity.s_app_list_activity);
		}

		// The last-update time is stamped after the save, even when some item saves failed.
		ss.setLastUpdate(System.currentTimeMillis());

	}

	/**
	 * Deletes the stored files of items missing from the new configuration, one batch per type.
	 * The three built-in application ids are never deleted. A note is deleted only when it is
	 * missing and its local copy is synchronized or absent.
	 */
	private static void deleteOldElements(XmlUserConfiguration userConfig, Set<String> appsIds, Set<String> accsIds, Set<String> kteIds, Set<String> noteIds, Set<String> pfcpIds, String userId, Activity ctx) {
		CommonTools.Log(Log.INFO, "============================================");
		CommonTools.Log(Log.INFO, "=           Delete old elements            =");

		// Delete apps if not present in the new XML configuration
		List<String> appsToDelete = new ArrayList<String>();
		// An application id survives either by being built in or by appearing in the received
		// configuration.
		for(Iterator<String> appsIt = appsIds.iterator(); appsIt.hasNext(); ) {
			String appId = appsIt.next();
			if(!appId.equals("QrcodeFlash") && !appId.equals("EnrolledComputers") && !appId.equals("NotesList") && !userConfig.containsApplication(appId)){
				appsToDelete.add(appId);
			}
		}
		if(!appsToDelete.isEmpty() && MobileAuthContext.GetMobileAuthContext().getStorage().deleteFiles("application_", userId, appsToDelete)) {
			CommonTools.Log(Log.INFO, "Old applications deleted");
		}

		// Delete accounts if not present in the new XML configuration
		List<String> accsToDelete = new ArrayList<String>();
		for(Iterator<String> accsIt = accsIds.iterator(); accsIt.hasNext(); ) {
			String accId = accsIt.next();
			if(!userConfig.containsAccount(accId)){
				accsToDelete.add(accId);
			}
		}
		if(!accsToDelete.isEmpty() && MobileAuthContext.GetMobileAuthContext().getStorage().deleteFiles("account_", userId, accsToDelete)) {
			CommonTools.Log(Log.INFO, "Old accounts deleted");
		}

		// Delete notes if not present in the new XML configuration
		List<String> notesToDelete = new ArrayList<String>();
		// For example, a local note that is absent from the reply but was never synchronized is
		// kept, so unsent edits are not lost.
		for(Iterator<String> notesIt = noteIds.iterator(); notesIt.hasNext(); ) {
			String noteId = notesIt.next();
			XmlNoteConfiguration note = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteId);

			// Without a local configuration the note counts as deletable as soon as it is missing
			// from the reply.
			boolean testValue = !userConfig.containsNote(noteId);
			if(note != null)
				testValue = testValue && note.isSynchronized();

			if(testValue){
				notesToDelete.add(noteId);
			}
		}
		if(!notesToDelete.isEmpty() && MobileAuthContext.GetMobileAuthContext().getStorage().deleteFiles("personalNote_", userId, notesToDelete)) {
			CommonTools.Log(Log.INFO, "Old notes deleted");
		}

		// Delete pfcps if not present in the new XML configuration
		List<String> pfcpsToDelete = new ArrayList<String>();
		for(Iterator<String> pfcpIt = pfcpIds.iterator(); pfcpIt.hasNext(); ) {
			String pfcpId = pfcpIt.next();
			if(!userConfig.containsPfcp(pfcpId)){
				pfcpsToDelete.add(pfcpId);
			}
		}
		if(!pfcpsToDelete.isEmpty() && MobileAuthContext.GetMobileAuthContext().getStorage().deleteFiles("personalPfcp_", userId, pfcpsToDelete)) {
			CommonTools.Log(Log.INFO, "Old PFCPs deleted");
		}

		CommonTools.Log(Log.INFO, "=            Delete complete               =");
		CommonTools.Log(Log.INFO, "============================================");
	}

	/**
	 * Same rule as the note part of deleteOldElements, but checked against a raw note list. Each
	 * remaining id is searched linearly in noteList and is deleted when it is absent and its local
	 * copy is synchronized or missing.
	 */
	private static void deleteOldNotes(List<XmlNoteConfiguration> noteList, Set<String> noteIds, String userId, Activity ctx) {
		CommonTools.Log(Log.INFO, "============================================");
		CommonTools.Log(Log.INFO, "=           Delete old elements            =");

		// Delete notes if not present in the new XML configuration
		List<String> notesToDelete = new ArrayList<String>();
		for(Iterator<String> notesIt = noteIds.iterator(); notesIt.hasNext(); ) {
			String noteId = notesIt.next();
			boolean found = false;

			// The search stops at the first match.
			for(Iterator<XmlNoteConfiguration> it = noteList.iterator(); it.hasNext() && !found; ) {
				XmlNoteConfiguration note = it.next();
				if(note.getId().equals(noteId)) {
					found = true;
				}
			}

			// An id found in the received list is never deleted here, even when getNoteToSave
			// chose not to save that note.
			if(!found) {
				// note does not exist on server, check if it exists locally
				XmlNoteConfiguration localNote = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteId);
				if(localNote != null) {
					if(localNote.isSynchronized()) {
						// only delete if it is synchronized on server, if it is not it should not be deleted
						notesToDelete.add(noteId);
					}
				} else {
					notesToDelete.add(noteId);
				}
			}
		}
		if(!notesToDelete.isEmpty() && MobileAuthContext.GetMobileAuthContext().getStorage().deleteFiles("personalNote_", userId, notesToDelete)) {
			CommonTools.Log(Log.INFO, "Old notes deleted");
		}

		CommonTools.Log(Log.INFO, "=            Delete complete               =");
		CommonTools.Log(Log.INFO, "============================================");
	}

	/**
	 * Decides which copy of a received note to save, or null for none. A note with no local copy,
	 * or a newer or equal-time note with different content, is saved marked synchronized. An
	 * identical note is saved only when the local copy is unsynchronized and not marked for
	 * deletion. When the local copy is newer, the local copy is returned flagged unsynchronized,
	 * if it was synchronized.
	 */
	static XmlNoteConfiguration getNoteToSave(XmlNoteConfiguration note) {
		XmlNoteConfiguration noteToSave = null;
		if(note != null) {
			String noteId = note.getId();

			boolean bKeep, bSame, bOlder, bNew;

			XmlNoteConfiguration localNote = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteId);
			// bNew means no local copy exists; every later test needs localNote non-null, which
			// the !bNew guards ensure.
			bNew = (localNote == null);
			// bOlder is true when the received note is older. Both last-modify strings must parse
			// as longs: local 200 against received 150 makes bOlder true; local 100 against 150,
			// or equal values, makes it false.
			bOlder = !bNew && Long.valueOf(localNote.getLastModify()) > Long.valueOf(note.getLastModify());
			// Sameness is tested only when the received note is not older, using the note's own
			// equals.
			bSame = !bNew && !bOlder && note.equals(localNote);

			// Example: local 100, received 150 with new content gives bSame false and bOlder
			// false, so the received note is kept.
			bKeep = !bSame && !bOlder;
			// An identical received note still replaces an unsynchronized local copy that is not
			// marked for deletion, which marks it synchronized again.
			if(!bKeep && bSame && !localNote.isSynchronized() && !localNote.isToDelete()) {
				bKeep = true;
			}
			if(bKeep) {
				note.setSynchronized(true);
				noteToSave = note;
			} else {
				// Only the older-received case reaches here with localNote differing. A
				// synchronized local copy is flagged unsynchronized and saved; an already
				// unsynchronized one needs no save.
				if(!bNew && !bSame) {
					if(localNote.isSynchronized()) {
						localNote.setSynchronized(false);
						noteToSave = localNote;
					}
				}
			}
		}
		return noteToSave;
	}

	/**
	 * Merges a received note list into local storage. Each note goes through getNoteToSave, and
	 * every chosen copy is saved with save errors ignored. deleteOldNotes then removes
	 * synchronized local notes that the server no longer lists.
	 */
	static void handleNotesReceived(List<XmlNoteConfiguration> notes, String userId) {
		IStorage storage = MobileAuthContext.GetMobileAuthContext().getStorage();
		// The id set is taken before any save. Ids of saved notes are removed from it, so only
		// unsaved local ids remain deletion candidates.
		Set<String> noteIds = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteIdsList();

		List<XmlNoteConfiguration> noteList = notes;

		// When the local copy is returned it has the same id, so that id also leaves the candidate
		// set.
		for(Iterator<XmlNoteConfiguration> noteIt = noteList.iterator(); noteIt.hasNext();) {
			XmlNoteConfiguration noteToSave = getNoteToSave(noteIt.next());
			if(noteToSave != null) {
				noteIds.remove(noteToSave.getId());
				try {
					noteToSave.saveToFile(userId, storage);
				} catch (BlobException e) {
					// ignore
				}
			}
		}

		// The remaining ids include notes that were received but not saved; deleteOldNotes finds
		// those in noteList and keeps them.
		Activity ctx = null;
		deleteOldNotes(noteList, noteIds, userId, ctx);
	}

	/**
	 * Reveals the autofill section, binds its expand button and two saved toggles, and styles the
	 * system settings button from AutofillManager's state.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void initAutofillConf() {
		// The section stays hidden below API 26 because this method is called only from O onwards.
		LinearLayout llExpandAutofill = (LinearLayout)findViewById(R.id.llExpandAutofill);
		llExpandAutofill.setVisibility(View.VISIBLE);

		llAutofill = (LinearLayout)findViewById(R.id.llAutofill);
		Button btnAutofillConfiguration = (Button)findViewById(R.id.btnAutofillConfiguration);
		btnAutofillConfiguration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(llAutofill.getVisibility() == View.GONE){
					llAutofill.setVisibility(View.VISIBLE);
				} else {
					llAutofill.setVisibility(View.GONE);
				}
			}
		});

		// Both toggles load their saved value before their listener is attached, and toast only
		// when the setter reports a change.
		ToggleButton tbAutoFillDiscovery = (ToggleButton)findViewById(R.id.tbAutoFillDiscovery);
		tbAutoFillDiscovery.setChecked(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().ismAutofillRecon());
		tbAutoFillDiscovery.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmAutofillRecon(true)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmAutofillRecon(false)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		ToggleButton tbAutoFillGeneratePass = (ToggleButton)findViewById(R.id.tbAutoFillGeneratePass);
		tbAutoFillGeneratePass.setChecked(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().ismAutofillgenPass());
		tbAutoFillGeneratePass.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmAutofillgenPass(true)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmAutofillgenPass(false)){
						settingsChanged = true;
						Toast.makeText(s_settings_screen_activity, getString(R.string.setting_config_saved), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Button btnAutofillSettings = (Button)findViewById(R.id.btnAutofillSettings);
		// There are three button states. With no manager, or when autofill is unsupported, the
		// button shows the set text and is disabled. When supported but this app's service is not
		// enabled, it is enabled in the not-set style. When the service is enabled, it is disabled
		// in the set style.
		AutofillManager af = getSystemService(AutofillManager.class);
		// Disable UI if Autofill is not available
		if(af == null) {
			btnAutofillSettings.setText(R.string.settings_is_autofill_set);
			btnAutofillSettings.setEnabled(false);
		} else if(af.isAutofillSupported()){
			// Check if QRentry Autofill is enabled
			if(!af.hasEnabledAutofillServices()) {
				btnAutofillSettings.setTextColor(Color.parseColor("#e2e2e2"));
				btnAutofillSettings.setBackgroundColor(Color.parseColor("#bc1600"));
				btnAutofillSettings.setEnabled(true);
				btnAutofillSettings.setText(R.string.settings_is_autofill_not_set);
			} else {
				btnAutofillSettings.setTextColor(Color.parseColor("#e2e2e2"));
				btnAutofillSettings.setBackgroundColor(Color.parseColor("#05aa00"));
				btnAutofillSettings.setText(R.string.settings_is_autofill_set);
				btnAutofillSettings.setEnabled(false);
			}
			// The click listener is attached only when autofill is supported, and it works only
			// while the button is enabled.
			btnAutofillSettings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openAutofillAndroidSettings();
				}
			});
		} else {
			// If Autofill is not supported
			btnAutofillSettings.setText(R.string.settings_is_autofill_set);
			btnAutofillSettings.setEnabled(false);
		}
	}

	/**
	 * Asks the system to make this package the autofill service; the answer comes back to
	 * onActivityResult under AUTOFILL_SETTINGS_REQUEST.
	 */
	private void openAutofillAndroidSettings() {
		Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
		// The package URI names this app, so the system dialog offers its service.
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, AUTOFILL_SETTINGS_REQUEST);
	}

	/**
	 * RESULT_OK shows the set style and disables the button; any other result shows the not-set
	 * style and keeps it enabled. Each outcome is also toasted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == AUTOFILL_SETTINGS_REQUEST){
			Button btnAutofillSettings = (Button)findViewById(R.id.btnAutofillSettings);
			if(resultCode == Activity.RESULT_OK){
				btnAutofillSettings.setTextColor(Color.parseColor("#e2e2e2"));
				btnAutofillSettings.setBackgroundColor(Color.parseColor("#05aa00"));
				btnAutofillSettings.setText(R.string.settings_is_autofill_set);
				Toast.makeText(s_settings_screen_activity, getString(R.string.settings_is_autofill_set), Toast.LENGTH_SHORT).show();
				btnAutofillSettings.setEnabled(false);
			} else {
				btnAutofillSettings.setTextColor(Color.parseColor("#e2e2e2"));
				btnAutofillSettings.setBackgroundColor(Color.parseColor("#bc1600"));
				btnAutofillSettings.setEnabled(true);
				btnAutofillSettings.setText(R.string.settings_is_autofill_not_set);
				Toast.makeText(s_settings_screen_activity, getString(R.string.settings_is_autofill_not_set), Toast.LENGTH_SHORT).show();
			}
		}
		// finish() runs for every request code, so returning from the key manager or from the
		// autofill request also closes this screen.
		finish();
	}
}
