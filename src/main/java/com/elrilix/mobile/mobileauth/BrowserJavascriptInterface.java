/*
 * Turns status strings sent by page JavaScript into steps of BrowserActivity's sign-in flow. Each
 * "not found" reply triggers the next detection script, so the checks run in the order
 * bad-new-password, new-password, bad-password, login. A window reported as found is confirmed
 * against the activity's URL before SSO starts for it. Calls that touch the WebView or start SSO
 * are passed through post or postDelayed, so they run on the view's thread rather than the thread
 * that called the bridge.
 */
package com.elrilix.mobile.mobileauth;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class BrowserJavascriptInterface
{
	private WebView			mWebView		= null;
	private BrowserActivity	mBrowserActivity	= null;
	
	public BrowserJavascriptInterface(WebView _WebView, BrowserActivity _BrowserActivity)
	{
		mWebView		= _WebView;
		mBrowserActivity	= _BrowserActivity;
	}
	
	/**
	 * Only methods with this annotation can be called from page script.
	 */
	@JavascriptInterface
	public void jsCallBack(String _message)
	{
		// Every message is logged, including empty ones, before it is filtered.
		CommonTools.Log(6, _message);
		
		if(_message == null || _message.equals(""))
		{
			return;
		}
		
		if(_message.equals("qrentryLoginNotFound"))
		{
			// Retries after a one-second delay. The checks after this block are still evaluated,
			// but none of them matches this message.
			mWebView.postDelayed(new Runnable()
			{
				public void run()
				{
					mBrowserActivity.doSSO(false, "Login");
				}
			}, 1000);
		}
		
		if(_message.equals("qrentryLoginFound"))
		{
			doSsoInUiThread(true, "Login");
		}
		else if(_message.startsWith("windowNotFound"))
		{
			// The suffix names the check that failed, and the reply loads the next detection
			// script; "windowNotFound#windowBadNewPassword" loads new-password detection.
			if(_message.endsWith("windowBadNewPassword"))
			{
				webviewLoadUrlInUiThread("javascript:" + mBrowserActivity.generateJavascriptForNewPasswordDetection());
			}
			else if(_message.endsWith("windowNewPassword"))
			{
				webviewLoadUrlInUiThread("javascript:" + mBrowserActivity.generateJavascriptForBadPasswordDetection());
			}
			else if(_message.endsWith("windowBadPassword"))
			{
				webviewLoadUrlInUiThread("javascript:" + mBrowserActivity.generateJavascriptForLoginDetection());
			}
			else if(_message.endsWith("windowLogin"))
			{
				// Re-enters with a plain "windowLogin", which reaches the final check and starts
				// login SSO.
				jsCallBack("windowLogin");
			}
		}
		else if(_message.equals("windowBadNewPassword"))
		{
			// A found window is confirmed against the URL; on a mismatch it becomes
			// "windowNotFound#" plus the origin, which moves on to the next check.
			checkUrlAndContinue("BadNewPassword", "windowBadNewPassword");
		}
		else if(_message.equals("windowNewPassword"))
		{
			checkUrlAndContinue("NewPassword", "windowNewPassword");
		}
		else if(_message.equals("windowBadPassword"))
		{
			checkUrlAndContinue("BadPassword", "windowBadPassword");
		}
		// This is a separate if, so it is also reached by the re-entrant call from the
		// "windowNotFound" branch.
		if (_message.equals("windowLogin"))
		{
			startSsoInUiThread("Login");
		}
	}
	
	private void webviewLoadUrlInUiThread(final String _jsCode)
	{
		mWebView.post(new Runnable()
		{
			@Override
			public void run()
			{
				mWebView.loadUrl(_jsCode);
			}
		});
	}
	
	private void checkUrlAndContinue(final String _windowType, final String _origin)
	{
		// Runs on the calling thread and reads the activity's field directly; only the SSO start
		// is posted.
		if(mBrowserActivity.checkWindowUrl(mBrowserActivity._urlToTest, _windowType))
		{
			startSsoInUiThread(_windowType);
		}
		else
		{
			jsCallBack("windowNotFound#" + _origin);
		}
	}
	
	private void startSsoInUiThread(final String _windowType)
	{
		mWebView.post(new Runnable()
		{
			@Override
			public void run()
			{
				mBrowserActivity.startSSO(_windowType);
			}
		});
	}
	
	private void doSsoInUiThread(final boolean _loginTested, final String _windowType)
	{
		mWebView.post(new Runnable()
		{
			@Override
			public void run()
			{
				mBrowserActivity.doSSO(_loginTested, _windowType);
			}
		});
	}
	
	@JavascriptInterface
	public void setQRCodeData(String strQRCodeData)
	{
		// Passed straight to the activity on the calling thread, without posting.
		mBrowserActivity.setQRcodeData(strQRCodeData);
	}
}
