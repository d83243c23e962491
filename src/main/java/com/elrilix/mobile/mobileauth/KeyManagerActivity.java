/*
 * Screen that lists the current user's keys through a KeyListAdapter and lets the user remove the
 * whole enrolled user from the options menu. onCreate stores this instance in a static field and
 * finishes at once if the adapter cannot be built. Removing the user sets the result code
 * RESULT_USER_HASBEENREMOVED, refreshes the applications list activity through its static
 * instance, then starts that activity. Leaving by the back or up button first calls
 * setShowingActivity(1) on the shared context.
 */
package com.elrilix.mobile.mobileauth;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

public class KeyManagerActivity extends ActionBarActivity{
	/**
	 * Set in onCreate; the user-removal confirmation uses it as the Context for the Intent back to
	 * the applications list.
	 */
	static private KeyManagerActivity s_key_manager_activity = null;

	/**
	 * Result codes for setResult; within this class only RESULT_USER_HASBEENREMOVED is set.
	 */
	public static final int RESULT_KEY_HASBEENREMOVED = 2;
	public static final int RESULT_USER_HASBEENREMOVED = 3;

	private MobileAuthContext mMobileAuthContext = null;
	private ListView mListView = null;
	private KeyListAdapter mAdapter = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		s_key_manager_activity = this;
		mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
		setContentView(R.layout.manager);

		// Any of these four construction failures closes the screen before the list view or action
		// bar is touched, so the lines below never run with a null adapter.
		try {
			mAdapter = new KeyListAdapter(this, this);
		} catch (InternalErrorException | UnreadableDeviceDataException | 
				 DeviceUncompatibilityException | UnsecureDeviceException e) {
			finish();
			return;
		}

		mListView = (ListView) findViewById(R.id.keylist);
		mListView.setAdapter(mAdapter);

		mActionBarHelper.setSubtitle(mMobileAuthContext.GetUserName());
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manager, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button is treated as back, so it also goes through onBackPressed and its
			// setShowingActivity step.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_user_remove: {
				String userName = mMobileAuthContext.GetUserName();

				AlertDialog.Builder dlgWarning = new AlertDialog.Builder(this);
				// The msg_delete_user string is a format pattern that receives the current user
				// name.
				String msgWarning = String.format(getResources().getString(R.string.msg_delete_user), userName);
				dlgWarning.setMessage(msgWarning).setCancelable(true).
					setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The user is removed before the refresh calls below, so they read the
							// state without this user.
							mMobileAuthContext.removeEnrolledUser();
							KeyManagerActivity.this.setResult(RESULT_USER_HASBEENREMOVED);

							// Goes through the applications list's static instance, which must be
							// set when the dialog is confirmed.
							ApplicationsListActivity.s_app_list_activity.refreshNavigationList();
							ApplicationsListActivity.s_app_list_activity.refreshDisplay(false);
							
							// go back to the applications list once the user has been removed
							Intent intent = new Intent(s_key_manager_activity, ApplicationsListActivity.class);
							try {
								startActivity(intent);
							} catch (android.content.ActivityNotFoundException ex) {
								// If the applications list cannot be started, a short toast is
								// shown instead.
								Toast toast = Toast.makeText(getApplicationContext(), "ActivityNotFoundException", Toast.LENGTH_SHORT);
								toast.show();
							}
						  }
					}).setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							 dialog.dismiss();
						}
					});

				AlertDialog alert = dlgWarning.create();
				alert.show();
			} break;
		}

		// Both handled items still fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Tells the shared context which screen is showing, with value 1, before the default back
		// handling closes this one.
		MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
		super.onBackPressed();
	}
}
