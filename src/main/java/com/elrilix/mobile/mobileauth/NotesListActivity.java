/*
 * Shows the signed-in user's personal notes as a list and lets the user add, view, edit and delete
 * them, with each note encrypted and saved to local storage. When note synchronization is on, a
 * refresh button starts a chain driven by the static handler: pending local changes are sent
 * first, then the note list is fetched, then the list is redrawn. Writes and deletes made from the
 * dialogs are also pushed on background work as they happen. The list is only built after the
 * protection check passes, or after the user confirms the device credential when phone protection
 * is required. The lifecycle methods and the protection callbacks share a lock and a waiting flag
 * so that only one check is started at a time.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Implements the protection-checker callbacks: the checker reports the result of a check through
 * protectionResultNotification and asks for a new check through manageActionInFailure.
 */
public class NotesListActivity extends ActionBarActivity implements IProtectionCheckerNotification
{

	private MobileAuthContext maContext = MobileAuthContext.GetMobileAuthContext();
	/**
	 * Scratch fields that initList overwrites for each row it builds; they hold the title and
	 * content of the last row processed.
	 */
	private String title="";
	private String content="";

	/**
	 * Set only when the device credential confirmation returns RESULT_OK, and cleared in onStop,
	 * so the prompt comes back each time the activity is stopped and started again.
	 */
	private boolean isPhoneAuthenticated = false;
	
	/**
	 * Request code for the confirm-device-credential screen; onActivityResult matches on it.
	 */
	private static final int CREDENTIALS_RESULT_NOTES_SECUREPHONE = 129;

	/**
	 * Message codes for the sync chain: START_STEP_ONE starts sending local changes,
	 * STEP_ONE_COMPLETE starts fetching the list, and STEP_TWO_COMPLETE redraws the list.
	 */
	public static final int START_STEP_ONE = -1;
	public static final int STEP_ONE_COMPLETE = 0;
	public static final int STEP_TWO_COMPLETE = 1;

	/**
	 * Limits read from the saved settings in initList. They stay 0 until initList has run, so the
	 * add-note check sees a maximum of 0 and the length filters would allow no text.
	 */
	private long mNotesMax 								= 0;
	private long mNotesTitleMax							= 0;
	private long mNotesContentMax						= 0;
	private EditText etTitle;
	private EditText etContent;
	/**
	 * The add or edit dialog that is currently shown; saveAction dismisses it before it saves.
	 */
	private AlertDialog mNoteDetail; 

	/**
	 * Static copy of the notes-synchronized setting, read in onCreate. It decides whether the
	 * update menu item is visible and whether saves and deletes are pushed to the server.
	 */
	private static boolean mSynchronizeNotes = false;

	/**
	 * Set in onCreate; the static tasks, the handler and the dialogs reach the current activity
	 * through this reference.
	 */
	public static NotesListActivity s_notes_activity = null;
	
	// For actionbar refresh
	private Menu menu;

	/**
	 * Background thread that pushes one saved note to the server. A new thread is created on each
	 * save.
	 */
	private Thread threadSave;

	private Thread  mMainThread;

	

	/**
	 * Runs only the fetch step of the chain, skipping the send step. STEP_TWO_COMPLETE then
	 * redraws the list; this method never turns the icon back on itself.
	 */
	public void startSyncThread()
	{	
		setImageResource(false);

		new GetNoteListTask().execute();
	}

	/**
	 * Second step of the sync chain. It asks SettingsActivity to run configuration action 4 with
	 * no note, then hands control back to the handler.
	 */
	private static class GetNoteListTask extends AsyncTask<String, Void, Void>
	{   
		public GetNoteListTask()
		{
		}     

		@Override           
		protected Void doInBackground(String... params)
		{
			CommonTools.Log(3, "Sync thread > GetNoteList > Start");

			SettingsActivity.updateConfigurationAction(NotesListActivity.s_notes_activity, 
					4, 
					"",  
					null, 
					false);

			// Posting STEP_TWO_COMPLETE makes the handler call refreshDisplay, so the list is
			// redrawn even if the fetch did not succeed.
			Message msg = Message.obtain();            
			msg.what = STEP_TWO_COMPLETE;
			handler.sendMessage(msg);

			return null;
		}
	}

	/**
	 * Sends the deletion of one note that deleteNote has already marked and saved locally. No
	 * result reaches the UI; the outcome is only logged.
	 */
	private class DeleteNoteTask extends AsyncTask<String, Void, Void>
	{   
		private Exception mException;
		private String mNoteId;

		public DeleteNoteTask(String noteId)
		{
			mNoteId = noteId;
		}     

		@Override           
		protected Void doInBackground(String... params)
		{
			try
			{
				CommonTools.Log(3, "Sync thread > Delete Note > Start");

				XmlNoteConfiguration note = 
							MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(mNoteId);									
				// Action 6 is the same code sendNoteUpdates uses for notes marked for deletion.
				// The final argument is true here, as it is in the other note calls.
				SettingsActivity.updateConfigurationAction(NotesListActivity.s_notes_activity, 
						6, 
						"", 
						note, 
						true);

				// mSyncDone is a static flag that updateConfigurationAction leaves behind; it is
				// read right after the call to learn whether that call succeeded.
				if (SettingsActivity.mSyncDone)
				{
					CommonTools.Log(3, "Note deleted > " + mNoteId);
				}
				else
				{	
					CommonTools.Log(6, "Sync thread > Delete Note > fail");
				}

				CommonTools.Log(3, "Sync thread > Delete Note > End");
			}
			catch (Exception e)
			{
				mException = e;
			}

			return null;
		}
	}

