/*
 * Screen that shows a note's title and content in two edit fields and lets the user save, delete
 * or leave it. Save copies the field texts into noteTitle and noteContent and asks the notes list,
 * through its static instance, to redraw. Delete, and leaving with unsaved edits, each ask for
 * confirmation in a dialog before finishing. The action bar shows the app name, the single user's
 * name or a user drop-down, depending on how many users are enrolled, and picking an entry
 * switches the current user in the shared context.
 */
package com.elrilix.mobile.mobileauth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class NoteDetailActivity extends ActionBarActivity implements INavigationListener {
	/**
	 * Set in onCreate; the static deleteNote and the dialog handlers reach this screen through it.
	 */
	static public NoteDetailActivity s_note_detail_activity;
	private EditText etNotesDetailTitle;
	private EditText etNoteDetailContent;
	private ImageButton ibNoteDetailSave;
	private ImageButton ibNoteDetailDelete;
	private static String noteId;
	/**
	 * Last saved title and content: initNoteDetails fills the fields from them, and onBackPressed
	 * compares the fields against them to detect unsaved edits.
	 */
	private String noteTitle;
	private String noteContent;
	private boolean isNew;
	private static MobileAuthContext maContext = null;
	/**
	 * Starts as an empty string, so if GetUserID also returns an empty string on the first
	 * refresh, the values match and the title is left untouched.
	 */
	private String mUserID = "";		//currently selected user
	/**
	 * Null unless more than one user is enrolled; onItemSelected ignores selections while it is
	 * null.
	 */
	private UserListAdapter mUserListAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_detail);
		s_note_detail_activity = this;
		
		initNoteDetails();
		initButtons();
		
		refreshNavigationList();
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
	}
	
	private void initNoteDetails() {
		etNotesDetailTitle = (EditText)findViewById(R.id.etNotesDetailTitle);
		etNotesDetailTitle.setText(noteTitle);
		
		etNoteDetailContent = (EditText)findViewById(R.id.etNoteDetailContent);
		etNoteDetailContent.setText(noteContent);
	}
	
	private void initButtons() {
		ibNoteDetailSave = (ImageButton) findViewById(R.id.ibNoteDetailSave);
		ibNoteDetailSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only these in-memory fields receive the texts, after which onBackPressed sees no
				// difference and finishes without asking.
				noteTitle = etNotesDetailTitle.getText().toString();
				noteContent = etNoteDetailContent.getText().toString();
				
				Toast.makeText(s_note_detail_activity, "Note saved", Toast.LENGTH_SHORT).show();
				NotesListActivity.s_notes_activity.refreshDisplay();
			}
			
		});
		
		ibNoteDetailDelete = (ImageButton) findViewById(R.id.ibNoteDetailDelete);
		ibNoteDetailDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteNote();
			}	
		});
	}
	
	/**
	 * Static, so it relies on s_note_detail_activity having been set by onCreate. Confirming shows
	 * a toast, refreshes the notes list and finishes this screen; cancelling shows a toast on the
	 * notes list activity's context.
	 */
	public static void deleteNote() {
		AlertDialog.Builder alert = new AlertDialog.Builder(s_note_detail_activity);
        alert.setTitle("Confirmation");
        alert.setMessage("Are you sure you want to delete this note?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Toast.makeText(s_note_detail_activity, "Note deleted", Toast.LENGTH_SHORT).show();
				NotesListActivity.s_notes_activity.refreshDisplay();
				
				s_note_detail_activity.finish();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Toast.makeText(NotesListActivity.s_notes_activity, "Operation cancelled", Toast.LENGTH_SHORT).show();
            }
        });
        alert.show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Every menu item, including the up button, is handled as back and reported as consumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}
	
	public void onBackPressed() {
		// With no saved title or content (null or empty), the screen closes without a dialog; for
		// example a new note with typed text that was never saved closes at once.
		if (noteContent == null || noteContent.equals("") || noteTitle == null || noteTitle.equals("")) {
			NoteDetailActivity.s_note_detail_activity.finish();
		} else if (!noteTitle.equals(etNotesDetailTitle.getText().toString()) ||
				!noteContent.equals(etNoteDetailContent.getText().toString())) {
			// Reached when saved values exist but a field differs from them, for example saved
			// title "A" while the field reads "AB".
			AlertDialog.Builder alert = new AlertDialog.Builder(s_note_detail_activity);
	        alert.setTitle("Confirmation");
	        alert.setMessage("Are you sure you want to go back without saving this note?");
	        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					NoteDetailActivity.s_note_detail_activity.finish();
	            }
	        });

	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Toast.makeText(NotesListActivity.s_notes_activity, "Operation cancelled", Toast.LENGTH_SHORT).show();
	            }
	        });
	        alert.show();
		} else {
			// Both fields match the saved values, so nothing would be lost by closing.
			s_note_detail_activity.finish();
		}
	}
	
	/**
	 * Refresh action bar list when we need it
	 */
	public void refreshNavigationList() {
		// Refreshes the static context that onItemSelected later uses to switch users.
		maContext = MobileAuthContext.GetMobileAuthContext();
		
		String userID = maContext.GetUserID();
		
		// Rebuilds the action bar only when the current user ID differs from the one last shown,
		// so repeated calls for the same user change nothing.
		if ((mUserID == null) || (!mUserID.equals(userID))) {
			mUserID = userID;
			
			// An empty ID means no user is enrolled yet.
			if (mUserID.length() == 0) {
				//no user enrolled yet
				//we remove the list and set the activity title to the app name
				mActionBarHelper.setNavigationList(null, null);
				mUserListAdapter = null;
				setTitle(R.string.app_name);
			} else if (maContext.getStorage().getEnrolledUsersCount() == 1) {
				//if enrolled, but only one user
				//we remove the list and set the activity title to the user name
				mActionBarHelper.setNavigationList(null, null);
				mUserListAdapter = null;
				setTitle(maContext.GetUserName());
			} else {
				//we have multiple users registered
				//we clear the title because the user list is shown instead
				setTitle("");
				mUserListAdapter = new UserListAdapter(getApplicationContext());
				mActionBarHelper.setNavigationList(mUserListAdapter, this);
				// Preselects the current user's entry so the drop-down matches mUserID.
				mActionBarHelper.setSelectedNavigationItem(mUserListAdapter.getItemPosition(mUserID));
			}
		}
	}

	@Override
	public void onItemSelected(int _position) {
		if (mUserListAdapter != null) {
			StoredUser user = mUserListAdapter.getItem(_position);
			if (user != null) {
				// mUserID changes only when the switch succeeds, so after a failed switch the next
				// refresh still compares against the previous user.
				if (maContext.SwitchUserID(user.mUserID))
					mUserID = user.mUserID;
			}
		}
	}

}
