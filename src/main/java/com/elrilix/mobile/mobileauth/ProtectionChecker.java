package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ProtectionChecker {
   
    /**
     * Intent extra key under which result intents carry TYPE_ASK after a successful check, or
     * TYPE_CREATE after a PIN is created in the ENROLL_SET_PIN context; these intents are handed
     * straight to MobileAuthActivity.onActivityResult with request code 1 and RESULT_OK.
     */
    public static final String TYPE = "PWD_DLG_TYPE";
    public static final int TYPE_ASK = 0;
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_CHANGE = 2;

    /**
     * Intent extra key paired with TYPE; every result intent built in this class puts an empty
     * string under it, so the receiver never gets the typed PIN from here.
     */
    public static final String PWD = "PWD";
    public static final int NO_SPECIFIC_CONTEXT = -1;
    /**
     * Context of the current request, one of the *_PROTECTION, ENROLL_SET_PIN, AUTH_* or ESSO_*
     * constants below. checkProtection sets it, and dialog and notifier callbacks read it later,
     * at click time, to pick the success action and to decide whether cancelling finishes the
     * activity.
     */
    private int mContext = NO_SPECIFIC_CONTEXT;
    /**
     * Object type handed to getProtectionRequired; the change-user Cancel path reuses it to run
     * the same check again.
     */
    private int mProtectedObjectType = -1;
    /**
     * Application and account ids of the ESSO entry being opened, forwarded unchanged to
     * buttonAction, actionShowPassword, actionButtonProperties and the settings update once the
     * user is verified.
     */
    private String mAppId;
    private String mAccId;
    
    /**
     * These values serve two roles. The first four are the object types getProtectionRequired maps
     * to a setting, and all of them are also valid values for mContext, so APPLICATION_PROTECTION
     * means either role depending on which field holds it.
     */
    public final static int UNKNOWN_PROTECTION = -1;
    public final static int APPLICATION_PROTECTION = 0;
    public final static int ESSO_PROTECTION = 1;
    public final static int AUTH_PROTECTION = 2;
    public final static int ADMIN_PROTECTION = 3;
    public final static int ENROLL_SET_PIN = 4; 
    public final static int AUTH_CHECK_PIN = 5;
    public final static int ESSO_DISPLAY_PASSWORD = 6;
    public final static int ESSO_COLLECT_CREDENTIALS = 7;
    public final static int AUTH_FROM_NOTIFICATION = 8;
    
    
    /**
     * Static, so dismissDialogs can close whatever is on screen from any instance. alertAskPin is
     * also where checkAskPin, blockPINAttempts and askPinOkBtn look up the PIN fields, so askPin
     * or createPin must have built it before those run.
     */
    public static AlertDialog alertAskPin = null;
    public static AlertDialog alertProtection = null;
    public static AlertDialog alertChangeUser = null;

    // New reference for application's context
    private MobileAuthContext mMAContext = null;
    /**
     * Application context wrapper taken from MobileAuthContext at construction; its mContext is
     * the Android context used to start the Spass SDK and to test whether the device is secured.
     */
    private ApplicationContext ctx = null;

    /**
     * Non-null only when the constructor found the fingerprint feature enabled;
     * isFingerprintEnrolled and askFingerprint_Simple touch it only when mIsFeatureEnabled is
     * true.
     */
    protected SpassFingerprint mSpassFingerprint = null;
    protected Spass mSpass = null;
    protected boolean mIsFeatureEnabled = false;
    
    /**
     * OtCard key held in memory. The OtCard grace shortcut in both hubs and in
     * checkProtection_Simple needs it non-null, so while it is null the card is asked for even
     * inside the grace delay.
     */
    protected CommonSymetricKey mOtCardKey = null;
    private final String mSyncSecurityLibrary = "";
    
    /**
     * Set to true by the constructor and returned as is by isMyIDEnrolled, which makes the MyID
     * grace part of isDelaiGraceElpasedSincePinCreation.
     */
    protected boolean mMyIdFeatureEnabled = false;
    protected CommonSymetricKey mMyIDCardKey = null;
    
    
    /**
     * Protection modes stored per object type in SettingsSaved. The hubs switch on them in an
     * order that matters: PROTECTION_DEDICATEDSECRETORBIO falls through into
     * PROTECTION_DEDICATEDSECRET when no finger is enrolled.
     */
    public final static int PROTECTION_NONE = 0;
    public final static int PROTECTION_SECUREPHONE = 1;
    public final static int PROTECTION_DEDICATEDSECRET = 2;
    public final static int PROTECTION_DEDICATEDSECRETORBIO = 3;
    public final static int PROTECTION_OTCARD = 4;
    public final static int PROTECTION_MYIDAUTH = 5;
    public final static int PROTECTION_MYIDCARD = 6;

    /**
     * Results of isValidPin; both failure codes lead to the same length error message in the PIN
     * creation dialogs.
     */
    public final static int PIN_OK = 0;
    public final static int PIN_TOO_SHORT = 1;
    public final static int PIN_TOO_LONG = 2;

    /**
     * @brief Bad PIN waiting times and grace delays. All delays are in ms.
     */
    private static int[] waitingTime = new int[9]; // Bad PIN waiting time
    /**
     * Grace delays are measured from the matching "last good" timestamp in SettingsSaved. A PIN
     * accepted at time t lets PIN-protected actions through without a prompt until t + 300000 ms,
     * when isDelaiGraceElapsed_Pin turns true.
     */
    private final static long delaiGracePIN = 300000; // 5 minutes
    /**
     * Applies to the device lock-screen check; there, a stored phone-auth time of 0 counts as
     * elapsed.
     */
    private final static long delaiGracePhoneSecure = 30000; // 30 seconds
    private final static long delaiGraceBio = 15000; // 15 seconds
    private final static long delaiGraceOtCard = 300000; // 5 minutes
    /**
     * Used for both MyID auth and MyID card, since both grace checks call
     * isDelaiGraceElapsed_MyIDAuth.
     */
    private final static long delaiGraceMyIDAuth = 15000; // 15 seconds
    
    public static String pwd = "";

    public final static int RESULT_FAILED_INTERNALERROR = 2;
    public final static int RESULT_FAILED_DEVICEUNCOMPATIBILITY = 3;
    public final static int RESULT_FAILED_INPUTOUTPUT = 4;
    
    
    // Protection result notifiers, keyed by user id
    public static Map<String, IProtectionCheckerNotification> mNotifiers = new HashMap<String, IProtectionCheckerNotification>();

    /**
     * Requires mMAContext.getAppContext() to be non-null. It rewrites the shared bad-PIN table,
     * then starts the Spass SDK. Fingerprint counts as available only if initialize throws neither
     * caught exception and isFeatureEnabled(0) then returns true, and only then is
     * mSpassFingerprint created. Any other exception from the SDK propagates out of the
     * constructor.
     */
    public ProtectionChecker(MobileAuthContext _maContext, ProtectionChecker _oldProtecChecker)
    {
        mMAContext = _maContext;
        ctx = mMAContext.getAppContext();

        // Initialize bad PIN waiting times
        waitingTime[0] = 0;
        // The table is indexed by the stored bad PIN count and starts zero-filled until an
        // instance writes it. Counts 0 to 2 cost no wait, so the first two wrong PINs can be
        // retried at once; from the third the wait grows, e.g. count 3 waits 10 s and any count of
        // 8 or more waits 5 minutes. Because the array is static, each new instance rewrites the
        // same table.
        waitingTime[1] = 0;
        waitingTime[2] = 0;
        waitingTime[3] = 10000; // 10 sec
        waitingTime[4] = 20000; // 20 sec
        waitingTime[5] = 40000; // 40 sec
        waitingTime[6] = 80000; // 80 sec
        waitingTime[7] = 150000; // 2 min 30 sec
        waitingTime[8] = 300000; // 5 min

        // initialize can throw on unsupported devices; either caught exception leaves the feature
        // off and skips the SpassFingerprint creation below.
        mSpass = new Spass();
        try {
            mSpass.initialize(ctx.mContext);
            mIsFeatureEnabled = true;
        } catch (SsdkUnsupportedException e) {
            // Error : device uncompatibility
            CommonTools.Log(Log.ERROR, "Exception: " + e);
            mIsFeatureEnabled = false;
        } catch (UnsupportedOperationException e) {
            // Galaxy Device does not support fingerprint service
            CommonTools.Log(Log.ERROR, "Fingerprint Service is not supported in the device");
            mIsFeatureEnabled = false;
        }
        // The SDK may load while the fingerprint feature itself is off, so the feature is checked
        // separately.
        if (mIsFeatureEnabled) {
            mIsFeatureEnabled = mSpass.isFeatureEnabled(0);
        }
        if (mIsFeatureEnabled) {
            mSpassFingerprint = new SpassFingerprint(ctx.mContext);
            CommonTools.Log(Log.INFO, "Fingerprint Service is supported in the device.");
            CommonTools.Log(Log.INFO, "SDK version : " + mSpass.getVersionName());
        } else {
            CommonTools.Log(Log.ERROR, "Fingerprint Service is not supported in the device.");
            mIsFeatureEnabled = false;
        }
        
        mMyIdFeatureEnabled = true;
    }

    public void onStart(Activity context)
    {
        CommonTools.Log(Log.INFO, "--> ProtectionChecker onStart");

        synchronized (mSyncSecurityLibrary) {
        }

        CommonTools.Log(Log.INFO, "<-- ProtectionChecker onStart");
    }

    public void onStop()
    {
        CommonTools.Log(Log.INFO, "--> ProtectionChecker onStop");

        synchronized (mSyncSecurityLibrary) {
        }

        CommonTools.Log(Log.INFO, "<-- ProtectionChecker onStop");
    }

    /**
     * Called before each instance dialog is built so that at most one of them is showing. An
     * IllegalArgumentException from one dismiss skips the dismisses after it in this block.
     */
    private void dismissDialogs()
    {
        /*
         * make sure we dismiss currently active a ALA dialog (if any), we need
         * to catch exception.
         */
        try {
            if (null != alertProtection && alertProtection.isShowing()) {
                alertProtection.dismiss();
            }
            if (null != alertChangeUser && alertChangeUser.isShowing()) {
                alertChangeUser.dismiss();
            }
            if (null != alertAskPin && alertAskPin.isShowing()) {
                alertAskPin.dismiss();
            }
        } catch (IllegalArgumentException e) {

            // IllegalArgumentException is most probably due to :
            // "View not attached to window manager" so UI has changed, no
            // worries.
            // just log

            CommonTools.Log(Log.DEBUG, e.toString());
        }
    }

    /**
     * @brief return true only if elapsed delay is >= to grace delay
     */
    public static boolean isDelaiGraceElpasedSincePinCreation() {
        // Combines every factor the user has; a factor not set up counts as elapsed, so the result
        // is true only when each existing factor's grace has run out. Example: a PIN accepted 2
        // minutes ago gives false, because the PIN grace is 5 minutes, even if the 15 s
        // fingerprint grace has passed. With isMyIDEnrolled returning true as set by the
        // constructor, the 15 s MyID grace is required too.
        return   (!MobileAuthContext.GetMobileAuthContext().hasUserAPin() || isDelaiGraceElapsed_Pin(MobileAuthContext.GetMobileAuthContext())) &&
                 (!MobileAuthContext.GetMobileAuthContext().getProtectionChecker().isFingerprintEnrolled() || isDelaiGraceElapsed_Bio(MobileAuthContext.GetMobileAuthContext())) &&
                 (!MobileAuthContext.GetMobileAuthContext().getProtectionChecker().isMyIDEnrolled() || isDelaiGraceElapsed_MyIDAuth(MobileAuthContext.GetMobileAuthContext()));
    }

    /**
     * True when the user has no OtCard, or when 5 minutes have passed since getLastGoodOtCard.
     */
    public static boolean isDelaiGraceElpasedSinceOtCardCreation() {
        return ( ! MobileAuthContext.GetMobileAuthContext().hasUserAnOtCard() || isDelaiGraceElapsed_OtCard(MobileAuthContext.GetMobileAuthContext()) );
    }
    
    /**
     * True when the user has no MyID card, or when the shared 15 s MyID grace has run out.
     */
    public static boolean isDelaiGraceElpasedSinceMyIDCardCreation() {
        return ( ! MobileAuthContext.GetMobileAuthContext().hasUserAMyIDCard() || isDelaiGraceElapsed_MyIDAuth(MobileAuthContext.GetMobileAuthContext()) );
    }

    /**
     * Entry point for the activity-driven flow. It stores the request in fields that later
     * callbacks read, reloads mMAContext from the singleton, then dispatches by the activity's
     * class. An activity of any other class gets no prompt and no success action.
     */
    public void checkProtection(Activity _activity, int _protectedObjectType, int _context, String _appId, String _accId)
    {
        mContext = _context;
        mProtectedObjectType = _protectedObjectType;
        mAppId = _appId;
        mAccId = _accId;
        mMAContext = MobileAuthContext.GetMobileAuthContext();

        if (_activity instanceof ApplicationsListActivity)
        {
            hubApplicationList((ApplicationsListActivity) _activity);
        } else if (_activity instanceof MobileAuthActivity)
        {
            hubMobileAuthActivity((MobileAuthActivity) _activity);
        } else if (_activity instanceof NotesListActivity)
        {
            hubNotesActivity((NotesListActivity) _activity);
        }
    }

    /**
     * Only logs, so a check requested from this activity shows no prompt and runs no success
     * action.
     */
    private void hubNotesActivity(NotesListActivity activity)
    {
        CommonTools.Log(Log.DEBUG, "--> ProtectionChecker.hubNotesActivity");
    }
    
    // --------------------------------
    // -- ApplicationsListActivity
    // --------------------------------

    private void hubApplicationList(final ApplicationsListActivity mActivity)
    {
        // Runs the check for the application list screen. It first decides whether grace delays
        // may be honoured, then looks up the protection mode and either calls actionSecurityOk
        // directly or shows a prompt. A successful prompt ends in actionSecurityOk or, for the PIN
        // dialogs, in the dispatch inside checkAskPin or askPinOkBtn.
        final boolean bAllowGraceDelay;
        
        CommonTools.Log(Log.DEBUG, "--> ProtectionChecker.hubApplicationList");

        // Signal the Check Protection must have no grace period
        if ((mContext == ESSO_DISPLAY_PASSWORD) || (mContext == ESSO_COLLECT_CREDENTIALS) ||
            (mContext == APPLICATION_PROTECTION) || mMAContext.isAutofillCommunication()) {
            // Showing a password, collecting credentials, opening the list itself and autofill
            // always re-prompt; other contexts such as ESSO_PROTECTION may reuse a recent success.
            bAllowGraceDelay = false;
        }
        else {
            bAllowGraceDelay = true;
        }

        // getProtectionRequired may turn any non-application object type into PROTECTION_OTCARD,
        // so the case taken here is not always the mode configured for the object.
        final int protectionRequired = getProtectionRequired(mMAContext, mProtectedObjectType);
        switch (protectionRequired) {
        case PROTECTION_NONE:
            actionSecurityOk(mActivity);
            break;
        // Lock-screen mode. With a secure lock, the system credential screen is started through
        // startActivityForResult with request code 125, so its answer comes back to the activity's
        // onActivityResult. Without one, a warning dialog offers to open Settings.
        case PROTECTION_SECUREPHONE:
            // Check device is secured
            if (CommonTools.isDeviceScreenLocked(MobileAuthContext.GetMobileAuthContext().getAppContext().mContext) == true) {
                KeyguardManager keyguardManager = (KeyguardManager) mActivity.getSystemService(Activity.KEYGUARD_SERVICE);
                Intent credentialsIntent = null;

                // On Android 5.0 & higher
                if (Build.VERSION.SDK_INT >= 21) {
                    if (keyguardManager != null) {
                        credentialsIntent = keyguardManager.createConfirmDeviceCredentialIntent("Password required", "please authenticate");
                    }
                }

                if (credentialsIntent != null) {
                    // Once the phone grace has passed, the credential screen is shown whether or
                    // not grace is allowed.
                    if (isDelaiGraceElapsed_PhoneAuth() == true) {
                        // Here, we have to display Secure Phone Authentication
                        switch (mContext)
                        {
                        case ESSO_DISPLAY_PASSWORD:
                        case ESSO_COLLECT_CREDENTIALS:
                            mActivity.startActivityForResult(credentialsIntent, 125);
                            break;
                        case APPLICATION_PROTECTION:
                            // The application list skips the credential screen when the activity
                            // already marks itself authenticated.
                            if (mActivity.isAuthenticated == true) {
                                // Display Application List
                                actionSecurityOk(mActivity);
                            }
                            else {
                                mActivity.startActivityForResult(credentialsIntent, 125);
                            }
                            break;
                        default:
                            mActivity.startActivityForResult(credentialsIntent, 125);
                            break;
                        }
                    }
                    else if (isDelaiGraceElapsed_PhoneAuth() == false && bAllowGraceDelay) {
                        // Within the 30 s phone grace and with grace allowed, the credential
                        // screen is skipped.
                        actionSecurityOk(mActivity);
                    }
                    else if (isDelaiGraceElapsed_PhoneAuth() == false && bAllowGraceDelay == false){
                        // Grace not yet elapsed but not allowed: the credential screen is shown
                        // again, except for APPLICATION_PROTECTION, where this branch does nothing
                        // and the list is not loaded.
                        if (mContext != APPLICATION_PROTECTION) {
                            mActivity.startActivityForResult(credentialsIntent, 125);
                        }
                    }
                }
            } else {
                // The device has no secure lock. This builds the same warning as
                // showAlertDeviceNotSecure, but on the static
                // ApplicationsListActivity.s_app_list_activity rather than mActivity and with its
                // own inline change-user dialog; the dialog is not stored in the static
                // alertProtection field.
                AlertDialog.Builder dlgWarning = new AlertDialog.Builder(ApplicationsListActivity.s_app_list_activity);

                String msgWarning = String.format(mActivity.getString(R.string.msg_device_unsecure),
                        mMAContext.GetUserName());

                dlgWarning.setMessage(msgWarning);
                dlgWarning.setTitle(R.string.msg_alert_error);
                // Opens system Settings, turns off the automatic scan, then launches this activity
                // class again and finishes the current one, so the check runs again in a fresh
                // activity once the user comes back.
                dlgWarning.setPositiveButton(mActivity.getString(R.string.alert_set_protection), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));

                        // indicate that we don't auto launch scan after
                        // mActivity restarts
                        mMAContext.setLaunchScan(false);

                        // restart this activity
                        mActivity.startActivity(new Intent(mActivity, mActivity.getClass()));
                        mActivity.finish();
                    }
                });

                // The change-user button appears only with two or more enrolled users and outside
                // enrolment and authentication contexts.
                if (mMAContext.getStorage().getEnrolledUsersCount() <= 1
                        || mContext == ENROLL_SET_PIN || mContext == AUTH_CHECK_PIN || mContext == AUTH_PROTECTION)
                {
                    // no neutral button shown !!!
                } else
                {
                    // Captured now, so Cancel reruns the check for this dialog's object type,
                    // while mContext, mAppId and mAccId are read from the fields at click time and
                    // reflect any later request.
                    final int tempProtectType = mProtectedObjectType;
                    
                    dlgWarning.setNeutralButton(R.string.alert_change_user, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                            AlertDialog.Builder dlgWarning = new AlertDialog.Builder(mActivity);

                            dlgWarning.setTitle(R.string.alert_change_user);
                            dlgWarning.setCancelable(false);

                            // read stored users

                            int i = 0;

                            // Builds the spinner list from every stored user followed by one extra
                            // "EnrollUser" entry whose label is the alert_change_user text. With 2
                            // stored users the array has 3 slots and index 2 is the enrol entry.
                            StoredUser[] userListStored = mMAContext.getStorage().enumerateUsers();

                            // add the new user entry => make an empty Array of
                            // size (enrolled + 1)

                            StoredUser[] userList = new StoredUser[userListStored.length + 1];

                            // fill it with enrolled user

                            for (i = 0; i < userListStored.length; ++i) {
                                userList[i] = userListStored[i];
                            }

                            // Note that the type may be changed from
                            // initialization
                            // we don't care here...
                            userList[userList.length - 1] = new StoredUser("EnrollUser",
                                    mActivity.getString(R.string.alert_change_user));

                            // create an adapter for the spinner

                            final ChangeUserAdapter cuAdapter = new ChangeUserAdapter(mActivity.getApplicationContext());
                            cuAdapter.setUserList(userList);

                            final Spinner navigationListSpinner = new Spinner(mActivity.getApplicationContext());

                            LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                            springLayoutParams.weight = 1;

                            navigationListSpinner.setLayoutParams(springLayoutParams);

                            navigationListSpinner.setAdapter(cuAdapter);

                            dlgWarning.setView(navigationListSpinner);

                            // The builder gets empty handlers only so the buttons exist. The real
                            // ones are attached after show(), because buttons wired through the
                            // builder dismiss the dialog on every click, and getButton returns the
                            // button only once the dialog is shown.
                            dlgWarning.setPositiveButton(mActivity.getString(R.string.settings_ok_btn),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                        }
                                    });

                            dlgWarning.setNegativeButton(R.string.settings_cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {

                                        }
                                    });

                            // This local shadows the static alertChangeUser, so dismissDialogs
                            // does not see this dialog.
                            final AlertDialog alertChangeUser = dlgWarning.create();

                            alertChangeUser.show();

                            alertChangeUser.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v)
                                        {
                                            // When the selected text equals the enrol label, the
                                            // dialog closes and MobileAuthActivity opens with the
                                            // scan flag set. Another user than the current one
                                            // switches the action bar navigation to that position,
                                            // and the current user leaves the dialog open.
                                            String itemSelected = navigationListSpinner.getSelectedItem().toString();

                                            if (itemSelected.equals(mActivity.getString(R.string.alert_change_user)))
                                            {
                                                alertChangeUser.dismiss();
                                                // Start Scanner Activity to
                                                // enroll a new user.
                                                // indicate to mActivity
                                                // onResume to launch Scan
                                                // activity
                                                mMAContext.setLaunchScan(true);

                                                Intent i = new Intent(mActivity.getApplicationContext(),
                                                        MobileAuthActivity.class);
                                                mActivity.startActivity(i);
                                            } else if (!itemSelected.equals(mMAContext.GetUserName()))
                                            {
                                                alertChangeUser.dismiss();
                                                mActivity.mActionBarHelper.setSelectedNavigationItem(navigationListSpinner.getSelectedItemPosition());
                                            }
                                        }
                                    });

                            alertChangeUser.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v)
                                        {
                                            alertChangeUser.dismiss();
                                            // Cancel closes the chooser and asks the activity to
                                            // run the check again with the captured object type
                                            // and the current request fields.
                                            mActivity.checkProtection(tempProtectType, mContext, mAppId, mAccId);
                                        }
                                    });
                        }
                    });
                }

                // ESSO, enrolment and authentication contexts get a Cancel button that only
                // dismisses; the others get Exit, which also finishes the activity.
                if (mContext == ESSO_DISPLAY_PASSWORD || mContext == ESSO_COLLECT_CREDENTIALS || mContext == AUTH_CHECK_PIN
                        || mContext == ENROLL_SET_PIN || mContext == ESSO_PROTECTION || mContext == AUTH_PROTECTION) {
                    dlgWarning.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                else {
                    dlgWarning.setNegativeButton(R.string.alert_dialog_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            mActivity.finish();
                        }
                    });
                }

                // Local variable shadowing the static field. Back or outside touch finishes the
                // activity unless the request is an ESSO one.
                AlertDialog alertProtection = dlgWarning.create();
                alertProtection.show();
                alertProtection.setCancelable(true);
                alertProtection.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                        if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                        		&& mContext != ESSO_PROTECTION) {
                        	mActivity.finish();
                        }
                    }
                });
            }
            break;
        case PROTECTION_DEDICATEDSECRETORBIO:
            // With a finger enrolled this case ends here, either by prompting for it or by passing
            // inside the 15 s fingerprint grace; without one the break is not reached and the PIN
            // case below handles the request.
            if (isFingerprintEnrolled() == true) {
                if (bAllowGraceDelay == false || isDelaiGraceElapsed_Bio(mMAContext) == true) {
                    // Here, we have to display fingerprint dialog
                    IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                        @Override
                        public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                            switch (_errorException.mErrorCode)
                            {
                            case 0: // User checked successfully
                                actionSecurityOk(mActivity);
                                break;
                            default:
                                if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                                		&& mContext != ESSO_PROTECTION) {
                                	mActivity.finish();
                                }
                                break;
                            }
                            return false;
                        }

                        @Override
                        public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                        } // No activity action required
                    };
                    askFingerprint_Simple(mMAContext, mActivity, protectNotif, false, null);
                } else {
                    actionSecurityOk(mActivity);
                }
                break;
            }
            // Else treat it as PROTECTION_DEDICATEDSECRET
        case PROTECTION_DEDICATEDSECRET:
            // Autofill with an existing PIN always prompts, ignoring grace; otherwise a PIN
            // accepted within 5 minutes passes when grace is allowed. Example: ESSO_PROTECTION
            // with the last good PIN 2 minutes ago runs actionSecurityOk at once, while 6 minutes
            // later askPin opens. A user with no PIN gets createPin instead.
            if (mActivity.isAutofilling && mMAContext.hasUserAPin())
            {
                askPin(mActivity, false);
            }
            else if (bAllowGraceDelay && !isDelaiGraceElapsed_Pin(mMAContext))
            {
                actionSecurityOk(mActivity);
            } else
            {
                if (mMAContext.hasUserAPin())
                {
                    askPin(mActivity, false);
                } else
                {
                    createPin(mActivity);
                }
            }
            break;
        case PROTECTION_OTCARD:
            // Loading the list with an empty user id needs no card, so it passes without a prompt.
            if ((mContext == APPLICATION_PROTECTION) && (mMAContext.GetUserID().length() == 0))
            {
                actionSecurityOk(mActivity);
            }
            else if (mMAContext.hasUserAnOtCard() && (mOtCardKey != null) && (bAllowGraceDelay == true && isDelaiGraceElapsed_OtCard(mMAContext) == false)) {
                // The shortcut needs an existing card, its key in memory, grace allowed and a
                // success within the last 5 minutes; if any one is missing, the OtCard activity is
                // started.
                actionSecurityOk(mActivity);
            }
            else {
                // With no card yet, the OtCard activity is asked to create card data first.
                boolean bCreateCardData = !mMAContext.hasUserAnOtCard();
                
                IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                    @Override
                    public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                        switch (_errorException.mErrorCode)
                        {
                        case 0: // OTCARD successful
                            actionSecurityOk(mActivity);
                            break;
                        default:
                            if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                            		&& mContext != ESSO_PROTECTION) {
                            	mActivity.finish();
                            }
                            break;
                        }
                        return false;
                    }

                    @Override
                    public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                    } // No activity action required
                };
                // askOtCard_Simple records the OtCard success time before this notifier runs, so
                // the next check within 5 minutes can take the shortcut above.
                askOtCard_Simple(mMAContext, mActivity, protectNotif, false, null, bCreateCardData);
            }
            break;
        case PROTECTION_MYIDAUTH:
            {
                // Grace applies only when allowed and when the last MyID success is under 15 s
                // old. Otherwise askMyIDAuth_Simple runs; it reports a nonzero code from a new
                // thread, so this notifier executes off the UI thread and takes its default
                // branch.
                if (bAllowGraceDelay && !isDelaiGraceElapsed_MyIDAuth(mMAContext))
                {
                    actionSecurityOk(mActivity);
                } else
                {
                    IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                        @Override
                        public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                            switch (_errorException.mErrorCode)
                            {
                            case 0: // MyIDAuth successful
                                actionSecurityOk(mActivity);
                                break;
                            default:
                                if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                                		&& mContext != ESSO_PROTECTION) {
                                	mActivity.finish();
                                }
                                break;
                            }
                            return false;
                        }

                        @Override
                        public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                        } // No activity action required
                    };
                    askMyIDAuth_Simple(mMAContext, mActivity, protectNotif, false, null);
                }
            }
            break;
        case PROTECTION_MYIDCARD:
            // As for OtCard, loading the application list with an empty user id passes without a
            // prompt.
            if ((mContext == APPLICATION_PROTECTION) && (mMAContext.GetUserID().length() == 0))
            {
                actionSecurityOk(mActivity);
            }
            else if (mMAContext.hasUserAMyIDCard() && (mMyIDCardKey != null) && (bAllowGraceDelay == true && isDelaiGraceElapsed_MyIDAuth(mMAContext) == false)) {
                // Same shortcut rule as OtCard, using the MyID card key and the shared 15 s MyID
                // grace.
                actionSecurityOk(mActivity);
            }
            else {
                boolean bCreateCardData = !mMAContext.hasUserAMyIDCard();

                IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                    @Override
                    public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                        switch (_errorException.mErrorCode)
                        {
                        case 0: // MyIDCard successful
                            actionSecurityOk(mActivity);
                            break;
                        default:
                            if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                            		&& mContext != ESSO_PROTECTION) {
                            	mActivity.finish();
                            }
                            break;
                        }
                        return false;
                    }

                    @Override
                    public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                    } // No activity action required
                };
                // askMyIDCard_Simple reports a fixed nonzero code from a new thread, so only the
                // failure branch of this notifier runs.
                askMyIDCard_Simple(mMAContext, mActivity, protectNotif, false, null, bCreateCardData);
            }
            break;
        // Any value outside the known modes falls back to requiring a secured device, and warns
        // through showAlertDeviceNotSecure when it is not.
        default:
            // If no protection is set for this type of object
            // Check device is secured
            if (CommonTools.isPhoneSecured(ctx) == true) {
                actionSecurityOk(mActivity);
            } else {
                showAlertDeviceNotSecure(mActivity);
            }
            break;
        }
    }

    /**
     * Success action for the list screen, chosen by mContext at call time. It loads the list, runs
     * the ESSO entry, shows or refreshes a password, shows account properties, or resumes a
     * notification-triggered scan; any other context does nothing.
     */
    private void actionSecurityOk(ApplicationsListActivity mActivity)
    {
        if (mContext == APPLICATION_PROTECTION) {
            // LOGIN to load Application List
            mActivity.onCreateInit();
        } else if (mContext == ESSO_PROTECTION && mActivity instanceof ApplicationsListActivity) {
            ApplicationsListActivity.buttonAction(mAppId, mAccId);
        } else if (mContext == ESSO_DISPLAY_PASSWORD && mActivity instanceof ApplicationsListActivity) {
            // With an offline delay of 0, the configuration is refreshed through
            // SettingsActivity.updateConfigurationAction instead of showing a password; only a
            // non-zero delay shows the clear password held in the saved application list.
            if (mMAContext.getSettingsSaved().getOfflineDelay() == 0)
            {
                // use SettingsActivity to return a string but we get only the
                // callback
                // to overload the mActivity method

                SettingsActivity.updateConfigurationAction(mActivity,
                        2, mAppId, mMAContext.getApplicationListSaved()
                                .getAccountConfig(mAccId), true);
            } else
            {
                ApplicationsListActivity.actionShowPassword(mAppId, mAccId, mMAContext.getApplicationListSaved()
                        .getClearPassword(mAccId));
            }
        } else if (mContext == ESSO_COLLECT_CREDENTIALS) {
            // display properties
            if (mActivity instanceof ApplicationsListActivity && mActivity instanceof ApplicationsListActivity && mMAContext.getSettingsSaved().getOfflineDelay() != 0) {
                // Properties are shown only when the offline delay is non-zero; with 0 nothing
                // happens.
                mActivity.actionButtonProperties(mAppId, mAccId);
            }
        } else if (mContext == AUTH_FROM_NOTIFICATION) {
            // handleScan receives bIsFromNotification as false and the static
            // MobileAuthActivity.s_activity_maa as the activity.
            boolean bIsFromNotification = false;
            mMAContext.handleScan("dummy", null, null, null, MobileAuthActivity.s_activity_maa, bIsFromNotification);
        }
    }
    
    // -----------------------------
    // -- MobileAuthActivity
    // -----------------------------

    private void hubMobileAuthActivity(MobileAuthActivity mActivity)
    {
        // Runs the check for the authentication screen. Unlike the list hub it honours no grace
        // delay except for OtCard and MyID card. Success is reported by calling the activity's
        // onActivityResult with request code 1, RESULT_OK and an intent carrying TYPE_ASK, the
        // same call checkAskPin makes in the AUTH_CHECK_PIN context.
        int protectionRequired = getProtectionRequired(mMAContext, mProtectedObjectType);
        switch (protectionRequired)
        {
        // With no protection, the confirmation code held in mMAContext is shown at once.
        case PROTECTION_NONE:
            // If no protection is set for this type of object
            
            // Continue departure from web page
            mActivity.mTextMessage
                    .setText(mActivity.getResources().getString(R.string.msg_confirmation_code));
            mActivity.mTextResult.setText(mMAContext.getStrResult());

            break;
        // Lock-screen mode does nothing here: the screen gets neither the code nor a prompt.
        case PROTECTION_SECUREPHONE:
            break;
        case PROTECTION_DEDICATEDSECRETORBIO:
            // Always prompts when a finger is enrolled, ignoring the fingerprint grace; without
            // one, the request falls through to the PIN case.
            if (isFingerprintEnrolled() == true)
            {
                // Here, we have to display fingerprint dialog
                IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                    @Override
                    public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                        switch (_errorException.mErrorCode)
                        {
                        case 0:
                            Intent result = new Intent();
                            // Act as long as we jumped CheckAskPin
                            result.putExtra(PWD, "");
                            result.putExtra(TYPE, TYPE_ASK);
                            if (mActivity instanceof MobileAuthActivity)
                                mActivity.onActivityResult(1, Activity.RESULT_OK, result);
                            break;
                        default:
                            if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                            		&& mContext != ESSO_PROTECTION) {
                            	mActivity.finish();
                            }
                            break;
                        }
                        return false;
                    }

                    @Override
                    public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                    } // No activity action required
                };
                askFingerprint_Simple(mMAContext, mActivity, protectNotif, false, null);
                break;
            }
            // Else treat it as PROTECTION_DEDICATEDSECRET
        case PROTECTION_DEDICATEDSECRET:
            // Here the PIN is always asked with no grace; the confirmation text is set once the
            // dialog is answered with a good PIN, and the result shown meanwhile is cleared.
            mActivity.mTextResult.setText("");
            if (mMAContext.hasUserAPin())
            {
                askPin(mActivity, false);
            } else
            {
                createPin(mActivity);
            }

            break;
            
        case PROTECTION_OTCARD:
            // Shortcut as in the list hub but with no grace-allowed flag: an existing card, its
            // key in memory and a success within 5 minutes are enough.
            if (mMAContext.hasUserAnOtCard() && (mOtCardKey != null) && (isDelaiGraceElapsed_OtCard(mMAContext) == false)) {
                Intent result = new Intent();
                // Act as long as we jumped CheckAskPin
                result.putExtra(PWD, "");
                result.putExtra(TYPE, TYPE_ASK);
                if (mActivity instanceof MobileAuthActivity)
                    mActivity.onActivityResult(1, Activity.RESULT_OK, result);
            }
            else {
                // Card data must be created first when the user has none.
                boolean bCreateCardData = mMAContext.hasUserAnOtCard() ? false : true;
                
                IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                    @Override
                    public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                        switch (_errorException.mErrorCode)
                        {
                        case 0: // OTCARD successful
                            Intent result = new Intent();
                            // Act as long as we jumped CheckAskPin
                            result.putExtra(PWD, "");
                            result.putExtra(TYPE, TYPE_ASK);
                            if (mActivity instanceof MobileAuthActivity)
                                mActivity.onActivityResult(1, Activity.RESULT_OK, result);
                            break;
                        default:
                            if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                            		&& mContext != ESSO_PROTECTION) {
                            	mActivity.finish();
                            }
                            break;
                        }
                        return false;
                    }

                    @Override
                    public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                    } // No activity action required
                };
                askOtCard_Simple(mMAContext, mActivity, protectNotif, false, null, bCreateCardData);                
            }
           break;
        case PROTECTION_MYIDAUTH:
            {
                // Always prompts; askMyIDAuth_Simple answers with a nonzero code from a new
                // thread, so this notifier runs its failure branch off the UI thread.
                IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                    @Override
                    public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                        switch (_errorException.mErrorCode)
                        {
                        case 0: // MyIDAuth successful
                            Intent result = new Intent();
                            // Act as long as we jumped CheckAskPin
                            result.putExtra(PWD, "");
                            result.putExtra(TYPE, TYPE_ASK);
                            if (mActivity instanceof MobileAuthActivity)
                                mActivity.onActivityResult(1, Activity.RESULT_OK, result);
                            break;
                        default:
                            if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                            		&& mContext != ESSO_PROTECTION) {
                            	mActivity.finish();
                            }
                            break;
                        }
                        return false;
                    }

                    @Override
                    public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                    } // No activity action required
                };
                askMyIDAuth_Simple(mMAContext, mActivity, protectNotif, false, null);
            }
           break;
       case PROTECTION_MYIDCARD:
           // Same shortcut as OtCard, keyed on the MyID card and the shared MyID grace.
           if (mMAContext.hasUserAMyIDCard() && (mMyIDCardKey != null) && (isDelaiGraceElapsed_MyIDAuth(mMAContext) == false)) {
               Intent result = new Intent();
               // Act as long as we jumped CheckAskPin
               result.putExtra(PWD, "");
               result.putExtra(TYPE, TYPE_ASK);
               if (mActivity instanceof MobileAuthActivity)
                   mActivity.onActivityResult(1, Activity.RESULT_OK, result);
           }
           else {
               boolean bCreateCardData = mMAContext.hasUserAMyIDCard() ? false : true;
               
               IProtectionCheckerNotification protectNotif = new IProtectionCheckerNotification() {
                   @Override
                   public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {
                       switch (_errorException.mErrorCode)
                       {
                       case 0: // MyIDCard successful
                           Intent result = new Intent();
                           // Act as long as we jumped CheckAskPin
                           result.putExtra(PWD, "");
                           result.putExtra(TYPE, TYPE_ASK);
                           if (mActivity instanceof MobileAuthActivity)
                               mActivity.onActivityResult(1, Activity.RESULT_OK, result);
                           break;
                       default:
                           if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                           		&& mContext != ESSO_PROTECTION) {
                           	mActivity.finish();
                           }
                           break;
                       }
                       return false;
                   }
                   @Override
                   public void manageActionInFailure(IProtectedActionRetry _protectedActionToRetry) {
                   } // No activity action required
               };
               askMyIDCard_Simple(mMAContext, mActivity, protectNotif, false, null, bCreateCardData);             
           }
           break;
        // Unknown modes show the confirmation code as if the object were unprotected.
        default:
            // Continue departure from web page
            mActivity.mTextMessage
                    .setText(mActivity.getResources().getString(R.string.msg_confirmation_code));
            mActivity.mTextResult.setText(mMAContext.getStrResult());
            break;
        }
    }

    // ---------------------------------------------------------------------------
    // Security Dialogs
    // ---------------------------------------------------------------------------
    private void showAlertDeviceNotSecure(final ActionBarActivity mActivity)
    {
        // Warns that the device is not secured and offers Settings, an optional change-user
        // chooser, and Cancel or Exit depending on mContext. The dialog goes into the static
        // alertProtection so a later dismissDialogs can close it.
        dismissDialogs();
        // show alert to secure device
        AlertDialog.Builder dlgWarning = new AlertDialog.Builder(mActivity);

        String msgWarning = String.format(mActivity.getString(R.string.msg_device_unsecure),
                mMAContext.GetUserName());

        dlgWarning.setMessage(msgWarning);
        dlgWarning.setTitle(R.string.msg_alert_error);
        dlgWarning.setPositiveButton(mActivity.getString(R.string.alert_set_protection), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Same sequence as in the list hub: open Settings, stop the automatic scan,
                // relaunch this activity class and finish the current instance.
                mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));

                // indicate that we don't auto launch scan after
                // mActivity restarts
                mMAContext.setLaunchScan(false);

                // restart this activity
                mActivity.startActivity(new Intent(mActivity, mActivity.getClass()));
                mActivity.finish();
            }
        });

        // The change-user button is offered only with more than one enrolled user and outside
        // enrolment and authentication contexts; it opens showAlertChangeUser.
        if (mMAContext.getStorage().getEnrolledUsersCount() <= 1
                || mContext == ENROLL_SET_PIN || mContext == AUTH_CHECK_PIN || mContext == AUTH_PROTECTION)
        {
            // no neutral button shown !!!
        } else
        {
            dlgWarning.setNeutralButton(R.string.alert_change_user, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    showAlertChangeUser(mActivity);
                }
            });
        }

        // Cancel only dismisses in these contexts; elsewhere Exit also finishes the activity.
        if (mContext == ESSO_COLLECT_CREDENTIALS || mContext == ESSO_DISPLAY_PASSWORD 
                || mContext == AUTH_CHECK_PIN || mContext == ENROLL_SET_PIN || mContext == ESSO_PROTECTION
                || mContext == AUTH_PROTECTION) {
            dlgWarning.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });
        }
        else {
            dlgWarning.setNegativeButton(R.string.alert_dialog_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    mActivity.finish();
                }
            });
        }

        alertProtection = dlgWarning.create();
        alertProtection.show();
        alertProtection.setCancelable(true);
        // Back or outside touch dismisses and finishes the activity unless the request is an ESSO
        // one.
        alertProtection.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD 
                		&& mContext != ESSO_PROTECTION) {
                	mActivity.finish();
                }
            }
        });
    }

    /**
     * Shows a spinner of stored users plus an enrol entry. The dialog cannot be cancelled with
     * back, so the user must pick a button: OK switches user or starts enrolment, and Cancel
     * closes it and reruns checkProtection with the current request fields. The dialog is kept in
     * the static alertChangeUser, which its own button handlers read at click time.
     */
    private void showAlertChangeUser(final ActionBarActivity mActivity)
    {
        dismissDialogs();
        AlertDialog.Builder dlgWarning = new AlertDialog.Builder(mActivity);

        dlgWarning.setTitle(R.string.alert_change_user);
        dlgWarning.setCancelable(false);

        // read stored users
        int i = 0;

        // Stored users come first, then one enrol entry labelled with the alert_change_user text;
        // the OK handler recognises that entry by its label.
        StoredUser[] usersListStored = mMAContext.getStorage().enumerateUsers();

        // add the new user entry => make an empty Array of size (enrolled + 1)
        StoredUser[] usersList = new StoredUser[usersListStored.length + 1];

        // fill it with enrolled users
        for (i = 0; i < usersListStored.length; ++i)
            usersList[i] = usersListStored[i];

        // Note that the type may be changed from initialization
        // we don't care here...
        usersList[usersList.length - 1] = new StoredUser("EnrollUser", mActivity.getString(R.string.alert_change_user));

        // create an adapter for the spinner
        final ChangeUserAdapter cuAdapter = new ChangeUserAdapter(mActivity);
        cuAdapter.setUserList(usersList);

        final Spinner mNavigationListSpinner = new Spinner(mActivity);
        LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        springLayoutParams.weight = 1;
        mNavigationListSpinner.setLayoutParams(springLayoutParams);
        mNavigationListSpinner.setAdapter(cuAdapter);

        dlgWarning.setView(mNavigationListSpinner);

        // Empty builder handlers only create the buttons; the real handlers are attached after
        // show(), so pressing OK with the current user selected keeps the dialog open.
        dlgWarning.setPositiveButton(mActivity.getString(R.string.settings_ok_btn),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });

        dlgWarning.setNegativeButton(R.string.settings_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });

        alertChangeUser = dlgWarning.create();

        alertChangeUser.show();

        alertChangeUser.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        String itemSelected = mNavigationListSpinner.getSelectedItem().toString();

                        if (itemSelected.equals(mActivity.getString(R.string.alert_change_user)))
                        {
                            alertChangeUser.dismiss();
                            // Start Scanner Activity to enroll a new user.
                            // indicate to mActivity onResume to launch Scan activity
                            mMAContext.setLaunchScan(true);

                            Intent i = new Intent(mActivity.getApplicationContext(),
                                    MobileAuthActivity.class);
                            mActivity.startActivity(i);
                        } else if (!itemSelected.equals(mMAContext.GetUserName()))
                        {
                            alertChangeUser.dismiss();
                            mActivity.mActionBarHelper.setSelectedNavigationItem(mNavigationListSpinner.getSelectedItemPosition());
                        }
                    }
                });

        alertChangeUser.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        alertChangeUser.dismiss();
                        // Reruns the whole check, which in the list hub may reopen a PIN or
                        // warning dialog for the same request.
                        checkProtection(mActivity, mProtectedObjectType, mContext, mAppId, mAccId);
                    }
                });
    }

    /**
     ** @brief Display the dialog requiring the user to enter the Password/PIN
     * code.
     ** @param [in] mActivity Which activity is required to display the dialog.
     * @param [in] alreadyAsked Indicates if this the dialog is displayed for
     * the first time or this is the user is trying again to enter the code.
     ** @return always true.
     **/
    private boolean askPin(final ActionBarActivity mActivity, boolean alreadyAsked)
    {
        // Builds the PIN entry dialog in the static alertAskPin. OK and the keyboard Enter or Done
        // key both call checkAskPin, which picks the success action from mContext. A wrong PIN
        // keeps the dialog open because OK's handler is attached after show(). If a bad-PIN wait
        // is still running when the dialog opens, input is locked at once by blockPINAttempts.
        dismissDialogs();

        CommonTools.Log(Log.INFO, "--> ProtectionChecker.askPin");

        // show alert to request user PIN
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setPositiveButton(R.string.settings_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        // As in the warning dialogs, switching users is offered only when more than one user is
        // enrolled.
        if (mMAContext.getStorage().getEnrolledUsersCount() > 1)
        {
            builder.setNeutralButton(R.string.alert_change_user, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    showAlertChangeUser(mActivity);
                }
            });
        }

        // In ESSO contexts Cancel only closes the dialog; elsewhere Exit also finishes the
        // activity.
        if (mContext == ESSO_COLLECT_CREDENTIALS || mContext == ESSO_DISPLAY_PASSWORD || mContext == ESSO_PROTECTION) {
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });
        }
        else {
            builder.setNegativeButton(R.string.alert_dialog_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    mActivity.finish();
                }
            });
        }

        builder.setTitle(MobileAuthContext.GetMobileAuthContext().GetUserName());
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_ask_pin,
                (ViewGroup) mActivity.findViewById(R.id.llAskPin));
        final EditText etAskPin = (EditText) view.findViewById(R.id.etAskPin);
        etAskPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // && binds tighter than ||, so this fires on any Enter key event or on the Done
                // action, whichever arrives.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    checkAskPin(mActivity);
                }
                return false;
            }
        });

        etAskPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Reads the static alertAskPin when focus arrives, which by then is the dialog
                    // built below, and keeps the soft keyboard shown for the PIN field.
                    alertAskPin.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // alreadyAsked only reveals the wrong-PIN label.
        if (alreadyAsked)
        {
            TextView tvWrongPin = (TextView) view.findViewById(R.id.tvWrongPin);
            tvWrongPin.setVisibility(View.VISIBLE);

            // just make the error more obvious !!!
        }
        builder.setView(view);
        alertAskPin = builder.create();
        alertAskPin.setCancelable(true);
        // Back or outside touch closes the dialog and finishes the activity outside ESSO contexts,
        // the same split as the negative button.
        alertAskPin.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD
                        && mContext != ESSO_PROTECTION) {
                	mActivity.finish();
                }
            }
        });

        alertAskPin.show();

        // BUTTON1 is the old name of the positive button; setting its listener after show()
        // replaces the default one that would close the dialog.
        alertAskPin.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                checkAskPin(mActivity);
            }
        });

        // disable the button if the bad PIN delay has not elapsed yet
        if (!isDelaiBadPinElapsed(mMAContext))
        {
            // The bad-PIN wait outlives the dialog because its time and count are stored in
            // SettingsSaved, so reopening the dialog locks it again for the remaining time.
            blockPINAttempts(mActivity);
        }

        return true;
    }

    /** Continue departure from web page: the last code, once the PIN that guards it is right. */
    private void showConfirmationCode(MobileAuthActivity mActivity)
    {
        // Same texts the PROTECTION_NONE case of hubMobileAuthActivity shows, reached here once
        // the PIN is accepted in the AUTH_PROTECTION context.
        mActivity.mTextMessage.setText(mActivity.getResources().getString(R.string.msg_confirmation_code));
        mActivity.mTextResult.setText(mMAContext.getStrResult());
    }

    /**
     * Hashes the PIN typed in alertAskPin with SHA-256 and passes the digest to
     * mMAContext.checkPin. On success it starts the PIN grace, clears the bad count, closes the
     * dialog and runs the action chosen by mContext; on failure it counts the try and may lock
     * input. A crypto, storage or algorithm exception is only printed: the dialog stays open and
     * the bad count is unchanged.
     */
    protected void checkAskPin(final ActionBarActivity mActivity)
    {
        EditText etAskPin = (EditText) alertAskPin.findViewById(R.id.etAskPin);

        MobileAuthContext ctx = MobileAuthContext.GetMobileAuthContext();

        // Goes through the singleton's checker, but isDelaiBadPinElapsed is static and reads the
        // stored count and time, so the answer does not depend on the instance.
        if (ctx.getProtectionChecker().isDelaiBadPinElapsed(mMAContext))
        {
            try
            {
                boolean pinOk = mMAContext.checkPin(CryptoManager.getSHA256FromString(etAskPin.getText()
                        .toString()));

                if (pinOk)
                {
                    // Recording the time starts the 5-minute PIN grace; resetting the count means
                    // the next wrong PIN lands in slot 1 of the waiting table, which has no wait.
                    mMAContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis());
                    mMAContext.getSettingsSaved().setBadPinTries(0);

                    alertAskPin.dismiss();

                    if (mContext == APPLICATION_PROTECTION) {
                        // LOGIN to load Application List
                        if (mActivity instanceof ApplicationsListActivity) {
                            ((ApplicationsListActivity) mActivity).onCreateInit();
                        }
                    } else if (mContext == ESSO_PROTECTION)
                    {
                        // This cast requires an ApplicationsListActivity for ESSO_PROTECTION;
                        // another activity class throws ClassCastException here.
                        ApplicationsListActivity ala = (ApplicationsListActivity) mActivity;
                        if (ala.isAutofilling)
                        {
                            // when autofilling (Android O and later), we need to send response from ALA
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                ala.isAutofilling = false;
                                ((ApplicationsListActivity) mActivity).sendAutofillResponse(true);
                            } else if (mActivity instanceof ApplicationsListActivity)
                            {
                                ApplicationsListActivity.buttonAction(mAppId, mAccId);
                            }
                        } else
                        {
                            ApplicationsListActivity.buttonAction(mAppId, mAccId);
                        }
                    }
                    else if (mContext == AUTH_CHECK_PIN)
                    {
                        // Acts as if the PIN step had returned successfully to MobileAuthActivity:
                        // request code 1, RESULT_OK, an empty PWD and TYPE_ASK.
                        Intent result = new Intent();
                        // Act as long as we jumped CheckAskPin
                        result.putExtra(PWD, "");
                        result.putExtra(TYPE, TYPE_ASK);
                        if (mActivity instanceof MobileAuthActivity)
                            ((MobileAuthActivity) mActivity).onActivityResult(1, Activity.RESULT_OK, result);
                    }
                    else if (mContext == AUTH_FROM_NOTIFICATION) {
                        // The cast requires an ApplicationsListActivity for
                        // AUTH_FROM_NOTIFICATION; actionSecurityOk then resumes the scan.
                        actionSecurityOk((ApplicationsListActivity)mActivity);
                    }
                    else if (mContext == AUTH_PROTECTION && mActivity instanceof MobileAuthActivity) {
                        showConfirmationCode((MobileAuthActivity) mActivity);
                    }
                    else if (mContext == ESSO_DISPLAY_PASSWORD) {
                        // Same offline-delay rule as actionSecurityOk: 0 refreshes through
                        // SettingsActivity, otherwise the clear password is shown, but only when
                        // the activity is the application list.
                        if (mMAContext.getSettingsSaved().getOfflineDelay() == 0)
                        {
                            // use SettingsActivity to return a string but we get only the callback
                            // to overload the mActivity method
                            SettingsActivity.updateConfigurationAction(mActivity,
                                    2, mAppId, mMAContext
                                            .getApplicationListSaved().getAccountConfig(mAccId), true);
                        } else
                        {
                            if (mActivity instanceof ApplicationsListActivity) {
                                ApplicationsListActivity.actionShowPassword(mAppId, mAccId, mMAContext
                                        .getApplicationListSaved().getClearPassword(mAccId));

                            }
                            else {
                                CommonTools
                                        .Log(Log.DEBUG, "OffLineDelay != 0 && mActivity !instanceof ALA");
                            }
                        }
                    }
                    else if (mContext == ESSO_COLLECT_CREDENTIALS) {
                        // display properties
                        if (mActivity instanceof ApplicationsListActivity && mMAContext.getSettingsSaved().getOfflineDelay() != 0) {
                            ((ApplicationsListActivity) mActivity).actionButtonProperties(mAppId, mAccId);
                        }
                    }
                    else if (mContext == ENROLL_SET_PIN && mProtectedObjectType == ADMIN_PROTECTION)
                    {
                        // Only the admin object type gets a result intent in the enrolment
                        // context; ENROLL_SET_PIN with another type closes the dialog and does
                        // nothing more.
                        Intent result = new Intent();
                        // Act as long as we jumped CheckAskPin
                        result.putExtra(PWD, "");
                        result.putExtra(TYPE, TYPE_ASK);
                        if (mActivity instanceof MobileAuthActivity)
                            ((MobileAuthActivity) mActivity).onActivityResult(1, Activity.RESULT_OK, result);
                    }
                }
                else {
                    // Wrong PIN: the field is cleared, the count grows by one and the time is
                    // stored. Example: the third wrong PIN in a row sets the count to 3, so the
                    // check below finds 10 s not yet elapsed and locks input.
                    etAskPin.setText("");
                    etAskPin.setError(mActivity.getString(R.string.wrong_pin));

                    mMAContext.getSettingsSaved().setBadPinTries(
                            mMAContext.getSettingsSaved().getBadPinTries() + 1);

                    mMAContext.getSettingsSaved().setLastBadPin(System.currentTimeMillis());

                    // disable the button if needed
                    if (!isDelaiBadPinElapsed(mMAContext))
                    {
                        blockPINAttempts(mActivity);
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (CryptoException e)
            {
                e.printStackTrace();
            } catch (NoDataException e)
            {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

        } else
        {
            // A PIN submitted while a wait is running is neither checked nor counted; a new
            // countdown is started for the remaining time.
            blockPINAttempts(mActivity);
        }

    }

    /**
     * Locks the PIN dialog until the current bad-PIN wait ends. The wait in whole seconds comes
     * from getBadPinWaitingTime and is truncated: with count 4 and the last bad PIN 5.5 s ago,
     * 14500 ms remain, giving 14 s and a 14000 ms timer. The first tick disables OK and the field,
     * each tick shows the remaining seconds, and the finish re-enables both.
     */
    void blockPINAttempts(final ActionBarActivity activity)
    {
        final EditText etAskPin = (EditText) alertAskPin.findViewById(R.id.etAskPin);
        final ActionBarActivity act = activity;
        etAskPin.setText("");
        // A zero or negative remaining time gives a timer of that length, which CountDownTimer
        // finishes at once, so the controls end up enabled without being disabled first.
        final long seconds = getBadPinWaitingTime(mMAContext) / 1000;

        CountDownTimer timer = new CountDownTimer(seconds * 1000, 1000) { // message update once per second
                // bActive turns false once the dialog is found closed, so later ticks and the
                // finish stop touching its views.
                boolean bActive = true;

                // Makes the disabling happen on the first tick only.
                boolean bFirst = true;

                void doFirst() {
                    if (bFirst)
                    {
                        bFirst = false;
                        alertAskPin.getButton(AlertDialog.BUTTON1).setEnabled(false);
                        etAskPin.setEnabled(false);
                    }
                }

                void doMiddle() {
                    if (bActive)
                    {
                        // If the user closed the dialog during the wait, its controls are
                        // re-enabled at once and updates stop; the stored wait still applies to
                        // the next attempt.
                        if (!alertAskPin.isShowing())
                        {
                            doLast();
                            bActive = false;
                        } else
                        {
                            // Recomputes from the clock rather than millisUntilFinished, so the
                            // number shown matches the wait checkAskPin enforces.
                            etAskPin.setError(String.format(act.getString(R.string.error_try_again_delay),
                                    String.valueOf(getBadPinWaitingTime(mMAContext) / 1000)));
                        }
                    }
                }

                void doLast() {
                    if (bActive)
                    {
                        alertAskPin.getButton(AlertDialog.BUTTON1).setEnabled(true);
                        etAskPin.setEnabled(true);
                        etAskPin.setError(null);
                        // Focus is requested only while the dialog is showing, so the focus
                        // listener that forces the keyboard does not act on a closed dialog.
                        if (alertAskPin.isShowing())
                        {
                            etAskPin.requestFocus();
                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished)
                {

                    // Each update is run on the activity's UI thread, where the dialog views live.
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (bFirst)
                                doFirst();
                            doMiddle();
                        }
                    });
                }

                @Override
                public void onFinish()
                {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            doLast();
                        }
                    });
                }
            };

        timer.start();

    }

    /**
     ** @brief Display the dialog requiring the user to create the Password/PIN
     * code.
     ** @param [in] mActivity Which activity is required to display the dialog.
     ** @return always true.
     **/
    @SuppressLint("NewApi")
    private boolean createPin(final ActionBarActivity mActivity)
    {
        // Builds the PIN creation dialog, with entry and confirmation fields, in the static
        // alertAskPin. OK and the Done key on the confirmation field both call askPinOkBtn; OK is
        // wired in the show listener, so a failed validation leaves the dialog open.
        dismissDialogs();
        // show alert to request user PIN
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setPositiveButton(R.string.settings_ok_btn, null);
        builder.setNegativeButton(R.string.alert_change_user, null);

        builder.setTitle(MobileAuthContext.GetMobileAuthContext().GetUserName());
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_create_pin,
                (ViewGroup) mActivity.findViewById(R.id.llCreatePin));

        final EditText etAskPin = (EditText) view.findViewById(R.id.etAskPin);
        etAskPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Reads the static alertAskPin, which is assigned below before the dialog can
                    // take focus.
                    alertAskPin.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        final EditText etConfirmPin = (EditText) view.findViewById(R.id.etConfirmPin);
        etConfirmPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Passes the static dialog itself as the DialogInterface that askPinOkBtn
                    // dismisses on success.
                    askPinOkBtn(alertAskPin, mActivity);
                }
                return false;
            }
        });

        // Change-user appears only with more than one enrolled user.
        if (mMAContext.getStorage().getEnrolledUsersCount() > 1)
        {
            builder.setNeutralButton(R.string.alert_change_user, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    showAlertChangeUser(mActivity);
                }
            });
        }

        // The negative button set here replaces the one given to the builder above; ESSO contexts
        // get Cancel, the others Exit, which finishes the activity.
        if (mContext == ESSO_COLLECT_CREDENTIALS || mContext == ESSO_DISPLAY_PASSWORD || mContext == ESSO_PROTECTION) {
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });
        }
        else {
            builder.setNegativeButton(R.string.alert_dialog_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    mActivity.finish();
                }
            });
        }

        builder.setView(view);
        alertAskPin = builder.create();
        alertAskPin.setCancelable(true);
        // Back or outside touch closes the dialog and finishes the activity outside ESSO contexts.
        alertAskPin.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                if (mContext != ESSO_COLLECT_CREDENTIALS && mContext != ESSO_DISPLAY_PASSWORD
                        && mContext != ESSO_PROTECTION) {
                	mActivity.finish();
                }
            }
        });

        // getButton works only once the dialog is shown, hence wiring OK here; this listener
        // replaces the builder's null one, so OK no longer closes the dialog by itself.
        alertAskPin.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog)
            {
                Button okBtn = alertAskPin.getButton(AlertDialog.BUTTON1);

                okBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        askPinOkBtn(dialog, mActivity);
                    }
                });
            }
        });

        alertAskPin.show();

    	return true;

    }
    
    /**
     * Validates the new PIN in order and stops at the first problem: entry empty, length outside 4
     * to 12, confirmation empty, the two differing. Example: "1234" and "1243" pass the length
     * check and then fail with error_pin_donotmatch on the confirmation field. Once both match,
     * the SHA-256 digest is stored as the new PIN, the PIN grace starts and the dialog closes
     * before the context action runs.
     */
    private void askPinOkBtn(final DialogInterface dialog, final ActionBarActivity mActivity) {
        EditText etAskPin = (EditText) alertAskPin.findViewById(R.id.etAskPin);
        EditText etConfirmPin = (EditText) alertAskPin.findViewById(R.id.etConfirmPin);

        String pinOne = etAskPin.getText().toString().trim();
        String pinTwo = etConfirmPin.getText().toString().trim();
        int isValidPin;
        if (pinOne != null && !pinOne.equals("")) {
            isValidPin = isValidPin(pinOne);
            if (isValidPin == PIN_OK) {
                if (pinTwo != null && !pinTwo.equals("")) {
                    if (pinOne.equals(pinTwo)) {
                        try {
                            // A storage or crypto failure only prints the exception and leaves the
                            // dialog open with no error shown.
                            mMAContext.setNewPin(CryptoManager.getSHA256FromString(etAskPin.getText().toString()));
                            mMAContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis());
                            
                            dialog.dismiss();
                            
                            // Success actions mirror checkAskPin, except that ESSO_PROTECTION
                            // loads the list first when the grid is not loaded yet, and
                            // ENROLL_SET_PIN reports TYPE_CREATE instead of TYPE_ASK for any
                            // object type.
                            if (mContext == APPLICATION_PROTECTION) {
                                // LOGIN to load Application List
                            	if (mActivity instanceof ApplicationsListActivity) {
                            		((ApplicationsListActivity) mActivity).onCreateInit();
                            	}
                            }
                            else if (mContext == ESSO_PROTECTION) {
                                // Reads the static ApplicationsListActivity.s_app_list_activity,
                                // which must be set for this context.
                                if (ApplicationsListActivity.s_app_list_activity.isGridLoaded())
                                {
                                    ApplicationsListActivity.buttonAction(mAppId, mAccId);
                                } else
                                {
                                	((ApplicationsListActivity) mActivity).onCreateInit();
                                }
                            } else if (mContext == ENROLL_SET_PIN)
                            {
                                Intent result = new Intent();
                                // Act as long as we jumped CheckAskPin
                                result.putExtra(PWD, "");

                                // this is a new password

                                result.putExtra(TYPE, TYPE_CREATE);

                                if (mActivity instanceof MobileAuthActivity)
                                    ((MobileAuthActivity) mActivity).onActivityResult(1, Activity.RESULT_OK, result);
                            } else if (mContext == ESSO_DISPLAY_PASSWORD) {
                                if (mMAContext.getSettingsSaved().getOfflineDelay() == 0) {
                                    // use SettingsActivity to return a string but we get only the callback to overload the mActivity method
                                    SettingsActivity.updateConfigurationAction(mActivity, 2, mAppId, mMAContext.getApplicationListSaved()
                                            .getAccountConfig(mAccId), true);
                                } else {
                                    ApplicationsListActivity.actionShowPassword(mAppId, mAccId, mMAContext.getApplicationListSaved().getClearPassword(mAccId));
                                }
                            } else if (mContext == ESSO_COLLECT_CREDENTIALS) {
                                // display properties
                                if (mActivity instanceof ApplicationsListActivity && mMAContext.getSettingsSaved().getOfflineDelay() != 0) {
                                    ((ApplicationsListActivity) mActivity).actionButtonProperties(mAppId, mAccId);
                                }
                            } else if (mContext == AUTH_FROM_NOTIFICATION) {
                                actionSecurityOk((ApplicationsListActivity)mActivity);
                            } else if (mContext == AUTH_PROTECTION && mActivity instanceof MobileAuthActivity) {
                                showConfirmationCode((MobileAuthActivity) mActivity);
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        catch (CryptoException e) {
                            e.printStackTrace();
                        }
                        catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Errors on both fields are cleared first so only the current problem
                        // shows.
                        etAskPin.setError(null);
                        etConfirmPin.setError(null);
                        etConfirmPin.setError(mActivity.getString(R.string.error_pin_donotmatch));
                        
                    }
                } else {
                    etAskPin.setError(null);
                    etConfirmPin.setError(null);
                    etConfirmPin.setError(mActivity.getString(R.string.error_pin_confirm));
                    
                }
            } else {
                etAskPin.setError(null);
                etConfirmPin.setError(null);
                
                switch (isValidPin) {
                case PIN_TOO_SHORT:
                    etAskPin.setError(mActivity.getString(R.string.error_pin_length));
                    
                    break;
                case PIN_TOO_LONG:
                    etAskPin.setError(mActivity.getString(R.string.error_pin_length));
                    
                    break;
                default:
                    break;
                }
            }
        }
        else {
            etAskPin.setError(null);
            etConfirmPin.setError(null);
            etAskPin.setError(mActivity.getString(R.string.error_pin_enter));
        }    	
    }

    public static int isValidPin(String pinOne)
    {
        // Only the length is tested, with any characters allowed; pinOne must not be null. Lengths
        // 4 to 12 inclusive pass: "123" gives PIN_TOO_SHORT and "1234567890123", 13 characters,
        // gives PIN_TOO_LONG.
        int len = pinOne.length();
        if (len < 4)
        {
            return PIN_TOO_SHORT;
        }

        if (len > 12)
        {
            return PIN_TOO_LONG;
        }

        return PIN_OK;
    }

    /**
     ** @brief Returns true if the time elapsed between now and the last good
     * PIN input time has reached the grace delay.
     *
     * @param [in] _maContext current MobileAuthContext
     *
     ** @return true if the grace delay has expired, false if not.
     **/
    private static boolean isDelaiGraceElapsed_Pin(final MobileAuthContext _maContext)
    {
        // A stored time of 0 makes the difference equal to the whole current epoch time, which
        // counts as elapsed; a stored time ahead of the clock makes it negative, which stays
        // inside the grace until the clock passes it.
        boolean retVal = false;

        SettingsSaved settings = _maContext.getSettingsSaved();

        long lastGoodPin = settings.getLastGoodPin();
        long currentDate = System.currentTimeMillis();
        long delai = delaiGracePIN;

        if (currentDate - lastGoodPin >= delai)
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     ** @brief Returns true if the time elapsed between now and the last
     * fingerprint good input time has reached the grace delay.
     *
     * @param [in] _maContext current MobileAuthContext
     *
     ** @return true if the grace delay has expired, false if not.
     **/
    private static boolean isDelaiGraceElapsed_Bio(final MobileAuthContext _maContext)
    {
        // Same rule as the PIN check with the 15 s fingerprint grace; the last good time is set by
        // askFingerprint_Simple after a successful identify.
        boolean retVal = false;

        SettingsSaved settings = _maContext.getSettingsSaved();

        long lastGoodBio = settings.getLastGoodBio();
        long currentDate = System.currentTimeMillis();
        long delai = delaiGraceBio;

        if (currentDate - lastGoodBio >= delai)
        {
            retVal = true;
        }

        return retVal;
    }

    private static boolean isDelaiGraceElapsed_OtCard(final MobileAuthContext _maContext)
    {
        // OtCard grace of 5 minutes, measured from the time askOtCard_Simple's wrapper records on
        // success.
        boolean retVal = false;

        SettingsSaved settings = _maContext.getSettingsSaved();

        long lastGoodOtCard = settings.getLastGoodOtCard();
        long currentDate = System.currentTimeMillis();
        long delai = delaiGraceOtCard;

        if (currentDate - lastGoodOtCard >= delai)
        {
            retVal = true;
        }

        return retVal;
    }
    
    private static boolean isDelaiGraceElapsed_MyIDAuth(final MobileAuthContext _maContext)
    {
        // Shared by MyID auth and MyID card: 15 s from getLastGoodMyID.
        boolean retVal = false;

        SettingsSaved settings = _maContext.getSettingsSaved();

        long lastGoodMyID = settings.getLastGoodMyID();
        long currentDate = System.currentTimeMillis();
        long delai = delaiGraceMyIDAuth;

        if (currentDate - lastGoodMyID >= delai)
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     ** @brief Returns the remaining time before a new PIN attempt is allowed
     * after a bad PIN input.
     * @param [in] _maContext
     *
     ** @return remaining waiting time in ms (negative or zero once elapsed).
     **/
    private static long getBadPinWaitingTime(final MobileAuthContext _maContext)
    {
        // Returns the remaining wait in ms: waitingTime[count] minus the time since the last bad
        // PIN. Example: count 5 with the last bad PIN 12 s ago gives 40000 - 12000 = 28000, and a
        // count of 20 is clamped to slot 8, 300000 ms. Zero or negative means no wait is left,
        // matching isDelaiBadPinElapsed.
        long retVal = 0;

        long lastBadPin = _maContext.getSettingsSaved().getLastBadPin();
        long currentDate = System.currentTimeMillis();
        int badPinTries = _maContext.getSettingsSaved().getBadPinTries();

        // avoid overflow
        if (badPinTries > waitingTime.length - 1) badPinTries = waitingTime.length - 1;

        retVal = currentDate - lastBadPin;

        return -(retVal - waitingTime[badPinTries]);
    }

    /**
     ** @brief Returns true if no phone authentication was recorded or if the
     * time elapsed since the last one has reached the grace delay.
     * @param [in] _maContext
     *
     ** @return true if the grace delay has expired, false if not.
     **/
    private static boolean isDelaiGraceElapsed_PhoneSecure(final MobileAuthContext _maContext)
    {
        // Unlike the other grace checks, a stored time of 0 is treated as elapsed explicitly;
        // otherwise the rule is the same with a 30 s delay.
        boolean retVal = false;

        SettingsSaved settings = _maContext.getSettingsSaved();
        long lastGoodPin = settings.getLastGoodPhoneAuth();
        long currentDate = System.currentTimeMillis();
        long delai = delaiGracePhoneSecure;

        if (lastGoodPin == 0 || (currentDate - lastGoodPin >= delai)) retVal = true;

        return retVal;
    }

    public static boolean isDelaiGraceElapsed_PhoneAuth()
    {
        // Public entry on the singleton context, used by the list hub for the lock-screen grace.
        return isDelaiGraceElapsed_PhoneSecure(MobileAuthContext.GetMobileAuthContext());
    }

    /**
     ** @brief Returns true if the time elapsed between now and the last bad
     * PIN
     * input time is superior than a certain waiting time.
     * @param [in] _maContext
     *
     ** @return true if the waiting time has expired, false if not.
     **/
    private static boolean isDelaiBadPinElapsed(final MobileAuthContext _maContext)
    {
        // True when the time since the last bad PIN reaches the wait for the current count.
        // Example: count 3 and the last bad PIN 11 s ago give 11000 >= 10000, so a new try is
        // allowed. Counts below 3 need no wait, since their slots hold 0.
        long lastBadPin = _maContext.getSettingsSaved().getLastBadPin();
        long currentDate = System.currentTimeMillis();
        int badPinTries = _maContext.getSettingsSaved().getBadPinTries();

        // avoid overflow
        if (badPinTries > waitingTime.length - 1) badPinTries = waitingTime.length - 1;

        if (currentDate - lastBadPin >= waitingTime[badPinTries])
            return true;
        else return false;
    }

    /**
     * Maps an object type to its configured mode from SettingsSaved; an unrecognised type,
     * including UNKNOWN_PROTECTION, starts at PROTECTION_NONE. Any type but APPLICATION_PROTECTION
     * is then forced to PROTECTION_OTCARD, whose value is 4, when the personal key protection type
     * is 4. Example: an ESSO object set to PROTECTION_DEDICATEDSECRET with a personal key type of
     * 4 returns 4, so the OtCard path runs instead of the PIN.
     */
    public static int getProtectionRequired(final MobileAuthContext _maContext, int _protectedObjectType)
    {
        SettingsSaved settings = _maContext.getSettingsSaved();
        
        int requiredProtection = PROTECTION_NONE;
        
        if (_protectedObjectType == APPLICATION_PROTECTION)
            requiredProtection = settings.getApplicationProtection();
        else if (_protectedObjectType == ESSO_PROTECTION) 
            requiredProtection = settings.getESSOProtection();
        else if (_protectedObjectType == AUTH_PROTECTION) 
            requiredProtection = settings.getAuthProtection();
        else if (_protectedObjectType == ADMIN_PROTECTION) 
            requiredProtection = settings.getAdminProtection();

        if (_protectedObjectType != APPLICATION_PROTECTION) { // Except for "Application" that is not key protected
            if (requiredProtection != PROTECTION_OTCARD) {              // Unless Protection is already OtCard
                if (_maContext.getPersonalKeyProtectionType() == 4) { // But any Personal Key is protected by Otcard
                    requiredProtection = 4;                           // Overwrite Protection type with OtCard
                }
            }
        }

        CommonTools.Log(Log.INFO, "Object type: " + _protectedObjectType + " - Required Protection: " + requiredProtection);
        return requiredProtection;
    }

    /**
     * Says whether a check would prompt now, with the same fall-through as the hubs:
     * PIN-or-fingerprint uses the fingerprint grace when a finger is enrolled and the PIN grace
     * otherwise. With grace not allowed every protected mode needs authentication, while
     * PROTECTION_NONE and unknown modes never do. It does not check whether a PIN or card exists
     * yet.
     */
    public static boolean userNeedToAuth(final MobileAuthContext _maContext, int _protectedObjectType, boolean _allowGraceDelay)
    {
        boolean needAuth = false;
        
        int requiredProtection = getProtectionRequired(_maContext, _protectedObjectType);
        
        switch(requiredProtection) { 
            case PROTECTION_DEDICATEDSECRETORBIO: // If Biometric is not enrolled, treat as DedicatedSecret
                // The break sits inside the if, so without an enrolled finger the PIN case below
                // decides.
                if (_maContext.getProtectionChecker().isFingerprintEnrolled() == true) {
                    if (_allowGraceDelay == false || isDelaiGraceElapsed_Bio(_maContext) == true) {
                        needAuth = true;
                    }
                    break;
                }

            case PROTECTION_DEDICATEDSECRET:            
                if (_allowGraceDelay == false || isDelaiGraceElapsed_Pin(_maContext) == true) {
                    needAuth = true;
                }
                break;
                
            case PROTECTION_SECUREPHONE:
                if (_allowGraceDelay == false || isDelaiGraceElapsed_PhoneSecure(_maContext) == true) {
                    needAuth = true;
                }
                break;

            case PROTECTION_OTCARD:
                if (_allowGraceDelay == false || isDelaiGraceElapsed_OtCard(_maContext) == true) {
                    needAuth = true;
                }                   
                    break;
            case PROTECTION_MYIDAUTH:
                if (_allowGraceDelay == false || isDelaiGraceElapsed_MyIDAuth(_maContext) == true) {
                    needAuth = true;
                }                   
                    break; 
            case PROTECTION_MYIDCARD:
                if (_allowGraceDelay == false || isDelaiGraceElapsed_MyIDAuth(_maContext) == true) {
                    needAuth = true;
                }                   
                    break;                     
            default:
            }

        return needAuth;
    }
    
    /**
     * Names the protection the user must set up before a check can succeed, or PROTECTION_NONE
     * when nothing is missing. That is a screen lock for lock-screen mode, a PIN for PIN mode and
     * for PIN-or-fingerprint without an enrolled finger, and an OtCard or MyID card for their
     * modes. MyID auth and unknown modes need nothing created here.
     */
    public static int userNeedToCreateProtection(final MobileAuthContext _maContext, int _protectedObjectType) {
        int protectionToCreate = PROTECTION_NONE;
        
        int requiredProtection = getProtectionRequired(_maContext, _protectedObjectType);
        
        switch(requiredProtection) { 
            case PROTECTION_SECUREPHONE:
                if (CommonTools.isDeviceScreenLocked(_maContext.getAppContext().mContext) == false) {
                    protectionToCreate = PROTECTION_SECUREPHONE;
                }
                break;
            case PROTECTION_DEDICATEDSECRETORBIO: // If Biometric is not enrolled, treat as DedicatedSecret
                if (_maContext.getProtectionChecker().isFingerprintEnrolled() == true) {
                    break;
                }
            case PROTECTION_DEDICATEDSECRET:            
                    if (_maContext.hasUserAPin() == false) {
                        protectionToCreate = PROTECTION_DEDICATEDSECRET;
                    }
                break;
            case PROTECTION_OTCARD:
                if (_maContext.hasUserAnOtCard() == false) {
                    protectionToCreate = PROTECTION_OTCARD;
                }
                break;
            case PROTECTION_MYIDCARD:
                if (_maContext.hasUserAMyIDCard() == false) {
                    protectionToCreate = PROTECTION_MYIDCARD;
                }
                break;
            default:
        }

        return protectionToCreate;
        
    }
    
    /**
     * Maps a stored key's mKeyUsage to the object type whose setting protects it: 1 to
     * AUTH_PROTECTION, 2 to ADMIN_PROTECTION, anything else to UNKNOWN_PROTECTION.
     */
    public static int getKeyProtectedObjectType(StoredKey _key) {
        int objectType;
        if (_key.mKeyUsage == 1) {
            objectType = AUTH_PROTECTION;
        }
        else if (_key.mKeyUsage == 2) {
            objectType = ADMIN_PROTECTION;
        }
        else {
            objectType = ProtectionChecker.UNKNOWN_PROTECTION;
        }
        
        return objectType;
    }
    
    /**
     * An UNKNOWN_PROTECTION type still goes through getProtectionRequired, so it yields
     * PROTECTION_NONE unless the OtCard override applies.
     */
    public static int getKeyProtectionRequired(final MobileAuthContext _maContext, StoredKey _key) {
        int protectedObjectType = getKeyProtectedObjectType(_key);
        return getProtectionRequired(_maContext, protectedObjectType);
    }
    
    /**
     * True when using the key would need a prompt or setup now. PIN, PIN-or-fingerprint and MyID
     * auth use the combined check over every factor the user has, so a PIN accepted 2 minutes ago
     * gives false for all three. Lock-screen mode asks only whether the phone is secured, and the
     * card modes use their own grace. PROTECTION_NONE and unknown modes give false.
     */
    public static boolean isNeedingToCreatePinOrAuthenticate(final MobileAuthContext _maContext, StoredKey _key)
    {
        int protectionRequired = getKeyProtectionRequired(_maContext, _key);
        
        return ((protectionRequired == PROTECTION_DEDICATEDSECRET || protectionRequired == PROTECTION_DEDICATEDSECRETORBIO)
                        && isDelaiGraceElpasedSincePinCreation())
                        ||
                (protectionRequired == PROTECTION_SECUREPHONE
                        && !CommonTools.isPhoneSecured(_maContext.getAppContext()))
                        ||
                (protectionRequired == PROTECTION_OTCARD
                        && isDelaiGraceElpasedSinceOtCardCreation())
                        ||
                (protectionRequired == PROTECTION_MYIDAUTH
                        && isDelaiGraceElpasedSincePinCreation())
                        ||
                (protectionRequired == PROTECTION_MYIDCARD
                        && isDelaiGraceElpasedSinceMyIDCardCreation());
    }

    // **************************************************************************
    // Security Checking Hub
    // * Display all required steps for security checking: PIN, Fingerprint,
    // etc...
    // **************************************************************************
    /**
     * @brief Security Hub Checker
     * @return true : a specific dialog is displayed, not immediate security
     *         check done. false : no specific dialog displayed, immediate
     *         security check done.
     */
    public static boolean checkProtection_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif, int _protectedObjectType,
            final boolean _displayExitInsteadOfCancel, boolean _allowGraceDelay, final IProtectedActionRetry _protectedActionToRetry)
    {
        // Returns true when a dialog or activity was started, so the result comes through
        // _protectNotif; false means the check passed with no prompt and no notification will
        // come. The notification can arrive before this returns, since askFingerprint_Simple
        // reports some failures on the calling thread. Lock-screen mode passes on a secured device
        // without showing the credential screen, and unknown modes pass too.
        boolean handled = true;

        final int protectionRequired = getProtectionRequired(_maContext, _protectedObjectType);
        switch (protectionRequired) {
        case PROTECTION_NONE:
            // If no protection is set for this type of object
            handled = false; // No specific dialog displayed
            break;
        case PROTECTION_SECUREPHONE:
            // Check device is secured
            if (CommonTools.isDeviceScreenLocked(_maContext.getAppContext().mContext) == true) {
                handled = false; // immediate security check passed
            }

            else {
                // show alert to secure device
                showAlertDeviceNotSecure_Simple(_maContext, _activity, _protectNotif, _displayExitInsteadOfCancel, _protectedActionToRetry);
            }
            break;
        case PROTECTION_DEDICATEDSECRETORBIO:
            if (_maContext.getProtectionChecker().isFingerprintEnrolled() == true) {
                // With grace not allowed the finger is always asked for; with grace, only once 15
                // s have passed since the last success.
                if ( ! _allowGraceDelay || isDelaiGraceElapsed_Bio(_maContext) ) {
                    // show alert to display Fingerprint dialog
                    askFingerprint_Simple(_maContext, _activity, _protectNotif, false, _protectedActionToRetry);
                } else {
                    handled = false; // immediate security check passed
                }
                break;
            }
            // Else fall back to PROTECTION_DEDICATEDSECRET anyway
        case PROTECTION_DEDICATEDSECRET:
            // Password/PIN requires to be secured
            if (!_maContext.hasUserAPin()) {
                // show alert to create PIN/Password
                createPin_Simple(_maContext, _activity, _protectNotif, _displayExitInsteadOfCancel, _protectedActionToRetry);
                // A missing PIN is created regardless of grace, and creating it also starts the
                // PIN grace.
                break;
            } else {
                // Check pin code
                if ( ! _allowGraceDelay || isDelaiGraceElapsed_Pin(_maContext) ) {
                    // show alert to request user PIN
                    askPin_Simple(_maContext, _activity, _protectNotif, false, _displayExitInsteadOfCancel, _protectedActionToRetry);
                    // The dialog opens without the wrong-PIN label; a running bad-PIN wait is
                    // enforced only when a PIN is submitted, by checkPin_Simple.
                    break;
                } else {
                    // Still within the PIN grace delay: immediate security check passed
                    handled = false;
                    break;
                }
            }
        case PROTECTION_OTCARD:
            // Check OtCard Grace
            if (_maContext.hasUserAnOtCard() && (_maContext.getProtectionChecker().getOtCardKey() != null) && ( _allowGraceDelay && !isDelaiGraceElapsed_OtCard(_maContext) )) {
                // Shortcut rule as in the hubs: card exists, key in memory, grace allowed and last
                // success under 5 minutes ago.
                handled = false; // immediate security check passed
            }
            else {
                boolean bCreateCardData = !_maContext.hasUserAnOtCard();
                
                // Intents for OtCard
                askOtCard_Simple(_maContext, _activity, _protectNotif, false, _protectedActionToRetry, bCreateCardData);
            }
            break;
        case PROTECTION_MYIDAUTH:
            // Check MyIDAuth Grace
            if ((!_allowGraceDelay) || isDelaiGraceElapsed_MyIDAuth(_maContext)) {
                // show alert to display MyIDAuth dialog
                askMyIDAuth_Simple(_maContext, _activity, _protectNotif, false, _protectedActionToRetry);
            }
            else {
                // The MyID auth prompt, whose reply is a nonzero code, runs only when grace is not
                // allowed or has run out.
                handled = false; // immediate security check passed
            }
            break;    
        case PROTECTION_MYIDCARD:
            // Check MyIDAuth Grace
            if (_maContext.hasUserAMyIDCard() && (_maContext.getProtectionChecker().getMyIDCardKey() != null) && ( _allowGraceDelay && !isDelaiGraceElapsed_MyIDAuth(_maContext))) {
                // The MyID card shortcut mirrors OtCard with the 15 s MyID grace.
                handled = false; // immediate security check passed
            }
            else {
                boolean bCreateCardData = !_maContext.hasUserAMyIDCard();
                
                // Intents for MyIDCard
                askMyIDCard_Simple(_maContext, _activity, _protectNotif, false, _protectedActionToRetry, bCreateCardData);
            }
            break;               
        default:
            // Unknown modes pass without a prompt.
            handled = false;
            break;
        }

        return handled;
    }

    // -------------------
    // Security Dialogs
    // -------------------
    private static void showAlertDeviceNotSecure_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif,
            final boolean _displayExitInsteadOfCancel, final IProtectedActionRetry _protectedActionToRetry)
    {
        // This dialog has no success path: opening Settings, Cancel or Exit, and back all report
        // the same nonzero code, so the caller must run the check again once the device is
        // secured. One exception object is created here and reused by every handler.
        final GenericErrorException errorException = new GenericErrorException(0);
        // show alert to secure device
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        String msgWarning = String.format(_activity.getString(R.string.msg_device_unsecure), _maContext.GetUserName());

        builder.setMessage(msgWarning);
        builder.setTitle(R.string.msg_alert_error);
        builder.setPositiveButton(_activity.getString(R.string.alert_set_protection), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                _activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                // Choosing to open settings reports failure at once, since the device is still
                // unsecured at that moment.
                dialog.dismiss();

                errorException.setErrorCode(-2080374272);
                _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
            }
        });

        // _displayExitInsteadOfCancel only changes the label; both variants report the same
        // failure.
        builder.setNegativeButton(_displayExitInsteadOfCancel ? R.string.alert_dialog_exit : R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        errorException.setErrorCode(-2080374272);
                        _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                errorException.setErrorCode(-2080374272);
                _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
            }
        });

        alertDialog.show();
    }

    /**
     ** @brief Display the dialog requiring the user to enter the Password/PIN
     * code.
     ** @param [in] _activity Which activity is required to display the dialog.
     * @param [in] _alreadyAsked Indicates if this the dialog is displayed for
     * the first time or this is the user is trying again to enter the code.
     **/
    private static void askPin_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif, boolean _alreadyAsked,
            final boolean _displayExitInsteadOfCancel, final IProtectedActionRetry _protectedActionToRetry)
    {
        // Display alert for check PIN
        CommonTools.Log(Log.INFO, "--> ProtectionChecker.askPin_Simple");
        // PIN prompt for the static flow. OK and Enter or Done call checkPin_Simple and, on a
        // match, close the dialog and report code 0; a mismatch keeps it open with an error on the
        // field. The negative button reports the failure code, while back or outside touch only
        // dismisses and reports nothing.
        final GenericErrorException errorException = new GenericErrorException(0);
        // show alert to request user PIN
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        // null here only creates the button; the real listener is set after show() so a wrong PIN
        // keeps the dialog open.
        builder.setPositiveButton(R.string.settings_ok_btn, null);
        builder.setNegativeButton(_displayExitInsteadOfCancel ? R.string.alert_dialog_exit : R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        errorException.setErrorCode(-2080374272);
                        _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                    }
                });

        builder.setTitle(_maContext.GetUserName());
        View view = LayoutInflater.from(_activity).inflate(R.layout.layout_ask_pin, (ViewGroup) _activity.findViewById(R.id.llAskPin));
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });

        final EditText etAskPin = (EditText) view.findViewById(R.id.etAskPin);
        etAskPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Parenthesised form of the same Enter-or-Done test used in askPin.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if ( checkPin_Simple(_maContext, _activity, etAskPin) == true ) {
                        alertDialog.dismiss();
                        errorException.setErrorCode(0);
                        _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                    }
                }
                return false;
            }
        });

        etAskPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Only reveals the wrong-PIN label; checkProtection_Simple passes false.
        if (_alreadyAsked)
        {
            TextView tvWrongPin = (TextView) view.findViewById(R.id.tvWrongPin);
            tvWrongPin.setVisibility(View.VISIBLE);

            // just make the error more obvious !!!
        }
        alertDialog.show();

        alertDialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if ( checkPin_Simple(_maContext, _activity, etAskPin) == true ) {
                    alertDialog.dismiss();
                    errorException.setErrorCode(0);
                    _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                }
            }
        });
    }

    /**
     * Returns true only for a correct PIN typed after any bad-PIN wait has ended. A correct PIN
     * starts the PIN grace and clears the count; a wrong one adds to the count and stores the
     * time, and exceptions map to I/O, internal or incompatible-device errors on the field. Unlike
     * checkAskPin, a running wait only shows an error, e.g. 28 seconds left for 28000 ms, without
     * disabling the field.
     */
    private static boolean checkPin_Simple(final MobileAuthContext _maContext, final Activity _activity, final EditText _etAskPin) {
        boolean retVal = true;

        if ( isDelaiBadPinElapsed(_maContext) ) {
            try
            {
                boolean pinOk = _maContext.checkPin(CryptoManager.getSHA256FromString(_etAskPin.getText().toString()));

                if (pinOk) {
                    _maContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis());
                    _maContext.getSettingsSaved().setBadPinTries(0);
                }
                else { // Bad Pin 
                    _etAskPin.setError("Wrong PIN");
                    _maContext.getSettingsSaved().setBadPinTries( _maContext.getSettingsSaved().getBadPinTries() + 1);
                    _maContext.getSettingsSaved().setLastBadPin(System.currentTimeMillis());
                    retVal = false;
                }
            } catch (IOException e)
            {
                _etAskPin.setError(_activity.getString(R.string.error_io));
                retVal = false;
            } catch (CryptoException e)
            {
                _etAskPin.setError(_activity.getString(R.string.error_internal));
                retVal = false;
            } catch (NoDataException e)
            {
                _etAskPin.setError(_activity.getString(R.string.error_internal));
                retVal = false;
            } catch (NoSuchAlgorithmException e)
            {
                _etAskPin.setError(_activity.getString(R.string.error_uncompatible_device));
                retVal = false;
            }
        }

        else { // Still in Bad Pin Grace Delay
            // Error Message
            _etAskPin.setError(String.format(_activity.getString(R.string.error_try_again_delay), String.valueOf(getBadPinWaitingTime(_maContext) / 1000)));

            retVal = false;
        }

        return retVal;
    }

    /**
     ** @brief Display the dialog requiring the user to create the Password/PIN
     * code.
     ** @param [in] _activity Which activity is required to display the dialog.
     **/
    @SuppressLint("NewApi")
    private static void createPin_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif,
            final boolean _displayExitInsteadOfCancel, final IProtectedActionRetry _protectedActionToRetry)
    {
        // PIN creation for the static flow. OK, wired in the show listener, and Done on the
        // confirmation field call checkNewPin_Simple; on success the dialog closes and code 0 is
        // reported. Cancel, Exit and back all report the nonzero failure code.
        final GenericErrorException errorException = new GenericErrorException(0);

        // show alert to request user PIN
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setPositiveButton(R.string.settings_ok_btn, null);
        builder.setNegativeButton(_displayExitInsteadOfCancel ? R.string.alert_dialog_exit : R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        errorException.setErrorCode(-2080374272);
                        _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                    }
                });

        builder.setTitle(MobileAuthContext.GetMobileAuthContext().GetUserName());
        View view = LayoutInflater.from(_activity).inflate(R.layout.layout_create_pin, (ViewGroup) _activity.findViewById(R.id.llCreatePin));
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        // Cancelling reports failure here, unlike askPin_Simple, whose back-cancel reports
        // nothing.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                errorException.setErrorCode(-2080374272);
                _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
            }
        });

        final EditText etAskPin = (EditText) view.findViewById(R.id.etAskPin);
        etAskPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        final EditText etConfirmPin = (EditText) view.findViewById(R.id.etConfirmPin);
        etConfirmPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if ( checkNewPin_Simple(_maContext, _activity, etAskPin, etConfirmPin) == true ) {
                        alertDialog.dismiss();
                        errorException.setErrorCode(0);
                        _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                    }
                }
                return false;
            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog)
            {
                Button okBtn = alertDialog.getButton(AlertDialog.BUTTON1);

                okBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        if ( checkNewPin_Simple(_maContext, _activity, etAskPin, etConfirmPin) == true ) {
                            alertDialog.dismiss();
                            errorException.setErrorCode(0);
                            _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Same validation order as askPinOkBtn: empty entry, length 4 to 12, empty confirmation,
     * mismatch. Example: "12345" typed twice stores the digest, starts the PIN grace, clears both
     * errors and returns true. The bad PIN count is left as it was.
     */
    private static boolean checkNewPin_Simple(final MobileAuthContext _maContext, final Activity _activity, final EditText _etAskPin, final EditText _etConfirmPin) {
        boolean retVal = false;

        String pinOne = _etAskPin.getText().toString().trim();
        String pinTwo = _etConfirmPin.getText().toString().trim();
        int isValidPin;
        if (pinOne != null && !pinOne.equals("")) {
            isValidPin = isValidPin(pinOne);
            if (isValidPin == ProtectionChecker.PIN_OK) {
                if (pinTwo != null && !pinTwo.equals("")) {
                    if (pinOne.equals(pinTwo)) {
                        try {
                            _maContext.setNewPin(CryptoManager.getSHA256FromString(_etAskPin.getText().toString()));
                            _maContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis());

                            _etAskPin.setError(null);
                            _etConfirmPin.setError(null);

                            retVal = true;
                        } catch (IOException e)
                        {
                            _etAskPin.setError(_activity.getString(R.string.error_io));
                            retVal = false;
                        } catch (CryptoException e)
                        {
                            _etAskPin.setError(_activity.getString(R.string.error_internal));
                            retVal = false;
                        } catch (NoSuchAlgorithmException e)
                        {
                            _etAskPin.setError(_activity.getString(R.string.error_uncompatible_device));
                            retVal = false;
                        }
                    } else {
                        _etAskPin.setError(null);
                        _etConfirmPin.setError(_activity.getString(R.string.error_pin_donotmatch));
                        retVal = false;
                    }
                } else {
                    _etAskPin.setError(null);
                    _etConfirmPin.setError(_activity.getString(R.string.error_pin_confirm));

                    retVal = false;
                }
            } else {
                _etConfirmPin.setError(null);

                switch (isValidPin) {
                case ProtectionChecker.PIN_TOO_SHORT:
                    _etAskPin.setError(_activity.getString(R.string.error_pin_length));
                    break;
                case ProtectionChecker.PIN_TOO_LONG:
                    _etAskPin.setError(_activity.getString(R.string.error_pin_length));
                    break;
                default:
                    break;
                }

                retVal = false;
            }
        } else {
            _etAskPin.setError(_activity.getString(R.string.error_pin_enter));
            _etConfirmPin.setError(null);

            retVal = false;
        }

        return retVal;
    }

    // ----------------------------------------
    // Fingerprint Management
    // ----------------------------------------
    public boolean isFingerprintSupported()
    {
        // Returns the flag fixed at construction.
        if(mIsFeatureEnabled == false) {
            CommonTools.Log(Log.INFO, "Fingerprint Service is supported in the device.");
        }
        return mIsFeatureEnabled;
    }

    /**
     * False when the feature is off or the SDK throws UnsupportedOperationException. Otherwise it
     * asks the SDK on every call whether a finger is registered, so a finger added after start-up
     * is seen at the next check.
     */
    public boolean isFingerprintEnrolled()
    {
        boolean bRet = false;
        if(mIsFeatureEnabled == false) {
            CommonTools.Log(Log.INFO, "Fingerprint Service is supported in the device.");
        }
        else {
            try
            {
                bRet = mSpassFingerprint.hasRegisteredFinger();
            } catch (UnsupportedOperationException uoe)
            {
                CommonTools.Log(Log.INFO, uoe.getMessage());
            }

            if (bRet == false) {
                CommonTools.Log(Log.INFO, "No Finger registered !");
            }
            else {
                CommonTools.Log(Log.INFO, "finger registered !");
            }
        }

        return bRet;
    }
    
    /**
     * Returns mMyIdFeatureEnabled, which the constructor sets to true.
     */
    public boolean isMyIDEnrolled()
    {
        if (mMyIdFeatureEnabled == false) {
            CommonTools.Log(Log.INFO, "MyID Service is supported in the device.");
        }
        return mMyIdFeatureEnabled;
    }  
    
    /**
     * Prompts for a fingerprint with the SDK's own dialog. Failures found before the dialog
     * (feature off, no registered finger, or an exception from startIdentifyWithDialog) report the
     * nonzero code at once on the calling thread; otherwise onFinished reports later. A success,
     * status 0 or 100 by the comments below, stores the time that starts the 15 s fingerprint
     * grace and reports code 0.
     */
    private static void askFingerprint_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif, boolean _alreadyAsked,
            final IProtectedActionRetry _protectedActionToRetry)
    {
        CommonTools.Log(Log.INFO, "--> ProtectionChecker.askFingerprint_Simple");
        final GenericErrorException errorException = new GenericErrorException(0);

        // Reads the feature flag of the singleton's checker, not of a particular instance.
        if (!_maContext.getProtectionChecker().mIsFeatureEnabled) {
            CommonTools.Log(Log.ERROR, "Fingerprint Service is not supported in the device.");
            errorException.setErrorCode(-2080374272);
            _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
        }
        else {
            final Spass spass = _maContext.getProtectionChecker().mSpass;
            final SpassFingerprint spassFingerprint = _maContext.getProtectionChecker().mSpassFingerprint;

            CommonTools.Log(Log.INFO, "Fingerprint Service is supported in the device.");
            CommonTools.Log(Log.INFO, "SDK version : " + spass.getVersionName());

            SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener() {
                @Override
                public void onFinished(int eventStatus) {
                    CommonTools.Log(Log.INFO, "identify finished : reason=" + getEventStatusName(eventStatus));

                    int FingerprintIndex = 0;

                    try {
                        // The index is only logged; an exception here leaves it at 0 and does not
                        // affect the result.
                        FingerprintIndex = spassFingerprint.getIdentifiedFingerprintIndex();
                    } catch (UnsupportedOperationException uoe) {
                        CommonTools.Log(Log.INFO, uoe.getMessage());
                    } catch (IllegalStateException ise) {
                        CommonTools.Log(Log.INFO, ise.getMessage());
                    }

                    boolean bAuthOK = false;

                    if (eventStatus == 0) { // fingerprint identified
                        CommonTools.Log(Log.INFO, "onFinished() : Identify authentification Success with FingerprintIndex : " + FingerprintIndex);
                        bAuthOK = true;
                    }
                    else if (eventStatus == 100) { // backup password accepted
                        CommonTools.Log(Log.INFO, "onFinished() : Password authentification Success");
                        bAuthOK = true;
                    }
                    else {
                        CommonTools.Log(Log.INFO, "onFinished() : Authentification Fail for identify");
                    }

                    if(bAuthOK) {
                        _maContext.getSettingsSaved().setLastGoodBio( System.currentTimeMillis() );
                    }
                    // The same exception object carries either 0 or the failure code to the
                    // notifier.
                    errorException.setErrorCode(bAuthOK ? 0 : -2080374272);
                    _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
                }

                @Override
                public void onReady() {
                    CommonTools.Log(Log.INFO, "identify state is ready");
                }

                @Override
                public void onStarted() {
                    CommonTools.Log(Log.INFO, "User touched fingerprint sensor!");
                }
            };

            boolean hasRegisteredFinger = false;
            try {
                hasRegisteredFinger = spassFingerprint.hasRegisteredFinger();
            } catch (UnsupportedOperationException e) {
                CommonTools.Log(Log.INFO, "Fingerprint Service is not supported in the device");
            }

            if (!hasRegisteredFinger) {
                CommonTools.Log(Log.INFO, "No finger registered !");
                errorException.setErrorCode(-2080374272);
                _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
            }
            else {
                CommonTools.Log(Log.INFO, "Finger registered !");

                // startIdentifyWithDialog start authentication process with
                // Finger print Service dialog box provided by SDK.
                try {
                    // The early return is the only path that leaves the outcome to the listener;
                    // every exception caught below falls through to the failure report.
                    spassFingerprint.startIdentifyWithDialog(_activity, listener, true);
                    CommonTools.Log(Log.INFO, "Please identify finger to verify you");
                    // Function completed successfully, return.
                    return;
                } catch (SpassInvalidStateException ise) {
                    if (ise.getType() == 1) {
                        CommonTools.Log(Log.INFO, "Exception: " + ise.getMessage());
                    }
                } catch (IllegalStateException e) {
                    CommonTools.Log(Log.INFO, "Exception: " + e);
                } catch (UnsupportedOperationException e) {
                    CommonTools.Log(Log.INFO, "Fingerprint Service is not supported in the device");
                }
                // We booked a fail somewhere
                errorException.setErrorCode(-2080374272);
                _protectNotif.protectionResultNotification(errorException, _protectedActionToRetry);
            }
        }
    }

    /**
     * Log label for an identify status; any value not listed maps to the failed label, so 0 and
     * 100 are the only success labels.
     */
    private static String getEventStatusName(int eventStatus)
    {
        String status = "";

        switch (eventStatus) {
        case 0:
            status = "STATUS_AUTHENTIFICATION_SUCCESS";
            break;

        case 100:
            status = "STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS";
            break;

        case 4:
            status = "STATUS_TIMEOUT";
            break;

        case 7:
            status = "STATUS_SENSOR_ERROR";
            break;

        case 8:
            status = "STATUS_USER_CANCELLED";
            break;

        case 12:
            status = "STATUS_QUALITY_FAILED";
            break;

        case 13:
            status = "STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE";
            break;

        default:
            status = "STATUS_AUTHENTIFICATION_FAILED";
            break;
        }

        return status;
    }
    
    // ----------------------------------------
    // OtCard Management
    // ----------------------------------------
    public void setOtCardKey(CommonSymetricKey _otCardKey) {
        // A non-null key enables the OtCard grace shortcut; null disables it.
        mOtCardKey = _otCardKey;
    }

    public CommonSymetricKey getOtCardKey() {
        return mOtCardKey;
    }
    
    // ----------------------------------------
    // MyID Management
    // ----------------------------------------
    public void setMyIDCardKey(CommonSymetricKey _myIDCardKey) {
        // A non-null key enables the MyID card grace shortcut; null disables it.
        mMyIDCardKey = _myIDCardKey;
    }

    public CommonSymetricKey getMyIDCardKey() {
        return mMyIDCardKey;
    }
    
    /**
     * Starts OtCardActivity and wraps _protectNotif so that code 0 first records the OtCard
     * success time, starting the 5-minute grace, before the code and return value are forwarded;
     * failure handling is forwarded as is. The wrapper is stored in mNotifiers under the current
     * user id, replacing any earlier one for that user.
     */
    private static void askOtCard_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif, boolean _alreadyAsked,
            final IProtectedActionRetry _protectedActionToRetry, boolean _CreateCardData)
    {
        IProtectionCheckerNotification protectNotifOver = new IProtectionCheckerNotification() {
            @Override
            public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry) {

                switch (_errorException.mErrorCode) {
                case 0:
                    _maContext.getSettingsSaved().setLastGoodOtCard(System.currentTimeMillis());
                    break;
                default:
                    break; // No need to reset grace delay
                }
                return _protectNotif.protectionResultNotification(_errorException, _protectedActionToRetry);
            }

            @Override
            public void manageActionInFailure(
                    IProtectedActionRetry _protectedActionToRetry) {
                _protectNotif.manageActionInFailure(_protectedActionToRetry);
            }
        };
            
            mNotifiers.put(_maContext.GetUserID(), protectNotifOver);

            // OTCard Activity: operation according _CreateCardData Input
            int operation = 6;   
            
            // Operation 5 when card data must be created first, 6 otherwise; only these two values
            // are passed under OTCARD_OP_TYPE.
            if ( _CreateCardData ) { // Needs to generate Card Data First
                operation = 5;
            }
            
            Intent intent = new Intent(_activity, OtCardActivity.class);

            intent.putExtra("OTCARD_OP_TYPE", operation);

            try {
                // If the activity cannot be found, a toast is shown and no notification is sent,
                // while the wrapper stays registered in mNotifiers.
                _activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(_activity.getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
                toast.show();
            }        
        }
    
    /**
     * The notifier is called on a newly started thread, which may run after this method has
     * returned, so the caller's handler must not assume the UI thread. The code passed is fixed
     * and nonzero, so every caller takes its failure branch.
     */
    private static void askMyIDAuth_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif, boolean _alreadyAsked,
            final IProtectedActionRetry _protectedActionToRetry)
    {
        // MyID authentication is not available: always report an error
        new Thread(new Runnable() {
                @Override
                public void run() {
                    _protectNotif.protectionResultNotification(new GenericErrorException(-2130640888), _protectedActionToRetry);
                }
        }).start();  
    }
    
    /**
     * Same as askMyIDAuth_Simple: a fixed nonzero code reported from a new thread; the card
     * creation flag is not read.
     */
    private static void askMyIDCard_Simple(final MobileAuthContext _maContext, final Activity _activity, final IProtectionCheckerNotification _protectNotif, boolean _alreadyAsked,
            final IProtectedActionRetry _protectedActionToRetry, boolean _CreateCardData)
    {
        // MyID card is not available: always report an error
        new Thread(new Runnable() {
                @Override
                public void run() {
                    _protectNotif.protectionResultNotification(new GenericErrorException(-2130640888), _protectedActionToRetry);
                }
        }).start();  
    }  
    
}