	static class SetNotesTask extends AsyncTask<String, Void, Void>
	{   
		public SetNotesTask()
		{
		}     

		/**
		 * Send to the server the notes that are not synchronized yet
		 */
		static void sendNoteUpdates(Activity ctx)
		{
			MobileAuthContext mac = MobileAuthContext.GetMobileAuthContext();
			// Does nothing when there is no context or synchronization is turned off, so callers
			// can invoke it unconditionally.
			if (mac != null && mac.getSettingsSaved().isNotesSynchronized())
			{
				CommonTools.Log(3, "Sync thread > Send Notes > Start");


				boolean _syncDone = true;
				Set<String> temp = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteIdsList();
				List<String> notesRequests = new ArrayList<String>();
				// The saved id set is copied into a new list before iterating, so the loop walks a
				// snapshot and not the live set.
				notesRequests.addAll(temp);

				if (notesRequests != null)
				{
					Iterator<String> it = notesRequests.iterator();
					// The loop stops after the first send that does not succeed. For example, with
					// ids A, B and C where B fails, C is left unsynchronized for a later run.
					while (it.hasNext() && _syncDone )
					{
						String _noteId = it.next();

						//a voir si l'on lock pour recuperer la note et le flag synchronise
						XmlNoteConfiguration note = 
								MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(_noteId);
						// Notes already marked synchronized are skipped. Unsynchronized notes go
						// out with action 5 to be stored, or with action 6 when they are marked
						// for deletion.
						if (!note.isSynchronized()){
							if (!note.isToDelete()){
								CommonTools.Log(3, "Note sent > " + note.getId());

								SettingsActivity.updateConfigurationAction(ctx, 
										5, 
										"",  
										note, 
										true);
								_syncDone = SettingsActivity.mSyncDone;
							}
							else{
								CommonTools.Log(3, "Note sent to be deleted > " + note.getId());
								SettingsActivity.updateConfigurationAction(ctx, 
										6, 
										"",  
										note, 
										true);
								_syncDone = SettingsActivity.mSyncDone;
							}
						}												
					}
					CommonTools.Log(3, "Sent notes finish _syncDone = " + _syncDone );
				}

				CommonTools.Log(3, "Sync thread > Send Notes > End");
			}			
		}

		@Override           
		public Void doInBackground(String... params)
		{
			// Runs on the task's background thread and takes s_notes_activity as the context for
			// the server calls.
			sendNoteUpdates(s_notes_activity);

			// chain to next step
			Message handlerMsg = Message.obtain();            
			// Chains to GetNoteListTask through the handler whether or not the sends succeeded.
			handlerMsg.what = STEP_ONE_COMPLETE;
			handler.sendMessage(handlerMsg);

			return null;
		}
	}

