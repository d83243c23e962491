/*
 * Screen that lists the enrolled user's stored computers through APListAdapter and lets the user
 * remove the enrollment. onCreate builds the adapter, closing the screen if storage cannot be
 * read, and links it to the list view in the order the adapter needs. Protection checks start on
 * resume and when the adapter reports a failed action. mWaitingForProtectionResult, guarded by
 * mSyncProtectionlaunch, keeps only one check pending at a time. protectionResultNotification
 * clears that flag, then either retries the failed action or closes the screen.
 */
package com.elrilix.mobile.mobileauth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

public class APManagerActivity extends ActionBarActivity implements IProtectionCheckerNotification {
    /**
     * Result set when the enrolled user is removed.
     */
    public static final int    RESULT_NONE = 1;

    private MobileAuthContext mMobileAuthContext = null;
    private ListView mListView = null;
    private APListAdapter mAdapter = null;
    /**
     * Lock object for mWaitingForProtectionResult.
     */
    private final String mSyncProtectionlaunch = "";
    /**
     * True while a protection check started here has not yet reported back; it blocks starting a
     * second check.
     */
    private boolean        mWaitingForProtectionResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonTools.Log(Log.INFO, "--> APManagerActivity.onCreate");
        super.onCreate(savedInstanceState);
        
        mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
        MobileAuthContext.GetMobileAuthContext().setShowingActivity(3);

        setContentView(R.layout.apmanager);
        
        // Building the adapter reads the stored APs; any failure ends the activity before the list
        // is set up.
        try {
        	mAdapter = new APListAdapter(this, this);
		} catch (InternalErrorException | UnreadableDeviceDataException | DeviceUncompatibilityException | UnsecureDeviceException e) {
			// Nothing to do...
			finish();
			return;
		}

        mListView = (ListView) findViewById(R.id.aplist);
        // setListView comes before setAdapter, because binding rows locks on the list view.
        mAdapter.setListView(mListView);
        mListView.setAdapter(mAdapter);
        

        mActionBarHelper.setSubtitle(mMobileAuthContext.GetUserName());
        mActionBarHelper.setDisplayHomeAsUpEnabled(true);
        
        CommonTools.Log(Log.INFO, "<-- APManagerActivity.onCreate");
    }

    @Override
    protected void onStart(){
        CommonTools.Log(Log.INFO, "--> APManagerActivity.onStart");
        super.onStart();
        CommonTools.Log(Log.INFO, "<-- APManagerActivity.onStart");
    }

    @Override
    protected void onStop(){
        CommonTools.Log(Log.INFO, "--> APManagerActivity.onStop");
        super.onStop();
        // Stops the status connections that each row bind added to the pool.
        mMobileAuthContext.getAPConnectionPool().stopAllStatusConnections(0, "");
        CommonTools.Log(Log.INFO, "<-- APManagerActivity.onStop");
    }

    @Override
    protected void onPause() {
        CommonTools.Log(Log.INFO, "--> APManagerActivity.onPause");
        super.onPause();

        // Paired with onStart in onResume, so the checker runs only while this screen is in the
        // foreground.
        mMobileAuthContext.getProtectionChecker().onStop();
        
        CommonTools.Log(Log.INFO, "<-- APManagerActivity.onPause");
    }
    
    @Override
    public void onResume() {
        CommonTools.Log(Log.INFO, "--> APManagerActivity.onResume");
        super.onResume();

        mMobileAuthContext.getProtectionChecker().onStart(this);

        synchronized (mSyncProtectionlaunch) {
            // The check started here passes no retry action, so a failed result closes the screen.
            if (!mWaitingForProtectionResult)
            mWaitingForProtectionResult = ProtectionChecker.checkProtection_Simple(mMobileAuthContext, this, this, 2, false, true, null);
        }
        CommonTools.Log(Log.INFO, "<-- APManagerActivity.onResume");
    }

    //
    // Override
    //
    @Override
    public boolean protectionResultNotification(final GenericErrorException _errorException, final IProtectedActionRetry _protectedActionToRetry) {
        synchronized (mSyncProtectionlaunch) {
            mWaitingForProtectionResult = false;
            // With error code 0, the pending action is retried if there is one. With any other
            // code, the screen closes only when there was no action to retry, such as after the
            // check from onResume.
            switch (_errorException.getErrorCode()) {
            case 0:
                if (_protectedActionToRetry != null)
                    _protectedActionToRetry.retry();
                break;
            default:
                if (_protectedActionToRetry == null)
                    finish();
                break;
            }
        }
        return (false);
    }

    @Override
   public void manageActionInFailure(final IProtectedActionRetry _protectedActionToRetry) {
        synchronized (mSyncProtectionlaunch) {
            if (!mWaitingForProtectionResult) {
                // Reached from the adapter's status callback, so the check is moved to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        InternalManageActionInFailure(_protectedActionToRetry);
                    }
                });
            }
        }
   }

    public void InternalManageActionInFailure(final IProtectedActionRetry _protectedActionToRetry) {
        synchronized (mSyncProtectionlaunch) {
            // Tested again because the flag may have changed between posting and running.
            if (!mWaitingForProtectionResult) {
                mWaitingForProtectionResult = ProtectionChecker.checkProtection_Simple(mMobileAuthContext, this, this, 2, false, false, _protectedActionToRetry);
            }
        }
    }
    
    //
    // Menu manager
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Goes through onBackPressed, so the showing-activity value is reset the same way
            	// as with the back key.
            	onBackPressed();
                break;
            case R.id.menu_user_remove: {
                    String userName = mMobileAuthContext.GetUserName();
                    AlertDialog.Builder    dlgWarning    = new AlertDialog.Builder(this);
                    String msgWarning = String.format(getResources().getString(R.string.msg_delete_user), userName);
                    dlgWarning.setMessage(msgWarning)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// On confirmation, the enrolled user is removed and the screen closes
                        	// with RESULT_NONE.
                        	mMobileAuthContext.removeEnrolledUser();
                        	setResult(RESULT_NONE);
        	                finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = dlgWarning.create();
                    alert.show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
    	MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
        super.onBackPressed();
    }

}
