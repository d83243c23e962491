/*
 * Stand-in for the Samsung Pass SDK's fingerprint reader. Spass reports the feature disabled on this
 * host, so the app never creates one; were it created, it has no finger registered and cannot identify.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

	public interface IdentifyListener {
		void onFinished(int eventStatus);

		void onReady();

		void onStarted();
	}

	public SpassFingerprint(Context context) {
	}

	public boolean hasRegisteredFinger() {
		return false;
	}

	public int getIdentifiedFingerprintIndex() {
		throw new IllegalStateException("no fingerprint identified");
	}

	/**
	 * Always throws; the real one shows a dialog and calls the listener.
	 */
	public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
		throw new SpassInvalidStateException("no fingerprint device", 1);
	}
}
