/*
 * Base activity for the app's screens. mActionBarHelper wraps the platform action bar for the
 * subtitle, Up and a list of users, and the static mHandler runs posted work on the main thread.
 * The helper keeps the listener and the last selected position. A pick from the list and a call to
 * setSelectedNavigationItem both go through select, which calls the listener once per change of
 * position.
 */
package com.elrilix.mobile.mobileauth;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the app's screens: the platform action bar through mActionBarHelper, and the main-thread
 * handler that background work posts its screen updates to.
 */
public class ActionBarActivity extends Activity {

	/**
	 * Static and tied to the main looper, so all screens share one handler and code off the main
	 * thread can post work to it.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());

	final ActionBarHelper mActionBarHelper = new ActionBarHelper();

	/**
	 * The item that stands for Home; a screen may give it another title or icon.
	 */
	public SimpleMenuItem getHomeMenuItem(SimpleMenu _menu) {
		return new SimpleMenuItem(_menu, android.R.id.home, 0, getTitle());
	}

	/**
	 * The action bar calls of the screens: subtitle, Up, and the list of users to switch between.
	 */
	class ActionBarHelper {

		private INavigationListener mNavigationListener = null;
		/**
		 * -1 means nothing is selected, so the first pick of any position reaches the listener.
		 */
		private int mSelectedPosition = -1;

		public void setSubtitle(CharSequence _subtitle) {
			getActionBar().setSubtitle(_subtitle);
		}

		public void setDisplayHomeAsUpEnabled(boolean _showHomeAsUp) {
			getActionBar().setDisplayHomeAsUpEnabled(_showHomeAsUp);
		}

		/**
		 * A null adapter leaves the list; otherwise a pick in the list calls the listener with its position.
		 */
		@SuppressWarnings("deprecation")
		public void setNavigationList(UserListAdapter _adapter, INavigationListener _listener) {
			ActionBar actionBar = getActionBar();
			mNavigationListener = _listener;
			if (_adapter == null) {
				// Reset so that a later list starts over and its first pick calls the listener
				// again.
				mSelectedPosition = -1;
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayShowTitleEnabled(true);
				return;
			}
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(_adapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int _position, long _itemId) {
					select(_position);
					return true;
				}
			});
		}

		/**
		 * Selects the position in the list and tells the listener; -1 (not in the list) does nothing.
		 */
		@SuppressWarnings("deprecation")
		public void setSelectedNavigationItem(int _position) {
			ActionBar actionBar = getActionBar();
			// Outside list mode the position is ignored, since there is no list to select in.
			if (_position < 0 || actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
				return;
			}
			actionBar.setSelectedNavigationItem(_position);
			select(_position);
		}

		private void select(int _position) {
			// Repeating the current position does nothing, so the listener hears each position
			// once until another one is picked.
			if (_position == mSelectedPosition) {
				return;
			}
			mSelectedPosition = _position;
			if (mNavigationListener != null) {
				mNavigationListener.onItemSelected(_position);
			}
		}
	}
}
