/*
 * Each click reads the login or the clear password afresh from the application list held by the
 * app-wide MobileAuthContext, keyed by mAppId and the account id. It then replaces the clipboard's
 * primary clip with that text. mDialog serves only to reach a Context for the clipboard service.
 */
package com.elrilix.mobile.mobileauth;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A button of the reveal-password dialog: the negative one copies the account's login, the neutral one
 * its clear password, to the clipboard; the dialog stays open.
 */
public class AlertClickListener implements View.OnClickListener {

	private final AlertDialog mDialog;
	private final int mWhichButton;
	private final String mAppId;
	private final XmlAccountConfiguration mAccountConfig;

	public AlertClickListener(AlertDialog _dialog, int _whichButton, String _appId, XmlAccountConfiguration _accountConfig) {
		mDialog = _dialog;
		mWhichButton = _whichButton;
		mAppId = _appId;
		mAccountConfig = _accountConfig;
	}

	@Override
	public void onClick(View _view) {
		ApplicationsListSaved saved = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved();
		String text;
		if (mWhichButton == DialogInterface.BUTTON_NEGATIVE) {
			text = saved.getLoginFromAccountId(mAppId, mAccountConfig.getAccountId());
		} else if (mWhichButton == DialogInterface.BUTTON_NEUTRAL) {
			text = saved.getClearPassword(mAccountConfig.getAccountId());
		} else {
			// Any other button, such as the positive one, copies nothing.
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) mDialog.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