	/**
	 * Drives the sync chain. Each task posts the next message code when its work is done, so the
	 * steps run in order: SetNotesTask, then GetNoteListTask, then refreshDisplay.
	 */
	public static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			CommonTools.Log(6, "Handler msg = " + msg.what);
			switch (msg.what)
			{               
				case START_STEP_ONE:
					// do stuff asyn
					new SetNotesTask().execute();
					break;
				case STEP_ONE_COMPLETE:
					// chain to next step
					new GetNoteListTask().execute();
					break;
					// end the spinner, we have the end result
				case STEP_TWO_COMPLETE:
					CommonTools.Log(3, "Sync thread > GetNoteList > End");
					// Depends on s_notes_activity having been set by onCreate; the list is rebuilt
					// from the data the fetch stored.
					s_notes_activity.refreshDisplay();
					break;
			}
		}           
	};


	/**
	 * Monitor object shared by onResume, protectionResultNotification, manageActionInFailure and
	 * InternalManageActionInFailure. It guards mWaitingForProtectionResult and keeps the checks
	 * from starting twice at once.
	 */
	private final String mSyncProtectionlaunch = "";

	/**
	 * True while a protection check started here has not yet reported back;
	 * protectionResultNotification clears it.
	 */
	private boolean mWaitingForProtectionResult = false;




	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		CommonTools.Log(4,"--> NotesListActivity.onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notes_list);
		

		// Must be set before any task, handler message or dialog uses the static reference.
		s_notes_activity = this;

		mHandler = new Handler();

		// Records this screen as the one being shown; onBackPressed sets a different value before
		// leaving.
		maContext.setShowingActivity(2);
						
		
		// Below API 29, reflection clears the hidden permanent-menu-key flag on the
		// ViewConfiguration. hasPermanentMenuKey then reports false and the action bar shows its
		// overflow menu. If the field is missing, the exception is only printed.
		if (Build.VERSION.SDK_INT < 29)
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			try
			{
				Field menuKeyField =
						ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null)
				{
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
				
		mActionBarHelper.setSubtitle(MobileAuthContext.GetMobileAuthContext().GetUserName());
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
		
		// Read once per creation; a change to the setting made elsewhere takes effect when the
		// activity is created again.
		mSynchronizeNotes = maContext.getSettingsSaved().isNotesSynchronized();

		// Check protection to list personal notes
		if (!ProtectionChecker.userNeedToAuth(maContext, 1, false))
		{
			// The list is built here only when no authentication is needed. Otherwise it is built
			// later by protectionResultNotification on success, or by onActivityResult once the
			// device credential is confirmed.
			try
			{
				initList();
			}
			catch (GenericErrorException e)
			{
				e.printStackTrace();
			}
		}

		CommonTools.Log(4,"<-- NotesListActivity.onCreate");
	}

	@Override
	protected void onStart()
	{
		CommonTools.Log(4,"--> NotesListActivity.onStart");
		
		   super.onStart();
		
		CommonTools.Log(4,"<-- NotesListActivity.onStart");
	}

	@Override
	protected void onStop()
	{
		CommonTools.Log(4,"--> NotesListActivity.onStop");
        
		   super.onStop();

		   // Forces the device credential prompt again in the next onResume when phone protection
		   // is required.
		   isPhoneAuthenticated = false;
		
		CommonTools.Log(4,"<-- NotesListActivity.onStop");
	}

	
	
	@Override
	protected void onPause()
	{
		CommonTools.Log(4,"--> NotesListActivity.onPause");
		
		super.onPause();
		
		// Stops the protection checker while the screen is hidden; onResume starts it again with
		// this activity as the listener.
		maContext.getProtectionChecker().onStop();

		CommonTools.Log(4,"<-- NotesListActivity.onPause");
	}

	@Override
	protected void onResume()
	{
		CommonTools.Log(4,"--> NotesListActivity.onResume");
		
		super.onResume();

		maContext.getProtectionChecker().onStart(this);
		
		synchronized(mSyncProtectionlaunch) 
		{
			// Stays 0 when there is no context, so that case falls through to the ordinary check.
			int protectionType=0;
			if (MobileAuthContext.GetMobileAuthContext() != null)
			{
				protectionType = ProtectionChecker.getProtectionRequired(
						MobileAuthContext.GetMobileAuthContext(), 
						1);
			}

			// If the phone protection is required and not yet confirmed, ask for it;
			// otherwise run the protection check
			if (protectionType==1 && !isPhoneAuthenticated)
			{
				// Phone protection (type 1) is handled by this activity itself, with a credential
				// prompt or a warning dialog, and no check is started.
				checkPhoneProtection();	
			}			
			else if (!mWaitingForProtectionResult)
			{
				maContext.getProtectionChecker();
				// Starts a check only if none is pending. The return value records whether a
				// result is still to come in protectionResultNotification.
				mWaitingForProtectionResult = ProtectionChecker.checkProtection_Simple(
											maContext,
											this,
											this,
											1,
											false,
											false,
											null);
			}
		}
		CommonTools.Log(4,"<-- NotesListActivity.onResume");
	}


	@SuppressLint("SimpleDateFormat")
	private void initList() throws GenericErrorException
	{
		// Turns the update icon back on. startSyncThread, the sync button and the dialogs turn it
		// off before they get here.
		setImageResource(true);
		// Reloads the saved note list so that the rows below show the current stored state.
		MobileAuthContext.GetMobileAuthContext().reinitApplicationListSaved();

		mNotesMax 			= MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getNotesMax();
		mNotesTitleMax 		= MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getNotesTitleMax();
		mNotesContentMax 	= MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getNotesContentMax();

		// Starts from the raw id count, which includes notes marked for deletion; the loop takes
		// those back out.
		int _numNotes = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteIdsList().size();

		LinearLayout llNotesList = (LinearLayout) findViewById(R.id.llNotesList);
		// The whole list is rebuilt on every call, so repeated refreshes do not duplicate rows.
		llNotesList.removeAllViews();

		// get the listorderednoteslist
		LinkedList<List<Object>> notesIdList = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getTitleOrderedNotesList();

		// iterate on the orderednote list
		Iterator<List<Object>> notesIt = notesIdList.iterator();
		while(notesIt.hasNext()){
			List<Object> noteContents = notesIt.next();
			// Each entry holds title, content and id at positions 0, 1 and 2, in the title order
			// given by getTitleOrderedNotesList.
			this.title = (String)noteContents.get(0);
			this.content = (String)noteContents.get(1);
			final String noteId=(String)noteContents.get(2);

			XmlNoteConfiguration note = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteId);

			// if the note needs to be deleted, decrement the notes count
			if (note.isToDelete())
			{
				// A note marked for deletion gets no row and is not counted. For example, 6 ids
				// with 1 marked for deletion show as 5.
				_numNotes--;
			}
			else
			{
				View view = LayoutInflater.from(this).inflate(R.layout.note_list_item, null);

				TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				tvTitle.setText(title);

				DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(s_notes_activity);
				DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(s_notes_activity);
				Calendar calendar = Calendar.getInstance();
				// The stored last-modify value is in seconds, so it is multiplied by 1000 to get
				// the milliseconds that Calendar expects.
				calendar.setTimeInMillis(Long.valueOf(note.getLastModify()) * 1000);
				TextView tvLastModif = (TextView) view.findViewById(R.id.tvLastModif);
				tvLastModif.setText(dateFormatter.format(calendar.getTime()) + " " + timeFormatter.format(calendar.getTime()));

				LinearLayout llNoteRow = (LinearLayout) view.findViewById(R.id.llNoteRow);
				llNoteRow.setOnClickListener(new View.OnClickListener() {	// to display detail
					@Override
					public void onClick(View v)
					{
						// The icon is disabled while the dialog is opened and enabled again right
						// after, because showNoteDetail returns as soon as the dialog is shown.
						setImageResource(false);

						showNoteDetail(noteId);

						setImageResource(true);
					}
				});

				ImageButton ibDelete = (ImageButton) view.findViewById(R.id.ibDelete);
				ibDelete.setOnClickListener(new View.OnClickListener() {	// to delete
					@Override
					public void onClick(View v)
					{
						setImageResource(false);

						deleteNote(noteId);

						setImageResource(true);
					}
				});

				llNotesList.addView(view);
			}
		}	


		TextView tvNotesNum = (TextView) findViewById(R.id.tvNotesNum);
		// Shows "(shown/max)", for example "(3/20)". The text turns red only when the shown count
		// is above the maximum, which can happen if the server allows more than the saved limit.
		tvNotesNum.setText("(" + _numNotes + "/" + mNotesMax + ")");

		if (_numNotes > mNotesMax)
			tvNotesNum.setTextColor(Color.RED);

	}

	/**
	 * Public entry point for the handler and the protection callbacks; a GenericErrorException
	 * from initList is only printed.
	 */
	public void refreshDisplay()
	{
		try
		{
			initList();
		}
		catch (GenericErrorException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens an empty note dialog. The dialog is saved under a new random id only when both fields
	 * are non-empty.
	 */
	private void addNewNote(){

		AlertDialog.Builder dlgWarning = new  AlertDialog.Builder(s_notes_activity);

		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.note_detail_alert, null);
		dlgWarning.setView(view);


		etTitle = (EditText) view.findViewById(R.id.etTitle);
		// Length limits come from initList; the long values are cast to int for InputFilter.
		etTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter((int)mNotesTitleMax)});

		etContent = (EditText) view.findViewById(R.id.etContent);
		etContent.setFilters(new InputFilter[] {new InputFilter.LengthFilter((int)mNotesContentMax)});

		dlgWarning.setPositiveButton(s_notes_activity.getString(R.string.alert_dialog_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Replaced after show() so the dialog stays open on invalid input
			}});


		dlgWarning.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				setImageResource(true);

				dialog.dismiss();
			}});

		mNoteDetail = dlgWarning.create();
		// The dialog must be shown before getButton returns its buttons, which is why the positive
		// listener is attached after show.
		mNoteDetail.show();

		mNoteDetail.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling with back or an outside touch turns the icon back on, the same as the
				// cancel button does.
				setImageResource(true);

				dialog.dismiss();
			}
		});
		mNoteDetail.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// generate random ID
				Random r = new Random();
				StringBuffer sb = new StringBuffer();
				while(sb.length() < 32) sb.append(Integer.toHexString(r.nextInt()));
				// Hex chunks of 1 to 8 characters are appended until there are at least 32, then
				// the result is cut to 32. For example, four 8-character chunks give exactly 32,
				// while a short chunk such as "1a3" leads to one more pass.
				String noteId = sb.toString().substring(0,32);

				// Logs only whether the trimmed content is empty, not the content itself.
				CommonTools.Log(3 , "etContent > " + "." + etContent.getText().toString().trim().equals("")+ ".");

				if (isNoteSavable())
				{					
					// For new notes the trimmed title and content are saved; edits in
					// showNoteDetail save the text untrimmed.
					saveAction(noteId, etTitle.getText().toString().trim(), etContent.getText().toString().trim(), true);
				}
			}
		});
	}

	/**
	 * Decrypts the stored note into an edit dialog. The OK button saves only when the fields are
	 * valid and the text has changed, and otherwise closes the dialog. If reading or decrypting
	 * fails, the exception is printed and no dialog appears.
	 */
	public void showNoteDetail(String noteId){

		AlertDialog.Builder dlgWarning = new  AlertDialog.Builder(s_notes_activity);
		dlgWarning.setPositiveButton(s_notes_activity.getString(R.string.alert_dialog_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Replaced after show() so the dialog stays open on invalid input
			}});

		dlgWarning.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				setImageResource(true);

				dialog.dismiss();
			}});

		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.note_detail_alert, null);

		etTitle = (EditText) view.findViewById(R.id.etTitle);
		etTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter((int)mNotesTitleMax)});

		etContent = (EditText) view.findViewById(R.id.etContent);
		etContent.setFilters(new InputFilter[] {new InputFilter.LengthFilter((int)mNotesContentMax)});

		try
		{
			Blob _clearContentToSave = 
					MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getClearNoteContent(noteId);

			// Reads the fields in the same order saveAction writes them: version byte, timestamp,
			// title and content. The first two are read only to move past them.
			_clearContentToSave.readByte(); 												// Version
			_clearContentToSave.readLong(); 												// Last modif timestamp. 
			final String _title = _clearContentToSave.readString16();		// Title
			final String _content = _clearContentToSave.readString16();		// Content

			// Empty stored fields leave the edit boxes blank rather than setting empty text.
			if (_title != null && !_title.equals("")) 
			{
				etTitle.setText(_title);
			}
			if (_content != null && !_content.equals("")) 
			{
				etContent.setText(_content);
			}

			dlgWarning.setView(view);
			mNoteDetail = dlgWarning.create();
			mNoteDetail.show();

			mNoteDetail.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (isNoteSavable()){
						if (noteChanged (etTitle, etContent, _title, _content)){	
							// saveAction with false reloads the existing note config by this id,
							// so the note keeps its id.
							saveAction(noteId, etTitle.getText().toString(), etContent.getText().toString(), false);
						}
						else{
							// Valid but unchanged text closes the dialog without writing or
							// creating an audit event.
							mNoteDetail.dismiss();
						}
					}
				}
			});

		}
		catch (BlobException e)
		{
			e.printStackTrace();
		}
		catch (GenericErrorException e)
		{
			e.printStackTrace();
		}
		catch (CryptoException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears old errors, then checks the trimmed title first. The content is checked only when the
	 * title is non-empty, so at most one field shows an error at a time. Returns true only if both
	 * fields are non-empty.
	 */
	private boolean isNoteSavable(){
		boolean toSave=false;

		// Reset errors.
		etTitle.setError(null);
		etContent.setError(null);

		if (etTitle.getText().toString().trim()==null || etTitle.getText().toString().trim().equals("")){
			etTitle.setError(getString(R.string.error_cannot_be_empty));
		}
		else
		{
			if (etContent.getText().toString().trim()==null || etContent.getText().toString().trim().equals("")){
				etContent.setError(getString(R.string.error_cannot_be_empty ));
			}
			else{
				toSave = true;
			}
		}

		return toSave;
	}

	/**
	 * Reports a change only when the new title and content and the stored title and content are
	 * all non-empty and at least one pair differs. For example, stored ("a","b") edited to
	 * ("a","c") gives true, but if the stored content was empty the result is false and the edit
	 * is not saved.
	 */
	protected boolean noteChanged(EditText etTitle, EditText etContent, String _title, String _content){
		boolean changed=false;
		String newTitle=etTitle.getText().toString();
		String newContent=etContent.getText().toString();

		if (newTitle!=null && !newTitle.equals("") && newContent!=null && !newContent.equals("")){
			if (_title!=null && !_title.equals("") && _content!=null && !_content.equals("") ){
				if (_title.equals(newTitle) && _content.equals(newContent)){					
				}
				else{
					changed=true;
				}
			}
		}

		return changed;
	}



	/**
	 * Writes the note file under the current user id; a BlobException is only printed.
	 */
	private static void saveAction(XmlNoteConfiguration noteToSave){
		try
		{
			noteToSave.saveToFile(MobileAuthContext.GetMobileAuthContext().GetUserID(), MobileAuthContext.GetMobileAuthContext().getStorage());
		}
		catch (BlobException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Save the note to local storage && server if option is activated
	 * @param noteId The identifier of the note
	 * @param _title  The title of the note to save
	 * @param _content The content of the note to save
	 * @param isNoteNew true if the note has to be created, false if an existing note is updated
	 */
	private void saveAction(String noteId, String _title, String _content, boolean isNoteNew){

		// Closes the dialog first. The rest runs inside the OK button's click, on the UI thread.
		mNoteDetail.dismiss();

		// The event type is set below, once it is known whether the note is new; the note id is
		// stored as the item id.
		final AuditEvent event = new AuditEvent(
				-1, // ID auto-increment
				System.currentTimeMillis()/1000, // Time
				MobileAuthContext.GetMobileAuthContext().getStorage().GetUserIDToDeviceID(MobileAuthContext.GetMobileAuthContext().GetUserID()), // Device ID
				MobileAuthContext.GetMobileAuthContext().GetUserID(), 
				"", // userContextSessionID 
				"", 
				noteId, // ItemID 
				false);

		XmlNoteConfiguration note;

		// Existing notes are loaded from the saved list, and new ones get the fresh id plus fixed
		// key type and category strings. Each branch sets its own event type code.
		if (!isNoteNew){
			note = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteId);
			event.setType(50331667);
		}
		else{
			note = new XmlNoteConfiguration();
			note.setId(noteId);
			note.setKeyType("3");
			note.setKeyCat("65536");
			event.setType(50331666);
		}

		MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().addAuditEventToList(event);

		// Last-modify is stored in seconds; initList multiplies it by 1000 when it displays it.
		note.setLastModify(String.valueOf(System.currentTimeMillis()/1000));		

		// Build the clear content of the note
		int iLen=1    // VERSION 
				+8    // Last modif timestamp
				+Blob.getBlobLengthForString16(_title)		// Note title
				+Blob.getBlobLengthForString16(_content);	// Notecontent

		// The buffer is sized exactly: 1 version byte, 8 timestamp bytes, and the encoded length
		// of each string. The write order below must match the read order in showNoteDetail.
		Blob clearContent = new Blob (iLen);
		try
		{
			clearContent.writeByte(1);    													//Version
			clearContent.writeLong(System.currentTimeMillis()/1000);		// Last modif timestamp <- now 
			clearContent.writeString16(_title); 											// Note title
			clearContent.writeString16(_content); 											// Note content	
		}
		catch (BlobException e) {e.printStackTrace();}

		// The encrypted result replaces the note's content; the clear blob is not stored.
		String eContent = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().encryptNote(note, clearContent);
		note.setContent(eContent);

		// Marked unsynchronized so that sendNoteUpdates sends it on the next sync if the push
		// below does not succeed.
		note.setSynchronized(false);

		// save in local storage ...
		saveAction(note);

		// Redraws the list right away from local data, before any server round trip.
		refreshDisplay();

		// if synchro icon activated, tries to reach the server to update it
		if (mSynchronizeNotes)
		{
			final XmlNoteConfiguration finalNote = note;
			// The server push runs off the UI thread because updateConfigurationAction is called
			// synchronously. The result is not checked, and the note stays unsynchronized locally.
			threadSave = new Thread(){
				public void run(){
					CommonTools.Log(4 , "Notes > saveAction()");
					SettingsActivity.updateConfigurationAction(s_notes_activity, 
							5, 
							"", 
							finalNote, 
							true);	

				}};

				if (!threadSave.isAlive())
				{
					threadSave.start();
				}
		}
	}

	/**
	 * Asks for confirmation, then deletes in one of two ways. With sync on, the note is marked,
	 * saved and sent for deletion in the background. With sync off, it is removed from the list
	 * and its file right away. An audit event is recorded either way.
	 */
	public void deleteNote(final String noteId){

		AlertDialog.Builder alert = new AlertDialog.Builder(s_notes_activity);
		alert.setTitle("Confirmation");
		alert.setMessage("Are you sure you want to delete this note?");
		alert.setPositiveButton(s_notes_activity.getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Get note and mark it for deletion
				XmlNoteConfiguration note = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig(noteId);
				// Both flags are set before the branch, but they are only written to disk in the
				// sync branch.
				note.setToDelete(true);
				note.setSynchronized(false);

				if (mSynchronizeNotes)
				{
					// Save noteToDelete in local storage (will be deleted later after confirmation from server)
					try
					{
						// The mark is saved locally so that a failed remote delete is retried by
						// sendNoteUpdates, which sends notes marked for deletion with action 6.
						note.saveToFile(MobileAuthContext.GetMobileAuthContext().GetUserID(), MobileAuthContext.GetMobileAuthContext().getStorage());
					}
					catch (BlobException e) {}

					// ASYNC Way: Delete note remotely. In error case, it will be deleted at the next synchronization
					new DeleteNoteTask(noteId).execute();

					// The marked note is skipped by initList, so it disappears from the list at
					// once.
					refreshDisplay();

				}
				else
				{
					// delete from list without synching the deletion on the server
					MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().removeNoteFromList(noteId);

					// delete file
					MobileAuthContext.GetMobileAuthContext().getStorage().deleteFile("personalNote_", MobileAuthContext.GetMobileAuthContext().GetUserID(), noteId);

					// Posted to the UI thread, although this listener already runs there.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							refreshDisplay();
						}
					});
				}

				// In all cases (with or without sync to server), generate an audit event
				AuditEvent event = new AuditEvent(
						50331668L, // Event type
						System.currentTimeMillis()/1000, // Time
						MobileAuthContext.GetMobileAuthContext().getStorage().GetUserIDToDeviceID(MobileAuthContext.GetMobileAuthContext().GetUserID()), // Device ID
						MobileAuthContext.GetMobileAuthContext().GetUserID(), 
						"", // userContextSessionID
						"", 
						noteId, // ItemID 
						false);
				// Uses the delete event type code passed straight to the constructor, unlike
				// saveAction, which sets its type afterwards.
				MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().addAuditEventToList(event);
			}
		});

		alert.setNegativeButton(s_notes_activity.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling shows a short toast; the update icon is left as it is.
				Toast.makeText(s_notes_activity, "Operation cancelled", Toast.LENGTH_SHORT).show();
			}
		});

		alert.show();
	}


	/**
	 * From API 11 up, the refresh state is shown by replacing the update item with an
	 * indeterminate progress view and disabling it; clearing the view and enabling the item
	 * restores it.
	 */
	@SuppressLint("NewApi")
	public void setRefreshActionButtonState(boolean refreshing)
	{
		if (menu != null) {
			final MenuItem refreshItem = menu.findItem(R.id.menu_update);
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
	 * Rebuilds the options menu on the UI thread and sets the update item to show busy (false) or
	 * ready (true). It does nothing until the menu exists, and when the update item is hidden,
	 * which happens when sync is off.
	 */
	public void setImageResource(final boolean enabled)
	{
		CommonTools.Log(6, (enabled)? " Enable update icon" : " Disable update icon");

		if (menu != null && menu.findItem(R.id.menu_update).isVisible())
		{
			// Menu changes are done in UI thread
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Clear options menu
					menu.clear();
					// and reinflate it from the resources (this re-create the menu items)
					onCreateOptionsMenu(menu);

					// On API 11 and up, busy means a progress view. Older versions instead swap
					// the icon between the update and hourglass drawables and toggle enabled.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						NotesListActivity.this.setRefreshActionButtonState(!enabled);
					}
					else
					{
						// Get the spesific menu item
						MenuItem item = menu.findItem(R.id.menu_update);
						if (item != null)
						{
							// Disable it (for pre-3.0)
							item.setEnabled(enabled);

							if (enabled)
							{
								item.setIcon(R.drawable.ic_button_update);
							}
							else
							{
								item.setIcon(R.drawable.ic_sablier);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Shown by the add-note menu item when the stored note count has reached mNotesMax.
	 */
	private void alertTooMuchNotes()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(s_notes_activity);
		alert.setTitle(getString(R.string.msg_alert_error));
		alert.setMessage("You have the maximum allowed number of notes.\n\nPlease delete one before creating a new one.");
		alert.setPositiveButton(s_notes_activity.getString(R.string.alert_dialog_ok), null);
		alert.show();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.notes, menu);
		this.menu = menu;

		// The update item is visible only when notes are synchronized; setImageResource relies on
		// this visibility to decide whether to act.
		menu.findItem(R.id.menu_update).setVisible(mSynchronizeNotes);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			this.onBackPressed();
			break;
		case R.id.menu_add_note:
			// This compares the raw id count, which includes notes marked for deletion, so such
			// notes still count against the limit until they are removed.
			if (MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteIdsList().size() >= mNotesMax)
			{
				alertTooMuchNotes();
			}
			else
			{
				setImageResource(false);

				addNewNote();
			}

			break;

		case R.id.menu_update:

			// A short-lived thread disables the icon and posts START_STEP_ONE. The actual work
			// then runs through the handler and the AsyncTasks.
			mMainThread = new Thread(){
				public void run(){
					CommonTools.Log(6 , "MAIN NOTES THREAD LAUNCHED");

					setImageResource(false);

					Message msg = Message.obtain();
					msg.what = START_STEP_ONE;        
					handler.sendMessage(msg);  
				}};

				mMainThread.start();

				break;

		default:
			break;
		}


		// Every item falls through to the superclass after its own handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Marks the previous screen as showing before the activity is popped.
		maContext.setShowingActivity(1);
		super.onBackPressed();   
	}

	/**
	 * Called by the protection checker when a check ends. It clears the waiting flag under the
	 * shared lock. It always returns false.
	 */
	@Override
	public boolean protectionResultNotification(GenericErrorException _errorException, IProtectedActionRetry _protectedActionToRetry)
	{
		synchronized(mSyncProtectionlaunch) 
		{
			mWaitingForProtectionResult = false;

			switch ( _errorException.getErrorCode() )
			{
			// Error code 0 is treated as success: any pending action is retried and the list is
			// built.
			case 0 :

				// Should the action be repeated ?
				if (  _protectedActionToRetry != null )
				{
					_protectedActionToRetry.retry();
				}

				refreshDisplay();
				break;

			default :
				// On failure the screen closes only when there is no action to retry; otherwise it
				// stays open.
				if (  _protectedActionToRetry == null )
				{
					this.finish();
				}
				break;
			}
		}
		return false;
	}

	@Override
	public void manageActionInFailure(final IProtectedActionRetry _protectedActionToRetry)
	{
		synchronized(mSyncProtectionlaunch) 
		{
			// Ignored while a check is already pending, which avoids stacking a second prompt over
			// the first.
			if (!mWaitingForProtectionResult)
			{
				// The check is started on the UI thread, and InternalManageActionInFailure takes
				// the lock again there.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						InternalManageActionInFailure(_protectedActionToRetry);
					}
				});
			}
		}

	}


	/**
	 * Same decision as in onResume, but it passes the action to retry so that a later success can
	 * run it again.
	 */
	public void InternalManageActionInFailure(final IProtectedActionRetry _protectedActionToRetry)
	{
		synchronized(mSyncProtectionlaunch)
		{
			int protectionType=0;
			if (MobileAuthContext.GetMobileAuthContext() != null)
			{
				protectionType = ProtectionChecker.getProtectionRequired(
						MobileAuthContext.GetMobileAuthContext(), 
						1);
			}

			// If the phone protection is required and not yet confirmed, ask for it;
			// otherwise run the protection check
			if (protectionType==1 && !isPhoneAuthenticated)
			{
				checkPhoneProtection();	
			}			
			else if (!mWaitingForProtectionResult)
			{
				mWaitingForProtectionResult = 
						ProtectionChecker.checkProtection_Simple(
								maContext,
								this,
								this,
								1,
								false,
								false,
								_protectedActionToRetry);
			}
		}

	}

	/**
	 * To notify the user that the current device should have a secure phone.
	 */
	private void checkPhoneProtection()
	{
		// When CommonTools reports a screen lock, the system credential screen is used. Otherwise
		// a warning lets the user open settings, switch user or cancel.
		if (CommonTools.isDeviceScreenLocked(MobileAuthContext.GetMobileAuthContext().getAppContext().mContext))
		{
			KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Activity.KEYGUARD_SERVICE);

			Intent credentialsIntent = null;
			// The credential intent needs API 21 and a keyguard manager. If either is missing, or
			// the intent comes back null, nothing is shown and the list stays empty.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				if (keyguardManager != null)
				{
					credentialsIntent = keyguardManager.createConfirmDeviceCredentialIntent("Password required", "please authenticate");
				}
			}
			if (credentialsIntent != null)
			{
				startActivityForResult(credentialsIntent, CREDENTIALS_RESULT_NOTES_SECUREPHONE);
			}
		}
		else
		{
			// Show alert
			AlertDialog.Builder dlgWarning = new  AlertDialog.Builder(this);
			// The warning text is formatted with the current user name.
			String msgWarning = String.format(this.getString(R.string.msg_device_unsecure), maContext.GetUserName());
			dlgWarning.setMessage(msgWarning);
			dlgWarning.setTitle(R.string.msg_alert_error);
			dlgWarning.setPositiveButton(this.getString(R.string.alert_set_protection),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens system settings, then starts a fresh instance of this activity and
					// finishes this one, so the check runs again when the user returns.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
					maContext.setLaunchScan(false);
					startActivity(new Intent(NotesListActivity.this, NotesListActivity.this.getClass()));
					finish();
				}});

			// The switch-user choice is offered only when more than one user is enrolled.
			if (maContext.getStorage().getEnrolledUsersCount() > 1)
			{
				dlgWarning.setNeutralButton(R.string.alert_change_user, new DialogInterface.OnClickListener() {			      
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {								
						AlertDialog.Builder dlgWarning = new  AlertDialog.Builder(NotesListActivity.this);
						dlgWarning.setTitle(R.string.alert_change_user);
						dlgWarning.setCancelable(false);

						StoredUser[] usersListStored = maContext.getStorage().enumerateUsers();
						StoredUser[] usersList = new StoredUser[usersListStored.length+1];
						for (int i=0;i<usersListStored.length;++i) {
							usersList[i] = usersListStored[i];
						}
						// The list gets one extra last entry whose display name is the change-user
						// string; choosing it starts enrollment.
						usersList[usersList.length-1] = new StoredUser("EnrollUser", getString(R.string.alert_change_user));

						ChangeUserAdapter cuAdapter = new ChangeUserAdapter(NotesListActivity.this);
						cuAdapter.setUserList(usersList);

						final Spinner mNavigationListSpinner = new Spinner(NotesListActivity.this);

						LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
						springLayoutParams.weight = (float) 1;
						mNavigationListSpinner.setLayoutParams(springLayoutParams);

						mNavigationListSpinner.setAdapter(cuAdapter);																
						dlgWarning.setView(mNavigationListSpinner);

						dlgWarning.setPositiveButton(NotesListActivity.this.getString(R.string.settings_ok_btn),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
							// does nothing
						}});
						dlgWarning.setNegativeButton(R.string.settings_cancel,new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {
								// does nothing
							}});
						final AlertDialog alertChangeUser = dlgWarning.create();
						alertChangeUser.show();

						alertChangeUser.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// The selection is matched on its display string, so a user whose
								// name equals the change-user string would be treated as the
								// enroll entry.
								String itemSelected=mNavigationListSpinner.getSelectedItem().toString();

								if (itemSelected.equals(getString(R.string.alert_change_user))){
									alertChangeUser.dismiss();

									// Need to enroll new user ?
									maContext.setLaunchScan(true);

									Intent i = new Intent(getApplicationContext(), MobileAuthActivity.class);
									startActivity(i);
								}
								else if (itemSelected.equals(maContext.GetUserName())){
									// Choice unchanged
								}
								else{
									// Any other user is applied by selecting the same position in
									// the action bar navigation; the current user keeps the dialog
									// open.
									alertChangeUser.dismiss();
									mActionBarHelper.setSelectedNavigationItem(mNavigationListSpinner.getSelectedItemPosition());
								}
							}
						});
						alertChangeUser.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
							@Override 
							public void onClick(View v) {
								// Cancel goes back to the unsecured-device warning by calling
								// checkPhoneProtection again.
								alertChangeUser.dismiss();
								checkPhoneProtection();
							}
						});    

					}
				});
			}

			dlgWarning.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}});

			AlertDialog alertProtection = dlgWarning.create();
			alertProtection.show();
			// The warning can be dismissed with back, leaving the notes list unbuilt.
			alertProtection.setCancelable(true);
			alertProtection.setOnCancelListener(new DialogInterface.OnCancelListener() {	
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Handles only the credential request: success builds the list, and any other result ends the
	 * whole process.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == CREDENTIALS_RESULT_NOTES_SECUREPHONE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Set before initList so that onResume does not prompt again while the activity
				// stays started.
				isPhoneAuthenticated = true;

				// Retry to refresh notes list
				try
				{
					initList();
				}
				catch (GenericErrorException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// A cancelled or failed confirmation finishes the screen, moves the task to the
				// back, kills this process and exits with status 1.
				this.finish();
				this.moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		}
	}
}
