/*
 * Feeds the stored users to a list view, one row per user showing the user name. The constructor
 * takes the user array once from the MobileAuthContext storage, and nothing in this class
 * refreshes it. Positions map directly to indexes in that array.
 */
package com.elrilix.mobile.mobileauth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class UserListAdapter extends BaseAdapter {

	/**Constructeur, initialise les structures de données*/	
	public UserListAdapter(Context _context)
	{
       	mContext = _context;
       	mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
       	mLayoutInflater = LayoutInflater.from(_context);
		mStoredUsers = mMobileAuthContext.getStorage().enumerateUsers();
	}
	
	/**Méthode de support de BaseAdapter*/
	@Override
	public int getCount()
	{
		// A null user array is shown as an empty list.
		return (mStoredUsers == null) ? 0 : mStoredUsers.length;
	}
	
	@Override
	public StoredUser getItem(int position) 
	{
		StoredUser item = null;
		try
		{
			// An out-of-range position or a null array gives null instead of an exception.
			item = mStoredUsers[position];
		}
		catch (Exception e)
		{
			item = null;
		}
		
		return item;
	}

	@Override
	public long getItemId(int position) {return position;}

	public int getItemPosition(String _userID)
	{
		if(_userID != null)
		{
			// Linear search on mUserID that returns the first match. It returns -1 when nothing
			// matches or the ID is null.
			for(int i=0; i<mStoredUsers.length; i++)
			{
				if (mStoredUsers[i].mUserID.equals(_userID))
				{
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row;
		// Reuses the recycled row when the list offers one and inflates a new row only when it
		// does not.
		if (convertView == null)
		{
			row = mLayoutInflater.inflate(R.layout.user_item, parent, false);
		}
		else
		{
			row = convertView;
		}
		
		TextView tv_username = (TextView) row.findViewById(R.id.tv_useritem_name);
		
		StoredUser storedUser = getItem(position);
		
		tv_username.setText(storedUser.mUserName);
		
		return row;
	}
	
		
	//Données internes
	private final LayoutInflater mLayoutInflater; ///<Membre permettant d'instancier les objets graphiques depuis le XML
	private final Context mContext;               ///< Propriété du contexte
	
	StoredUser[] mStoredUsers;
	private MobileAuthContext mMobileAuthContext; ///< Interface vers le moteur MobileAuth

}
