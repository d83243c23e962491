/*
 * Shows the signed-in user's enrolled applications as a grid of tiles, and also answers autofill
 * requests when it is started with a PROTECTION extra. onCreate checks for root, creates the
 * notification channel and sets up the UI. It then either runs the autofill path
 * (checkCredentials, then sendAutofillResponse, and finish() returns the reply) or checks the
 * phone-state permission and creates the shared MobileAuthContext. onCreateInit builds the grid
 * through initExpTiles and starts a RetrieveXmlTask sync, whose mainThreadDone refreshes the
 * autofill store and rebuilds the grid. Before a protected action, checkProtection saves
 * "appId;accId;context" to the "authenticatingPhone" preferences, and onActivityResult reads it
 * back to resume that action. The static maContext, s_app_list_activity and alert fields are
 * shared with the static helpers and the background tasks.
 */
package com.elrilix.mobile.mobileauth;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrilix.mobile.mobileautofill.DataHandler;
import com.elrilix.mobile.mobileautofill.Parser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements INavigationListener so that onItemSelected receives picks from the enrolled-user
 * drop-down built by refreshNavigationList.
 */
public class ApplicationsListActivity extends ActionBarActivity implements INavigationListener {

    private BrowserActivity prevBrowser;
    /**
     * Static so that the static actionShowPassword and buttonAction can reach it. It stays null
     * until createContext or onCreateInit obtains the context successfully.
     */
    private static MobileAuthContext maContext = null;

    /**
     * A single dialog slot reused by most dialogs here. Each new dialog overwrites it, onPause
     * dismisses whatever it holds, and onConfigurationChanged cancels it before the layout is
     * rebuilt.
     */
    public static AlertDialog alert;

    private FirebaseMessaging mFm;
    /**
     * A new thread is created for each accepted credential submission in collectCredsAction, and
     * it pushes the updated account to the server.
     */
    private Thread mThreadCollect;
    /**
     * Written on background threads by both sync tasks, read in RetrieveXmlTask.onPostExecute, and
     * reset to false by mainThreadDone after each run.
     */
    private boolean isGetXmlDone;

    /**
     * Holds one detail panel per real tile, appended in grid order by initExpTiles. collapseAll
     * walks it, and refreshDisplay and onCreateInit reset it.
     */
    private List<LinearLayout> llDetailList;
    /**
     * Holds one tile layout per real tile, in the same order as llDetailList. collapseAll resets
     * their borders and refreshDisplay recycles their logo bitmaps.
     */
    private List<LinearLayout> llTileList;
    /**
     * Each play indicator is tagged "appId#accId", so setPlayButtonVisibility can re-query the
     * running state on resume without rebuilding the grid.
     */
    private List<ImageView> mPlayButtonList;
    private List<TextView> mLoginList;
    /**
     * Holds the extra-parameter fields of the properties dialog, in display order. Each field's
     * tag holds its parameter id, which collectCredsAction reads back. The list is cleared each
     * time the dialog is built.
     */
    private List<EditText> paramViewList = new ArrayList<EditText>();

    private LinearLayout llParentContainer;
    /**
     * Points to the latest instance. Static helpers, dialogs and AsyncTasks use it as their
     * Context instead of holding one of their own.
     */
    public static ApplicationsListActivity s_app_list_activity;
    public int mColNum;
    private ScrollView svParent;
    /**
     * Column width threshold in pixels. initExpTiles keeps adding columns while a column would
     * still be wider than this.
     */
    public static final int minW = 400;
    /**
     * Inner padding on each side of a tile. The tile content size is the column width minus twice
     * this value.
     */
    public static final int padding = 10;
    public int mCurrentW;
    public int mCurrentH;
    public int mDisplayWidth;
    /**
     * Set to true by onContextCreated. The next onResume uses it once to pick the first protection
     * check, then clears it.
     */
    public boolean mJustCreated = true;
    /**
     * The user whose tiles are shown. It is set by refreshNavigationList and onItemSelected, and
     * collectCredsAction uses it for the device-id lookup and for saving the account file.
     */
    public String mUserId;

    /**
     * These three icons are decoded at half the tile content height each time initExpTiles runs,
     * and are shared by every tile's detail buttons.
     */
    public Bitmap shox_pwd;
    public Bitmap launch_btn;
    public Bitmap properties;

    /**
     * These codes double as values for setShowingActivity. mainThreadDone and onResume compare
     * against ACTIVITY_RESULT_PASSWORD to tell whether this list is the screen in front.
     */
    public static final int ACTIVITY_RESULT_SCAN = 0;
    public static final int ACTIVITY_RESULT_PASSWORD = 1;
    public static final int ACTIVITY_RESULT_MANAGEKEYS = 2;
    public static final int ACTIVITY_RESULT_MANAGEAPS = 3;
    public static final int ACTIVITY_RESULT_ADDUSER = 4;
    public static final int ACTIVITY_RESULT_AUTOFILL = 5;
    /**
     * Request code under which onActivityResult receives the protection checker's answer and
     * resumes the action saved by checkProtection.
     */
    public static final int CREDENTIALS_RESULT_PROTECTIONCHECKER = 125;

    /**
     * onActivityResult handles this code only while the context is still in autofill communication
     * mode.
     */
    private static final int CREDENTIALS_RESULT_AUTOFILL_BIOORSECRET = 121;
    /**
     * Request code for the device-credential confirmation that checkCredentials starts for
     * protection type 1.
     */
    private static final int CREDENTIALS_RESULT_AUTOFILL_SECUREPHONE = 251;
    private static final int CREDENTIALS_RESULT_AUTOFILL_NONE = 125;


    /**
     * Set to true only inside RetrieveXmlTask.doInBackground and back to false in onPostExecute.
     * startSyncThread refuses to start a second sync while it is true.
     */
    private boolean isThreadSyncRunning = false;
    private boolean isSetAccountDone = false;
    /**
     * Read by RetrieveXmlTask. When it is set during a run, the do-while loop runs another pass.
     * When it is set after the loop has ended, onPostExecute starts a new forced sync.
     */
    private boolean mbSyncAgain = false;

    /**
     * Height of the detail panel most recently collapsed. expand subtracts it from the row's top
     * when scrolling, because that panel is still shrinking when the scroll target is computed.
     */
    public int mScrollCorrection = 0;
    private int mMessageId = 123456;

    /**
     * Request code for the phone-state permission. onRequestPermissionsResult handles only this
     * code.
     */
    public static final int PERMISSION_REQUEST_INIT_CONTEXT = 1;

    /**
     * A value of 1 orders tiles by application name; any other value orders them by rank.
     */
    private int appearance = 0;
    private boolean showAppName = false;
    private boolean showAppBorder = false;
    public int mLinesMargin = 0;

    /**
     * Static and null whenever no user, or only one user, is enrolled. onItemSelected treats null
     * as "no drop-down shown".
     */
    public static UserListAdapter mUserListAdapter = null;

    /**
     * True while a detail panel is open, so the first back press collapses it instead of leaving
     * the activity.
     */
    private boolean tileExpanded = false;
    /**
     * When true, isNeedingUpdate reports that an update is needed regardless of the configured
     * period.
     */
    public boolean mJustEnrolled = false;

    private boolean mIsGridLoaded = false;

    /**
     * The QR payload of the intent being handled, taken from the "qrcode" extra or from the intent
     * data. reinitNotificationData clears it.
     */
    private String mQrCode = "";
    /**
     * Set once the OTP has been sent from the notification dialog. Cancelling the dialog checks it
     * to decide whether to show the "cancelled" toast.
     */
    private boolean mIsOtpSent = false;
    private String mNotificationAccesspoint = "";
    private String mNotificationUserguid = "";
    private String mNotificationUsername = "";
    /**
     * Saved by onCreateOptionsMenu so that setOptionIcon can rebuild the menu later. It is null
     * until the system first creates the options menu.
     */
    private Menu menu;

    /**
     * Set by checkCredentials. While it is true, onResume does nothing, so the autofill flow
     * started in onCreate is not started a second time.
     */
    public boolean isAutofilling = false;
    /**
     * Set to true only after a successful protection check, and cleared on every pause and stop.
     */
    protected boolean isAuthenticated = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CommonTools.Log(android.util.Log.INFO, "--> ApplicationsListActivity.onCreate");
        super.onCreate(savedInstanceState);

