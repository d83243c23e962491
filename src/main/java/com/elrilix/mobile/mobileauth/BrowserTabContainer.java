/*
 * Hosts one browser tab per launched application and account pair, each tab running a
 * BrowserActivity through the TabActivity local activity manager. onCreate stores the instance in
 * a static field, fetches the shared MobileAuthContext and wires the tab strip scrolling. onResume
 * (and onRestart) then call addTab, which reads the currently launched app and account from that
 * context and either creates a tab or shows again the existing one with the same tag. Closing a
 * tab only hides its indicator, so a later addTab for the same pair brings it back.
 */
package com.elrilix.mobile.mobileauth;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BrowserTabContainer extends TabActivity {
	/**
	 * Set to the most recently created instance in onCreate; the close-tab, home and back handlers
	 * start activities and finish through it.
	 */
	public static BrowserTabContainer s_browser_tab_container;
	/**
	 * addTab needs this to be set before it runs, which holds because onResume always follows
	 * onCreate.
	 */
	private static MobileAuthContext maContext = null;
	private TabHost mTabHost;
	private HorizontalScrollView tabs_title_container;
	private static final int TAB_INDEX = 0;
	private static final String CURRENT_TAB = "CurrentTab";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonTools.Log(Log.DEBUG, "--> BTC.onCreate");
		setContentView(R.layout.browser_view_pager);
		s_browser_tab_container = this;
		// Below API 29, forces the private ViewConfiguration flag to report no hardware menu key
		// so the action bar shows its overflow menu; any reflection failure is only printed and
		// creation continues.
		if (Build.VERSION.SDK_INT < 29) {
			ViewConfiguration config = ViewConfiguration.get(this);
			try {
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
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
		maContext = MobileAuthContext.GetMobileAuthContext();
		initTabWidget();
	}

	@Override
	protected void onRestart() {
		CommonTools.Log(Log.INFO, "--> BTC.onRestart");
		// onResume also calls addTab after a restart; that second call finds the tab by its tag
		// and only selects it again.
		addTab();
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		addTab();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initTabWidget() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabs_title_container = (HorizontalScrollView) findViewById(R.id.tabs_title_container);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Posted so the widths are read after the new selection has been laid out. Sums
				// the widths of the tab views left of the current one; e.g. tabs 120, 150 and 100
				// wide with the third selected scroll to x = 270.
				tabs_title_container.post(new Runnable() {
					@Override
					public void run() {
						View currentTab = mTabHost.getCurrentTabView();
						int scrollToX = 0;
						int count = ((ViewGroup) tabs_title_container
								.getChildAt(0)).getChildCount();
						for (int i = 0; i < count; ++i) {
							View child = ((ViewGroup) tabs_title_container
									.getChildAt(0)).getChildAt(i);
							if (child == currentTab)
								break;
							scrollToX += child.getWidth();
						}
						tabs_title_container.scrollTo(scrollToX, 0);
					}
				});
			}
		});
	}

	/**
	 * Registers the launched app and account as running on every call, then uses the concatenated
	 * ids as the tab tag; e.g. app "A1" and account "B2" give tag "A1B2". Any exception, such as a
	 * missing config for the launched ids, is printed and the tabs are left unchanged.
	 */
	public void addTab() {
		try {
			final String appId = maContext.getApplicationListSaved()
					.getApplicationConfig(maContext.getLaunchedAppId())
					.getAppId();
			final String accId = maContext.getApplicationListSaved()
					.getAccountConfig(maContext.getLaunchedAccId())
					.getAccountId();
			maContext.addAppToRunningApps(appId, accId);

			final String newTag = appId + accId;
			BrowserActivity activity = (BrowserActivity) getLocalActivityManager()
					.getActivity(newTag);
			// No child activity under this tag yet, so a new indicator and tab are built;
			// otherwise the tab already exists, possibly hidden by its close button.
			if (activity == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				View title = layoutInflater.inflate(R.layout.browser_tab_title,
						null, false);
				TextView tvTabTitle = (TextView) title
						.findViewById(R.id.tvTabTitle);
				tvTabTitle
						.setText(maContext.getApplicationListSaved()
								.getApplicationConfig(maContext.getLaunchedAppId())
								.getAppName());
				ImageButton ibCloseTab = (ImageButton) title
						.findViewById(R.id.ibCloseTab);
				// The tag tells the click handler which tab to close, whichever tab is currently
				// selected.
				ibCloseTab.setTag(newTag);
				ibCloseTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean allTabsClosed = true;
						String tag = (String) v.getTag();
						// Selecting the tab first makes getCurrentTab and getCurrentTabTag refer
						// to the one being closed.
						mTabHost.setCurrentTabByTag(tag);
						BrowserActivity browserActivity = (BrowserActivity) getLocalActivityManager()
								.getActivity(mTabHost.getCurrentTabTag());
						if (browserActivity != null)
							browserActivity.deleteCookies();
						// The tab is hidden, not removed, so its BrowserActivity stays registered
						// under the tag and addTab can show it again.
						mTabHost.getTabWidget().getChildTabViewAt(
								mTabHost.getCurrentTab()).setVisibility(View.GONE);
						int count = ((ViewGroup) tabs_title_container
								.getChildAt(0)).getChildCount();
						// Ends true only if every indicator in the strip is GONE, including the
						// one just hidden.
						for (int j = 0; j < count; ++j) {
							allTabsClosed = allTabsClosed
									&& ((ViewGroup) tabs_title_container
											.getChildAt(0)).getChildAt(j)
											.getVisibility() == View.GONE;
						}
						// Last tab closed: open the applications list and end this container;
						// otherwise fall back to the first tab.
						if (allTabsClosed) {
							BrowserTabContainer.this.onBackPressed();
							BrowserTabContainer.s_browser_tab_container.finish();
						} else
							mTabHost.setCurrentTab(TAB_INDEX);
						maContext.removeAppFromRunningApps(appId, accId);
					}
				});

				mTabHost.setup();
				TabHost.TabSpec spec = mTabHost.newTabSpec(newTag);
				spec.setContent(new Intent(this, BrowserActivity.class));
				spec.setIndicator(title);
				mTabHost.addTab(spec);
				mTabHost.setCurrentTabByTag(newTag);
			} else {
				// Existing tab: select it and undo an earlier close by making its indicator
				// visible again.
				mTabHost.setCurrentTabByTag(newTag);
				mTabHost.getTabWidget()
						.getChildTabViewAt(mTabHost.getCurrentTab())
						.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_TAB, mTabHost.getCurrentTab());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.browser, menu);
		// The action bar home button exists from API 14; enabling it lets onOptionsItemSelected
		// receive android.R.id.home.
		if (Build.VERSION.SDK_INT > 13) {
			final ActionBar bar = getActionBar();
			bar.setHomeButtonEnabled(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, ApplicationsListActivity.class);
			s_browser_tab_container.startActivity(intent);
			break;
		case R.id.action_back:
			// Back, forward and reload act on the BrowserActivity registered under the selected
			// tab's tag.
			String currentTabTag = mTabHost.getCurrentTabTag();
			BrowserActivity activity = (BrowserActivity) getLocalActivityManager()
					.getActivity(currentTabTag);
			activity.goBack();
			break;
		case R.id.action_forward:
			currentTabTag = mTabHost.getCurrentTabTag();
			activity = (BrowserActivity) getLocalActivityManager().getActivity(
					currentTabTag);
			activity.goForward();
			break;
		case R.id.action_update:
			currentTabTag = mTabHost.getCurrentTabTag();
			activity = (BrowserActivity) getLocalActivityManager().getActivity(
					currentTabTag);
			activity.reload();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish: Back opens the applications list and keeps this container
		// and its tabs alive.
		Intent intent = new Intent(this, ApplicationsListActivity.class);
		s_browser_tab_container.startActivity(intent);
	}
}
