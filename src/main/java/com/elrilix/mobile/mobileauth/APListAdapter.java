/*
 * Backs the list of stored computers (StoredAP) shown by APManagerActivity. The constructor loads
 * the stored APs, constructItemList wraps each one in an APListItem, and getView builds rows whose
 * two buttons send lock, close or open requests through the connection pool, or delete the entry.
 * Each bind registers the AP with the pool, which reports back through notifyAPStatusChange; that
 * method stores the status on the item and posts an icon update to the visible row. mRefreshMutex
 * guards the item array against these callbacks. setListView must be called before any row is
 * bound, because setRowImages locks on the list view.
 */
package com.elrilix.mobile.mobileauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class APListAdapter extends BaseAdapter implements IAPStatusNotification {
    
    /**
     * Set by every rebuild of the item list; while it is true, getView inflates a fresh row
     * instead of reusing convertView.
     */
    private boolean mItemsRenewed = false;
    /**
     * Guards mAPItems, mItemsRenewed and mFavoriteAPID between the UI thread and the status
     * callbacks that come from the connection pool.
     */
    private final Object mRefreshMutex = new Object();
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Holds one item per entry of mStoredAPs, at the same index. It is null when storage returned
     * no list, and getCount then reports zero rows.
     */
    private APListItem[] mAPItems;
    private APManagerActivity mActivity = null;
    /**
     * Source array for mAPItems. A delete removes an entry by position, so its order must match
     * the item array.
     */
    private StoredAP[] mStoredAPs;
    private ListView mListView = null;
    /**
     * Computer ID of the preferred AP; when it is empty, no item is marked as favorite.
     */
    private String mFavoriteAPID = "";
    private MobileAuthContext mMobileAuthContext;

     /**
      * Loads the stored APs once and builds the items. Storage and context exceptions propagate,
      * so the activity can close instead of showing a partial list.
      */
     public APListAdapter(Context _context, APManagerActivity _activity)
            throws InternalErrorException, UnreadableDeviceDataException, DeviceUncompatibilityException, UnsecureDeviceException {
        super();

        mContext = _context;
        mActivity = _activity;
        mMobileAuthContext = MobileAuthContext.GetMobileAuthContext();
        mLayoutInflater = LayoutInflater.from(_context);
        mStoredAPs = mMobileAuthContext.getStorage().enumerateAPs();
        constructItemList();
    }

    /**
     * Must be called before the adapter is attached, because setRowImages synchronizes on this
     * list view and status updates find rows through it.
     */
    public void setListView(ListView _listView) {
        mListView = _listView;
    }
    
    /**
     * Rebuilds mAPItems from mStoredAPs. Only index 0 gets mIsFirst, and any entry whose computer
     * ID equals the stored preferred AP is marked favorite. Statuses restart at 0 and are filled
     * in again by later notifications. Example: with three APs and the second one preferred, the
     * items are [first, favorite, plain].
     */
    private void constructItemList() {
        synchronized (mRefreshMutex) {
            mFavoriteAPID = mMobileAuthContext.getPreferredAP();
            mItemsRenewed = true;

            if (mStoredAPs == null) {
                mAPItems = null;
            } else {
                boolean bFirst = true;
                mAPItems = new APListItem[mStoredAPs.length];
                int position = 0;
                for (int i = 0; i < mStoredAPs.length; i++) {
                    StoredAP storedAP = mStoredAPs[i];
                    APListItem item = new APListItem();
                    item.mStoredAP = storedAP;
                    item.mIsFirst = bFirst;
                    if (bFirst)
                        bFirst = false;
                    if (mFavoriteAPID.length() > 0) {
                        if (storedAP.getmComputerID().equals(mFavoriteAPID)) {
                            item.mIsFavorite = true;
                        }
                    }

                    mAPItems[position++] = item;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mAPItems == null ? 0 : mAPItems.length;
    }

    @Override
    public APListItem getItem(int position) {
        APListItem item = null;
        // Returns null for a position outside the array, or when there is no item array, because
        // the exception is swallowed.
        try {
            item = mAPItems[position];
        } catch (Exception e) {
            // Nothing to do
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * No row is selectable as a list item; interaction goes through the buttons inside each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final APListItem item;
        final View row;
        // The item is read and the row is built under mRefreshMutex, so a concurrent rebuild or
        // status update cannot swap the array in the middle of a bind.
        synchronized (mRefreshMutex) {
            item = getItem(position);

            // Inflates a row when there is no view to recycle or the items were rebuilt; the other
            // branch reuses convertView as it is.
            if ((convertView == null) || mItemsRenewed) {
                row = mLayoutInflater.inflate(R.layout.aplist_item, parent, false);

                TextView tv_storageLabel = (TextView) row.findViewById(R.id.apitem_label);
                
                final View divider = row.findViewById(R.id.apitem_vertical_divider);
                divider.setVisibility(View.INVISIBLE);
                
                // Position and StoredAP are captured for the click listeners. The status is read
                // from mAPItems at click time, so each button acts on the latest reported state.
                final int  innerPosition = position;
                final  StoredAP storedAP = item.mStoredAP;
                tv_storageLabel.setText(storedAP.getmComputerPrettyName());

                final ImageButton ib_trash = (ImageButton) row.findViewById(R.id.apitem_delete);
                // While the status is 1, the trash button doubles as the close-session button,
                // which matches the stop icon that setAPStateImages puts on it for that status.
                ib_trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Status 1: a session is open on the computer
                        if (mAPItems[innerPosition].mStatus == 1) {
                            onActionLockOrClose(mContext, mMobileAuthContext, storedAP, true);
                        } else {
                            onButtonTrashClick(innerPosition, storedAP);
                        }
                    }
                });

                final ImageButton ib_action = (ImageButton) row.findViewById(R.id.apitem_action);
                // The action button locks the session when the status is 1 and otherwise sends an
                // open request.
                ib_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (mAPItems[innerPosition].mStatus == 1) {
                            onActionLockOrClose(mContext, mMobileAuthContext, storedAP, false);
                        } else {
                            onActionOpen(mContext, mMobileAuthContext, storedAP);
                        }
                    }
                });

                ImageButton ib_favorite = (ImageButton) row.findViewById(R.id.apitem_favorite);
                // The favorite star is hidden on every row built here.
                ib_favorite.setVisibility(View.GONE);
            } else {
                row = convertView;
            }

            // Passing setInfo with an empty string clears the info text; a later status
            // notification fills it with the resolved address.
            setRowImages(row, item.mStatus, item.mIsFavorite, true, "");
        }
        // Runs on every bind, so the AP is handed to the pool each time its row is shown. This
        // adapter is passed as the status listener. Outside mRefreshMutex: the pool's status
        // thread calls back into this adapter under its own lock.
        mMobileAuthContext.getAPConnectionPool().addAPConnection(item.mStoredAP, true, this);
        return row;
    }

    //
    // Static methods
    //

    public static void onActionLockOrClose(Context _context, final MobileAuthContext _maContext,
        final StoredAP _storedAP, final boolean _close) {

        // Close asks for confirmation first, while lock sends at once. Both build the same request
        // type and pass _close as its flag; if the flag cannot be set, nothing is sent.
        if (_close) {
            AlertDialog.Builder    dlgWarning    = new AlertDialog.Builder(_context);

            String    msgWarning = _context.getString(R.string.msg_ap_warning_close);

            dlgWarning.setMessage(msgWarning)
            .setCancelable(true)
            .setPositiveButton(_context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    UserAuthGenericBlobRequestData requestData = new UserAuthGenericBlobRequestData(196614);
                    try {
                        requestData.set_ORDER_LOCKORCLOSE_DataIN(_close);
                    } catch (GenericErrorException e1) {
                        // Nothing to do
                        return;
                    }

                    _maContext.getAPConnectionPool().asynchronousSendRequest(_storedAP, requestData);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(_context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = dlgWarning.create();
            alert.show();
        } else {
            UserAuthGenericBlobRequestData requestData = new UserAuthGenericBlobRequestData(196614);
            try {
                requestData.set_ORDER_LOCKORCLOSE_DataIN(_close);
            } catch (GenericErrorException e1) {
                // Nothing to do
                return;
            }
            _maContext.getAPConnectionPool().asynchronousSendRequest(_storedAP, requestData);
        }
    }

    /**
     * With a stored credential for the current user, sends that credential's login and password
     * with 3 as the second argument. Without one, it sends the user ID with 2 and an empty
     * password.
     */
    public static void onActionOpen(Context _context, MobileAuthContext _maContext, StoredAP _storedAP) {

        UserAuthGenericBlobRequestData requestData = new UserAuthGenericBlobRequestData(196615);
        
        try {
	    StoredCred cred = null;
		try {
			// A failed lookup is only logged and is treated as having no stored credential.
			cred = _maContext.getStorage().retrieveStoredCred(_maContext.GetUserID());
		} catch (Exception e) {
		    e.printStackTrace();
		}
        
            if (cred != null) {
                String pwd;
				try {
					pwd = cred.getPassword();
				} catch (UnsecureDeviceException e) {
					// If the password cannot be read on this device, no request is sent.
					return;
				}
		                requestData.set_ORDER_OPEN_DataIN(cred.getLogin(), 3,
		                        "", pwd, false);
            } else {
                requestData.set_ORDER_OPEN_DataIN(_maContext.GetUserID(), 2,
                        "", "", false);
            }
        } catch (GenericErrorException e) {
            // A failure to fill the request also stops without sending.
            return;
        }

        _maContext.getAPConnectionPool().asynchronousSendRequest(_storedAP, requestData);
    }

    /**
     * Asks for confirmation, naming the AP by its computer ID. On OK it drops the AP's pool
     * connection and stored file, then rebuilds both arrays without it.
     */
    public void onButtonTrashClick(final int _innerPosition, final StoredAP _storedAP) {

        if (mStoredAPs == null || mAPItems == null)
            return;
        
        AlertDialog.Builder    dlgWarning    = new AlertDialog.Builder(mContext);

        String    msgWarning = String.format(mContext.getResources().getString(R.string.msg_delete_key), _storedAP.getmComputerID());
        dlgWarning.setMessage(msgWarning)
        .setCancelable(true)
        .setPositiveButton(mContext.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mMobileAuthContext.getAPConnectionPool().removeAPConnection(_storedAP.getmComputerID());
                mMobileAuthContext.getStorage().deleteAPFile(_storedAP.getmStorageLabel());

                // Removes by position, so _innerPosition must still index this AP in mStoredAPs.
                // Example: with 3 APs and _innerPosition 1, entries 0 and 2 are copied into a
                // 2-element array.
                StoredAP[] storedAPs = new StoredAP[mStoredAPs.length - 1];

                int j = 0;
                for (int i = 0; i < mStoredAPs.length; i++) {
                    if (i != _innerPosition) {
                        storedAPs[j++] = mStoredAPs[i];
                    }
                }
                mStoredAPs = storedAPs;
                // Rebuilds, then notifies, so getView sees the new items and, with mItemsRenewed
                // set, inflates fresh rows whose listeners carry the new positions.
                constructItemList();
                notifyDataSetChanged();

                dialog.dismiss();
            }
        })
        .setNegativeButton(mContext.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dlgWarning.create();
        alert.show();
    }

    /**
     * Toggles the preferred AP. Clicking the current favorite clears it; clicking another AP marks
     * it, and any other favorite is unmarked. The new preference is saved for the current user,
     * and each changed visible row gets its star redrawn.
     */
    public void onButtonFavoriteClick(final int _innerPosition, final StoredAP _storedAP) {

        synchronized (mRefreshMutex) {
            if (mListView == null || mAPItems == null)
                return;

            String szFavoriteAP = _storedAP.getmComputerID();
            for (int i = 0; i < mAPItems.length; i++) {
                if (mAPItems[i].mStoredAP.getmComputerID().compareTo(szFavoriteAP) == 0) {
                    if (mAPItems[i].mIsFavorite) {
                        szFavoriteAP = "";
                        mAPItems[i].mIsFavorite = false;
                    } else {
                        mAPItems[i].mIsFavorite = true;
                    }
                    // Saved when the matching item is reached; an empty string means no preferred
                    // AP.
                    mMobileAuthContext.getStorage().setPreferredAP(mMobileAuthContext.GetUserID(), szFavoriteAP);
                    
                    final View row = mListView.getChildAt(i);
                    if (row != null) {
                        final int status = mAPItems[i].mStatus;
                        final boolean bIsFavorite = mAPItems[i].mIsFavorite;
                        final View    viewRow = row;
                        // Image changes are posted to the row so they run on the UI thread, using
                        // values copied now rather than read later.
                        row.post(new Runnable() {
                            public void run() {
                                setRowImages(viewRow, status, bIsFavorite, false, "");
                            }
                        });
                    }
                } else if (mAPItems[i].mIsFavorite) {
                    mAPItems[i].mIsFavorite = false;

                    final View row = mListView.getChildAt(i);
                    if (row != null) {
                        final int status = mAPItems[i].mStatus;
                        final boolean bIsFavorite = mAPItems[i].mIsFavorite;
                        final View    viewRow = row;
                        row.post(new Runnable() {
                            public void run() {
                                setRowImages(viewRow, status, bIsFavorite, false, "");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sets a row's icons from a status code. Status 1 shows the logged-in icon, a pause action and
     * a stop icon on the trash button, which then stays visible whatever _setTrashIcon says.
     * Statuses 2, 8, 9 and 10 get their own computer icons, with 9 and 10 sharing one, and a play
     * action. Any other value, including the initial 0, shows the plain icon. Nothing changes if
     * any of the five views is missing from the row.
     */
    public static void setAPStateImages(final View _row, final int _status, final boolean _setTrashIcon, final boolean _favorite,
            final boolean _setInfo, final String _info) {
        ImageButton ib_trash = (ImageButton) _row.findViewById(R.id.apitem_delete);
        ImageView iv_usage = (ImageView) _row.findViewById(R.id.apitem_icon_usage);
        ImageView iv_action = (ImageView) _row.findViewById(R.id.apitem_action);
        ImageButton ib_favorite = (ImageButton) _row.findViewById(R.id.apitem_favorite);
        TextView tv_info = (TextView) _row.findViewById(R.id.apitem_info);
        if (ib_trash == null || iv_usage == null || iv_action == null || ib_favorite == null || tv_info == null) {
            return;
        }
        if (_setInfo) {
            try {
                tv_info.setText(_info);
            } catch (NullPointerException e) {
                tv_info.setText("ERROR: NullPointerException");
            }
        }
        boolean bSetTrashIcon = true;
        switch (_status) {
            case 1:
                iv_usage.setImageResource(R.drawable.ic_computer_logged);
                iv_action.setImageResource(R.drawable.ic_button_green_pause);
                ib_trash.setImageResource(R.drawable.ic_button_blue_stop);
                bSetTrashIcon = false;
                break;
            case 2:
                iv_usage.setImageResource(R.drawable.ic_computer_locked);
                iv_action.setImageResource(R.drawable.ic_button_green_play);
                break;
            case 8:
                iv_usage.setImageResource(R.drawable.ic_computer_stopped);
                iv_action.setImageResource(R.drawable.ic_button_green_play);
                break;
            case 9:
                iv_usage.setImageResource(R.drawable.ic_computer_error);
                iv_action.setImageResource(R.drawable.ic_button_green_play);
                break;
            case 10:
                iv_usage.setImageResource(R.drawable.ic_computer_error);
                iv_action.setImageResource(R.drawable.ic_button_green_play);
                break;
            default:
                iv_usage.setImageResource(R.drawable.ic_computer);
                iv_action.setImageResource(R.drawable.ic_button_green_play);
                break;
        }
        // For the other statuses, the trash button shows the delete icon when requested and is
        // otherwise made invisible, which keeps its space in the layout.
        if (bSetTrashIcon) {
            if (_setTrashIcon) {
                ib_trash.setImageResource(R.drawable.ic_menu_delete);
                ib_trash.setVisibility(View.VISIBLE);
            } else {
                ib_trash.setVisibility(View.INVISIBLE);
            }
        } else {
            ib_trash.setVisibility(View.VISIBLE);
        }
        if (_favorite) {
            ib_favorite.setImageResource(R.drawable.star_on);
        } else {
            ib_favorite.setImageResource(R.drawable.star_off);
        }
    }

    /**
     * Locks on the list view, so drawing from posted runnables and from getView is serialized;
     * mListView must already be set. It always asks for the trash icon.
     */
    public void setRowImages(final View _row, final int _status, final boolean _favorite, final boolean _setInfo, final String _info) {
        synchronized (mListView) {
            setAPStateImages(_row, _status, true, _favorite, _setInfo, _info);
        }
    }

    /**
     * Called by the connection pool on each status change of a computer. The adapter lock is held
     * for the whole call, and mRefreshMutex is held for the item search.
     */
    @Override
    public synchronized void notifyAPStatusChange(String _computerID, final int _status, int _error, final String _resolvedIP, UserAuthGenericBlobRequestData _requestInFailure) {

        // Credentials refused by the server: ask the protection checker to handle the retry
        if (_error == -2080374268) {
            // actionRetry stays null when no failed request is given, and the activity is told
            // anyway.
            IProtectedActionRetry actionRetry = null;
            
            if (_requestInFailure != null)
                actionRetry = new ProtectedRequestRetry(mMobileAuthContext, _requestInFailure, _computerID);
            mActivity.manageActionInFailure(actionRetry);
        }
        
        synchronized (mRefreshMutex) {
            if (mListView == null || mAPItems == null)
                return;

            // Stores the status on the matching item, then maps the adapter index to a child of
            // the list view by subtracting the first visible position. Example: if the first
            // visible position is 4, item 6 maps to child 2. An off-screen row gives null, its
            // status is kept, and the loop goes on; that status is drawn when the row is next
            // bound.
            for (int i = 0; i < mAPItems.length; i++) {
                if (mAPItems[i].mStoredAP.getmComputerID().compareTo(_computerID) == 0) {
                    mAPItems[i].mStatus = _status;

                    final View row = mListView.getChildAt(i - mListView.getFirstVisiblePosition());
                    if (row != null) {
                        final int status = mAPItems[i].mStatus;
                        final String resolvedIP = _resolvedIP;
                        final boolean bIsFavorite = mAPItems[i].mIsFavorite;
                        final View    viewRow = row;
                        row.post(new Runnable() {
                            public void run() {
                                setRowImages(viewRow, status, bIsFavorite, true, resolvedIP);
                            }
                        });
                        // Stops at the first match that has a visible row.
                        return;
                    }
                }
            }
        }
    }
}