        //Check if device is rooted
        if (RootUtil.isDeviceRooted()) {
            // The dialog does not block. onCreate goes on initialising behind it whichever button
            // the user later presses.
            AlertDialog.Builder altDlgRootDetected = new AlertDialog.Builder(this);
            altDlgRootDetected.setTitle("--- Root detected! ---");
            altDlgRootDetected.setMessage("Do you want to continue?");
            // The positive button is labelled "NO" and ends the process. The negative button,
            // labelled "YES", only logs and lets the app continue.
            altDlgRootDetected.setPositiveButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
            altDlgRootDetected.setNegativeButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    CommonTools.Log(android.util.Log.INFO, "User ignored root warning!");
                }
            });
            altDlgRootDetected.show();
        }

        //Check Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationChannel firebaseChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // disable badge
            firebaseChannel.setShowBadge(false);
            NotificationManager NotificationManager = this.getSystemService(NotificationManager.class);

            NotificationManager.createNotificationChannel(firebaseChannel);
        }

        // initUI runs before the branch, so both the autofill path and the normal path already
        // have a content view and a handler.
        initUI();
        // Autofill path. The PROTECTION extra, set by getAuthIntentSenderForResponse, must be a
        // decimal integer string. A missing or negative value sets an empty fill result instead of
        // starting a check.
        if (MobileAuthContext.GetMobileAuthContext() != null && MobileAuthContext.GetMobileAuthContext().isAutofillCommunication()) {
            String t = getIntent().getStringExtra("PROTECTION");
            // Objects.equals is available only from API 19, and the autofill calls only from API
            // 26, hence both version checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!Objects.equals(t, null) && Integer.parseInt(t) >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                       checkCredentials(Integer.parseInt(t));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setFillResponse(null);
                    }
                }
            }
        } else {
            // Check app permissions
            if (MobileAuthContext.GetMobileAuthContext() == null) {
                checkDeviceIDPermission(true);
            }
            else
                onDeviceIDPermissionChecked();
        }

    }

    /**
     * Returns true only if the singleton context could be obtained. Either failure finishes the
     * activity and returns false, so callers must not touch maContext in that case.
     */
    private boolean createContext(){
        boolean bOK = false;
        try {
            maContext = MobileAuthContext.GetMobileAuthContext(new ApplicationContext(getApplicationContext()));
            bOK = true;
        } catch (InternalErrorException e) {
            finish();
        } catch (DeviceUncompatibilityException e) {
            finish();
        }
        if(bOK)
        {
            // Reloads the saved settings, the pending SOAP request pool and the audit events. It
            // also marks this list as the screen in front, which mainThreadDone requires before it
            // rebuilds the tiles.
            maContext.reinitSettingsSaved();
            maContext.reinitSoapRequestPool();
            maContext.reinitAuditEventsSaved();
            maContext.setShowingActivity(ACTIVITY_RESULT_PASSWORD);
        }
        return bOK;
    }

    /**
     * Light setup shared by every launch: the content view, the tile lists and the menu tweak. The
     * tile grid itself is built later by onCreateInit.
     */
    private void initUI() {

        s_app_list_activity = this;
        mHandler = new Handler();

        setContentView(R.layout.applist_parent_container);
        svParent = (ScrollView) findViewById(R.id.svParent);

        llDetailList = new ArrayList<LinearLayout>();
        llTileList = new ArrayList<LinearLayout>();
        mPlayButtonList = new ArrayList<ImageView>();

        // Clears ViewConfiguration's private sHasPermanentMenuKey flag through reflection, so the
        // overflow menu shows even on devices with a hardware menu key. The step is skipped from
        // Android 10 on. Each reflection failure is only printed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // force the overflow menu even on devices with a hardware menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            try {
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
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
    }

    /**
     * The grid is not built here. It is built by onCreateInit, for example when the protection
     * check that onResume requests succeeds with context 0.
     */
    private void onContextCreated(){
        mJustCreated = true;

        // Add entries to drop-down menu
        refreshNavigationList();

        // Init firebase
        initFirebase();

        CommonTools.Log(android.util.Log.INFO, "<-- ApplicationsListActivity.onCreate");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only PERMISSION_REQUEST_INIT_CONTEXT is handled. Calling checkDeviceIDPermission again
        // with bAskUser false turns a grant into context creation and a denial into the rationale
        // dialog or a plain continue.
        PermissionResponse response = new PermissionResponse(requestCode, permissions, grantResults);

        if (response.getRequestCode() == PERMISSION_REQUEST_INIT_CONTEXT) {

            if (response.isUses(Manifest.permission.READ_PHONE_STATE)) {
                checkDeviceIDPermission(false);
            }
        }
    }

    /**
     * Decides between requesting the permission, explaining it, or going on without it. Example:
     * first launch with no permission and bAskUser true leads to a request; a denial comes back
     * with bAskUser false, and since the system then asks for a rationale, the dialog appears;
     * pressing OK requests again and stores the flag; a second denial finds the flag and proceeds
     * to create the context without the permission.
     */
    void checkDeviceIDPermission(boolean bAskUser) {

        final String prefValue = Boolean.TRUE.toString();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String storedValue = prefs.getString("haveShownDeviceIdRationale", null);
        // The flag is stored as the string "true" rather than a boolean, so only that exact stored
        // value counts as "rationale already shown".
        final boolean bHaveShownRationale = prefValue.equals(storedValue);

        final Activity activity = this;
        final String appPermission = Manifest.permission.READ_PHONE_STATE;
        final int RqstCode = PERMISSION_REQUEST_INIT_CONTEXT;

        boolean bHavePermission = PermissionManager.isHavePermission(this, appPermission);
        boolean bRequestPermission = false;
        boolean bShowRationale = false;

        // Having the permission, or having already shown the rationale once, both skip any further
        // prompt, so a user is never asked more than twice.
        if (bHavePermission || bHaveShownRationale) {
            // Once the permission is granted, the rationale flag is no longer needed. Removing it
            // means a later revocation gets the full explanation again.
            if (bHavePermission && bHaveShownRationale) {
                // Clean-up the preferences
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove("haveShownDeviceIdRationale");
                editor.apply();
            }
        } else {
            if (bAskUser) {
                bRequestPermission = true;
            }
            else {
                // With bAskUser false and no rationale requested by the system (for example after
                // "don't ask again"), both flags stay false and the code falls through to create
                // the context without the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, appPermission))
                    bShowRationale = true;
            }
        }

        if (bRequestPermission) {
            PermissionManager.requestPermission(activity, appPermission, RqstCode);
        }
        else if (bShowRationale) {
            // Provide an additional rationale to the user. This would happen if the user denied the permission
            // to read phone ID presumably before or if the device require reading the id for updating from old
            // version .
            boolean bNeedOldDeviceId = Storage_File.getRequiresOldDeviceID(new ApplicationContext(getApplicationContext()));
            String szAppName = getString(R.string.app_name);
            if (szAppName == null)  {
                szAppName = "QRentry";
            }

            String szRationale;
            String szTitle;
            String szOK;

            // Load English strings
            final String szRationale_first = "You have not given %s permission to access device state information.";
            final String szRationale_need_id = "Without this permission %s is unable to read data saved by previous versions of %s.";
            final String szRationale_legal = "%s asks for this permission to be able to read your device's unique identifier.";
            final String szRationale_call = "%s does not access call data.";

            String szRationale1 = String.format(szRationale_first, szAppName);
            String szRationale2 = String.format(szRationale_need_id, szAppName, szAppName);
            String szRationale3 = String.format(szRationale_legal, szAppName);
            String szRationale4 = String.format(szRationale_call, szAppName);

            // With the old device id required, the text warns that data from the earlier version
            // cannot be read. Otherwise it explains that only the device identifier is read and no
            // call data.
            if (bNeedOldDeviceId) {
                // If the device requires the old user ID then explain that if the user does not allow the
                // permission then ti will be impossible for us to get the old user ID and they must re-enroll.
                szRationale = getString(R.string.phone_state_perm_rationale_need_id);
                if (szRationale == null) {
                    szRationale = String.format("%s\n\n%s", /* 2 */szRationale1,
                                                            /* 3 */szRationale2);
                }
            }
            else {
                // Otherwise give legal guarantees about how the permission is being used.
                szRationale = getString(R.string.phone_state_perm_rationale_request);
                if (szRationale == null)  {
                    szRationale = String.format("%s\n\n%s\n\n%s", /* 2 */szRationale1,
                                                                /* 3 */szRationale3,
                                                                /* 4 */szRationale4);
                }
            }
            szTitle = getString(R.string.phone_state_perm_rationale_title);
            if (szTitle == null)  {
                szTitle = "'Read phone state' permission";
            }
            szOK = getString(R.string.alert_dialog_ok);
            if (szOK == null)  {
                szOK = "OK";
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(szTitle);
            // The dialog cannot be cancelled, so the user has to press OK. That both repeats the
            // request and records that the rationale was shown.
            alert.setCancelable(false);
            alert.setMessage(szRationale);
            alert.setPositiveButton(szOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The request is made before the flag is written, so this nested call still
                    // sees the flag as unset and takes the request branch.
                    checkDeviceIDPermission(true);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("haveShownDeviceIdRationale", prefValue);
                    editor.apply();
                }
            });

            alert.show();
        }
        else {
            onDeviceIDPermissionChecked();
        }
    }

    /**
     * The single join point of the permission flow. Whatever the outcome, context creation is
     * attempted here, and the screen setup continues only if it succeeds.
     */
    private void onDeviceIDPermissionChecked() {
        if (createContext())
            onContextCreated();
    }


    public void initFirebase() {
        CommonTools.Log(android.util.Log.INFO, "--> ApplicationsListActivity.initFirebase");

        // Uses the singleton accessor, so it must run after the context has been created;
        // onContextCreated calls it only then.
        MobileAuthContext.GetMobileAuthContext().initFirebase(this);
    }

    /**
     *
     * Checks whether user authentication is required before the requested action.
     *
     */
    protected void checkProtection(int _protectedObjectType, int _context, String appId, String accId) {

        // The string is saved only when the checker reports that protection is required (value 1).
        // Otherwise the preference keeps its previous content, normally "0" after the last reset.
        if (ProtectionChecker.getProtectionRequired(maContext, _protectedObjectType) == 1) {

            // Save the user/app to the application when activity is suspended by protection checker temporally.
            SharedPreferences.Editor editor = getSharedPreferences("authenticatingPhone", 0).edit();
            String temp = appId+";"+accId+ ";" + String.valueOf(_context);
            editor.putString("value", temp);
            editor.apply();
        }

        // The checker always receives the static latest instance rather than "this", so its result
        // reaches the activity that is currently registered.
        MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(ApplicationsListActivity.s_app_list_activity, _protectedObjectType, _context, appId, accId);
    }

    /**
     * Returns true when the configured period has elapsed, or a startup update is pending, or
     * mJustEnrolled is set.
     */
    private boolean isNeedingUpdate() {
        long lastUpdate = maContext.getSettingsSaved().getLastUpdate();
        long dateNow = System.currentTimeMillis();
        // The period is stored in minutes and converted to milliseconds. Example: 30 gives
        // 1,800,000 ms, so a last update 40 minutes ago returns true. A period of 0 turns the
        // time-based check off.
        long updatePeriod = maContext.getSettingsSaved().getUpdateConfigPeriod() * 60L * 1000L;

        boolean res = false;

        if (updatePeriod > 0 && (dateNow - lastUpdate) > updatePeriod)
            res = true;
        if (!res) {
            // check update on startup
            if (maContext.getSettingsSaved().isUpdateConfigAtStartup() && !maContext.isSsoConfigUpdatedAtStartup())
                res = true;
            else
                res = false;
        }
        // This final step can only turn the result to true: a just-enrolled state forces an update
        // even when neither check above asked for one.
        if (!res && !mJustEnrolled)
            res = false;
        else
            res = true;

        return res;
    }
    public boolean isGridLoaded() {
        return mIsGridLoaded;
    }

    /**
     * Rebuilds the whole screen from scratch. It takes the context again (finishing on failure),
     * sets a new content view so every old view is dropped, recreates the tile, detail and login
     * lists, and rebuilds the grid. It then starts a sync only if isNeedingUpdate agrees.
     */
    public void onCreateInit() {

        try {
            maContext = MobileAuthContext.GetMobileAuthContext(new ApplicationContext(getApplicationContext()));
        } catch (InternalErrorException e) {
            finish();
            return;
        } catch (DeviceUncompatibilityException e) {
            finish();
            return;
        }
        s_app_list_activity = this;

        setContentView(R.layout.applist_parent_container);
        svParent = (ScrollView) findViewById(R.id.svParent);

        llDetailList = new ArrayList<LinearLayout>();
        llTileList = new ArrayList<LinearLayout>();
        mLoginList = new ArrayList<TextView>();

        // The same menu-key reflection as initUI, repeated because this method can run alone after
        // a configuration change or a refresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // force the overflow menu even on devices with a hardware menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            try {
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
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

        initExpTiles();

        // add entries to drop-down menu
        refreshNavigationList();

        // starts a sync only if an update is needed
        startSyncThread(false);
    }

    /**
     * A forced call still does nothing while a sync is running. The refresh icon is switched to
     * its busy state before the task is queued, and mainThreadDone switches it back.
     */
    public void startSyncThread(boolean forceStart) {
        if (isThreadSyncRunning == false && (forceStart == true || isNeedingUpdate()) ) {
            setOptionIcon(false);
            new RetrieveXmlTask().execute("");
        }
    }

    /**
     * With bStartAgain, a sync that is already running sees mbSyncAgain and loops once more
     * instead of losing the request. If no sync is running, the new run clears the flag at the
     * start of its first pass.
     */
    public void startSyncThread(boolean forceStart, boolean bStartAgain) {
        if (bStartAgain) {
            mbSyncAgain = true;
        }

        startSyncThread(forceStart);
    }

    /**
     * Runs on the UI thread when either sync task finishes. It resets the result flags,
     * regenerates the autofill store, and rebuilds the tiles only if this list is still the screen
     * in front.
     */
    protected void mainThreadDone() {
        isGetXmlDone = false;
        isSetAccountDone = false;
        GenerateDataForAutofill();
        // Example: after the user opens settings, the showing activity is 3 (MANAGEAPS), so the
        // rebuild is skipped and only the update icon is re-enabled. onResume later requests a
        // protection check, and a context-0 success rebuilds the grid.
        if (maContext.getShowingActivity() != ACTIVITY_RESULT_PASSWORD) {
            CommonTools.Log(android.util.Log.ERROR, "    > initExpTiles() aborted, ALA not showing");
            CommonTools.Log(android.util.Log.ERROR, "    > showing activity > "+ maContext.getShowingActivity());
            // show update icon
            setOptionIcon(true);
            return;
        }
        initExpTiles();
        setOptionIcon(true);
    }

    private void updateInterface() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detail panels and dialogs are closed first, because onCreateInit replaces every view and
        // they would otherwise point at views that are discarded.
        collapseAll();
        if(SettingsActivity.s_settings_screen_activity != null && SettingsActivity.dialog != null)
            SettingsActivity.dialog.cancel();
        super.onConfigurationChanged(newConfig);

        if( alert != null && alert.isShowing() )
            alert.cancel();

        // Rebuilding recomputes the column count from the new display width, for example after a
        // rotation.
        onCreateInit();
    }

    /**
     * Fills llParentContainer with rows of mColNum cells. Each real tile gets a detail panel that
     * is hidden and measured before its first draw, plus click handlers chosen by the application
     * type. Rows that run short are padded with empty cells.
     */
    private void initExpTiles() {
        CommonTools.Log(android.util.Log.DEBUG, "    > initExpTiles()");

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        llParentContainer = (LinearLayout) findViewById(R.id.llParentContainer);
        if(llParentContainer != null)
            llParentContainer.removeAllViews();
        // Reloads the saved application list before any lookup, so the tiles reflect the latest
        // synced configuration.
        maContext.reinitApplicationListSaved();

        // get settings
        SettingsSaved ss = maContext.getSettingsSaved();

        // With no saved settings, the appearance, border and margin values from the previous build
        // are kept.
        if(ss != null) {
            appearance = ss.getApplicationList();
            showAppName = ss.isShowAppName();
            showAppBorder = ss.isShowAppBorder();
            mLinesMargin = ss.getCellsMargin();
        }

        // rescale for the case the margin was changed
        FrameLayout.LayoutParams lpLlParentLayout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpLlParentLayout.topMargin = mLinesMargin;
        lpLlParentLayout.bottomMargin = mLinesMargin;
        llParentContainer.setLayoutParams(lpLlParentLayout);

        // calculate number of columns and width of the main layout button
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mDisplayWidth = metrics.widthPixels;
        // At least two columns are used, and columns are added while a column would exceed minW.
        // Example: width 1080 and margin 10 give (1080-30)/2=525, which is over 400, then
        // (1080-40)/3=346, so 3 columns, mCurrentW=326 and mCurrentH=(int)(346*0.55)-20=170.
        int colNum = 2;
        int aux = (mDisplayWidth - 3 * mLinesMargin) / colNum;
        while (aux > minW) {
            colNum += 1;
            aux = (mDisplayWidth - (colNum+1) * mLinesMargin) / colNum;
        }
        mCurrentW = aux - (2 * padding);
        // The logo area is kept at 0.55 of the column width, so tiles stay wider than they are
        // tall.
        mCurrentH = (int) (aux * 0.55) - (2 * padding);
        mColNum = colNum;

        // logos
        shox_pwd = getBitmapIcon(R.drawable.ic_eye, mCurrentH/2);
        launch_btn = getBitmapIcon(R.drawable.ic_launch_arrow, mCurrentH/2);
        properties = getBitmapIcon(R.drawable.ic_collect, mCurrentH/2);


        LinkedList<String[]> listAppsID;
        // Without a current user, the grid holds only the scan tile from getNoUserTiles. Each list
        // entry is a pair {appId, accId}.
        String userId = maContext.GetUserID();
        if (userId!= null && !userId.equals(""))
        {
            if( appearance == 1 )
                listAppsID = maContext.getApplicationListSaved().getAppNameOrderedTilesList();
            else
                listAppsID = maContext.getApplicationListSaved().getRankOrderedTilesList();
        }
        else
        {
            listAppsID = getNoUserTiles();
        }

        // An empty list shows a single message instead of rows. The trailing spacer and the intent
        // replay below still run.
        if (listAppsID.size() == 0) {
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.error_no_application));
            llParentContainer.addView(tv);
        }
        else {
            Iterator<String[]> appsIt = listAppsID.iterator();
            // present tiles generation
            while( appsIt.hasNext() ) {

                // Each row is padded with {"",""} pairs up to mColNum, and those become empty
                // filler cells. Example: 5 applications in 3 columns give one full row, then a row
                // of 2 tiles and 1 filler.
                List<String[]> rowAppsIds = new ArrayList<String[]>();

                // create the list of application id in the current row
                for(int i = 0; i < mColNum; i++) {
                    if( appsIt.hasNext() )
                        rowAppsIds.add( appsIt.next() );
                    else {
                        String temp[] = new String[2];
                        temp[0] = "";
                        temp[1] = "";
                        rowAppsIds.add(temp );
                    }
                }

                // A failure while building a row is printed and the loop moves on to the next row.
                // Views already added for the failed row stay on screen.
                try {
                    LinearLayout llRowContainer = (LinearLayout) inflater.inflate(R.layout.applist_row, llParentContainer, false);

                    final LinearLayout llTileContainer = (LinearLayout) llRowContainer.findViewById(R.id.llTileContainer);

                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    rowParams.bottomMargin = mLinesMargin;
                    llRowContainer.setLayoutParams(rowParams);

                    llParentContainer.addView(llRowContainer);

                    LinearLayout.LayoutParams llImgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    llImgParams.leftMargin = mLinesMargin;
                    llTileContainer.setLayoutParams(llImgParams);

                    // Creation of the tiles
                    for(int i = 0; i < rowAppsIds.size(); i++) {
                        String appId = rowAppsIds.get(i)[0];
                        String accId = rowAppsIds.get(i)[1];

                        if( appId != null && !appId.equals("") ) {

                            // The lookup has no null check, so every id from the saved tile list
                            // must have an application configuration. A failure is caught by the
                            // row's catch.
                            final XmlApplicationConfiguration appConfig = maContext.getApplicationListSaved().getApplicationConfig(appId);
                            List<XmlRoleConfiguration> roles = appConfig.getRoles();
                            XmlRoleConfiguration role = maContext.getApplicationListSaved().getRoleConfig(appId, accId);
                            String appName;
                            // With more than one role, the label becomes the login of the role's
                            // account, prefixed by the application name when showAppName is on
                            // (for example "Mail: user1"). With a single role, the label is the
                            // application name.
                            if( roles.size() > 1 ) {
                                if (showAppName) {
                                    appName = maContext.getApplicationListSaved().getAppNameFromAppId(appId) + ": " +
                                            maContext.getApplicationListSaved().getAccountConfig(role.getId()).getLogin(role.getPrimaryAccountFormat());

                                } else {
                                    appName = maContext.getApplicationListSaved().getAccountConfig(role.getId()).getLogin(role.getPrimaryAccountFormat());
                                    // for all types of applications
                                }
                            }
                            else
                                appName = maContext.getApplicationListSaved().getAppNameFromAppId(appId);


                            /* Start of detail container creation */
                            LinearLayout llDetail = (LinearLayout) inflater.inflate(R.layout.applist_detail, llRowContainer, false);

                            final LinearLayout llDetailContent = (LinearLayout) llDetail.findViewById(R.id.llDetailContent);

                            // No animator yet; add the detail container to the detail container list
                            llDetail.setTag(null);
                            llDetailList.add(llDetail);

                            llRowContainer.addView(llDetail);

                            /* End of detail container creation */

                            // Creation of the tile
                            LinearLayout llTile = (LinearLayout) inflater.inflate(R.layout.applist_tile, llTileContainer, false);

                            ImageView ivPlay = (ImageView) llTile.findViewById(R.id.ivPlay);
                            ImageView ivTileLogo = (ImageView) llTile.findViewById(R.id.ivTileLogo);
                            RelativeLayout rlTileLogo = (RelativeLayout) llTile.findViewById(R.id.rlTileLogo);
                            LinearLayout llAppName = (LinearLayout) llTile.findViewById(R.id.llAppName);
                            TextView tvAppName = (TextView) llTile.findViewById(R.id.tvAppName);

                            // set margin between columns
                            LinearLayout.LayoutParams lpLlTile = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            lpLlTile.rightMargin = mLinesMargin;
                            llTile.setLayoutParams(lpLlTile);

                            // Add the correct border to the tile
                            if(showAppBorder)
                                llTile.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_grey));
                            else
                                llTile.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_white));

                            // The play indicator marks an application that is currently running.
                            // setPlayButtonVisibility refreshes it on resume.
                            if( maContext.isAppRunning(appId, accId) )
                                ivPlay.setVisibility(View.VISIBLE);
                            else
                                ivPlay.setVisibility(View.GONE);

                            // The tag is split on '#' later, so an appId or accId containing '#'
                            // would misalign the two parts.
                            ivPlay.setTag(appId + '#' + accId);
                            mPlayButtonList.add(ivPlay);

                            // Set the tile image
                            ivTileLogo.setContentDescription(appId);
                            ivTileLogo.setBackgroundColor(Color.TRANSPARENT);
                            ivTileLogo.setBackgroundResource(R.drawable.group_list_item_background);
                            ivTileLogo.setImageBitmap(null);

                            LinearLayout.LayoutParams lpRlTileLogo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            lpRlTileLogo.height = mCurrentH + (2 * padding);
                            lpRlTileLogo.width = mCurrentW + (2 * padding);

                            rlTileLogo.setLayoutParams(lpRlTileLogo);
                            BitmapWorkerTask task = new BitmapWorkerTask(ivTileLogo, appId, maContext.GetUserID(), s_app_list_activity);
                            task.execute(mCurrentW, mCurrentH, mDisplayWidth, mLinesMargin, mColNum, padding);

                            // Tiles without logo data hide the logo area entirely, and the name
                            // panel below takes over the whole tile.
                            if (appConfig.getLogoData() != null && !appConfig.getLogoData().equals(""))
                                rlTileLogo.setVisibility(View.VISIBLE);
                            else
                                rlTileLogo.setVisibility(View.GONE);

                            // display the application name in some cases, appName can be null

                            if ( ( ( showAppName || roles.size() > 1 ) && appConfig.getLogoData() != null && !appConfig.getLogoData().equals("") ) || ( appConfig.getLogoData() == null || appConfig.getLogoData().equals("") ) ) {
                                if (appName != null && !appName.equals("")) {
                                    if( appName.equals("QRcode flash") )
                                        tvAppName.setText(getString(R.string.app_list_scan));
                                    else if( appName.equals("Enrolled Computers") )
                                        tvAppName.setText(getString(R.string.app_list_computers));
                                    else if( appName.equals("Note List") )
                                        tvAppName.setText(getString(R.string.app_list_notes));
                                    else
                                        tvAppName.setText(appName);
                                }
                            }
                            // if there is no logo image, put the illustrated plate to the whole tile
                            // set the size of the illustrated plate before rendering it
                            if (appConfig.getLogoData() == null || appConfig.getLogoData().equals("")) {

                                LinearLayout.LayoutParams lpLlAppName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                lpLlAppName.height = mCurrentH + (2 * padding);
                                lpLlAppName.width = mCurrentW + (2 * padding);

                                llAppName.setLayoutParams(lpLlAppName);
                            }

                            // add image to the tile
                            llTileContainer.addView(llTile);
                            llTileList.add(llTile);

                            // Read once at build time and captured by the listeners. The
                            // default-type click re-reads the login instead, so it sees edits made
                            // after the build.
                            final String login = maContext.getApplicationListSaved().getLoginFromAccountId(appId, accId);

                            // Add action to all tiles
                            switch(appConfig.getAppType()) {
                                case 1:

                                    llTile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (llDetail.getVisibility() == View.GONE) {
                                                collapseAll();
                                                // Without a login the detail panel has nothing to
                                                // show, so the properties dialog opens instead for
                                                // entering credentials.
                                                if (login == null || login.equals("")) // no login, expand window to show the blue button instead of the details
                                                    buttonProperties(appId, accId);
                                                else
                                                    expand(llDetail, llRowContainer, llTile);
                                            } else
                                                collapse(llDetail, llTile);
                                        }
                                    });

                                    llTile.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            if (llDetail.getVisibility() == View.GONE) {
                                                collapseAll();
                                                if (login == null || login.equals("")) // no login, expand window to show the blue button instead of the details
                                                    buttonProperties(appId, accId);
                                                else
                                                    expand(llDetail, llRowContainer, llTile);
                                            } else
                                                collapse(llDetail, llTile);
                                            return true;
                                        }
                                    });

                                    break;
                                case 3:
                                    llTile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Marking another screen as in front stops
                                            // mainThreadDone from rebuilding the grid meanwhile,
                                            // and makes onResume request a protection check on
                                            // return.
                                            maContext.setShowingActivity(ACTIVITY_RESULT_MANAGEAPS);
                                            maContext.setLaunchScan(true);
                                            Intent i = new Intent(getApplicationContext(), MobileAuthActivity.class);
                                            startActivity(i);
                                        }
                                    });
                                    break;
                                case 4:
                                    llTile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            maContext.setShowingActivity(ACTIVITY_RESULT_MANAGEAPS);

                                            Intent i = new Intent(getApplicationContext(), APManagerActivity.class);
                                            // Request code 3 equals ACTIVITY_RESULT_MANAGEAPS.
                                            // onActivityResult has no branch for it, so the result
                                            // is ignored.
                                            startActivityForResult(i, 3);
                                        }
                                    });
                                    break;
                                case 5:
                                    llTile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            maContext.setShowingActivity(ACTIVITY_RESULT_MANAGEKEYS);

                                            Intent inTent = new Intent(getApplicationContext(), NotesListActivity.class);
                                            startActivity(inTent);
                                        }
                                    });
                                    break;
                                default:
                                    llTile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if( llDetail.getVisibility() == View.GONE ) {
                                                // Collapse the other tiles
                                                collapseAll();
                                            }
                                            // Button Interaction
                                            String login = maContext.getApplicationListSaved().getAccountConfig(accId).getLogin(role.getPrimaryAccountFormat());
                                            String password = maContext.getApplicationListSaved().getAccountConfig(accId).getEncryptedPassword();

                                            // A tile with no login or no password opens the
                                            // properties dialog, or closes the panel if it is
                                            // already open. Context 1 of checkProtection leads to
                                            // buttonAction after a successful check.
                                            if( login == null || login.equals("") || password == null || password.equals("") )
                                                // no login, expand window to show the blue button instead of the details
                                                if( llDetail.getVisibility() == View.GONE ) {
                                                    // Collapse the other tiles
                                                    collapseAll();

                                                    buttonProperties(appId, accId);
                                                }
                                                else
                                                    collapse(llDetail, llTile);
                                            else
                                                checkProtection(1, 1, appId, accId);
                                        }
                                    });

                                    llTile.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            if(llDetail.getVisibility() == View.GONE) {

                                                // Collapse the other tiles
                                                collapseAll();
                                                if( login == null || login.equals("") ) // no login, expand window to show the blue button instead of the details
                                                    buttonProperties(appId, accId);
                                                else
                                                    expand(llDetail, llRowContainer, llTile);
                                            }
                                            else
                                                collapse(llDetail, llTile);
                                            return true;
                                        }
                                    });

                                    break;
                            }

                            // Adapt the detailed view if there is a login : 2 sub-tiles
                            if( login != null && !login.equals("")) {

                                // Creation of the detail
                                LinearLayout llDetailContentChild = (LinearLayout) inflater.inflate(R.layout.applist_detail_content, llDetailContent, false);
                                TextView tvLogin = (TextView) llDetailContentChild.findViewById(R.id.tvLogin);
                                ImageButton ibShowCred = (ImageButton) llDetailContentChild.findViewById(R.id.ibShowCred);
                                ImageButton ibProperties = (ImageButton) llDetailContentChild.findViewById(R.id.ibProperties);
                                ImageButton ibLaunch = (ImageButton) llDetailContentChild.findViewById(R.id.ibLaunch);

                                // Set detail and buttons size, margins
                                LinearLayout.LayoutParams lpImageButtons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // The horizontal margins are a quarter of the tile content height.
                                // Example: 170 gives 42 px on each side of each button.
                                lpImageButtons.leftMargin = mCurrentH/4;
                                lpImageButtons.rightMargin = mCurrentH/4;

                                // Action in function of the button clicked
                                tvLogin.setText(getString(R.string.app_list_login) + ": " + login);
                                mLoginList.add(tvLogin);

                                // Set SHOX button layout
                                ibShowCred.setBackgroundColor(Color.TRANSPARENT);
                                ibShowCred.setImageBitmap(shox_pwd);
                                ibShowCred.setLayoutParams(lpImageButtons);

                                ibShowCred.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        buttonShowPassword(appId, accId);
                                    }
                                });


                                // The comparison is exact and case-sensitive, so only the value
                                // "yes" keeps the show-password button visible.
                                if( !"yes".equals( role.getRevealable() ) )
                                    ibShowCred.setVisibility(View.GONE);

                                // Set Properties button layout
                                ibProperties.setBackgroundColor(Color.TRANSPARENT);
                                ibProperties.setImageBitmap(properties);
                                ibProperties.setLayoutParams(lpImageButtons);

                                ibProperties.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        buttonProperties(appConfig.getAppId(), accId);
                                    }
                                });

                                int paf = role.getPrimaryAccountFormat();
                                // The properties button is hidden for primary account formats 1, 2
                                // and 3, and for roles not marked editable with "yes".
                                if( paf == 1 || paf == 2 || paf == 3 || !"yes".equals( role.getEditable() ) )
                                    ibProperties.setVisibility(View.GONE);

                                // Set Launch button layout
                                String strLauncher = appConfig.getWebForms().getAppLauncher();
                                if( appConfig.getAppType() == 1  || strLauncher == null || "".equals(strLauncher))
                                    ibLaunch.setVisibility(View.GONE);
                                else {
                                    ibLaunch.setBackgroundColor(Color.TRANSPARENT);
                                    ibLaunch.setImageBitmap(launch_btn);
                                    ibLaunch.setLayoutParams(lpImageButtons);

                                    ibLaunch.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            checkProtection(1, 1, appId, accId);
                                        }
                                    });
                                }

                                // the launch button is always hidden for now
                                ibLaunch.setVisibility(View.GONE);
                                // add image to the detail container
                                llDetailContent.addView(llDetailContentChild);
                            }
                            else {
                                // Creation of the detail
                                LinearLayout llDetailContentChildEmpty = (LinearLayout) inflater.inflate(R.layout.applist_detail_empty, llDetailContent, false);
                                ImageButton ibProperties = (ImageButton) llDetailContentChildEmpty.findViewById(R.id.ibProperties);

                                // Set Properties button layout
                                ibProperties.setBackgroundColor(Color.TRANSPARENT);
                                ibProperties.setImageBitmap(properties);

                                ibProperties.setOnClickListener(new View.OnClickListener()  {
                                    @Override
                                    public void onClick(View v) {
                                        buttonProperties(appConfig.getAppId(), accId);
                                    }
                                });

                                // add image to the detail container
                                llDetailContent.addView(llDetailContentChildEmpty);
                            }

                            // Hide the detail container and measure it
                            // This needs to be done inside a tree observer
                            // because height of the detail container is empty otherwise
                            llDetail.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                        @Override
                                        public boolean onPreDraw() {
                                            // Remove the observer to ensure that this method is called only one time
                                            llDetail.getViewTreeObserver().removeOnPreDrawListener(this);

                                            // Hide the detail container
                                            llDetail.setVisibility(View.GONE);

                                            // Measure the detail container according to its current parent
                                            final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                            llDetail.measure(widthSpec, heightSpec);

                                            // Create an animator to perform expansion at the given height
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                ValueAnimator _animator = (ValueAnimator) llDetail.getTag();
                                                _animator = slideAnimator(llDetail, 0, llDetail.getMeasuredHeight());
                                                llDetail.setTag(_animator);
                                            }
                                            else {
                                                llDetail.setTag(null);
                                            }

                                            // Returning true lets this frame draw, now with the
                                            // panel already gone.
                                            return true;
                                        }
                            });
                        } else {
                            /* Empty filler cell to keep the row aligned */
                            LinearLayout llAux = new LinearLayout(this);
                            llAux.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
                            TextView tvAux = new TextView(this);
                            tvAux.setText("");
                            llAux.addView(tvAux);
                            llTileContainer.addView(llAux);
                        }
                    }
                    // put all the tile collapse at the beginning
                    collapseAll();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // An empty view after the last row, added in every case, including when the no-application
        // message was shown.
        llParentContainer.addView(new TextView(this));

        // Set only after the rows are built, so isGridLoaded tells callers that tiles and detail
        // panels exist.
        mIsGridLoaded = true;
    
        // Replays the launch intent, so a QR code or notification delivered with the launch is
        // handled only once the grid exists.
        onNewIntent(getIntent());
        // The code is then taken out of the launch intent so later rebuilds do not handle it again.
        getIntent().removeExtra("qrcode");
        getIntent().setData(null);
    }

    /**
     * Uses the shared alert slot, so a dialog already showing is dismissed first. The buttons are
     * built with null listeners and replaced after show(), because getButton returns a button only
     * once the dialog is showing, and the replacement stops clicks from closing the dialog on
     * their own.
     */
    private boolean askCredentialsForEnroll(){
        if( alert != null && alert.isShowing() ) {
            alert.dismiss();
            alert = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(s_app_list_activity);
        builder.setTitle(getString(R.string.alert_new_user));
        builder.setPositiveButton(s_app_list_activity.getString(R.string.alert_dialog_ok), null);
        builder.setNegativeButton(s_app_list_activity.getString(R.string.alert_dialog_cancel), null);

        alert = builder.create();
        View view = LayoutInflater.from(s_app_list_activity).inflate(R.layout.applist_enroll_new_user, (ViewGroup) s_app_list_activity.findViewById(R.id.llParent));
        final EditText etLogin = (EditText) view.findViewById(R.id.etLogin);
        final EditText etPwd = (EditText) view.findViewById(R.id.etPwd);
        final EditText etServer = (EditText) view.findViewById(R.id.etServer);

        alert.setView(view);
        alert.show();

        Button loginButton = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String login = etLogin.getText().toString();
                final String pwd = etPwd.getText().toString();
                final String server = etServer.getText().toString();

                Toast.makeText(s_app_list_activity, server, Toast.LENGTH_LONG).show();

                // Enrollment runs in EnrollNewUserTask. Its onPostExecute sets mJustEnrolled on
                // success and then runs mainThreadDone.
                new EnrollNewUserTask(login, pwd, server).execute("");
            }
        });

        Button cancelButton = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

       return true;
    }

    /**
     * Returns a single scan tile whose appId and accId are both "QrcodeFlash", used when no user
     * is enrolled.
     */
    private LinkedList<String[]> getNoUserTiles() {
        String flash[] = {"QrcodeFlash","QrcodeFlash"};
        LinkedList<String[]> res = new LinkedList<String[]>();
        res.addFirst(flash);
        return res;
    }

    /**
     * Builds a new list with the scan tile first, then the notes and computers tiles when the
     * settings allow them, followed by the remaining entries. Built-in ids already in the input
     * are skipped, so no built-in tile appears twice. Example: [A, QrcodeFlash] with notes allowed
     * gives [QrcodeFlash, NotesList, A].
     */
    private LinkedList<String[]> putAppTilesOnTop(LinkedList<String[]> listAppsID) {
        LinkedList<String[]> res = new LinkedList<String[]>();
        String flash[] = {"QrcodeFlash", "QrcodeFlash"};

        res.add(flash);

        if( maContext.getSettingsSaved().isNotesAllowed() ) {
            String notes[] = {"NotesList", "NotesList"};
            res.add(notes);
        }

        if ( maContext.getSettingsSaved().isRemoteControlAllowed()) {
            String computers[] = {"EnrolledComputers", "EnrolledComputers"};
            res.add(computers);
        }

        Iterator<String[]> it = listAppsID.iterator();
        while (it.hasNext()) {
            String temp[] = it.next();
            if (!temp[0].equals("QrcodeFlash") && !temp[0].equals("EnrolledComputers") && !temp[0].equals("NotesList"))
                res.add(temp);
        }

        return res;
    }

    /**
     * Tears the grid down and rebuilds it. When forceUpdate is true, the rebuild's sync check sees
     * mJustEnrolled and a forced sync follows.
     */
    protected void refreshDisplay(boolean forceUpdate){
        // Have we just enrolled?
        mJustEnrolled = forceUpdate;

        Iterator<LinearLayout> it = llTileList.iterator();
        while( it.hasNext() ) {
            LinearLayout llTile = it.next();
            // Only tiles whose first child is the logo layout are inspected. A drawable that is
            // not a BitmapDrawable, or is null, throws and is skipped by the catch.
            if (llTile.getChildAt(0) instanceof RelativeLayout) {
                RelativeLayout rlTileLogo = (RelativeLayout) llTile.getChildAt(0);
                ImageView ivTileLogo = (ImageView) rlTileLogo.getChildAt(0);

                Bitmap bmp;
                try {
                    bmp = ((BitmapDrawable) ivTileLogo.getDrawable()).getBitmap();
                    if (bmp != null) {
                        // Recycling releases the pixel memory of each logo now instead of waiting
                        // for the old views to be collected.
                        bmp.recycle();
                        bmp = null;
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        llTileList.clear();
        llDetailList.clear();
        mPlayButtonList.clear();

        // Refreshes the title and drop-down before the rebuild, because a new enrollment can
        // change the number of enrolled users.
        refreshNavigationList();
        if( llParentContainer != null )
            llParentContainer.removeAllViews();

        onCreateInit();

        setOptionIcon(true);
        // Forces a sync after an enrollment even though onCreateInit may already have started one.
        // startSyncThread ignores the call if a sync is already marked as running.
        if(mJustEnrolled) startSyncThread(true);
    }





    @Override
    protected void onStart() {

        // In NFC mode, notification 249 is cancelled and a protection check with type 2 and
        // context 2 is requested. In onActivityResult that context matches no action, so a success
        // only records the authentication.
        if(maContext != null && maContext.isNfcCommunication() ){
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(249);
            checkProtection(2, 2, null, null);
        }
        CommonTools.Log(android.util.Log.INFO, "--> ApplicationsListActivity.onStart");

        super.onStart();
        CommonTools.Log(android.util.Log.INFO, "<-- ApplicationsListActivity.onStart");
    }

    @Override
    protected void onStop() {
        CommonTools.Log(android.util.Log.INFO, "--> ApplicationsListActivity.onStop");
        super.onStop();

        // Any later return to this screen has to pass the protection check again before
        // isAuthenticated becomes true.
        isAuthenticated = false;

        CommonTools.Log(android.util.Log.INFO, "<-- ApplicationsListActivity.onStop");
    }

    @Override
    protected void onPause() {
        CommonTools.Log(android.util.Log.INFO, "--> ApplicationsListActivity.onPause");
        super.onPause();

        isAuthenticated = false;

        if( alert != null && alert.isShowing() ) {
            alert.dismiss();
        }

        if(MobileAuthContext.GetMobileAuthContext() != null && !MobileAuthContext.GetMobileAuthContext().isAutofillCommunication()) {
            // While a sync runs, this list stays marked as in front, so the sync's mainThreadDone
            // still rebuilds the grid. Otherwise it is marked as MANAGEAPS, which makes the next
            // onResume request a protection check.
            if (isThreadSyncRunning)
                maContext.setShowingActivity(ACTIVITY_RESULT_PASSWORD);
            else
                maContext.setShowingActivity((ACTIVITY_RESULT_MANAGEAPS));

            maContext.getProtectionChecker().onStop();
            CommonTools.Log(android.util.Log.INFO, "<-- ApplicationsListActivity.onPause");
        }
    }

    @Override
    protected void onResume() {

        CommonTools.Log(android.util.Log.INFO, "--> ApplicationsListActivity.onResume");

        super.onResume();

        if(MobileAuthContext.GetMobileAuthContext() != null) {
            // In autofill mode, onCreate has already run checkCredentials, which cleared the
            // communication flag and set isAutofilling, so this block does not start the flow a
            // second time.
            if(!isAutofilling ) {

                if (MobileAuthContext.GetMobileAuthContext().isAutofillCommunication()) {
                    String t = getIntent().getStringExtra("PROTECTION");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!Objects.equals(t, null) && Integer.parseInt(t) >= 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                checkCredentials(Integer.parseInt(t));
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                setFillResponse(null);
                            }
                        }
                    }
                } else {
                    // The protection checker is started before any dialog below, so it is active
                    // for whatever this resume leads to.
                    maContext.getProtectionChecker().onStart(this);

                    // Check if needed to scan QR Code
                    if (isPackageInstalledOnDevice("com.google.zxing.client.android"))
                        maContext.setNeedBarcodeScanner(false);

                    // alert & install
                    if (maContext.getNeedBarcodeScanner()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.msg_barcodescanner_not_installed).setTitle(getString(R.string.msg_alert_error))
                                .setCancelable(false).setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The store is opened through a market: link. A device without a
                                // store app raises ActivityNotFoundException, which is turned into
                                // a toast.
                                final Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
                                final Intent intentStore = new Intent(Intent.ACTION_VIEW, uri);

                                try {
                                    startActivity(intentStore);
                                } catch (ActivityNotFoundException anf) {
                                    final Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.msg_market_not_installed), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        })
                                .setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        // This local dialog hides the static alert field, so onPause does not
                        // dismiss it and other dialogs do not replace it.
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // Running states can change while the app is in the background, so the play
                    // indicators are refreshed on each resume.
                    setPlayButtonVisibility();

                    if (mJustCreated) {
                        mJustCreated = false;

                        // On the first resume the check depends on which protections still need
                        // creating. Example: application 1 and SSO 0 gives checkProtection(0,0);
                        // application 0 and SSO 2 gives (1,1); a tie, or both zero, gives (0,0).
                        int appProtectionToCreate = ProtectionChecker.userNeedToCreateProtection(maContext, 0);
                        int ssoProtectionToCreate = 0;

                        // sso protection is only needed when ESSO is allowed
                        if (maContext.getSettingsSaved().isEssoAllowed())
                            ssoProtectionToCreate = ProtectionChecker.userNeedToCreateProtection(maContext, 1);

                        if (ssoProtectionToCreate > 0 || appProtectionToCreate > 0) {
                            if (appProtectionToCreate >= ssoProtectionToCreate)
                                checkProtection(0, 0, "", "");
                            else
                                checkProtection(1, 1, "", "");
                        } else
                            checkProtection(0, 0, "", "");
                    } else {

                        // ask to create the SSO protection if it is still needed
                        if (maContext.getSettingsSaved().isEssoAllowed() && ProtectionChecker.userNeedToCreateProtection(maContext, 1) > 0)
                            checkProtection(1, 1, "", "");
                        else {
                            if (maContext.getShowingActivity() != ACTIVITY_RESULT_PASSWORD)
                                checkProtection(0, 0, "", "");
                        }
                    }
                    // Marks this list as in front again so that mainThreadDone rebuilds the grid
                    // after a sync.
                    maContext.setShowingActivity(ACTIVITY_RESULT_PASSWORD);

                    // The extras of the launch intent are passed on every resume that reaches this
                    // point, not only the first one.
                    Bundle extras = getIntent().getExtras();
                    if (extras != null)
                        maContext.onNotificationReceived(extras, this);


                    CommonTools.Log(android.util.Log.INFO, "<-- ApplicationsListActivity.onResume");
                }
            }
        }
    }

    /**
     * Scans every installed application for an exact package-name match. Any exception during the
     * scan yields false.
     */
    public boolean isPackageInstalledOnDevice(String targetPackage) {

        boolean found = false;
        try {
            List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);

            for (ApplicationInfo packageInfo : packages) {
                if(packageInfo.packageName.equals(targetPackage)) {
                    found = true;
                    break;
                }
            }

        } catch ( Exception ex ) {
        }
        return found;
    }

    /**
     * Splits each stored "appId#accId" tag and shows the indicator only for pairs the context
     * reports as running.
     */
    private void setPlayButtonVisibility() {
        Iterator<ImageView> playBtnsIt = mPlayButtonList.iterator();
        while( playBtnsIt.hasNext() ) {
            ImageView ivPlayBtn = playBtnsIt.next();
            String[] tag = ((String) ivPlayBtn.getTag()).split("#");
            if( maContext.isAppRunning(tag[0], tag[1]) )
                ivPlayBtn.setVisibility(View.VISIBLE);
            else
                ivPlayBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the bounds first, then doubles the sample size while both halved dimensions stay at
     * least size. Example: a 512x512 icon with size 85 goes 1, 2, 4 (512/4/2=64 is below 85), so
     * it decodes at 128x128. A failed bounds decode leaves the size at 1.
     */
    private Bitmap getBitmapIcon(int drawableId, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableId, opts);
        int resize = 1;
        while (opts.outWidth / resize / 2 >= size && opts.outHeight / resize / 2 >= size) {
            resize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = resize;
        return BitmapFactory.decodeResource(getResources(), drawableId, opts);
    }

    // expand the detail part of the tile (smooth effect)
    @SuppressLint("NewApi")
    private void expand(final LinearLayout llDetail, final LinearLayout llRow, final LinearLayout llTile){
        try {
            llDetail.setVisibility(View.VISIBLE);

            llTile.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_black));
            // to check if detail is out of screen
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int displayW = metrics.widthPixels;
                // The panel has three children: a left blank, the content, and a right blank. Only
                // the content width is measured here.
                int detailW = ((LinearLayout) llDetail.getChildAt(1)).getWidth();
                int leftBtn = llTile.getLeft();
                int rightBtn = llTile.getRight();

                // the detail window will be out of the screen; truncate its width
                if (leftBtn + detailW >= displayW) {
                    // align the detail window to the right edge of the screen
                    int blankSize = displayW - detailW;
                    LinearLayout llBlankLeft = (LinearLayout) llDetail.getChildAt(0);
                    ViewGroup.LayoutParams params = llBlankLeft.getLayoutParams();
                    params.width = blankSize;
                }
                else {
                    int leftBlankSize = leftBtn;
                    int rightBlankSize = displayW - (leftBlankSize + detailW);
                    ((LinearLayout) llDetail.getChildAt(0)).getLayoutParams().width = leftBlankSize;

                    ViewGroup.LayoutParams paramsRight = ((LinearLayout) llDetail.getChildAt(2)).getLayoutParams();
                    paramsRight.width = rightBlankSize;
                }
                // if the button is smaller than the window
                if (rightBtn - leftBtn > detailW) {
                    LinearLayout llBlankInside = (LinearLayout) ((LinearLayout) llDetail.getChildAt(1)).getChildAt(1);
                    ViewGroup.LayoutParams paramsLeft = llBlankInside.getLayoutParams();
                    paramsLeft.width = rightBtn - leftBtn - detailW;
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }

            // The animator comes from the panel's tag, set in its pre-draw listener. When it is
            // missing, for example before the first draw, the panel is simply shown at full
            // height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator _animator = (ValueAnimator) llDetail.getTag();
                if (_animator == null) {
                    llDetail.setVisibility(View.VISIBLE);
                } else {
                    _animator.start();
                }
            } else {
                llDetail.setVisibility(View.VISIBLE);
            }

            Thread.sleep(250);

            // Delay the scroll action to be sure the detail window is expanded
            svParent.post(new Runnable() {
                @Override
                public void run() {
                    CommonTools.Log(android.util.Log.DEBUG , ">>>>>>> scrollCorrection: " +  mScrollCorrection);
                    // The target is the row's current top minus the height of the panel just
                    // collapsed by collapseAll. If that panel sat above this row, the row moves up
                    // by that much once the collapse finishes.
                    svParent.smoothScrollTo(0, llRow.getTop() - mScrollCorrection );
                }
            });
            tileExpanded = true;
        }
        catch (InterruptedException ex) { ex.printStackTrace(); }
    }

    @SuppressLint("NewApi")
    private void collapse(final LinearLayout mLinearLayout, final LinearLayout llTitle) {

        if( mLinearLayout.getHeight() > 0 )
            mScrollCorrection = mLinearLayout.getHeight();

        int finalHeight = mLinearLayout.getHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator mAnimator = slideAnimator(mLinearLayout, finalHeight, 0);
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    mLinearLayout.setVisibility(View.GONE);
                    if(showAppBorder)
                        llTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_grey));
                    else
                        llTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_white));
                }
                @Override
                public void onAnimationStart(Animator animator) { }
                @Override
                public void onAnimationCancel(Animator animator) { }
                @Override
                public void onAnimationRepeat(Animator animator) { }
            });
            mAnimator.start();
        } else {
            mLinearLayout.setVisibility(View.GONE);
            if(showAppBorder)
                llTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_grey));
            else
                llTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_white));
        }
        tileExpanded = false;
    }

    @SuppressLint("NewApi")
    private void collapseAll()  {
        Iterator<LinearLayout> titleIt = llTileList.iterator();
        while(titleIt.hasNext()) {
            // Each branch advances the iterator once, so every tile is visited exactly once
            // whichever border style is active.
            if(showAppBorder)
                titleIt.next().setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_grey));
            else
                titleIt.next().setBackgroundDrawable(getResources().getDrawable(R.drawable.border_title_white));
        }

        Iterator<LinearLayout> it = llDetailList.iterator();
        while( it.hasNext() ) {
            final LinearLayout ll = it.next();
            if (ll.getVisibility() != View.GONE) {

                // The last visible panel visited sets mScrollCorrection. A panel with height 0
                // leaves the previous value in place.
                if( ll.getHeight() > 0 )
                    mScrollCorrection = ll.getHeight();

                int finalHeight = ll.getHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ValueAnimator mAnimator = slideAnimator(ll, finalHeight, 0);
                    mAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            ll.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        @SuppressLint("NewApi")
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    mAnimator.start();
                } else {
                    ll.setVisibility(View.GONE);
                }
            }
        }
        tileExpanded = false;
    }

    @SuppressLint("NewApi")
    private ValueAnimator slideAnimator(final LinearLayout _LinearLayout, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @SuppressLint("NewApi")
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _LinearLayout.getLayoutParams();
                layoutParams.height = value;
                _LinearLayout.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }


    public void buttonShowPassword(String appId, String accountId) {
        // A revealable account goes through protection context 6. After a successful check,
        // onActivityResult either fetches the password from the server or shows the local one.
        if (maContext.getApplicationListSaved().isAccountRevealable(appId, accountId) == true)
            checkProtection(1, 6, appId, accountId);
        else {
            Toast.makeText(ApplicationsListActivity.s_app_list_activity, ApplicationsListActivity.s_app_list_activity.getString(R.string.error_pwd_not_displayable), Toast.LENGTH_LONG).show();
            CommonTools.Log(android.util.Log.INFO, "Password not displayable." +
                    "\nAppID: " + appId +
                    "\nRoleId: " + accountId);
        }
    }

    /**
     * Static so that onActivityResult and code outside the activity can show the password without
     * an instance. It uses s_app_list_activity for strings and the dialog context.
     */
    public static void actionShowPassword(String appId, String accountId, String password) {
        int paf = maContext.getApplicationListSaved().getRoleConfig(appId, accountId).getPrimaryAccountFormat();

        XmlAccountConfiguration accConfig = maContext.getApplicationListSaved().getAccountConfig(accountId);

        // The audit event is added before the dialog is built, so a display is logged even if
        // building the dialog fails.
        AuditEvent event = new AuditEvent(50331659L, System.currentTimeMillis() / 1000L,
                maContext.getStorage().GetUserIDToDeviceID(maContext.GetUserID()), maContext.GetUserID(), appId, accConfig.getLogin(paf), "", false);
        maContext.getAuditEventsSaved().addAuditEventToList(event);

        String login = maContext.getApplicationListSaved().getLoginFromAccountId(appId, accountId);
        AlertDialog.Builder builder = new AlertDialog.Builder(s_app_list_activity);
        builder.setTitle(maContext.GetUserName());
        String message =  s_app_list_activity.getString(R.string.app_list_display);
        builder.setMessage(String.format(message, login)+ "\n" + password);
        builder.setPositiveButton(s_app_list_activity.getString(R.string.app_list_return), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Both copy buttons get their real listeners after show(). Whether a copy also closes the
        // dialog is left to AlertClickListener, which receives the dialog.
        builder.setNegativeButton(s_app_list_activity.getString(R.string.app_list_copy_login), null);
        builder.setNeutralButton(s_app_list_activity.getString(R.string.app_list_copy_pwd), null);

        alert = builder.create();

        alert.show();

        Button loginButton = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEGATIVE);
        loginButton.setOnClickListener(new AlertClickListener(alert, DialogInterface.BUTTON_NEGATIVE, appId, accConfig));

        Button passButton = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEUTRAL);
        passButton.setOnClickListener(new AlertClickListener(alert, DialogInterface.BUTTON_NEUTRAL, appId, accConfig));

        CommonTools.Log(android.util.Log.INFO, "Password displayed." +
                "\nAppID: " + appId +
                "\nRoleId: " + accountId);
    }


    @SuppressLint("NewApi")
    public static void buttonAction(String appId, String _accId) {
        int paf = maContext.getApplicationListSaved().getRoleConfig(appId, _accId).getPrimaryAccountFormat();

        AuditEvent event = new AuditEvent(50331649L, System.currentTimeMillis() / 1000L,
                maContext.getStorage().GetUserIDToDeviceID(maContext.GetUserID()), maContext.GetUserID(), appId, maContext.getApplicationListSaved().getAccountConfig(_accId).getLogin(paf), "", false);

        // try - catch to manage the concurrent exception of tabSetSelected coming from scanApp
        try {
            maContext.getAuditEventsSaved().addAuditEventToList(event);
        }
        catch (ConcurrentModificationException ex) {
            ex.printStackTrace();
            // When the audit list is being modified concurrently, the launch is dropped entirely,
            // not retried.
            return;
        }
        // increase the rank of the application launched
        maContext.getApplicationListSaved().incrementAppRank(appId, _accId);
        // If the configuration lookup fails, an empty web-form configuration is used, and the
        // checks below then see a blank launcher and URL.
        XmlWebFormConfiguration webforms = new XmlWebFormConfiguration();
        try {
            webforms = maContext.getApplicationListSaved().getApplicationConfig(appId).getWebForms();
        }
    catch (Exception e) {
        e.printStackTrace();
    }
    String appLauncher = webforms.getAppLauncher();
    String urlToLaunch = "";

    // The URL comes from the "Login" window, or failing that from the "Basic Auth" window.
    if( webforms.getWindow("Login") != null )
        urlToLaunch = webforms.getWindow("Login").getUrl();
    else if( webforms.getWindow("Basic Auth") != null )
        urlToLaunch = webforms.getWindow("Basic Auth").getUrl();
    String appToLaunch = webforms.getKbComponentName();

    // Example: launcher empty, URL empty and package "com.example.app" starts the external app.
    // With all three empty, the browser container still opens.
    if( (appLauncher != null && !appLauncher.equals("")) || (urlToLaunch != null && !urlToLaunch.equals("")) || appToLaunch == null || appToLaunch.equals("") ) {
        // The browser container reads the launched pair and the SSO-done flag from the context, so
        // they are set before it starts.
        maContext.setLaunchedAppId(appId);
        maContext.setLaunchedAccId(_accId);
        maContext.setSsoDone(false);

        CommonTools.Log(android.util.Log.INFO, "Application launched from AppList." +
                "\nAppID: " + appId +
                "\nRoleId: " + _accId);
        Intent intent = new Intent(s_app_list_activity, BrowserTabContainer.class);
        s_app_list_activity.startActivity(intent);
    }
    else {
        CommonTools.Log(android.util.Log.INFO, "appLauncher and urlToLaunch empty" +
                "\nTrying to launch external app: " + appToLaunch);
        try {
            // Launch by package name if App is installed
            Intent LaunchIntent = s_app_list_activity.getPackageManager().getLaunchIntentForPackage( appToLaunch );
            s_app_list_activity.startActivity(LaunchIntent);
        }
        catch (Exception e) {
            // Retrieve by package name if App is not installed
            try {
                s_app_list_activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appToLaunch )));
            }
            catch (android.content.ActivityNotFoundException anfe) {
                // Used when no app handles market: links; it opens the same store page over https
                // instead.
                s_app_list_activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appToLaunch )));
            }
        }
    }
    }


    /**
     * Finds the role whose id equals accId in the application's roles. Account and role ids
     * coincide here, as collectCredsAction also sets the account id to the role id. A role
     * editable with "yes" goes through protection context 7. A missing application does nothing.
     */
    private void buttonProperties(String appId, String accId) {

        XmlRoleConfiguration role = null;
        XmlApplicationConfiguration appConfig = maContext.getApplicationListSaved().getApplicationConfig(appId);
        if( appConfig != null )
        {
            Iterator<XmlRoleConfiguration> it = appConfig.getRoles().iterator();
            boolean found = false;
            while(it.hasNext() && !found) {
                XmlRoleConfiguration tempRole = it.next();
                if( tempRole != null && tempRole.getId().equals(accId) ) {
                    found = true;
                    role = tempRole;
                }
            }
        if( role != null && role.getEditable() != null && role.getEditable().equals("yes") )
            checkProtection(1, 7, appId, accId);
        else
            Toast.makeText(ApplicationsListActivity.s_app_list_activity, getString(R.string.error_collect_not_allowed ), Toast.LENGTH_LONG).show();
        }
    }

    public void actionButtonProperties(String appId, String accId) {
        // The stored password is decrypted before the dialog opens, so the dialog shows the
        // current password.
        String password = maContext.getApplicationListSaved().getClearPassword(accId);
        actionButtonProperties( appId,  accId, password);
    }

    /**
     * Builds the credential-edit dialog with the login, password, strength meter, generator, show
     * toggle and one field per extra parameter. Submitting from the OK button or from Enter on the
     * last field goes to collectCredsAction.
     */
    public void actionButtonProperties(final String appId, final String accId, String password) {
        // First thing is to fill the information given by the end user
        final String login = maContext.getApplicationListSaved().getLoginFromAccountId(appId, accId);
        final XmlApplicationConfiguration appConfig = maContext.getApplicationListSaved().getApplicationConfig(appId);
        final XmlRoleConfiguration role = maContext.getApplicationListSaved().getRoleConfig(appConfig.getAppId(), accId);

        AlertDialog.Builder builder = new AlertDialog.Builder(s_app_list_activity);
        builder.setTitle(maContext.GetUserName());
        // This empty listener is replaced after show(), so a press of OK does not close the dialog
        // by itself. collectCredsAction closes it only after the input passes validation.
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Action will be taken hereunder
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, null);

        // layout inflater generating the credentials collection window
        ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.layout_collect_creds, (ViewGroup) findViewById(R.id.llCollectCreds));

        // Write the title
        ImageView ivAppLogo = (ImageView) view.findViewById(R.id.ivAppLogo);
        TextView tvAppName = (TextView) view.findViewById(R.id.tvAppName);
        tvAppName.setText(appConfig.getAppName());

        // The logo is loaded asynchronously only when logo data exists. Otherwise the image view
        // is removed from the layout.
        if(appConfig.getLogoData() != null && !appConfig.getLogoData().equals("") ) {
            BitmapWorkerTask task = new BitmapWorkerTask(ivAppLogo, appConfig.getAppId(), maContext.GetUserID(), s_app_list_activity);
            task.execute(mCurrentW, mCurrentH, ApplicationsListActivity.s_app_list_activity.getResources().getDisplayMetrics().widthPixels, mLinesMargin, mColNum, padding);
        }
        else
            ivAppLogo.setVisibility(View.GONE);

        // Identifier element coming from existing identifier
        final EditText etLogin = (EditText) view.findViewById(R.id.etLogin);
        etLogin.setText(login); // login is set in the element

        final TextView tvStrengthLevel = (TextView) view.findViewById(R.id.tvStrengthLevel);
        tvStrengthLevel.setText(s_app_list_activity.getResources().getText(R.string.password_strength_very_weak));

        final TextView tvErrorText = (TextView) view.findViewById(R.id.tvErrorText);
        tvErrorText.setText(s_app_list_activity.getResources().getText(R.string.password_strength_very_weak));

        final ProgressBar pbLoadingBar = (ProgressBar) view.findViewById(R.id.pbLoadingBar);

        final EditText etPassword = (EditText) view.findViewById(R.id.etPassword);
        etPassword.setText(password);
        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        etPassword.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Re-rates the password on every edit. The initial call after the generator button
                // rates the prefilled password before any typing.
                maContext.updateForPasswordStrentgh(s_app_list_activity, s, appId, accId, tvStrengthLevel, tvErrorText, pbLoadingBar);
            }
        });

        final ImageButton ibGeneratePassword = (ImageButton) view.findViewById(R.id.ibGeneratePassword);
        ibGeneratePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First get pfcp configuration ID from role configuration
                String pfcpId = role.getPfcpId();

                // Find pfcp from ID
                PFCPConfiguration pfcp = maContext.getApplicationListSaved().getPfcpConfig(pfcpId);

                // Retrieve previous passwd to avoid page generation
                String oldPwd = maContext.getApplicationListSaved().getClearPassword(accId);

                // Generate a password respecting pfcp policy
                String newPwd = maContext.generatePassword(pfcp, oldPwd);
                // Set the password
                etPassword.setText(newPwd);
            }
        });

        maContext.updateForPasswordStrentgh(s_app_list_activity, etPassword.getText(), appId, accId, tvStrengthLevel, tvErrorText, pbLoadingBar);

        final CheckBox cbShowPwd = (CheckBox) view.findViewById(R.id.cbShowPwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked == true) {
                    // Revealing is refused only for a non-revealable account that already has a
                    // stored password. Example: a new account with an empty password can be shown
                    // freely, because the text is the user's own input.
                    if(!maContext.getApplicationListSaved().isAccountRevealable(appConfig.getAppId(), accId) &&
                            (password != null && !password.equals(""))) {
                        etPassword.setError(getString(R.string.error_pwd_not_displayable));
                        buttonView.setChecked(false);
                    }
                    else {
                        etPassword.setTransformationMethod(null);
                    }
                } else
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Changing the transformation moves the cursor, so it is put back at the end of
                // the text.
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        /* -------- Add the additional XmlParameterConfiguration -------------- */
        LinearLayout llCollectCreds = (LinearLayout) view.findViewById(R.id.llCollectCreds);

        paramViewList.clear();

        // Type-0 parameters take the account's value when it is not empty, and otherwise the
        // application default. Every other type always shows the application value.
        Iterator<XmlParameterConfiguration> it = appConfig.getParams().iterator();
        while( it.hasNext() ) {

            XmlParameterConfiguration appParam = it.next();
            int appType = appParam.getType();
            String appValue = appParam.getValue();
            XmlParameterConfiguration accParam;

            switch( appType ) {
                case 0 :
                    accParam = maContext.getApplicationListSaved().getAccountConfig(accId).getParamFromId( appParam.getParamId() );
                    if( accParam != null ) {
                        String accValue = accParam.getValue();
                        if( accValue != null && !accValue.equals(""))
                            appValue = accValue;
                    }
                    break;
                default:
                    break;
            }

            LinearLayout llCollectItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_collect_item, (ViewGroup) findViewById(R.id.llCollectItem));

            TextView tvParamName = (TextView) llCollectItem.findViewById(R.id.tvParamName);
            tvParamName.setText(appParam.getName());

            EditText etParamValue = (EditText) llCollectItem.findViewById(R.id.etParamValue);
            etParamValue.setText(appValue);
            // The parameter id is kept both as the tag and as the content description.
            // collectCredsAction reads the tag to match values back to parameters.
            etParamValue.setTag(appParam.getParamId());
            etParamValue.setHint(appParam.getName());
            etParamValue.setContentDescription(appParam.getParamId());
            paramViewList.add(etParamValue);
            llCollectCreds.addView(llCollectItem);
        }

        // Enter or Done on the last field submits: on the password field when there are no extra
        // parameters, otherwise on the last parameter field.
        if(paramViewList.isEmpty() ) {
            etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // One audit code is used when the account had no login yet and another when it
                    // already had one, for the button and keyboard paths alike.
                    if( login == null || login.equals("") )
                        collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331661, role.getPrimaryAccountFormat());
                    else
                        collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331654, role.getPrimaryAccountFormat());
                }
                // Returning false lets the keyboard go on with its own handling of the action.
                return false;
                }
            });
        }
        else {
            // add listener to the last parameter
            paramViewList.get(paramViewList.size()-1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if( login == null || login.equals("") )
                            collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331661, role.getPrimaryAccountFormat());
                        else
                            collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331654, role.getPrimaryAccountFormat());
                    }
                    return false;
                }
            });
        }


        builder.setView(view);

        alert = builder.create();
        // Resizing the dialog when the keyboard opens keeps the lower fields reachable.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        alert.show();

        Button cancelButton = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        Button okButton = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( login == null || login.equals("") )
                    collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331661, role.getPrimaryAccountFormat());
                else
                    collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331654, role.getPrimaryAccountFormat());
            }
        });

    }

    /**
     * The audit event is recorded before validation, so rejected submissions are logged too. With
     * a login and a password, the account configuration is updated in place, saved locally, and
     * pushed to the server on a new thread.
     */
    private void collectCredsAction(EditText etLogin, EditText etPassword, String appId, String accId, int auditType, int paf) {

        AuditEvent event = new AuditEvent(auditType, System.currentTimeMillis() / 1000L,
                maContext.getStorage().GetUserIDToDeviceID(mUserId), maContext.GetUserID(),
                appId, maContext.getApplicationListSaved().getAccountConfig(accId).getLogin(paf), "", false);
        maContext.getAuditEventsSaved().addAuditEventToList(event);

        String newLogin = etLogin.getText().toString();
        String newPwd = etPassword.getText().toString();
        // An empty login or password shows an error on its field and keeps the dialog open. Only a
        // complete submission dismisses it.
        if( newLogin == null || newLogin.equals("") )
            etLogin.setError(getString(R.string.error_type_login));
        else if (newPwd == null || newPwd.equals("")) {
            etPassword.setError(getString(R.string.error_type_password));
        }
        else {
            alert.dismiss();
            // creation of the final account configuration
            final XmlAccountConfiguration accConfig = maContext.getApplicationListSaved().getAccountConfig(accId);

            XmlRoleConfiguration role = maContext.getApplicationListSaved().getRoleConfig(appId, accId);
            accConfig.setAccountId(role.getId());
            accConfig.setKeyType(role.getKeyType());
            accConfig.setKeyCat(role.getKeyCat());
            accConfig.setLastChange("0");

            List<XmlParameterConfiguration> _newParamList = new ArrayList<XmlParameterConfiguration>();

            // The parameter list is rebuilt in the order of the fields. Existing parameter objects
            // are reused, and ids not yet present get new objects.
            for( int i = 0; i < paramViewList.size(); i ++ ) {
                final String _paramId = (String) paramViewList.get(i).getTag();
                XmlParameterConfiguration _newParam = accConfig.getParamFromId(_paramId);
                if(  _newParam == null ) {
                    _newParam = new XmlParameterConfiguration();
                    _newParam.setId( _paramId );
                }
                _newParam.setValue(paramViewList.get(i).getText().toString());
                _newParamList.add(_newParam);
            }

            accConfig.setLogin(newLogin);

            // set the modification time of the account
            accConfig.setLastModify(String.valueOf(System.currentTimeMillis() / 1000L));

            // Encrypt password
            String ePwd = maContext.getApplicationListSaved().encryptPassword(appId, accConfig.getAccountId(), newPwd, false);
            accConfig.setEncryptedPassword(ePwd);
            accConfig.setParamList(_newParamList);

            // A failure of the local save is printed, and the server update below is still sent.
            try {
                accConfig.saveToFile(mUserId, maContext.getStorage());
            } catch( BlobException ex ) {
                ex.printStackTrace();
            }
            // send the updated account to the server
            mThreadCollect = new Thread() {
                @Override
                public void run() {
                    CommonTools.Log(android.util.Log.INFO, "Collect > appList threadCollect");
                    // The server update uses type 3 with the updated configuration, the same type
                    // the sync task uses for pooled accounts.
                    SettingsActivity.updateConfigurationAction(s_app_list_activity, 3, appId, accConfig, true);

                }
            };

            // Switches the refresh item to its busy state while the collect thread runs.
            setOptionIcon(false);

            if( !mThreadCollect.isAlive()  ) {
                CommonTools.Log(android.util.Log.DEBUG, ">>>>>>>>>>>>>>>>>> Collect CollectCredsAction");
                mThreadCollect.start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_app_list, menu);
        this.menu = menu;

        // Version codes above HONEYCOMB_MR2 mean API 14 or later, where the home icon needs
        // enabling to be clickable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            getActionBar().setHomeButtonEnabled(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Each menu action first marks which screen is in front, so mainThreadDone and
                // onResume can tell this list is not showing.
                maContext.setShowingActivity(ACTIVITY_RESULT_MANAGEAPS);
                about();
                break;
            case R.id.menu_add_user:
                maContext.setShowingActivity(ACTIVITY_RESULT_ADDUSER);
                addUser();
                break;
            case R.id.menu_about:
                maContext.setShowingActivity(ACTIVITY_RESULT_MANAGEAPS);
                about();
                break;
            case R.id.action_settings:
                maContext.setShowingActivity(ACTIVITY_RESULT_MANAGEAPS);
                action_settings();
                break;
            case R.id.menu_update_app_list:
                maContext.setShowingActivity(ACTIVITY_RESULT_PASSWORD);
                // A manual refresh marks this list as in front, so the grid is rebuilt when the
                // forced sync ends.
                startSyncThread(true);
                break;
            default:
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    @SuppressLint("NewApi")
    public void setRefreshActionButtonState(final boolean refreshing) {
        if (menu != null) {
            final MenuItem refreshItem = menu.findItem(R.id.menu_update_app_list);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
                refreshItem.setEnabled(!refreshing);
            }
        }
    }

    /**
     * Does nothing before the options menu exists. Otherwise the menu is cleared and inflated
     * again, then the update item is set to ready or busy.
     */
    public void setOptionIcon(final boolean enabled) {

        String msg = enabled ? " Enable update icon" : " Disable update icon";
        CommonTools.Log(android.util.Log.ERROR, msg);

        if (menu != null) {
            menu.clear();
            onCreateOptionsMenu(menu);

            // From API 11 the busy state is the progress action view. Older versions swap the icon
            // and toggle whether the item is enabled.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setRefreshActionButtonState(!enabled);
            } else {
                MenuItem item = menu.findItem(R.id.menu_update_app_list);
                if (item != null) {
                    item.setEnabled(enabled);
                    if (enabled) {
                        item.setIcon(R.drawable.ic_button_update);
                    } else {
                        item.setIcon(R.drawable.ic_sablier);
                    }
                }
            }
        }
    }

    private void action_settings() {

        Intent intent = new Intent(this, SettingsActivity.class);
        // CLEAR_TOP returns to an existing instance of the target screen instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Toast toast = Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void about() {

        Intent intent = new Intent(this, AboutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Toast toast = Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    private void addUser() {

        Intent intent = new Intent(this, EnrollAPActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Toast toast = Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Opens the credentials screen as the enroll-new-user variant, with PWD_DLG_TYPE 1, under
     * request code ACTIVITY_RESULT_ADDUSER.
     */
    private void addUser(Context _context) {

        Intent intent = new Intent(this, UserCredentialsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //make distinction in the activity whether it is a main pwd dialog or an enroll new user dialog
        intent.putExtra("PWD_DLG_TYPE", 1);
        try {
            startActivityForResult(intent, ACTIVITY_RESULT_ADDUSER);
        } catch (ActivityNotFoundException a) {
            Toast toast = Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void refreshNavigationList() {
        refreshNavigationList("");
    }

    /**
     * An explicit non-empty id wins over the context's current user. No user gives the plain
     * title. Exactly one enrolled user gives that user's name as the title. Several users get a
     * drop-down with the current user selected.
     */
    public void refreshNavigationList(String newUserId) {
        String userID;
        if (newUserId != null && !newUserId.equals("")) {
            userID = newUserId;
        } else {
            userID = maContext.GetUserID();
        }
        mUserId = userID;
        if (mUserId.length() == 0) {
            // create an empty list
            mActionBarHelper.setNavigationList(null, null);
            mUserListAdapter = null;
            setTitle(R.string.app_name);

        } else if (maContext.getStorage().getEnrolledUsersCount() == 1) {
            mActionBarHelper.setNavigationList(null, null);
            mUserListAdapter = null;
            setTitle(maContext.GetUserName());

        } else {

            setTitle("");

            // create the navigation drop-down list (only when more than one user is enrolled)
            mUserListAdapter = new UserListAdapter(getApplicationContext());
            mActionBarHelper.setNavigationList(mUserListAdapter, this);
            mActionBarHelper.setSelectedNavigationItem(mUserListAdapter.getItemPosition(mUserId));
        }
    }

    @Override
    public void onItemSelected(int _position) {
        // Switching is attempted only when the drop-down exists. A failed switch leaves the
        // current user and screen unchanged.
        if (mUserListAdapter != null) {

            final StoredUser user = mUserListAdapter.getItem(_position);
            if (user != null && maContext.SwitchUserID(user.mUserID)) {

                mUserId = user.mUserID;
                if (isThreadSyncRunning) {
                    // Re-enables the update icon, because the running sync belongs to the previous
                    // user.
                    setOptionIcon(true);
                }
                refreshNavigationList();
                // Context 0 means that, after a successful check, onActivityResult calls
                // onCreateInit and the grid is rebuilt for the new user.
                checkProtection(0, 0, "", "");
            }
        }
    }

    @Override
    public void onBackPressed(){
        if(tileExpanded) collapseAll();
        else super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        boolean bIsNotification = false;
        // A "qrcode" extra marks a push notification. Otherwise the intent's data string is used
        // as the QR code, for example from a link.
        mQrCode = intent.getStringExtra("qrcode");
        if (mQrCode != null)
            bIsNotification = true;
        else
           mQrCode = intent.getDataString();

        if (mQrCode != null && !mQrCode.equals("")) {
            // The scan result is passed on as the OTP to show. An empty result means the dialog
            // later sends nothing and re-runs the scan handling instead.
            final String result = maContext.handleScan(mQrCode, null, null, null, s_app_list_activity, true);

            // Only notification intents supply an access point and a target user. Direct scans use
            // a fixed text and the current user.
            String szAccessPoint = "Unkown";
            String szUserGUID    = maContext.GetUserID();
            String szUserName    = maContext.GetUserName();

            if (bIsNotification) {
                szAccessPoint = intent.getStringExtra("accesspoint");
                szUserGUID    = intent.getStringExtra("userguid");
                szUserName    = intent.getStringExtra("username");
            }

            // Direct scans finish the activity once the dialog is answered. Notification prompts
            // keep it open.
            showOtpSendingPrompt(result, szAccessPoint, szUserGUID, szUserName, !bIsNotification);
        }
        else {
            // Read extra notifications from Firebase
            Bundle extras = intent.getExtras();
            if(extras != null)
                maContext.onNotificationReceived(extras, this);
        }
    }

    /**
     * Stores the notification target and shows the OTP dialog when that user is current, or is
     * enrolled and the switch to it succeeds. Any other target gets the not-enrolled dialog. Both
     * dialogs are posted to the UI thread, so this method may be called from other threads.
     */
    public void showOtpSendingPrompt(String _resultOtp, String _accesspoint, String _userguid, String _username, boolean _finishAtEnd) {
        mNotificationAccesspoint = _accesspoint;
        mNotificationUserguid    = _userguid;
        mNotificationUsername    = _username;

        // The prompt appears only when the target user is the current one or an enrolled one, which
        // is switched to. SwitchUserID changes the active user as a side effect.
        if(mNotificationUserguid.length() > 0 && (maContext.GetUserID().equals(mNotificationUserguid)
                || (maContext.getStorage().testIfUserIsEnrolled(mNotificationUserguid) && maContext.SwitchUserID(mNotificationUserguid)))) {
            final String otp = _resultOtp;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOtpSendingDialog(otp, _finishAtEnd);
                }
            });
        }
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUserNotEnrolledDialog();
                }
            });
    }

    private void showUserNotEnrolledDialog() {
        if(alert != null)
            alert.dismiss();

        // Resets the sent flag so a previous prompt's state does not carry over.
        mIsOtpSent = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(s_app_list_activity);
        builder.setTitle(getString(R.string.error_user_not_enrolled));
        String message = getString(R.string.notification_user_not_enrolled);

        builder.setMessage(message);
        builder.setNegativeButton(s_app_list_activity.getString(R.string.notification_close_dialog), null);
        alert = builder.create();
        alert.show();

        Button dismissBtn = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEGATIVE);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    private void showOtpSendingDialog(String _resultOtp, boolean _finishAtEnd) {
        if(alert != null)
            alert.dismiss();

        mIsOtpSent = false;
        // An empty OTP changes both the message, which then has no OTP line, and the confirm
        // action.
        boolean bEmptyOTP = (_resultOtp == null || "".equals(_resultOtp)) ? true : false;

        AlertDialog.Builder builder = new AlertDialog.Builder(s_app_list_activity);
        builder.setTitle(getString(R.string.notification_title));

        // Retrieve the domain based on the access point
        String domain = "";
        try {
            // Example: an access point with a host part shows just that host. The text "Unkown"
            // parses as a relative URI without a host, so the raw string is shown instead.
            URI uri = new URI(mNotificationAccesspoint);
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            CommonTools.Log(android.util.Log.DEBUG, "showOtpSendingDialog(): " + e.toString());
        }
        if (domain == null || domain.equals(""))
            domain = mNotificationAccesspoint;

        String message = String.format(getString(R.string.notification_body), mNotificationUsername, domain)
                      + (bEmptyOTP ? "" : "\n\n" + String.format(getString(R.string.notification_show_otp), _resultOtp))
                      + "\n\n" + getString(R.string.notification_confirmation);

        builder.setMessage(message);
        builder.setPositiveButton(s_app_list_activity.getString(R.string.notification_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.setNegativeButton(s_app_list_activity.getString(R.string.notification_cancel), null);

        alert = builder.create();
        alert.show();

        // Cancel closes the dialog, warns with a toast if nothing was sent, clears the
        // notification state, and finishes when asked to.
        Button dismissBtn = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEGATIVE);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (!mIsOtpSent)
                    Toast.makeText(s_app_list_activity, getString(R.string.notification_cancel_confirmation), Toast.LENGTH_LONG).show();
                reinitNotificationData();
                mIsOtpSent = false;
                if (_finishAtEnd)
                    finish();
            }
        });

        Button authBtn = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE);
        final boolean emptyOtp = bEmptyOTP;
        authBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to send because the OTP was already sent shows a toast instead. In
                // both cases the dialog stays open with confirm disabled and cancel relabelled as
                // close.
                try {
                    if (emptyOtp)
                        maContext.handleScan("dummy", null, null, null, ApplicationsListActivity.this, true);
                    else {
                        maContext._sendOtpFromNotification();
                    }
                    mIsOtpSent = true;
                } catch (InternalErrorException e) {
                    Toast.makeText(s_app_list_activity, getString(R.string.notification_already_sent), Toast.LENGTH_LONG).show();
                }
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(R.string.notification_close_dialog));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                reinitNotificationData();
                if (_finishAtEnd)
                    finish();
            }
        });
    }
    /**
     * Clears the QR code and notification target, so a later prompt cannot reuse a previous
     * target.
     */
    private void reinitNotificationData() {
        mQrCode = "";
        mNotificationUsername = "";
        mNotificationUserguid = "";
        mNotificationAccesspoint = "";
    }

    /**
     * Runs once per autofill request. It clears the context's autofill flag and sets
     * isAutofilling, then branches on the protection type from the PROTECTION extra.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void checkCredentials(int type) {
        if (MobileAuthContext.GetMobileAuthContext().isAutofillCommunication()) {

            MobileAuthContext.GetMobileAuthContext().setAutofillCommunication(false);
            isAutofilling = true;

            switch (type) {
                case 0:
                    // Type 0 needs no authentication, so the structure is parsed and the reply
                    // sent right away.
                    sendAutofillResponse(false);

                    break;
                case 1:
                    // check secure screen lock
                    boolean isPhoneSecured = CommonTools.isDeviceScreenLocked(getApplicationContext());
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    // No keyguard service, or a screen lock that is not secure, returns an empty
                    // fill result and finishes instead of asking for credentials.
                    if (keyguardManager == null) {
                        setFillResponse(null);
                        finish();
                        return;
                    } else {
                        if (!isPhoneSecured) {
                            Toast.makeText(this, "Phone is not secured", Toast.LENGTH_SHORT).show();
                            setFillResponse(null);
                            finish();
                            return;
                        }
                    }
                    Intent credentialsIntent = keyguardManager.createConfirmDeviceCredentialIntent("Password required", "please authenticate");
                    if (credentialsIntent != null) {
                        // The outcome arrives in onActivityResult under
                        // CREDENTIALS_RESULT_AUTOFILL_SECUREPHONE.
                        startActivityForResult(credentialsIntent, CREDENTIALS_RESULT_AUTOFILL_SECUREPHONE);
                    }
                    break;
                case 2:
                    // The structure is parsed now, while the intent still carries it, and kept in
                    // parsedResult for a later sendAutofillResponse(true). The check then runs
                    // with type 1 and context 1.
                    parsedResult = parseStructure();

                    MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(this, 1, 1, "", "");
                    break;

                case 3:
                    parsedResult = parseStructure();
                    MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(this, 1, 1, "", "");
                    break;
                default:
                    // Unknown types return an empty fill result and finish.
                    setFillResponse(null);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed device credential parses the structure again and sends the reply. Any other
        // result returns an empty response and finishes.
        if (requestCode == CREDENTIALS_RESULT_AUTOFILL_SECUREPHONE) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sendAutofillResponse(false);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setFillResponse(null);
                }
                finish();
            }
        } else if (requestCode == ApplicationsListActivity.CREDENTIALS_RESULT_PROTECTIONCHECKER) {
            if (resultCode == Activity.RESULT_OK) {

                // Update last authentication time
                MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setLastGoodPhoneAuth(System.currentTimeMillis());

                // Restore phone data
                SharedPreferences prefs = getSharedPreferences("authenticatingPhone", 0);
                // The default "0" splits into a single part, so nothing is resumed when no action
                // was saved.
                String saved = prefs.getString("value", "0");
                String[] params = saved.split(";");

                if (params.length == 3) {
                    String appId = params[0];
                    String accId = params[1];
                    int context_ = Integer.parseInt(params[2]);
                    // An id of "0" or a context of -125 means nothing is resumed. Context 0
                    // rebuilds the grid, 1 launches the app, 6 shows the password, 7 opens
                    // properties and 8 re-runs the scan handling. Any other context only records
                    // the authentication.
                    if (!appId.equals("0") && !accId.equals("0") && context_ != -125) {
                        if (context_ == 0)
                            onCreateInit();
                        else if (context_ == 1 && !appId.equals("") && !accId.equals(""))
                            buttonAction(appId, accId);
                        else if (context_ == 6) {
                            // With an offline delay of 0, the password is fetched from the server
                            // through update type 2. Otherwise it is shown from the locally stored
                            // clear password.
                            if (maContext.getSettingsSaved().getOfflineDelay() == 0) {
                                SettingsActivity.updateConfigurationAction(this, 2, appId, maContext.getApplicationListSaved().getAccountConfig(accId), true);
                            } else {
                                actionShowPassword(appId, accId, maContext.getApplicationListSaved().getClearPassword(accId));
                            }
                        } else if (context_ == 7)
                            actionButtonProperties(appId, accId);
                        else if (context_ == 8) {
                            // The scan is handled against the static scan activity rather than
                            // this one.
                            maContext.handleScan("dummy", null, null, null, MobileAuthActivity.s_activity_maa, true);
                        }
                    }
                }

                isAuthenticated = true;

                // Clear the saved user/app
                SharedPreferences.Editor editor = getSharedPreferences("authenticatingPhone", 0).edit();
                // Resetting the value to "0" stops a later check that saved nothing from replaying
                // this action.
                editor.putString("value", "0");
                editor.apply();
            }
            // Authentication failed: kill the app
            else {

                // Clear the saved user/app
                SharedPreferences.Editor editor = getSharedPreferences("authenticatingPhone", 0).edit();
                editor.putString("value", "0");
                editor.apply();

                // A failed or cancelled protection check sends the task to the back and ends the
                // whole process.
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        } else if (requestCode == CREDENTIALS_RESULT_AUTOFILL_BIOORSECRET && MobileAuthContext.GetMobileAuthContext().isAutofillCommunication()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                parsedResult = parseStructure();
            }
            MobileAuthContext.GetMobileAuthContext().getProtectionChecker().checkProtection(ApplicationsListActivity.s_app_list_activity, 1, 1, "", "");
        }
    }

    /**
     * Enrolls a user from the login, password and server text in a background thread.
     * onPostExecute reports the result and rebuilds through mainThreadDone.
     */
    private class EnrollNewUserTask extends AsyncTask<String, Void, Void> {
        private Exception mException;
        private String login = "", pwd = "", server = "";

        public EnrollNewUserTask(String _login, String _pwd, String _server) {
            login = _login;
            pwd = _pwd;
            server = _server;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Create a XmlCredentialConfiguration object from parameters
                XmlCredentialConfiguration credConf = new XmlCredentialConfiguration(login, pwd, server);

                // Update the configuration with Mobile Auth file
                SettingsActivity.updateConfigurationAction(s_app_list_activity, 0, "", credConf, true);

                // mSyncDone is a static flag of SettingsActivity read right after the update
                // returns, so it reflects that update.
                isGetXmlDone = SettingsActivity.mSyncDone;
                CommonTools.Log(android.util.Log.INFO, "Sync thread > XML Config > End");

            } catch (Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success sets mJustEnrolled, so the next isNeedingUpdate call returns true. A failure
            // shows the exception's message.
            if (mException == null)
                mJustEnrolled = true;
            else if (mException != null)
                Toast.makeText(s_app_list_activity, mException.getMessage(), Toast.LENGTH_SHORT).show();
            mainThreadDone();
            // This task never sets the running flag to true, but clearing it here still frees
            // startSyncThread.
            isThreadSyncRunning = false;
        }
    }

    /**
     * Background sync. Each pass flushes pending note updates, sends every pooled account update,
     * then fetches the configuration. Passes repeat while mbSyncAgain is set during a pass.
     */
    private class RetrieveXmlTask extends AsyncTask<String, Void, Void> {
        private Exception mException;

        public RetrieveXmlTask() {
        }

        @Override
        protected Void doInBackground(String... params) {
            do {
                try {
                    // The running flag is set here on the worker thread, not when the task is
                    // queued.
                    isThreadSyncRunning = true;
                    // Cleared at the start of each pass, so only a request made during this pass
                    // causes another one.
                    mbSyncAgain = false;

                    //  flush pending notes updates
                    NotesListActivity.SetNotesTask.sendNoteUpdates(s_app_list_activity);

                    CommonTools.Log(android.util.Log.INFO, "Sync thread > Accounts > Start");

                    // Retrieve the pool of accounts waiting to be sent (a copy: sent items leave the pool)
                    List<String> accountsRequests = new ArrayList<String>(maContext.getSoapRequestPool().getSoapRequestPool());
                    CommonTools.Log(android.util.Log.DEBUG, "Waiting list size for Accounts: " + accountsRequests.size());

                    if (   accountsRequests != null
                            && accountsRequests.size() > 0) {

                        Iterator<String> it = accountsRequests.iterator();
                        // Parcourt les applications en attente de MAJ
                        while (it.hasNext()) {
                            CommonTools.Log(android.util.Log.INFO, "Pool size for Accounts: " + accountsRequests.size());

                            // Update an application's credential
                            String accId = it.next();

                            XmlAccountConfiguration accConfig = maContext.getApplicationListSaved().getAccountConfig(accId);

                            // The request is removed from the pool before the update is sent, so
                            // it is not in the pool any more even if the send throws.
                            maContext.getSoapRequestPool().removeSoapRequestItem(accId);

                            // Update type 3 sends one account configuration. An empty app id is
                            // passed because the account carries its own ids.
                            SettingsActivity.updateConfigurationAction(s_app_list_activity, 3, "", accConfig, true);
                        }
                    }

                    CommonTools.Log(android.util.Log.INFO, "Sync thread > Accounts > End");

                    isSetAccountDone = SettingsActivity.mSyncDone;

                    CommonTools.Log(android.util.Log.INFO, "Sync thread > XML Config > Start");

                    // Update type 1 fetches the configuration from the server. Its completion flag
                    // decides whether mJustEnrolled is cleared afterwards.
                    SettingsActivity.updateConfigurationAction(s_app_list_activity, 1, "", null, true);

                    isGetXmlDone = SettingsActivity.mSyncDone;

                    CommonTools.Log(android.util.Log.INFO, "Sync thread > XML Config > End");

                }
                catch(SettingsActivity.NoConfiguredServerException ex) { /* No configured server, do nothing */ }
                catch (Exception e) { mException = e; }

            } while(mbSyncAgain);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Because && binds tighter than ||, an exception or two failed steps skip the else
            // branch. Example: accounts sent and configuration fetched with no exception clears
            // mJustEnrolled; both steps failing without an exception shows no toast.
            if(    !isGetXmlDone
                && !isSetAccountDone
                || mException != null) {
                if( mException != null )
                    Toast.makeText(s_app_list_activity, mException.getMessage(), Toast.LENGTH_SHORT).show();
            }
            else {
                mJustEnrolled = false;
            }
            mainThreadDone();
            isThreadSyncRunning = false;

            // A request made after the loop's last check starts a new forced sync now that the
            // running flag is clear.
            if( mbSyncAgain )
                startSyncThread(true);
        }
    }

    /**
     * Filled from the assist structure while the autofill request intent is still available, and
     * read by sendAutofillResponse(true).
     */
    private Parser.Result parsedResult;

    @RequiresApi(api = Build.VERSION_CODES.O)
    void setFillResponse(FillResponse response) {
        replyIntent = new Intent();
        replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response);

    }

    @Override
    public void finish() {

        // Any finish returns a result. With a prepared reply it is RESULT_OK, otherwise
        // RESULT_CANCELED, for example when the list is closed normally.
        if (replyIntent != null) {
            setResult(Activity.RESULT_OK, replyIntent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    private Intent replyIntent;

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static IntentSender getAuthIntentSenderForResponse(Context context, int prot) {
        final Intent intent = new Intent(context, ApplicationsListActivity.class);
        intent.putExtra("PROTECTION", Integer.toString(prot));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT).getIntentSender();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    protected Parser.Result parseStructure() {

        // Reads the assist structure that the autofill framework puts in the authentication
        // intent, and hands it to Parser.
        AssistStructure structure = getIntent().getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);

        final Parser.Result parserResult = new Parser(structure).parse();
        return parserResult;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void sendAutofillResponse(boolean fromProtectionChecker) {
        Parser.Result parseResult;
        if (fromProtectionChecker) {
            parseResult = parsedResult;
        } else {
            parseResult = parseStructure();
        }

        if (parseResult == null) {
            setFillResponse(null);
            finish();
            return;
        }
        // The key is the text before the first "/" of the first window title, for example
        // "com.example.app/.Login" gives "com.example.app". It is replaced by the second web
        // domain entry when that exists and is not null.
        String pkgname = parseResult.title.get(0).toString().split("/")[0];
        if (!(parseResult.webDomain.size() <2 || parseResult.webDomain.get(1) == null)) {
            pkgname = parseResult.webDomain.get(1);
        }

        int countMultiAccounts = 1;
        // Numbered keys are written by GenerateDataForAutofill for applications with several
        // accounts. When "pkgname1" is missing, only the unnumbered entry is tried.
        DataHandler dataHandler = new DataHandler(pkgname+Integer.toString(countMultiAccounts));
        if (dataHandler.currentAcc != null) {
            FillResponse.Builder responseBuilder = new FillResponse.Builder();
            while (dataHandler.currentAcc != null) {
                AutofillId emailFieldID;
                // The login field is the only email field, else the only username field, else the
                // only username candidate. Any other count replies with no response.
                if (parseResult.email.size() == 1) {
                    emailFieldID = parseResult.email.get(0);
                } else if (parseResult.username.size() == 1) {
                    emailFieldID = parseResult.username.get(0);
                } else if (parseResult.usernameCandidate.size() == 1) {
                    emailFieldID = parseResult.usernameCandidate.get(0);
                } else {
                    // A field failure on any pass abandons the datasets already built and replies
                    // with an empty response.
                    setFillResponse(null);
                    finish();
                    return;
                }

                AutofillId passwordFieldID;
                // Example: one email field, one username candidate and no password field. The
                // candidate becomes the username and the email field receives the password.
                // Otherwise at least one password field is required.
                if (parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1 && parseResult.password.size() == 0) {
                    emailFieldID = parseResult.usernameCandidate.get(0);
                    passwordFieldID = parseResult.email.get(0);
                } else if (parseResult.password.size() < 1) {
                    setFillResponse(null);
                    finish();
                    return;
                } else {
                    passwordFieldID = parseResult.password.get(0);
                }

                RemoteViews rvPrimaryEmail = new RemoteViews(getPackageName(), R.layout.autofill_item_suggestion);

                String primaryEmail = dataHandler.currentAcc.getUsername();
                String primaryPassword = dataHandler.currentAcc.getPassword();

                // Multi-account suggestions are labelled with each username, while the
                // single-entry path below uses the stored title.
                rvPrimaryEmail.setTextViewText(R.id.textView, primaryEmail);
                rvPrimaryEmail.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);

                countMultiAccounts ++;
                Dataset d = new Dataset.Builder(rvPrimaryEmail)
                        .setValue(emailFieldID, AutofillValue.forText(primaryEmail))
                        .setValue(passwordFieldID, AutofillValue.forText(primaryPassword))
                        .build();

                responseBuilder.addDataset(d);

                // Loads the next numbered entry. The loop ends at the first number with no stored
                // account.
                dataHandler = new DataHandler(pkgname+Integer.toString(countMultiAccounts));
            }
            FillResponse response = responseBuilder.build();
            setFillResponse(response);
            finish();
            return;
        }

        dataHandler = new DataHandler(pkgname);
        if (dataHandler.currentAcc != null) {
            AutofillId emailFieldID;
            if (parseResult.email.size() == 1) {
                emailFieldID = parseResult.email.get(0);
            } else if (parseResult.username.size() == 1) {
                emailFieldID = parseResult.username.get(0);
            } else if (parseResult.usernameCandidate.size() == 1) {
                emailFieldID = parseResult.usernameCandidate.get(0);
            } else {
                setFillResponse(null);
                finish();
                return;
            }

            AutofillId passwordFieldID;
            if (parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1 && parseResult.password.size() == 0) {
                emailFieldID = parseResult.usernameCandidate.get(0);
                passwordFieldID = parseResult.email.get(0);
            } else if (parseResult.password.size() < 1) {
                setFillResponse(null);
                finish();
                return;
            } else {
                passwordFieldID = parseResult.password.get(0);
            }

            RemoteViews rvPrimaryEmail = new RemoteViews(getPackageName(), R.layout.autofill_item_suggestion);

            String primaryEmail = dataHandler.currentAcc.getUsername();
            String primaryPassword = dataHandler.currentAcc.getPassword();
            String primaryTitle = dataHandler.currentAcc.getTitle();

            rvPrimaryEmail.setTextViewText(R.id.textView, primaryTitle);
            rvPrimaryEmail.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);

            Dataset primaryDataSet = new Dataset.Builder(rvPrimaryEmail)
                    .setValue(emailFieldID, AutofillValue.forText(primaryEmail))
                    .setValue(passwordFieldID, AutofillValue.forText(primaryPassword))
                    .build();

            FillResponse response = new FillResponse.Builder().addDataset(primaryDataSet).build();

            setFillResponse(response);
            finish();
        } else {
            setFillResponse(null);
            finish();
        }
    }

    /**
     * Rebuilds the autofill store from the saved applications. Each configured web domain, domain
     * pattern or Android package becomes a key mapped to that application's accounts: an
     * unnumbered entry for one account, entries numbered 1..n for several, and a "zero"
     * placeholder for none.
     */
    private void GenerateDataForAutofill() {

        MobileAuthContext mobileAuthContext = MobileAuthContext.GetMobileAuthContext();
        if (mobileAuthContext == null) {
            try {
                mobileAuthContext = MobileAuthContext.GetMobileAuthContext(new ApplicationContext(getApplicationContext()));
            } catch (InternalErrorException e) {
                e.printStackTrace();
            } catch (DeviceUncompatibilityException e) {
                e.printStackTrace();
            }
        }

        List<String> packageNames = new ArrayList<String>();

        if (mobileAuthContext != null ) {
            for (XmlApplicationConfiguration _appConfig : mobileAuthContext.getApplicationListSaved().userConfig.getAppList()) {
                XmlWebFormConfiguration webForm = _appConfig.getWebForms();
                // A domain pattern, when set, is used as the key instead of the plain autofill
                // domain, and the Android package name is added as a separate key.
                if (webForm != null && webForm.getAutofillWebDomain() != null && !webForm.getAutofillWebDomain().equals("")) {
                    if (webForm.getWebDomainRegexp() != null && !webForm.getWebDomainRegexp().isEmpty()) {
                        packageNames.add(webForm.getWebDomainRegexp());
                    } else {
                        packageNames.add(webForm.getAutofillWebDomain());
                    }
                }
                if (webForm != null && webForm.getAutofillAndroidPkgName() != null && !webForm.getAutofillAndroidPkgName().equals("")) {
                    packageNames.add(webForm.getAutofillAndroidPkgName());
                }
            }
        }

        ApplicationsListSaved applicationsListSaved = null;
        if (mobileAuthContext != null ) {
            applicationsListSaved = mobileAuthContext.getApplicationListSaved();
        }

        // Both id sets are HashSets, so the order of accounts, and so their numbering, follows
        // hash iteration rather than the saved order.
        Set<String> appIDs = new HashSet<>(applicationsListSaved.getApplicationsIdsList());
        Set<String> accIDs = new HashSet<>(applicationsListSaved.getAccountsIdsList());
        List<String> appNamesToBeIgnored = Arrays.asList("QRcode flash", "Note List", "Enrolled Computers");
        Map<String, List<Map<String, String>>> appNamesAppAccountsAppPasswords = new HashMap<>();



        for (String appId : appIDs) {
            String name = applicationsListSaved.getAppNameFromAppId(appId);
            List<Map<String, String>> listMapAccountsPasswords = new ArrayList<>();

            // The three built-in tiles carry no credentials and get no autofill entries.
            if (appNamesToBeIgnored.contains(name)) {
                continue;
            }

            for (String accId : accIDs) {

                Map<String, String> mapAccountPassword = new HashMap<>();
                // An account belongs to an application when its id contains the application id,
                // ignoring case. Example: appId "a12" matches accId "A12R3". Each matched account
                // is stored as a single-entry map of id to clear password.
                if (accId.toLowerCase().contains(appId.toLowerCase())) {
                    String password = applicationsListSaved.getClearPassword(accId);
                    mapAccountPassword.put(accId, password);
                    listMapAccountsPasswords.add(mapAccountPassword);
                }
            }
            // Entries are keyed by application name, so the package lookup below finds them again
            // through the name.
            appNamesAppAccountsAppPasswords.put(name, listMapAccountsPasswords);
        }

        for(String appPackageName : packageNames) {

            if(appPackageName.equals("")) {
                continue;
            }
            String appId = applicationsListSaved.getAppIdFromPackageName(appPackageName);
            String appName = applicationsListSaved.getAppNameFromAppId(appId);
            List<Map<String, String>> accIdsPasswords = appNamesAppAccountsAppPasswords.get(appName);

            if(accIdsPasswords == null) {
                continue;
            }
            int accountsCount = accIdsPasswords.size();

            if(accountsCount == 0) {
                DataHandler dataHandler = new DataHandler(appPackageName);
                try {
                    // With no accounts, a placeholder with "zero" credentials and the id
                    // "00~appId~" is written under the unnumbered key.
                    dataHandler.setAccount(appName, appPackageName,"zero" ,"zero",  appId, "00~" + appId + "~");
                } catch (BlobException e) {
                    e.printStackTrace();
                }
            }

            else if(accountsCount == 1) {
                // A single account is stored unnumbered, so numbered entries from an earlier
                // multi-account state are removed first. Otherwise sendAutofillResponse would read
                // those first.
                deleteNumberedAccounts(appPackageName, 1);

                // Each list element holds exactly one pair, so its first entry is the account.
                Map.Entry<String, String> accIdPass = accIdsPasswords.get(0).entrySet().iterator().next();
                String usermane = applicationsListSaved.getLoginFromAccountId(appId, accIdPass.getKey());

                DataHandler dataHandler = new DataHandler(appPackageName);
                try {
                    dataHandler.setAccount(appName, appPackageName, usermane, accIdPass.getValue(), appId, accIdPass.getKey());
                } catch (BlobException e) {
                    e.printStackTrace();
                }

            }

            else {

                // Several accounts are stored only as numbered entries, so the unnumbered entry is
                // deleted first.
                DataHandler dataHandler = new DataHandler(appPackageName);
                if (dataHandler.currentAcc != null) {
                    dataHandler.deleteAccount();
                }
                int countTemp = 0;
                for( Map<String, String> accIdPass : accIdsPasswords ) {
                    countTemp ++;
                    // Example: three accounts are written under "com.example.app1", "2" and "3".
                    String newPackageName = appPackageName + Integer.toString(countTemp);
                    for (Map.Entry<String, String> entry : accIdPass.entrySet()) {

                        String accId = entry.getKey();
                        String passw = entry.getValue();
                        String usermane = applicationsListSaved.getLoginFromAccountId(appId, accId);

                        dataHandler = new DataHandler(newPackageName);
                        try {
                            dataHandler.setAccount(appName, newPackageName, usermane, passw, appId, accId);
                        } catch (BlobException e){
                            e.printStackTrace();
                        }
                    }
                }
                // Entries numbered past the current accounts belong to removed ones.
                deleteNumberedAccounts(appPackageName, countTemp + 1);
            }
        }
    }

    /** Deletes the entries numbered from first on, stopping at the first missing number. */
    private void deleteNumberedAccounts(String appPackageName, int first) {
        // Example: with pkg1 and pkg2 stored and first set to 1, both are deleted and the walk
        // stops at the missing pkg3. If pkg1 is missing, nothing is deleted, even when pkg2
        // exists.
        int tempCountOld = first;
        DataHandler dataHandler = new DataHandler(appPackageName + Integer.toString(tempCountOld));
        while (dataHandler.currentAcc != null) {
            dataHandler.deleteAccount();
            tempCountOld++;
            dataHandler = new DataHandler(appPackageName + Integer.toString(tempCountOld));
        }
    }
}
