/*
 * Feeds a list view with the current user's stored keys in three sections: usage 1, then 2, then
 * 0. The constructor loads keys through MobileAuthContext, and constructItemList builds mKeyItems
 * with a first-in-section flag that getView uses to show a header. Rows for keys other than usage
 * 1 get a delete button. Confirming the delete either removes the whole enrolled user and finishes
 * the Activity (when one key is left), or deletes that key's file, rebuilds both arrays and
 * refreshes the list.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This class is an adapter between the keys stored and a list of those keys.<br>
 * It is taking the keys stored in the device and convert them into a list which can be displayed to the user in the application
 */
public class KeyListAdapter extends BaseAdapter {
	
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	/**
	 * Replaced as a whole on deletion, never edited in place; mKeyItems is always rebuilt from it.
	 */
	private StoredKey[] mStoredKeys;
	/**
	 * Same length as mStoredKeys, or null when that array is null.
	 */
	private KeyListItem[] mKeyItems;
	private Activity mActivity = null; 
	private MobileAuthContext mMobileAuthContext;
	
	public KeyListAdapter(Context _context, Activity _activity)
			 throws InternalErrorException, UnreadableDeviceDataException, DeviceUncompatibilityException, UnsecureDeviceException {	
		mContext = _context;
		mActivity = _activity;
		mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
		mLayoutInflater = LayoutInflater.from(_context);
		try {
			// On GenericErrorException the trace is printed and mStoredKeys stays null, so the
			// list shows zero rows. The other declared exceptions propagate to the caller.
			mStoredKeys = mMobileAuthContext.getStorage().enumerateKeys(mMobileAuthContext.GetUserID(), 0, false);
		} catch (GenericErrorException e) {
			e.printStackTrace();
		}
		constructItemList();
		
	}
	
	//Construct the key items and sort the keys by usage (personal = 1, admin = 2, others = 0)
	private void constructItemList() {
		if (mStoredKeys == null) {
			mKeyItems = null;
		}
		else {
			// Sized to all keys, but only usages 1, 2 and 0 are placed; keys with any other usage
			// leave null slots at the end.
			mKeyItems = new KeyListItem[mStoredKeys.length];
			int position = 0;
			// Example: keys A(0), B(1), C(2), D(1) become B(first), D, C(first), A(first).
			boolean bFirst = true;
			
			for (int i=0; i< mStoredKeys.length; i++) {
				StoredKey key = mStoredKeys[i];
				if (key.mKeyUsage == 1) {
					KeyListItem item = new KeyListItem();
					item.mKey = key;
					item.mIsFirst = bFirst;
					if (bFirst) {
						bFirst = false;
					}
					mKeyItems[position] = item;
					position++;
				}
			}
			
			// Reset before each pass so the first key of every section gets the header flag.
			bFirst = true;
			for (int i=0; i< mStoredKeys.length; i++) {
				StoredKey key = mStoredKeys[i];
				if (key.mKeyUsage == 2) {
					KeyListItem item = new KeyListItem();
					item.mKey = key;
					item.mIsFirst = bFirst;
					if (bFirst) {
						bFirst = false;
					}
					mKeyItems[position] = item;
					position++;
				}
			}
			
			// Last pass collects usage 0 keys, which appear after usages 1 and 2.
			bFirst = true;
			for (int i=0; i< mStoredKeys.length; i++) {
				StoredKey key = mStoredKeys[i];
				if (key.mKeyUsage == 0) {
					KeyListItem item = new KeyListItem();
					item.mKey = key;
					item.mIsFirst = bFirst;
					if (bFirst) {
						bFirst = false;
					}
					mKeyItems[position] = item;
					position++;
				}
			}
		}
		
	}

	@Override
	public int getCount() {
		// Counts array slots, so it equals the number of stored keys, null slots included.
		return mKeyItems == null ? 0 : mKeyItems.length;
	}
	
	@Override
	public KeyListItem getItem(int position) {
		KeyListItem item = null;
		// A position outside the array returns null instead of throwing.
		try {
			item = mKeyItems[position];
		} catch (Exception e) {}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are never selectable as list items; the delete button still takes clicks through
		// its own listener.
		return false;
	}
	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		// convertView is ignored, so a fresh row is inflated on every call.
		View row = mLayoutInflater.inflate(R.layout.keylist_item, parent, false);
        TextView tv_storageLabel = (TextView)row.findViewById(R.id.keyitem_label);
        TextView tv_info = (TextView)row.findViewById(R.id.keyitem_info);
        ImageView iv_usage = (ImageView)row.findViewById(R.id.keyitem_icon_usage);
        KeyListItem item = getItem(position);
        // Only a section's first row makes the header visible; other rows keep the layout's
        // default visibility.
        if (item.mIsFirst) {
        	TextView tv_keyusage = (TextView)row.findViewById(R.id.keyitem_header_usage);
        	TextView view = (TextView)row.findViewById(R.id.keyitem_header_count);
        	View v_header = (View)row.findViewById(R.id.keylist_header);
        	v_header.setVisibility(View.VISIBLE);
        	try{
        		// Header text is picked by usage: 1 personal, 2 admin, anything else unknown.
        		if (item.mKey.mKeyUsage == 1) {
        			tv_keyusage.setText(mContext.getResources().getString(R.string.title_personal_keys));
        		} else if (item.mKey.mKeyUsage == 2) {
        			tv_keyusage.setText(mContext.getResources().getString(R.string.title_admin_keys));
        		} else {
        			tv_keyusage.setText(mContext.getResources().getString(R.string.title_unknown_keys));
        		}
        		
        	} catch (Resources.NotFoundException e){
        		e.printStackTrace();
        		
        	}
        }
        
