/*
 * Keeps one process-wide registry of Firebase apps keyed by sender ID, reads their messaging
 * tokens off the UI thread and sends upstream data messages through Firebase Cloud Messaging.
 * initializeApp creates an FBApp entry and registers a FirebaseApp for it; when no FirebaseApp
 * exists yet, that registration creates the default app and sets up the FirebaseMessaging instance
 * that sendMessage requires. refreshTokens needs setActivity first; it starts a RefreshTokensTask
 * whose readTokens pass stores each changed token in its FBApp and then notifies the observers
 * added through addObserver. getToken reads a stored token back by sender.
 */
package com.elrilix.mobile.mobileauth;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class FirebaseManager {
	/**
	 * Created lazily by getFirebaseManager on the first call.
	 */
	private static FirebaseManager theFirebaseManager = null;

	private FirebaseMessaging mFBMessaging = null;
	/**
	 * Keyed by sender ID; a second initializeApp with the same sender reuses the existing entry
	 * and ignores the new IDs, key and token.
	 */
	private HashMap<String, FBApp> mApps = new HashMap<>();
	/**
	 * Source of the digits used by generateMessageId.
	 */
	private Random mRandom = new SecureRandom();
	/**
	 * refreshTokens and sendMessage do nothing while this is null.
	 */
	private Activity mActivity = null;
	/**
	 * Non-null while a refresh task is pending or running, so refreshTokens starts at most one
	 * task at a time; readTokens clears it when it finishes.
	 */
	private RefreshTokensTask mRefreshTokenTask = null;
	/**
	 * Set by refreshTokens and cleared at the start of each readTokens pass, so a refresh
	 * requested during a pass makes the running task loop again instead of starting a second task.
	 */
	private boolean mbReadTokens = false;
	/**
	 * Observers are notified after a token pass only if some token changed, because
	 * Observable.notifyObservers does nothing unless setChanged was called.
	 */
	MyObservable mTokens = new MyObservable();

	static FirebaseManager getFirebaseManager() {
		if (theFirebaseManager == null)
			theFirebaseManager = new FirebaseManager();
		return theFirebaseManager;
	}

	/**
	 * Private so that the single instance comes only from getFirebaseManager.
	 */
	private FirebaseManager() {
	}

	private void initFirebaseMessaging() {
		if (mFBMessaging == null)
			mFBMessaging = FirebaseMessaging.getInstance();
	}

	private FirebaseMessaging getFirebaseMessaging() {
		initFirebaseMessaging();
		return mFBMessaging;
	}

	void setActivity(Activity activity) {
		mActivity = activity;
	}

	void addObserver(Observer o) {
		if (o != null) mTokens.addObserver(o);
	}

	void initializeApp(String szSenderId, String szAndroidId, String szApiKey) {
		// The token starts empty, so the first non-empty token that readTokens reads counts as a
		// change.
		initializeApp(szSenderId, szAndroidId, szApiKey, "");
	}

	/**
	 * The call is ignored unless all three IDs are non-empty. Once setName marks the app
	 * initialized, later calls skip the registration. If no FirebaseApp exists yet, the new one
	 * becomes the default app and also sets mFBMessaging; otherwise it is registered under the
	 * sender ID as its name. With a null context, the entry stays in mApps uninitialized and a
	 * later call can retry.
	 */
	void initializeApp(String szSenderId, String szAndroidId, String szApiKey, String szToken) {
		if (szSenderId != null && !szSenderId.isEmpty() && szAndroidId != null && !szAndroidId.isEmpty() &&
				szApiKey != null && !szApiKey.isEmpty()) {
			FBApp app = mApps.get(szSenderId);
			if (app == null) {
				app = new FBApp(szSenderId, szAndroidId, szApiKey, szToken);
				mApps.put(szSenderId, app);
			}
			if (!app.isInitialized()) {
				Context context = com.elrilix.mobile.mobileauth.MobileAuthContext.GetMobileAuthContext().getAppContext().mContext;
				if (context != null) {
					FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId(app.getId())
							.setApiKey(app.getKey()).setGcmSenderId(app.getSender()).build();
					FirebaseApp fbApp = null;
					if (FirebaseApp.getApps(context).size() == 0) {
						fbApp = FirebaseApp.initializeApp(context, options);
						initFirebaseMessaging();
					} else {
						fbApp = FirebaseApp.initializeApp(context, options, app.getSender());
					}
					if (fbApp != null)
						app.setName(fbApp.getName());
				}
			}
		}
	}

	/**
	 * Runs on the AsyncTask thread. Each pass asks every initialized app's FirebaseInstanceId for
	 * a token for its sender with scope FCM. A non-empty token that differs from the stored one
	 * replaces it and marks mTokens changed. A failed read leaves newToken empty, so that app
	 * keeps its old token. The task slot is cleared before observers are notified, so an observer
	 * that calls refreshTokens starts a new task.
	 */
	private void readTokens() {
		while (mbReadTokens) {
			mbReadTokens = false;
			for (FBApp app : mApps.values()) {
				if (!app.isInitialized())
					continue;
				String newToken = "";
				// Looked up by the name recorded when the app was initialized.
				FirebaseApp fbapp = FirebaseApp.getInstance(app.getName());
				FirebaseInstanceId inst = FirebaseInstanceId.getInstance(fbapp);
				try {
					newToken = inst.getToken(app.getSender(), "FCM");
				} catch (IOException iox) {
				}
				String szOldToken = app.getToken();
				if (newToken != null && !"".equals(newToken) && !newToken.equals(szOldToken)) {
					app.setToken(newToken);
					CommonTools.Log(CommonTools.VERBOSE, "name: " + app.getName());
					CommonTools.Log(CommonTools.VERBOSE, "\tsender: " + app.getSender());
					CommonTools.Log(CommonTools.VERBOSE, "\ttoken: " + app.getToken());
					if (szOldToken != null && !"".equals(szOldToken))
						CommonTools.Log(CommonTools.VERBOSE, "\told token: " + szOldToken);
					mTokens.setChanged();
				}
			}
		}
		mRefreshTokenTask = null;
		mTokens.notifyObservers();
	}

	/**
	 * If a task already exists, only the flag is set, and the running readTokens loop picks it up.
	 * Otherwise the task is created here and executed from the UI thread, which AsyncTask requires
	 * for execute. The thread pool executor lets it run alongside other AsyncTasks.
	 */
	void refreshTokens() {
		if (mActivity != null) {
			mbReadTokens = true;
			if (mRefreshTokenTask == null) {
				mRefreshTokenTask = new RefreshTokensTask();
				Runnable runnner = new Runnable() {
					public void run() {
						mRefreshTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				};
				mActivity.runOnUiThread(runnner);
			}
		}
	}

	/**
	 * Returns null for an unknown sender; otherwise returns the stored token, which stays empty
	 * until a non-empty token is given or read.
	 */
	String getToken(String szSender) {
		String szToken = null;
		FBApp app = mApps.get(szSender);
		if (app != null)
			szToken = app.getToken();
		return szToken;
	}

	/**
	 * Drops the first character of each random int's absolute value and appends the rest until at
	 * least 64 characters exist, then cuts the result to 64. For example, 1234567890 adds
	 * 234567890, and a one-digit value adds nothing. For Integer.MIN_VALUE, Math.abs returns the
	 * value unchanged, and dropping the first character removes the minus sign, so the ID is
	 * digits only.
	 */
	String generateMessageId() {
		String mMessageId = "";
		while (mMessageId.length() < 64) {
			try {
				mMessageId += Integer.toString(Math.abs(mRandom.nextInt())).substring(1);
			} catch (IndexOutOfBoundsException iboe) {
			}
		}
		return mMessageId.substring(0, 64);
	}

	/**
	 * Uses a new generated ID and the three-argument overload, so the same conditions decide
	 * whether anything is sent.
	 */
	void sendMessage(String szSender, String szMessage) {
		String szMessageId = generateMessageId();
		sendMessage(szSender, szMessageId, szMessage);
	}

	/**
	 * Addresses the message to the sender ID at gcm.googleapis.com with a 30-second time to live
	 * and puts the whole payload under the data key. The debug line takes the payload's first two
	 * characters, so the payload needs at least two. Callers check that mFBMessaging is set.
	 */
	private void internalSendMessage(String szSender, String szMessageId, String szMessage) {
		CommonTools.Log(CommonTools.DEBUG, "================ sendMessage =================== ");
		CommonTools.Log(CommonTools.DEBUG, szSender + " === " + szMessageId + " === " + szMessage.substring(0, 2));
		RemoteMessage.Builder builder = new RemoteMessage.Builder(szSender + "@gcm.googleapis.com");
		builder.setTtl(30).setMessageId(szMessageId).addData("data", szMessage);
		mFBMessaging.send(builder.build());
	}

	/**
	 * Nothing is sent unless an activity is set, mFBMessaging exists and the sender's app is
	 * initialized. Within 5000 ms of initialization, a ping with a new ID goes out at once, and
	 * the real message is posted to go out 5000 ms later under the caller's ID. For example, at
	 * 1200 ms the ping goes now and the message about 5 s later, while at 6000 ms the message goes
	 * at once.
	 */
	void sendMessage(final String szSender, String szMessageId, String szMessage) {
		if (mActivity != null) {
			FBApp app = mApps.get(szSender);
			if (mFBMessaging != null && app != null && app.isInitialized()) {
				Date dCurrentTime = new Date();
				long lPeriodWithoutModif = dCurrentTime.getTime() - app.getInitializedTime().getTime();
				// Shortly after initialization, send a ping now and the real message after a delay
				if (lPeriodWithoutModif < 5000) {
					// Final copies for the anonymous classes, since szMessageId and szMessage are
					// reassigned below.
					final String fszSender = szSender;
					final String fszMessage = szMessage;
					final String fszMessageId = szMessageId;
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Created inside the UI-thread runnable so that the Handler binds
								// to that thread's looper.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										try {
											internalSendMessage(fszSender, fszMessageId, fszMessage);
										} catch (Exception e) {
										}
									}
								}, 5000);
							} catch (Exception e) {
							}
						}
					});
					szMessageId = generateMessageId();
					szMessage = "ping";
				}
				internalSendMessage(szSender, szMessageId, szMessage);
			}
		}
	}

	/**
	 * Per-sender record of the values given to initializeApp, the FirebaseApp name, the latest
	 * token and the time of first initialization.
	 */
	private static class FBApp {
		boolean bIsInitialized = false;
		String mszSenderId;
		String mszAndroidId;
		String mszApiKey;
		String mszName;
		String mszNotificationToken;
		Date mdInitTime;

		FBApp(String szSenderId, String szAndroidId, String szApiKey, String szToken) {
			mszSenderId = szSenderId;
			mszAndroidId = szAndroidId;
			mszApiKey = szApiKey;
			mszNotificationToken = szToken;
		}

		String getSender() {
			return mszSenderId;
		}

		String getId() {
			return mszAndroidId;
		}

		String getKey() {
			return mszApiKey;
		}

		String getName() {
			return mszName;
		}

		String getToken() {
			return mszNotificationToken;
		}

		boolean isInitialized() {
			return bIsInitialized;
		}

		/**
		 * Records the time only on the first call, so sendMessage measures its 5000 ms window from
		 * the first initialization.
		 */
		void setInitialized() {
			if (!bIsInitialized)
				mdInitTime = new Date();
			bIsInitialized = true;
		}

		/**
		 * Keeps the first name given and marks the app initialized; later calls change nothing.
		 */
		void setName(String name) {
			if (!isInitialized())
				mszName = name;
			setInitialized();
		}

		void setToken(String szToken) {
			CommonTools.Log(CommonTools.DEBUG, "FBApp.setToken() " + mszName + " - " + szToken);
			mszNotificationToken = szToken;
		}

		Date getInitializedTime() {
			return mdInitTime;
		}
	}

	/**
	 * The empty string that refreshTokens passes in is ignored.
	 */
	private class RefreshTokensTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			FirebaseManager.this.readTokens();
			return null;
		}

	}

	/**
	 * readTokens calls setChanged from the outer class, which the protected inherited method would
	 * not allow.
	 */
	private class MyObservable extends Observable {
		@Override
		public void setChanged() {
			// Expose the inherited method publicly.
			super.setChanged();
		}
	}

}