        final StoredKey key = item.mKey;
        tv_storageLabel.setText(key.mKeyID);
        ImageButton trash = (ImageButton)row.findViewById(R.id.keyitem_delete);
        View vertical_divider = (View)row.findViewById(R.id.keyitem_vertical_divider);
        // Usage 1 keys cannot be deleted here. INVISIBLE hides the button and divider but keeps
        // their space, so rows stay aligned.
        if (key.mKeyUsage == 1) { // no button for the user's key.
        	trash.setVisibility(View.INVISIBLE);
        	vertical_divider.setVisibility(View.INVISIBLE);
        }
        else { // add button listener for removing key
        	trash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	AlertDialog.Builder dlgWarning = new AlertDialog.Builder(mContext);
			    	// Inserts the key ID into the resource format string for the confirmation
			    	// text.
			    	final String msgWarning = String.format(mContext.getResources().getString(R.string.msg_delete_key), key.mKeyID);
			    	
			    	dlgWarning
			    		.setMessage(msgWarning)
			    		.setCancelable(true)
			    		.setPositiveButton(mContext.getString(R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog,int id) {
				    			{
				    				// user confirm deletion of key
									if(mStoredKeys==null){
										// No keys are loaded, so nothing is removed and only the
										// dialog is dismissed.
										mStoredKeys = null;
									}
									else if( mStoredKeys.length == 1 ){
										// no other key after this deletion. delete user account.
										mMobileAuthContext.removeEnrolledUser();
										// Deleting the last key removes the whole enrolled user
										// rather than a single file.
										mStoredKeys = null;
										// so we exit from this App
										mActivity.setResult(3);
										// The result is set before finish() so that it reaches the
										// launching Activity.
										mActivity.finish();
									}
									else{
										// remove from store
										mMobileAuthContext.getStorage().deleteUserFile(key.mUserID, key.mStorageLabel);
										// Here the Activity stays open after the result is set,
										// and the list is refreshed in place.
										mActivity.setResult(2);
										// delete from local memory
										StoredKey[] arrayStoredKey = new StoredKey[mStoredKeys.length-1];
										// Write position in the smaller array, advanced only for
										// kept keys.
										int iNewKeyIndex = 0;
										for(int iKeyIndex=0 ; iKeyIndex < mStoredKeys.length; iKeyIndex++){
											// Matches by reference, so only the clicked object is
											// dropped. The bound check stops overflow if that
											// object is missing, in which case the last key is
											// left out instead.
											if(mStoredKeys[iKeyIndex] != key && iNewKeyIndex < arrayStoredKey.length){
												arrayStoredKey[iNewKeyIndex] = mStoredKeys[iKeyIndex];
												iNewKeyIndex++;
											}
										}
										mStoredKeys = arrayStoredKey;
										// Rebuilds sections and header flags from the shortened
										// array before the view is told to redraw.
										constructItemList();
										notifyDataSetChanged();
									}
				    			}
			    				// Runs after every branch, including after finish().
			    				dialog.dismiss();
				    		}
			    	})
			    	.setNegativeButton(mContext.getString(R.string.alert_dialog_cancel),
			    		new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog,int id) {
			    				// Cancel
			    				dialog.dismiss();
			    			}
			    	});
			    	AlertDialog alert = dlgWarning.create();
			    	alert.show();
				}
			});
        }
    	try{
    		// A null mEnrollmentDate throws here. The catch below then shows an error text and
    		// leaves the icon unset, because the icon line is skipped.
    		tv_info.setText(key.mEnrollmentDate.toLocaleString());
    		// Usage 2 gets the admin icon; every other usage gets the user icon.
    		if (key.mKeyUsage == 2) {
				iv_usage.setImageResource(R.drawable.ic_adminkey);
			} else {
				iv_usage.setImageResource(R.drawable.ic_userkey);
			}
    	} catch (NullPointerException e){
    		tv_info.setText("ERROR: NullPointerException"); //$NON-NLS-1$
    	}
		return row;
	}

}
