/*
 * Runs a WebView for the launched application and logs the user in by injecting JavaScript into
 * the pages it loads. onCreate reads the application, account and role configuration from
 * MobileAuthContext, and initButtons wires the WebView clients before loadNewURL starts the first
 * load. When a page finishes, detectWindowType injects a script that searches the page text and
 * reports through jsCallBack on the object registered as JS_INTERFACE_STRING; startSSO and doSSO
 * then fill fields, click buttons or show a credentials dialog for the detected window. Shared
 * flags track redirects, the last URL already handled, WAM logon mode and, when certificate
 * whitelisting is on, which URLs were rejected.
 */
package com.elrilix.mobile.mobileauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BrowserActivity extends Activity
{
    /**
     * Bundle key written by onSaveInstanceState and read back in onCreate, so a recreated activity
     * reopens the page it last showed instead of the configured start URL.
     */
    public static final String LOADED_URL = "LOADED_URL";

    /**
     * Last fallback in onCreate, used only when neither the launcher URL nor the Login window URL
     * is configured.
     */
    public static final String DEFAULT_URL = "http://www.vendor.example/qrentry";

    /**
     * Each name is "window" followed by a configuration window name, so substring(6) drops the six
     * letters of "window": "windowLogin".substring(6) gives "Login". The full strings are also the
     * tokens the injected scripts send back through jsCallBack.
     */
    public static final String WINDOW_LOGIN = "windowLogin";
    public static final String WINDOW_BP = "windowBadPassword";
    public static final String WINDOW_NP = "windowNewPassword";
    public static final String WINDOW_BNP = "windowBadNewPassword";
    /**
     * Prefix of the not-found tokens, joined to a window constant by "#", for example
     * "windowNotFound#windowLogin".
     */
    public static final String WINDOW_NOT_FOUND="windowNotFound";

    /**
     * Tokens that the probe script from testIfLoginFieldIsPresentInWebPage sends to jsCallBack and
     * writes to the console, depending on whether the login field was found.
     */
    public static final String LOGIN_OK = "qrentryLoginFound";
    public static final String LOGIN_NULL = "qrentryLoginNotFound";
    public static final String OTHER = "OTHER";

    /**
     * Global name of the interface object inside the page; every generated script calls jsCallBack
     * or setQRCodeData through this name, so it must match the name given to
     * addJavascriptInterface.
     */
    public static final String JS_INTERFACE_STRING="jsQRentryInterface";

    /**
     * Set in onCreate to the current instance and used as the dialog context and as the activity
     * handed to the JavaScript interface and to SettingsActivity.
     */
    public static BrowserActivity s_browserActivity;
	private static MobileAuthContext maContext = null;

	private WebView wv;
	private EditText etAddress;
	private ProgressBar pbLoadingBar;

	/**
	 * Holds the account's encrypted password as it was before collectCredsAction replaced it;
	 * okButtonAction decrypts it to fill the OldPassword field. It stays empty until a credentials
	 * dialog has been confirmed.
	 */
	private String mOldEncryptedPassword = "";
	private XmlApplicationConfiguration appConfig;
	private XmlAccountConfiguration accConfig;
	private XmlRoleConfiguration roleConfig;

	public static Handler mHandler = new Handler();
	public String _urlToLoad;

	/**
	 * Page title that marks the WAM logon page; setHaveNewTitle and setHaveNewPage compare
	 * wv.getTitle() against it.
	 */
	static final String sm_WAMTitle = "Web Access Manager";
    /**
     * Progress dialog owned by setIsWAMLogon, which dismisses and clears it before it shows
     * another one or leaves WAM mode.
     */
    AlertDialog m_dlgWAMAuthenticating;

	/**
	 * The page and title flags together decide when the current title is trusted for WAM
	 * detection: both must refer to the page being loaded, and shouldOverrideUrlLoading clears
	 * both before each new load.
	 */
	boolean m_bHaveNewPage;
	boolean m_bHaveNewTitle;
	boolean m_bIsWAMLogon;
	/**
	 * Gates shouldOverrideUrlLoading. onSiteForbidden clears it; onPageStarted and
	 * onCancelNavigation set it again.
	 */
	boolean m_bCanNavigate;
	/**
	 * True until the first navigation away from the start page; onCancelNavigation finishes the
	 * activity instead of going back while it is set.
	 */
	boolean m_bIsInitialPage;
	/**
	 * Cleared by onSiteForbidden so that onPageFinished injects no script into a rejected page;
	 * onPageStarted sets it again.
	 */
	boolean m_bCanPerformSSO;

	/**
	 * Counts navigations handled by shouldOverrideUrlLoading. The first one leaves accountAsked
	 * true and the second and later ones set it false: counts of 1 and then 2 give true and then
	 * false.
	 */
	public int appLaunched = 0;
	public boolean accountAsked = true;

	/**
	 * Redirect tracking: loadingFinished becomes true only when a load ends at the URL the last
	 * redirect pointed to, so window detection does not run on intermediate pages.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;
	private String mRedirectionUrl = "";
	/**
	 * Last URL handed to detectWindowType, left here for the code that reads it when the detection
	 * callback arrives.
	 */
	public String _urlToTest = "";

	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Stores the static instance first, because initButtons passes s_browserActivity to the
		// JavaScript interface.
		super.onCreate(savedInstanceState);
		s_browserActivity = this;

        // A failure to inflate the layout is only logged, and onCreate goes on with view lookups.
        try {
            setContentView(R.layout.browser_tab_content);
        } catch (Throwable e) {
            CommonTools.Log(Log.DEBUG, "Exception in BrowserActivity.onCreate()");
        }


    	// The context must be fetched before initConfigs, which reads the launched application and
    	// account ids from it.
    	maContext = MobileAuthContext.GetMobileAuthContext();

		initConfigs();

		// Start URL priority: the saved URL when the activity is recreated, else the launcher URL,
		// else the Login window's URL, else DEFAULT_URL. An empty launcher with a Login URL
		// configured loads the Login URL.
		_urlToLoad = appConfig.getWebForms().getAppLauncher();

		this.initButtons();
        if (savedInstanceState != null)
            _urlToLoad = savedInstanceState.getString(LOADED_URL);
		else if (_urlToLoad == null || _urlToLoad.equals(""))
		{
			XmlWindowConfiguration windowConfig = appConfig.getWebForms().getWindow("Login");
			if (windowConfig != null)
				_urlToLoad = windowConfig.getUrl();
			if (_urlToLoad==null || _urlToLoad.equals(""))
				_urlToLoad = DEFAULT_URL;
		}

		// setHaveNewTitle reads wv.getTitle(), so these flag setters must run after initButtons
		// has bound wv. HaveNewPage starts true so that the first title received can settle WAM
		// mode at once.
		setHaveNewPage(true);
		setHaveNewTitle(false);
		setIsWAMLogon(false);
		setCanNavigate(true);
		setIsInitialPage(true);
		// The WebView is hidden after setIsWAMLogon(false), which makes it visible whenever WAM
		// authentication is enabled; in the other order the page would show before detection.
		if (maContext.isPerformWAMAuthentication())
		{
		    // We will show the web page only if we know it does not correspond to WAM authentication.
		    // But we will load it first in order to detect if it is, or not.
		    wv.setVisibility(View.INVISIBLE);
		}
		loadNewURL();
	}

	@Override
	protected void onResume()
	{
	    CommonTools.Log(Log.DEBUG, "--> BrowserActivity.onResume");
	    super.onResume();
	    CommonTools.Log(Log.DEBUG, "<-- BrowserActivity.onResume");
	}
	@Override
	protected void onPause()
	{
	    CommonTools.Log(Log.INFO, "--> BrowserActivity.onPause");
	    // Reports the activity state to the shared context before the superclass runs; onStop
	    // reports a different state value.
	    maContext.setShowingActivity(1);
	    super.onPause();
	    CommonTools.Log(Log.INFO, "--> BrowserActivity.onPause");
	}
	@Override
	protected void onStop()
	{
	    CommonTools.Log(Log.INFO, "--> BrowserActivity.onStop");
	    maContext.setShowingActivity(3);
	    super.onStop();
	    CommonTools.Log(Log.INFO, "<-- BrowserActivity.onStop");
	}

	/**
	 * Order matters: the role lookup needs the ids of the application and account loaded just
	 * before it. All three objects are read by nearly every SSO method.
	 */
	private void initConfigs()
	{
    	appConfig = maContext.getApplicationListSaved().getApplicationConfig(maContext.getLaunchedAppId());
    	accConfig = maContext.getApplicationListSaved().getAccountConfig(maContext.getLaunchedAccId());
    	roleConfig = maContext.getApplicationListSaved().getRoleConfig(appConfig.getAppId(), accConfig.getAccountId());
	}

	@JavascriptInterface
	@SuppressLint("SetJavaScriptEnabled")
	private void initButtons()
	{
		// Binds the views and configures the WebView, and must run before anything else touches
		// wv, etProgress or pbLoadingBar.
		etAddress = (EditText)findViewById(R.id.tvAddress);
		pbLoadingBar = (ProgressBar)findViewById(R.id.pbLoadingBar);
        pbLoadingBar.bringToFront();
		wv = (WebView)findViewById(R.id.wvBrowser);
		// The password-saving setting is changed only up to API 18, the last level on which
		// WebSettings.setSavePassword has any effect.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
		    wv.getSettings().setSavePassword(false);
		// When copying is disabled, the long-click listener consumes the event, so WebView never
		// starts text selection; long clicks and haptic feedback are turned off as well.
		if (maContext.isDisableCopyText())
		{
		    wv.setOnLongClickListener(new View.OnLongClickListener()
		    {
		        @Override
		        public boolean onLongClick(View v)
		        {
		            return true;
		        }
		    });
		    wv.setLongClickable(false);
		    wv.setHapticFeedbackEnabled(false);
		}
		wv.setBackgroundColor(0x00000000);
		// The interface is registered before any page loads, so every injected script can reach
		// jsCallBack. JavaScript itself must be enabled for the javascript: URLs used throughout.
		wv.addJavascriptInterface(new BrowserJavascriptInterface(wv, s_browserActivity), JS_INTERFACE_STRING);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSaveFormData(false);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDomStorageEnabled(true);

        // Appends a fixed product token to the user agent; the contains check keeps it from being
        // added twice. "X" becomes "X QRentry", and a later call leaves it unchanged.
        String strUserAgent = wv.getSettings().getUserAgentString();
        if (!strUserAgent.contains("QRentry"))
            wv.getSettings().setUserAgentString(strUserAgent+" QRentry");

		wv.requestFocus();

		wv.setWebViewClient(new WebViewClient()
		{
            // Always returns true, so the WebView never navigates by itself: a forbidden URL is
            // dropped after its dialog, an allowed one is loaded explicitly, and nothing happens
            // while getCanNavigate is false.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
            {
                CommonTools.Log(Log.INFO, "OverrideUrlLoading " + urlNewString);
                if (getCanNavigate())
                {
                    if (performURLCheck(urlNewString, false))
                        ;   // Forbidden URLs are not loaded.
                    else
                    {
                        setIsInitialPage(false);
                        // A new URL that arrives before the previous load finished is a redirect;
                        // its target is remembered so that onPageFinished waits for that URL.
                        if (!loadingFinished)
                        {
                            redirect = true;
                            mRedirectionUrl = urlNewString;
                            CommonTools.Log(Log.INFO, "loadingFinished > false");
                        }
                        appLaunched++;
                        if (appLaunched != 1)
                        {
                            accountAsked = false;
                            CommonTools.Log(Log.INFO, "accountasked > false");
                        }
                        // Both flags are cleared so that WAM detection waits for the commit and
                        // the title of the new page rather than the old one.
                        setHaveNewPage(false);
                        setHaveNewTitle(false);
                        loadingFinished = false;
                        wv.loadUrl(urlNewString);
                    }
                }
                return true;
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				CommonTools.Log(Log.INFO, "PageStarted: " + url);
				// The URL lists are cleared for each page, so a URL rejected on an earlier load is
				// checked again and can show the forbidden dialog again.
				m_lValidated.clear();
				m_lRejected.clear();
				super.onPageStarted(view, url, favicon);

				setCanPerformSSO(true);
				setCanNavigate(true);
				loadingFinished = false;
			    etAddress.setText(wv.getUrl());
			    wv.requestFocus();
			}

			// Redirect trace: with redirect true and target B, finishing A leaves loadingFinished
			// false and clears redirect; finishing B then satisfies !redirect, so loadingFinished
			// becomes true and the target is reset.
			@Override
			public void onPageFinished(WebView webView, String url)
			{
			    CommonTools.Log(Log.INFO, "PageFinished " + url);
			    etAddress.setText(wv.getUrl());

			    if (!redirect || mRedirectionUrl.equals(url))
			    {
			        loadingFinished = true;
			        mRedirectionUrl = "";
			    }
			    if (!loadingFinished || redirect)
			        redirect = false;

			    if (getCanPerformSSO())
			    {
					// Replaces window.close with a step back in history, so a page that closes its
					// window stays inside the WebView.
					wv.loadUrl("javascript:window.close = function () { window.history.back(); };");
	                if (loadingFinished && isWAMLogon())
	                    performWAMAuthentication();
	                // mLastUrlTested is set by startSSO and doSSO, so a page already handled is
	                // not probed again when it finishes a second time.
	                if (loadingFinished && !url.equals(mLastUrlTested))
	                {
	                	detectWindowType(url,"Page finished");
	                }
			    }
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				CommonTools.Log(Log.ERROR, "!!! error code: " + String.valueOf(errorCode));
				CommonTools.Log(Log.ERROR, "!!! description: " + description);
				CommonTools.Log(Log.ERROR, "!!! failingUrl: " + failingUrl);
				wv.requestFocus();
				// On a load error the keyboard opened for the address field is hidden and focus
				// moves back to the page.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
			}

			@SuppressLint("NewApi")
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
			{
				final AlertDialog.Builder alert = new AlertDialog.Builder(
						BrowserActivity.s_browserActivity);
				String message = "";
				// Before API 8, getPrimaryError is not available, so a generic invalid-certificate
				// text is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					switch(error.getPrimaryError())
					{
						case SslError.SSL_NOTYETVALID:
							message = getString(R.string.error_ssl_notyetvalid);
							break;
						case SslError.SSL_EXPIRED:
							message = getString(R.string.error_ssl_expired);
							break;
						case SslError.SSL_IDMISMATCH:
							message = getString(R.string.error_ssl_idmismatch);
							break;
						case SslError.SSL_UNTRUSTED:
							message = getString(R.string.error_ssl_untrusted);
							break;
						case SslError.SSL_DATE_INVALID:
							message = getString(R.string.error_ssl_date_invalid);
							break;
						case SslError.SSL_INVALID:
							message = getString(R.string.error_ssl_invalid);
							break;
					}
				}
				else
					message = getString(R.string.error_ssl_invalid);
				alert.setTitle(getString(R.string.error_ssl_title));
				alert.setMessage(message+getString(R.string.error_ssl_message));
				alert.setPositiveButton(getString(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
								handler.proceed();
						}
				});
				alert.setNegativeButton(getString(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
								handler.cancel();
						}
				});
				alert.show();
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					final HttpAuthHandler handler, String host, String realm)
			{
				// Every HTTP authentication challenge is answered or cancelled by
				// startBasicAuthSSO; no prompt is shown.
				startBasicAuthSSO(view, handler, host);
			}

			@Override
			public void onPageCommitVisible(WebView view, String url)
			{
				// Called only from API 23; marking the page as new can switch WAM mode when its
				// title has already arrived.
				setHaveNewPage(true);
			}
		});

		wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
	            // A missing certificate is tolerated at intermediate progress and rejected at 100
	            // percent. When isAllowedSite refuses the site it has already shown the forbidden
	            // dialog, and the progress UI is left untouched.
	            boolean bRequireCertificate = (newProgress == 100);
			    CommonTools.Log(Log.INFO, "    > Progress: " + String.valueOf(newProgress));
			    if (isAllowedSite(bRequireCertificate))
			    {
					if (newProgress == 100)
					{
						if(etAddress.getVisibility() == View.VISIBLE)
							etAddress.setVisibility(View.GONE);
						if(pbLoadingBar.getVisibility() == View.VISIBLE)
							pbLoadingBar.setVisibility(View.GONE);
						// detectWindowType
						String login = accConfig.getLogin (roleConfig.getPrimaryAccountFormat());
						if (login != null && !login.equals(""))
						{
							wv.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
							// Both this callback and onPageFinished can start detection.
							// loadingFinished keeps either one from running during a redirect, and
							// mLastUrlTested skips a URL that is already handled.
							if (loadingFinished && wv.getUrl() != null && !wv.getUrl().equals(mLastUrlTested))
							{
								detectWindowType(wv.getUrl(),"Progress == 100");
							}
						}
					}
					else
					{
						// For URLs that contain one fixed substring, the address bar and progress
						// bar are hidden from 85 percent on; other pages keep updating the bar.
						if (newProgress >= 85 && wv.getUrl() != null && view.getUrl().contains("facebook"))
						{
							etAddress.setVisibility(View.GONE);
							pbLoadingBar.setVisibility(View.GONE);
							etAddress.setText(wv.getUrl());
						}
						else
						{
							if(pbLoadingBar.getVisibility() == View.GONE)
								pbLoadingBar.setVisibility(View.VISIBLE);
							pbLoadingBar.setProgress(newProgress);
						}
					}
			    }
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
			    // Console output from the page goes to the app log at error level. Returning true
			    // tells WebView that the message was handled.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			    {
			        CommonTools.Log(Log.ERROR, "    > JS Console: " + consoleMessage.message());
			    }
			    return true;
			}

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                // A new title can switch WAM mode through setHaveNewTitle, depending on whether
                // the current page is also new.
                setHaveNewTitle(true);
            }
		});

		etAddress.setText(_urlToLoad);
	}

	/**
	 * Sends credentials only when the page's URL belongs to a known application; a null URL, such
	 * as on the very first load, or an unknown one cancels the challenge. The answer is the login
	 * for the primary format and the stored clear password.
	 */
	protected void startBasicAuthSSO(WebView view,
			final HttpAuthHandler handler, String host)
	{
		String url = view.getUrl();
		if (url == null || !maContext.getApplicationListSaved().isApplicationKnown(url))
		{
			handler.cancel();
			return;
		}
		CommonTools.Log(Log.INFO, "    BasicAuth > handler.proceed();");
		handler.proceed(
				accConfig.getLogin(roleConfig.getPrimaryAccountFormat()),
				maContext.getApplicationListSaved().getClearPassword(accConfig.getAccountId()));
	}

	/**
	 * Records the URL and, for a known application, injects the bad-new-password probe. Its answer
	 * comes back through jsCallBack as "windowBadNewPassword" or
	 * "windowNotFound#windowBadNewPassword".
	 */
	private void detectWindowType(String _url,String from)
	{
	    CommonTools.Log(Log.ERROR, "    Detect window type. Url: " + _url);
		CommonTools.Log(Log.ERROR, "    Detect window type. from: " + from);

		_urlToTest = _url;
		if (appConfig != null && maContext.getApplicationListSaved().isApplicationKnown(_urlToTest))
		{
			String aux = "javascript:" + generateJavascriptForBadNewPasswordDetection();
			wv.loadUrl(aux);
		}
	}

	public boolean checkWindowUrl(String _urlToTest,String _windowType)
	{
		boolean matchUrl	= false;
		boolean matchRegex 	= false;
		String urlFromConfig = appConfig.getWebForms().getWindow(_windowType).getUrl();

		if (urlFromConfig != null && !urlFromConfig.equals(""))
		{
			if (!urlFromConfig.startsWith("^"))
				matchUrl = _urlToTest.equals(urlFromConfig);
			else {

				try{
					matchUrl = _urlToTest.matches(urlFromConfig);
				}catch (Exception e)
				{
					matchUrl = false;
				}
			}
		}
		return matchUrl || matchRegex;
	}

	private String getJavascriptSearchAdvText(String advText,String action)
	{
		// Builds a script that sets idx to the position of the trimmed text in the page's
		// textContent, or -1 when it is absent, and then runs the given action, which reads idx.
		String script = "var idx = document.documentElement.textContent.indexOf('"+advText.trim()+"');"+action;
		return script;
	}

	private String getJsActionStringForWindowDetection(String origin)
	{
		// For origin "windowLogin", the script sends "windowNotFound#windowLogin" when idx is
		// below zero and "windowLogin" when it is not.
		String action = "if(idx < 0){"+JS_INTERFACE_STRING+".jsCallBack('"+WINDOW_NOT_FOUND+"#"+origin+"');}else{"+JS_INTERFACE_STRING+".jsCallBack('"+origin+"');}";
		return action;
	}

	private String getJsStringForInterfaceCallBack(String callBackString)
	{
		return JS_INTERFACE_STRING+".jsCallBack('"+callBackString+"');";
	}

	/**
	 * With a configured window, the script searches the page for the window's advText. Without
	 * one, the script reports not-found at once without searching; the three methods below follow
	 * the same pattern for the other windows.
	 */
	public String generateJavascriptForBadNewPasswordDetection()
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_BNP.substring(6));
		if (window != null)
			return getJavascriptSearchAdvText(window.getAdvText(), getJsActionStringForWindowDetection(WINDOW_BNP));
		else
			return getJsStringForInterfaceCallBack(WINDOW_NOT_FOUND+"#"+WINDOW_BNP);
	}

	public String generateJavascriptForNewPasswordDetection()
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_NP.substring(6));
		if (window != null)
			return getJavascriptSearchAdvText(window.getAdvText(), getJsActionStringForWindowDetection(WINDOW_NP));
		else
			return getJsStringForInterfaceCallBack(WINDOW_NOT_FOUND+"#"+WINDOW_NP);
	}

	public String generateJavascriptForBadPasswordDetection()
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_BP.substring(6));
		if (window != null)
			return getJavascriptSearchAdvText(window.getAdvText(), getJsActionStringForWindowDetection(WINDOW_BP));
		else
			return getJsStringForInterfaceCallBack(WINDOW_NOT_FOUND+"#"+WINDOW_BP);
	}

	public String generateJavascriptForLoginDetection()
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_LOGIN.substring(6));
		if (window != null)
			return getJavascriptSearchAdvText(window.getAdvText(), getJsActionStringForWindowDetection(WINDOW_LOGIN));
		else
			return getJsStringForInterfaceCallBack(WINDOW_NOT_FOUND+"#"+WINDOW_LOGIN);
	}

	/**
	 * Records the current URL as handled before deciding anything. The four known window names, or
	 * any name except "Basic Auth" for application type 0, go to doSSO; an unknown name then
	 * matches none of doSSO's branches. Basic authentication waits for onReceivedHttpAuthRequest.
	 */
	public void startSSO(String _windowType)
	{
        mLastUrlTested = wv.getUrl();
		if (_windowType.equals(WINDOW_LOGIN.substring(6)) ||
			_windowType.equals(WINDOW_BNP.substring(6))  ||
			_windowType.equals(WINDOW_NP.substring(6)) ||
			 _windowType.equals(WINDOW_BP.substring(6)) ||
				 (appConfig.getAppType() == 0 && !_windowType.equals("Basic Auth"))
		   )
		{
			CommonTools.Log(Log.DEBUG, "    App Type == Web Form");
			doSSO(false, _windowType);
		}
		else
		{
			CommonTools.Log(Log.INFO, "    BasicAuth > wait for callback");
		}
	}

    /**
     * Last URL for which SSO started; the detection paths compare against it so that a handled
     * page is not probed again.
     */
    private String mLastUrlTested = "";

	/**
	 * Updates mLastUrlTested again, and stops unless the URL belongs to a known application, so a
	 * page that navigated away after detection gets nothing injected.
	 */
	public void doSSO(boolean loginTested,String _windowType)
	{
        mLastUrlTested = wv.getUrl();
        if (mLastUrlTested == null || !maContext.getApplicationListSaved().isApplicationKnown(mLastUrlTested))
        {
            CommonTools.Log(Log.INFO, "    SSO skipped: page does not belong to a known application");
            return;
        }
		if (_windowType.equals(WINDOW_LOGIN.substring(6)))
			doSsoForLogin(loginTested);
		else if (_windowType.equals(WINDOW_BNP.substring(6)))
			doSsoForBadNewPassword();
		else if (_windowType.equals(WINDOW_NP.substring(6)))
			doSsoForNewPassword(false);
		else if (_windowType.equals(WINDOW_BP.substring(6)))
			doSsoForBadPassword();
	}

	/**
	 * Works in two passes. With loginTested false, it only injects a probe that reports LOGIN_OK
	 * or LOGIN_NULL; with true, it fills and submits the form once. The context's SSO-done flag,
	 * set at the end, blocks any later pass.
	 */
	private void doSsoForLogin(boolean loginTested)
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_LOGIN.substring(6));

		if (window != null && !maContext.getSsoDone())
		{
			XmlControlConfiguration cfgLogin = window.getControl("Login");
			String login_field = (cfgLogin == null) ? null : cfgLogin.get_field();
			String lg = accConfig.getLogin(roleConfig.getPrimaryAccountFormat());
			String login_search_method = (cfgLogin == null) ? null : cfgLogin.get_search_method();
			String login_form = (cfgLogin == null) ? null : cfgLogin.get_form();

			if (loginTested)
			{
				XmlControlConfiguration cfgPassword = window.getControl("Password");
				String password_field = (cfgPassword == null) ? null : cfgPassword.get_field();

				String password_search_method = (cfgPassword == null) ? null : cfgPassword.get_search_method();
				String password_form = (cfgPassword == null) ? null : cfgPassword.get_form();

				// An OKButton control is preferred; PressEnter is used only when none is
				// configured.
				XmlControlConfiguration okBtn = window.getControl("OKButton");
				if (okBtn == null)
					okBtn = window.getControl("PressEnter");

		    	List<XmlParameterConfiguration> paramList = appConfig.getParams();

    			// elSSOName and elSSOPwd are declared at the top level of the script so that
    			// getJsRequestSubmitForm can fall back to the form of the filled password or login
    			// element.
    			String jsRequest = "javascript:";
                jsRequest += "var elSSOName = null;";
                jsRequest += "var elSSOPwd = null;";
			    if (login_field != null)
			    {
    				// Each field snippet declares its own element variable, so the element has to
    				// be copied at once, before the next snippet declares it again.
    				jsRequest += getJsRequestFieldStringEnableAutocomplete(login_field,lg,login_search_method);
                    jsRequest += "elSSOName = element;";
			    }
			    if (password_field != null)
			    {
    				jsRequest += getJsRequestFieldStringEnableAutocomplete(
    						password_field,
    						maContext.getApplicationListSaved().getClearPassword(accConfig.getAccountId()),
    						password_search_method);
                    jsRequest += "elSSOPwd = element;";
			    }
			    // For type 0, a non-empty account value replaces the application default; other
			    // types use the application value. Example: default "fr" with account value "de"
			    // fills "de", and an empty account value fills "fr". Only parameters that the
			    // window maps to a field are injected.
			    if (paramList.size() > 0)
			    {
			    	Iterator <XmlParameterConfiguration> it = paramList.iterator();
			    	while (it.hasNext())
			    	{
			    		XmlParameterConfiguration appParam = (XmlParameterConfiguration)it.next();
			    		int appType = appParam.getType();
			    		String appValue = appParam.getValue();
			    		switch (appType)
			    		{
			    			case 0:
			    				XmlParameterConfiguration accParam = accConfig.getParamFromId(appParam.getParamId());
			    				String s = accParam == null ? null : accParam.getValue();
			    				if (s != null && !s.equals(""))
			    					appValue = s;
			    				break;
			    			default:
			    				break;
			    		}
	    				XmlControlConfiguration wfParam = window.getParam(appParam.getParamId());
	    				if (wfParam != null)
	    					jsRequest += getJsRequestFieldStringEnableAutocomplete(
	    							wfParam.get_field(),
	    							appValue,
	    							wfParam.get_search_method());
			    	}
			    }
    			// OKButton precedence: field click, then the raw target script, then a class click
    			// followed by an optional form submit, then a form submit. PressEnter submits the
    			// login form, else the password form, else the form around the login field.
    			if (okBtn != null)
    			{
    				if (okBtn.getType().equals("OKButton"))
    				{
        				if (okBtn.get_field() != null && !okBtn.get_field().equals(""))
        					jsRequest += getJsRequestSubmitInput(
        							okBtn.get_field(),okBtn.get_search_method());
        				else if (okBtn.get_target() != null && !okBtn.get_target().equals(""))
        					jsRequest += okBtn.get_target();
        				else if (okBtn.get_class() != null && !okBtn.get_class().equals(""))
        				{
        					jsRequest += getJsRequestSubmitInput(
        							okBtn.get_class(),
        							"class");
    	    				if (okBtn.get_form() != null && !okBtn.get_form().equals(""))
    	    					jsRequest += getJsRequestSubmitForm(okBtn.get_form());
        				}
        				else if (okBtn.get_form() != null && !okBtn.get_form().equals(""))
        					jsRequest += getJsRequestSubmitForm(okBtn.get_form());
    				}
    				else if (okBtn.getType().equals("PressEnter"))
    				{
        				if (login_form != null && !login_form.equals(""))
        					jsRequest += getJsRequestSubmitForm(login_form);
        		    	else if (password_form != null && !password_form.equals(""))
        					jsRequest += getJsRequestSubmitForm(password_form);
                    	else
        					jsRequest += getJsRequestSubmitForm(
        							login_field,
        							login_search_method, true);
    				}
    			}

    			wv.loadUrl(jsRequest);

				// Set right after the script is queued, so later detections of the login window
				// for this context do not fill it again.
				maContext.setSsoDone(true);
			}
			else if(cfgLogin != null)
				testIfLoginFieldIsPresentInWebPage(login_field,login_search_method);
		}
	}

	/**
	 * Builds a click script with the same precedence as the OKButton branch of doSsoForLogin.
	 * errorAction is used only when no button is configured; callers pass a not-found callback or
	 * an empty string.
	 */
	private String getJsButtonClick(XmlControlConfiguration _button,String errorAction)
	{
    	String res = "";
		if (_button != null)
		{
			if (_button.get_field() != null && !_button.get_field().equals(""))
				res +=  getJsRequestSubmitInput(_button.get_field(),_button.get_search_method());
			else if (_button.get_target() != null && !_button.get_target().equals(""))
				res +=  _button.get_target();
			else if (_button.get_class() != null && !_button.get_class().equals(""))
			{
				res += getJsRequestSubmitInput(_button.get_class() ,"class");
				if (_button.get_form() != null && !_button.get_form().equals(""))
					res += getJsRequestSubmitForm(_button.get_form());
			}
			else if (_button.get_form() != null && !_button.get_form().equals(""))
				res +=  getJsRequestSubmitForm(_button.get_form());
		}
		else
			res += errorAction;
		return res;
	}

	/**
	 * Answers the bad-new-password window by clicking its OK button, or by reporting not-found
	 * when no such button is configured.
	 */
	private void doSsoForBadNewPassword()
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_BNP.substring(6));

		String jsRequest = "javascript:";
		XmlControlConfiguration okBtn = window.getControl("OKButton");
		jsRequest += getJsButtonClick(okBtn,
				JS_INTERFACE_STRING+".jsCallBack('"+WINDOW_NOT_FOUND+"#"+WINDOW_BNP+"')");
		wv.loadUrl(jsRequest);
	}

	private void doSsoForNewPassword(boolean _loginEnabled)
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_NP.substring(6));

		// When an OldPassword control is configured, its field is filled with
		// mOldEncryptedPassword; otherwise a bare "javascript:" URL is loaded.
		XmlControlConfiguration oldPassword = window.getControl("OldPassword");
    	final String jsRequest;
    	if (oldPassword == null)
    		jsRequest = "javascript:";
    	else
            jsRequest = "javascript:" + getJsRequestFieldStringEnableAutocomplete(
            		oldPassword.get_field(),
                    mOldEncryptedPassword,
                    oldPassword.get_search_method());
        wv.loadUrl(jsRequest);

        // Fill login square with the right login
        final String accId = accConfig.getAccountId();
        final String login = maContext.getApplicationListSaved().getLoginFromAccountId(appConfig.getAppId(), accId);

		AlertDialog.Builder builder = new AlertDialog.Builder(s_browserActivity);
		builder.setTitle(maContext.GetUserName());
		// The empty builder listener only creates the button. The real OK handler is attached
		// after show through getButton, so a failed check in collectCredsAction leaves the dialog
		// open.
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.layout_collect_creds, (ViewGroup) findViewById(R.id.llCollectCreds));
		ImageView ivAppLogo = (ImageView)view.findViewById(R.id.ivAppLogo);
		TextView tvAppName = (TextView)view.findViewById(R.id.tvAppName);
    	tvAppName.setText(appConfig.getAppName());
    	if (appConfig.getLogoData() != null && !appConfig.getLogoData().equals(""))
    	{
    		// The logo is decoded in the background with sizes read from the static application
    		// list activity, so that activity's instance has to exist. Without logo data the image
    		// view is removed.
    		BitmapWorkerTask task = new BitmapWorkerTask(ivAppLogo, appConfig.getAppId(), maContext.GetUserID(), ApplicationsListActivity.s_app_list_activity);
    		task.execute(
    				ApplicationsListActivity.s_app_list_activity.mCurrentW,
    				ApplicationsListActivity.s_app_list_activity.mCurrentH,
    				ApplicationsListActivity.s_app_list_activity.getResources().getDisplayMetrics().widthPixels,
    				ApplicationsListActivity.s_app_list_activity.mLinesMargin,
    				ApplicationsListActivity.s_app_list_activity.mColNum,
					10
    		);
    	}
    	else
    	{
    		ivAppLogo.setVisibility(View.GONE);
    	}

		final EditText etLogin = (EditText)view.findViewById(R.id.etLogin);
		// doSSO passes false, so the login can be seen but not edited when a new password is
		// collected.
		etLogin.setEnabled(_loginEnabled);
		etLogin.setText(login);

		final TextView tvStrengthLevel = (TextView)view.findViewById(R.id.tvStrengthLevel);
		tvStrengthLevel.setText(s_browserActivity.getResources().getText(R.string.password_strength_very_weak));

		final TextView tvErrorText = (TextView)view.findViewById(R.id.tvErrorText);
		tvErrorText.setTextColor(Color.RED);
		tvErrorText.setText(s_browserActivity.getResources().getText(R.string.password_wrong_password_len));

		final ProgressBar pbLoadingBar = (ProgressBar)view.findViewById(R.id.pbLoadingBar);

		final EditText etPassword = (EditText)view.findViewById(R.id.etPassword);
		etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Every edit refreshes the strength text, the error text and the dialog's own progress bar
		// through the context.
		etPassword.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				maContext.updateForPasswordStrentgh(
                	BrowserActivity.s_browserActivity,
                	s,
                	appConfig.getAppId(),
                	accId,
                	tvStrengthLevel,
                	tvErrorText,
                	pbLoadingBar
            	);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		ImageButton ibGeneratePassword = (ImageButton)view.findViewById(R.id.ibGeneratePassword);
		ibGeneratePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The generated password follows the role's PFCP configuration and is given the
				// account's current clear password.
				PFCPConfiguration pfcp = maContext.getApplicationListSaved().getPfcpConfig(roleConfig.getPfcpId());
				String oldPwd = maContext.getApplicationListSaved().getClearPassword(accId);
				String newPwd = maContext.generatePassword(pfcp, oldPwd);
				etPassword.setText(newPwd);
			}
		});

		CheckBox cbShowPwd = (CheckBox)view.findViewById(R.id.cbShowPwd);
		// Showing the password is allowed only for revealable accounts; otherwise an error appears
		// and the box is unchecked again. setSelection puts the cursor back at the end after the
		// transformation changes.
		cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	if (maContext.getApplicationListSaved().isAccountRevealable(appConfig.getAppId(), accId))
	            		etPassword.setTransformationMethod(null);
	            	else
	                {
					    etPassword.setError(getString(R.string.error_pwd_not_displayable));
					    buttonView.setChecked(false);
	                }
	            } else {
                	etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	            }
				etPassword.setSelection(etPassword.getText().length());
	        }
	    });

		builder.setView(view);
	    final AlertDialog alert = builder.create();
	    alert.show();

	    Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
	    // Cancel dismisses the dialog and then lets the page's own cancel button decline the
	    // password change.
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	alert.dismiss();
	        	cancelButtonAction(WINDOW_NP);
	        }
		});

	    Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
	    okButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The audit action code depends on whether a stored login exists. okButtonAction
	        	// runs on every press, whether or not collectCredsAction accepted the input.
	        	if (login == null || login.equals(""))
	        		collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331661, alert);
	        	else
	        		collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331654, alert);
	        	okButtonAction(WINDOW_NP);
	        }
	    });
	}

	/**
	 * Same dialog as doSsoForNewPassword, but the login can be edited and the password starts with
	 * the stored clear password, so the user can correct either one.
	 */
	private void doSsoForBadPassword()
	{
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(WINDOW_BP.substring(6));

		// Fill login square with the right login
		final String accId = accConfig.getAccountId();
		final String login = maContext.getApplicationListSaved().getLoginFromAccountId(appConfig.getAppId(), accId);
		final boolean loginEnabled = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(s_browserActivity);
		builder.setTitle(maContext.GetUserName());
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.layout_collect_creds, (ViewGroup) findViewById(R.id.llCollectCreds));
		ImageView ivAppLogo = (ImageView)view.findViewById(R.id.ivAppLogo);
		TextView tvAppName = (TextView)view.findViewById(R.id.tvAppName);
    	tvAppName.setText(appConfig.getAppName());
    	if (appConfig.getLogoData() != null && !appConfig.getLogoData().equals(""))
    	{
    		BitmapWorkerTask task = new BitmapWorkerTask(ivAppLogo, appConfig.getAppId(), maContext.GetUserID(), ApplicationsListActivity.s_app_list_activity);
    		task.execute(
    				ApplicationsListActivity.s_app_list_activity.mCurrentW,
    				ApplicationsListActivity.s_app_list_activity.mCurrentH,
    				ApplicationsListActivity.s_app_list_activity.getResources().getDisplayMetrics().widthPixels,
    				ApplicationsListActivity.s_app_list_activity.mLinesMargin,
    				ApplicationsListActivity.s_app_list_activity.mColNum,
					10
    		);
    	}
    	else
    	{
    		ivAppLogo.setVisibility(View.GONE);
    	}

		final EditText etLogin = (EditText)view.findViewById(R.id.etLogin);
		etLogin.setEnabled(loginEnabled);
		etLogin.setText(login);

		final TextView tvStrengthLevel = (TextView)view.findViewById(R.id.tvStrengthLevel);
		tvStrengthLevel.setText(s_browserActivity.getResources().getText(R.string.password_strength_very_weak));

		final TextView tvErrorText = (TextView)view.findViewById(R.id.tvErrorText);
		tvErrorText.setTextColor(Color.RED);
		tvErrorText.setText(s_browserActivity.getResources().getText(R.string.password_wrong_password_len));

		final ProgressBar pbLoadingBar = (ProgressBar)view.findViewById(R.id.pbLoadingBar);

		final EditText etPassword = (EditText)view.findViewById(R.id.etPassword);
		etPassword.setText(maContext.getApplicationListSaved().getClearPassword(accId));
		etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		etPassword.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				maContext.updateForPasswordStrentgh(
                	BrowserActivity.s_browserActivity,
                	s,
                	appConfig.getAppId(),
                	accId,
                	tvStrengthLevel,
                	tvErrorText,
                	pbLoadingBar
            	);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		ImageButton ibGeneratePassword = (ImageButton)view.findViewById(R.id.ibGeneratePassword);
		ibGeneratePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PFCPConfiguration pfcp = maContext.getApplicationListSaved().getPfcpConfig(roleConfig.getPfcpId());
				String oldPwd = maContext.getApplicationListSaved().getClearPassword(accId);
				String newPwd = maContext.generatePassword(pfcp, oldPwd);
				etPassword.setText(newPwd);
			}
		});

		CheckBox cbShowPwd = (CheckBox)view.findViewById(R.id.cbShowPwd);
		cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	if (maContext.getApplicationListSaved().isAccountRevealable(appConfig.getAppId(), accId))
	            		etPassword.setTransformationMethod(null);
	            	else
	                {
					    etPassword.setError(getString(R.string.error_pwd_not_displayable));
					    buttonView.setChecked(false);
	                }
	            } else {
                	etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	            }
				etPassword.setSelection(etPassword.getText().length());
	        }
	    });

		builder.setView(view);
	    final AlertDialog alert = builder.create();
	    alert.show();

	    Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	alert.dismiss();
	        	cancelButtonAction(WINDOW_BP);
	        }
		});

	    Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
	    okButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if (login == null || login.equals(""))
	        		collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331661, alert);
	        	else
	        		collectCredsAction(etLogin, etPassword, appConfig.getAppId(), accId, 50331654, alert);
	        	okButtonAction(WINDOW_BP);
	        }
	    });
	}

	/**
	 * Refills the page after the dialog. collectCredsAction has already stored the new entry, so
	 * the clear password read here is the one just typed. New password sets the old, new and
	 * confirm fields; bad password sets login and password.
	 */
	private void okButtonAction(String _source)
	{
		String source = "";
		if (_source != null && _source.equals(WINDOW_BP))
			source = WINDOW_BP.substring(6);
		else if (_source != null && _source.equals(WINDOW_NP))
			source = WINDOW_NP.substring(6);
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(source);

		String jsRequest = "javascript:";
		if (_source != null && _source.equals(WINDOW_NP))
		{
		    XmlControlConfiguration oldPassword = window.getControl("OldPassword");
		    XmlControlConfiguration newPassword = window.getControl("NewPassword");
		    XmlControlConfiguration confirmPassword = window.getControl("ConfirmPassword");
			// The previous encrypted password is decrypted here to fill the page's old-password
			// field.
			if (oldPassword != null)
				jsRequest += getJsRequestFieldStringEnableAutocomplete(
						oldPassword.get_field(),
	    				maContext.getApplicationListSaved().decryptPassword(
	    						appConfig.getAppId(),
	    						accConfig.getAccountId(),
	    						mOldEncryptedPassword),
	    				oldPassword.get_search_method());
			if (newPassword != null)
				jsRequest += getJsRequestFieldStringEnableAutocomplete(
						newPassword.get_field(),
	    				maContext.getApplicationListSaved().getClearPassword(accConfig.getAccountId()),
	    				newPassword.get_search_method());
			if (confirmPassword != null)
				jsRequest += getJsRequestFieldStringEnableAutocomplete(
						confirmPassword.get_field(),
	    				maContext.getApplicationListSaved().getClearPassword(accConfig.getAccountId()),
	    				confirmPassword.get_search_method());
		}
		else if (_source != null && _source.equals(WINDOW_BP))
		{
			jsRequest += "var elSSOName = null;";
			String keyLogin = null;
			String searchMethodLogin = null;
			String login = null;

			XmlControlConfiguration ctrlLogin = window.getControl("Login");
			if (ctrlLogin != null)
			{
				keyLogin = ctrlLogin.get_field();
				searchMethodLogin = ctrlLogin.get_search_method();
				String form = ctrlLogin.get_form();
				login = accConfig.getLogin(roleConfig.getPrimaryAccountFormat());
			}
			if (keyLogin != null && searchMethodLogin != null && login != null)
			{
				jsRequest += getJsRequestFieldStringEnableAutocomplete(keyLogin,login,searchMethodLogin);
                jsRequest += "elSSOName = element;";
			}

			jsRequest += "var elSSOPwd = null;";
			String keyPassword = null;
			String searchMethodPassword = null;
			XmlControlConfiguration ctrlPassword = window.getControl("Password");
			if (ctrlPassword != null)
			{
				keyPassword = ctrlPassword.get_field();
				searchMethodPassword = ctrlPassword.get_search_method();
				String form = ctrlPassword.get_form();
			}
			if (keyPassword != null && searchMethodPassword != null)
			{
				jsRequest += getJsRequestFieldStringEnableAutocomplete(
						keyPassword,
						maContext.getApplicationListSaved().getClearPassword(accConfig.getAccountId()),
						searchMethodPassword);
                jsRequest += "elSSOPwd = element;";
			}
		}

		// The OK button is clicked last, after all fields were set in the same script. A missing
		// button adds nothing.
		XmlControlConfiguration okButton = window.getControl("OKButton");
		jsRequest += getJsButtonClick(okButton, "");
		wv.loadUrl(jsRequest);
	}

	/**
	 * For the new-password window, the old-password field is emptied before the page's
	 * CancelButton is clicked; the bad-password window only gets the click.
	 */
	private void cancelButtonAction(String _source)
	{
		String source = "";
		if (_source != null && _source.equals(WINDOW_BP))
			source = WINDOW_BP.substring(6);
		else if (_source != null && _source.equals(WINDOW_NP))
			source = WINDOW_NP.substring(6);
		XmlWindowConfiguration window = appConfig.getWebForms().getWindow(source);

		String jsRequest = "javascript:";
		if (_source != null && _source.equals(WINDOW_NP))
		{
		    XmlControlConfiguration oldPassword = window.getControl("OldPassword");
		    if (oldPassword != null)
				jsRequest += getJsRequestFieldStringEnableAutocomplete(oldPassword.get_field(),"",oldPassword.get_search_method());
		}

		XmlControlConfiguration cancelButton = window.getControl("CancelButton");
		jsRequest += getJsButtonClick(cancelButton, "");
		wv.loadUrl(jsRequest);
	}

	/**
	 * The audit event is recorded first, even for input that fails the checks. On valid input it
	 * dismisses the dialog, updates and saves the account, and starts a background configuration
	 * update.
	 */
	private void collectCredsAction(EditText etLogin, EditText etPassword, final String appId, String accountId, int auditAction, final AlertDialog alert)
	{
		AuditEvent event = new AuditEvent(
			auditAction ,
			System.currentTimeMillis()/1000,
	        maContext.getStorage().GetUserIDToDeviceID(maContext.GetUserID()),
			maContext.GetUserID(),
			appId, 
			maContext.getApplicationListSaved().getAccountConfig(accountId).getLogin(roleConfig.getPrimaryAccountFormat()),
			"", 
			false
		);
		maContext.getAuditEventsSaved().addAuditEventToList(event);

        String newLogin = etLogin.getText().toString();
        String newPwd = etPassword.getText().toString();

    	// getText().toString() returns a string, so the emptiness test decides. An empty login is
    	// reported before the password is checked, and the dialog stays open.
    	if (newLogin == null || newLogin.equals(""))
    	{
    		etLogin.setError(getString(R.string.error_type_login));
    	}
    	else if (newPwd == null || newPwd.equals(""))
	    {
	    	etPassword.setError(getString(R.string.error_type_password));
	    }
    	else
    	{
			alert.dismiss();
            final String finalPwd = newPwd;
			final String finalLogin = newLogin;
    		final XmlAccountConfiguration accConfig = maContext.getApplicationListSaved().getAccountConfig(accountId);

    		XmlRoleConfiguration role = maContext.getApplicationListSaved().getRoleConfig(appId, accountId);
    		// The account id is replaced by the role id before encryptPassword reads getAccountId,
    		// so encryption uses the new id.
    		accConfig.setAccountId(role.getId());
    		accConfig.setKeyType(role.getKeyType());
    		accConfig.setKeyCat(role.getKeyCat());
    		accConfig.setLastChange("0");

    		accConfig.setLogin(finalLogin);
    		accConfig.setLastModify(String.valueOf((System.currentTimeMillis() / 1000)));

    		String ePwd = maContext.getApplicationListSaved().encryptPassword(appId, accConfig.getAccountId(), finalPwd, false);
            // The old encrypted value is saved before it is overwritten, so okButtonAction can
            // still fill the old-password field.
            mOldEncryptedPassword = accConfig.getEncryptedPassword();
            accConfig.setEncryptedPassword(ePwd);

	        try
            {
	            // A failure to save is only printed; the background update below still starts.
	            accConfig.saveToFile(maContext.GetUserID(), maContext.getStorage());
            }
	        catch (BlobException e)
            {
                e.printStackTrace();
            }

	        // The configuration update runs off the UI thread and gets the updated account object.
	        Thread threadCollect = new Thread (){
            	public void run(){
                    CommonTools.Log(Log.INFO, "Collect > appList threadCollect");
            		SettingsActivity.updateConfigurationAction(
            			BrowserActivity.s_browserActivity,
            			3,
            			appId,
            			accConfig,
            			true
            		);
            	}
            };
            threadCollect.start();
    	}
	}

    /**
     * The probe uses an empty action and then tests element, so the page reports whether the login
     * field exists in the document or in any frame.
     */
    private void testIfLoginFieldIsPresentInWebPage(String field, String searchMethod)
    {
		String jsLookForLogin = "javascript:";
		jsLookForLogin += getJavascriptInstruction(field,searchMethod,"");
		jsLookForLogin +=
				"if (element != null){"
					+ "console.log(\""
					+ LOGIN_OK
					+ "\");"
					+ JS_INTERFACE_STRING+ ".jsCallBack('"
					+ LOGIN_OK
					+ "');"
				+ "}else{"
					+ "console.log(\""+ LOGIN_NULL
					+ "\");" + JS_INTERFACE_STRING+ ".jsCallBack('"
					+ LOGIN_NULL
					+ "');"
				+ "}";

		CommonTools.Log(Log.INFO, "    > JS sent to find login");
		wv.loadUrl(jsLookForLogin);
	}

    /**
     * Finds the ancestor FORM of the field, then picks a single non-reset BUTTON, or else a single
     * INPUT of type button, submit or image. Two matches cancel each other out: a form with one
     * submit and one reset button gets the submit, one with two submit buttons gets none.
     */
    private String getJsRequestSubmitForm(String field, String searchMethod, boolean _noClick)
    {
    	String res = "function findParentForm(elem){"
				+ "var parent = elem.parentNode;"
				+ "if(parent && parent.tagName != 'FORM'){parent = findParentForm(parent);}"
				+ "return parent;"
				+ "}"
				+ "var parent = findParentForm(";
    	if (searchMethod!=null && !searchMethod.equals(""))
    	{
    		if (searchMethod.equals("name"))
				res += "document.getElementsByName(\"" + field + "\")[0]);";
    		else if (searchMethod.equals("id"))
    			res += "document.getElementById(\"" + field + "\"));";
			else // any other search method
    			res += "document.querySelector(\"#" + field + ", input[name=" + field.replace("\"", "\\000022 ") + "]\"));";
    	}
    	else
    		res += "document.querySelector(\"#" + field + ", input[name=" + field.replace("\"", "\\000022 ") + "]\"));";

		res += "if (parent.tagName === \"FORM\")"
				+ "{"
				+   "var sub = parent.elements;"
				+   "var nElems = sub.length;"
				+   "var candidate = null;"
				+   "for (var iElem = 0; iElem < nElems; iElem++)"
				+   "{"
				+     "var el = sub[iElem];"
				+     "if ((el.tagName ===\"BUTTON\") && (el.getAttribute(\"type\") !== \"reset\"))"
				+     "{"
				+       "if (candidate === null) candidate = el;"
				+       "else {candidate = null;break;}"
				+     "}"
				+   "}"
				+   "if (candidate === null) for (var iElem = 0; iElem < nElems; iElem++)"
				+   "{"
				+     "var el = sub[iElem];"
				+     "if ((el.tagName === \"INPUT\") &&"
				+         "((el.getAttribute(\"type\") === \"button\")"
				+          "|| (el.getAttribute(\"type\") === \"submit\")"
				+          "|| (el.getAttribute(\"type\") === \"image\")))"
				+     "{"
				+       "if (candidate === null) candidate = el;"
				+       "else {candidate = null;break;}"
				+     "}"
				+   "}";
		// With _noClick false, the form is submitted only when no single button was found and the
		// button is clicked otherwise; with true, the form is submitted directly.
		if (_noClick)
			res += "if (parent !== null)";
    	else
    		res += "if (candidate === null)";
		res += "{console.log(\"submit\");parent.submit();}";
    	if (_noClick)
    		res += "else if (candidate !== null)";
        else
    		res += "else";
		res += "{console.log(\"form click\");candidate.click();}"
			+ "}"
			+ "else{console.log(\"click\");parent.click();}";

		return res;
    }

    /**
     * Looks up the named form in the page and its frames. If none is found, it falls back to the
     * form of the filled password or login element. It submits only when elSSOClick, set by
     * getJsRequestSubmitInput, is undefined or null.
     */
    private String getJsRequestSubmitForm(String form)
    {
    	return getJsElementSearchLoop("document.forms[\"" + form + "\"]","")
    			+ "if (element == null) {"
                    + "if ((window.elSSOPwd !== undefined)&&(window.elSSOPwd != null)) element=window.elSSOPwd.form;"
                    + "else if ((window.elSSOName !== undefined)&&(window.elSSOName != null)) element=window.elSSOName.form; }"
                + "if ((element != null)&&((window.elSSOClick===undefined)||(window.elSSOClick===null)))element.submit();";
    }

    private String getJsRequestSubmitInput(String input, String searchMethod)
    {
    	// elSSOClick is null when the button was not found, which still lets a following form
    	// submit run.
    	String _click = "var elSSOClick=element;if(element != null){element.click();}";
    	return getJavascriptInstruction(input, searchMethod, _click);
    }

    private String getJsRequestFieldStringEnableAutocomplete(String field, String credential, String searchMethod)
	{
        // For URLs that contain one fixed substring, the value property is assigned; for all
        // others the value attribute is set.
        boolean bUseSetAttribute = true;
        if (wv.getUrl().indexOf("hrzucchetti")>-1)
            bUseSetAttribute = false;

        // Keep the credential inside the single-quoted JavaScript strings
        if (credential != null)
            credential = credential.replace("\\", "\\\\").replace("'", "\\'");

		String _action;
        if (bUseSetAttribute)
        	_action = "if (element != null){element.autocomplete = \"on\";element.setAttribute('value','"+credential+"');}";
        else
        	_action = "if (element != null){element.autocomplete = \"on\";element.value = '"+credential+"';}";
        // For elements whose class contains " ng-", the value is also set through jQuery and the
        // input handler is triggered. The try block and the jQuery check keep pages without it
        // from failing.
        String sJQInject = "$('input["+searchMethod+"="+field+"]').val('"+credential+"').triggerHandler('input');";
        String sIf = "if ((element!=null)&&(element.className!==undefined)&&(element.className!==null)&&(element.className.includes(' ng-')===true)) {"
                + sJQInject
                + "}";
        String sCatch = "try {if (window.jQuery !== undefined) {" + sIf + "}} catch(err) {}";
	    _action += sCatch;
		return getJavascriptInstruction(field, searchMethod,_action);
	}

    /**
     * Evaluates the lookup in the main document, then in window.frames[i] until one gives an
     * element. Prefixing the frame works because the lookup begins with "document". The action
     * always runs, with element possibly null.
     */
    private String getJsElementSearchLoop(String _instruction,String action)
    {
    	return "var element = null;"
	    		+ "element = " + _instruction + ";"
				+ "if (element == null){var i = 0;"
				+ "console.log(\"    JS > window.frames.length = \" + window.frames.length);"
				+ "while (element == null && i < window.frames.length){"
						+ "element = window.frames[i]." + _instruction + ";"
						+ "i++;"
				+ "}}"
				+ action;
    }

    /**
     * "name", "id" and "class" take the first matching element. Any other or missing method uses
     * querySelector for either an element with that id or an input with that name.
     */
    private String getJavascriptInstruction(String _input, String _searchMethod, String action)
	{
    	if (_searchMethod != null && !_searchMethod.equals(""))
    	{
    		if (_searchMethod.equals("name"))
    		{
    			return getJsElementSearchLoop("document.getElementsByName(\"" + _input + "\")[0]", action);
    		}
    		else if (_searchMethod.equals("id"))
			{
				return getJsElementSearchLoop("document.getElementById(\"" + _input + "\")", action);
    		}
    		else if (_searchMethod.equals("class"))
			{
				return getJsElementSearchLoop("document.getElementsByClassName(\"" + _input + "\")[0]", action);
    		}
    		else // all custom type including CSS
			{
				return getJsElementSearchLoop("document.querySelector(\"#" + _input + ", input[name=" + _input.replace("\"", "\\000022 ") + "]\")", action);
    		}
    	}
    	else
    		return getJsElementSearchLoop("document.querySelector(\"#" + _input + ", input[name=" + _input.replace("\"", "\\000022 ") + "]\")", action);
	}

    @Override
    protected void  onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (wv.getUrl() != null)
            savedInstanceState.putString(LOADED_URL, wv.getUrl());
    }

	public void deleteCookies()
	{
	    // The cookie sync manager is created before CookieManager is used, then every WebView
	    // cookie is removed. Calling super.onBackPressed skips this class's own override and its
	    // state report.
	    CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		this.finish();
	    super.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
	    // Reports the state to the shared context before the default back handling closes the
	    // activity.
	    MobileAuthContext.GetMobileAuthContext().setShowingActivity(1);
	    super.onBackPressed();
	}

	private void loadNewURL()
	{
		String strUrl;
		if (!_urlToLoad.startsWith("http"))
			strUrl =  ("http://" + _urlToLoad);
		else
			strUrl =  (_urlToLoad);
		etAddress.setText(strUrl);
		// bGoBack is true, so refusing the start URL leads onCancelNavigation to finish the
		// activity.
		if (performURLCheck(strUrl, true))
            ;   // Forbidden URLs are not loaded.
		else
		    wv.loadUrl(strUrl);
	}

	public void goBack()
	{
		if (wv.canGoBack())
			wv.goBack();
		else
		{
			// When there is no history to move through, a short toast is shown instead.
			String incantation = getString(R.string.error_browser_cannot_back);
			Toast toast = Toast.makeText(this, (CharSequence) incantation, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void goForward()
	{
		if (wv.canGoForward())
			wv.goForward();
		else
		{
			String incantation = getString(R.string.error_browser_cannot_forward);
			Toast toast = Toast.makeText(this, (CharSequence) incantation, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void reload()
	{
        // Reloads through page JavaScript, so the reload goes through the normal WebViewClient
        // callbacks.
        wv.loadUrl("javascript:window.location.reload(true)");
	}

//------------------------------------------------------------------------------
//
//	performWAMAuthentication
//
//------------------------------------------------------------------------------
	void performWAMAuthentication() 
	{
	    // A null or empty user name leaves WAM mode before anything is injected.
	    String strUserName = maContext.GetUserNTName();
	    if ("".equals(strUserName) || (strUserName == null))
	        setIsWAMLogon(false);
	    
	    if (isWAMLogon())
	    {
	        // Remove domain from user name
	        int iBackSlash = strUserName.indexOf('\\');
	        if (iBackSlash > 0)
	            strUserName = strUserName.substring(iBackSlash + 1);
	        // Keep the user name inside the single-quoted JavaScript string
	        strUserName = strUserName.replace("'", "\\'");
	        
	        // If an element "qrcodesec" exists, the script takes the page HTML from "qrentry?" up
	        // to the nearest single quote, double quote or fixed marker, and passes it to
	        // setQRCodeData. When none of them follows, the extract is empty. Otherwise it fills
	        // "user" and submits the form of "submitBtn".
	        String jsString = "(function (){var elQRcode = document.getElementById('qrcodesec');if ((elQRcode !== undefined) && (elQRcode !== null))"
	                + "{var tText = document.documentElement.innerHTML;var iStart = tText.indexOf('qrentry?');tText = tText.substring(iStart);iStart = 0;var iEnd = iStart;"
	                + "var iEnd2 = tText.indexOf('\\'');if (iEnd2 > iStart) iEnd=iEnd2;iEnd2 = tText.indexOf('\"');if ((iEnd2 > iStart) && ((iEnd === iStart)||(iEnd2 < iEnd))) iEnd=iEnd2;"
	                + "iEnd2 = tText.indexOf('lpfPrivate:');if ((iEnd2 > iStart) && ((iEnd === iStart)||(iEnd2 < iEnd))) iEnd=iEnd2;"
	                + "var tQRcode = tText.substring(iStart, iEnd);jsQRentryInterface.setQRCodeData(tQRcode);}"
	                + "else"
	                + "{var elUser = document.getElementById('user');var elSubmit = document.getElementById('submitBtn');"
	                + "if ((elUser !== undefined) && (elUser !== null) && (elSubmit !== undefined) && (elSubmit !== null))"
	                + "{elUser.value = '" + strUserName + "';"
	                    + "if ((elSubmit.form !== undefined) && (elSubmit.form !== null)) elSubmit.form.submit();}}}());";
	        wv.loadUrl("javascript:"+jsString);
	    }
	}

	void setQRcodeData(String strData)
	{
 	    try
 	    {
 	        // The scan result goes into the "qrcodesec" field, and the form of "ok" is submitted.
 	        // Any failure in the analysis or the script building is ignored, so nothing is posted.
 	        OperationResult result = maContext.analyseScan(strData, false, true, false);
            final String jsString = "(function (){var fldResult = document.getElementById('qrcodesec');var fldOK = document.getElementById('ok');"
                    + "if ((fldResult !== undefined) && (fldResult !== null) && (fldOK !== undefined) && (fldOK !== null))"
                    + "{fldResult.value = '" + result.mStrResult + "';"
                    + "if ((fldOK.form !== undefined) && (fldOK.form !== null)) fldOK.form.submit();}}());";
            // We have to run the Javascript in the main thread so we do it in a Runnable.
            Handler h = new Handler(getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl("javascript:"+jsString);
                }
            });
 	    }
        catch (Throwable e) {}
	}

	//------------------------------------------------------------------------------
    //
    //  performURLCheck
    //
    //  returns true if the url is forbidden, after showing a message to the user;
    //
    //------------------------------------------------------------------------------
    boolean performURLCheck(String url, boolean bGoBack)
    {
        boolean bURLForbidden = false;
        String strErrorMessage = null;

        // Schemes are compared in lower case, so "MAILTO:" is caught too. The http and ibmscp
        // schemes are refused only when certificate whitelisting is on.
        if (maContext.isForbidMailTo() && url.toLowerCase().startsWith("mailto:"))
        {
            strErrorMessage = getString(R.string.browser_msg_mailto_forbidden);
        }
        else if (maContext.isWhitelistCertificates() && url.toLowerCase().startsWith("http:"))
        {
            strErrorMessage = getString(R.string.browser_msg_site_forbidden);
        }
        else if (maContext.isWhitelistCertificates() && url.toLowerCase().startsWith("ibmscp:"))
        {
            strErrorMessage = getString(R.string.browser_msg_site_forbidden);
        }
        if (strErrorMessage != null)
        {
            // The dialog cannot be cancelled. OK calls onCancelNavigation, which goes back when
            // loadNewURL called the check and leaves the page as it is for in-page links.
            wv.stopLoading();
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(s_browserActivity);
            alert.setCancelable(false);
            alert.setMessage(strErrorMessage);
            final boolean bBack = bGoBack;
            alert.setPositiveButton(getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                            onCancelNavigation(bBack);
                    }
            });
            alert.show();
            bURLForbidden = true;
        }
        return bURLForbidden;
    }
    
	boolean isWAMLogon()
	{
	    return m_bIsWAMLogon;
	}
	void setIsWAMLogon(boolean bIsWAMLogon)
	{
	    // We do nothing here if WAM authentication is not required
	    if (maContext.isPerformWAMAuthentication())
	    {
    	    // Toggle display mode if state changed
    	    boolean bChanged = bIsWAMLogon != m_bIsWAMLogon;
    	    m_bIsWAMLogon = bIsWAMLogon;
    	    wv.setClickable(!bIsWAMLogon);
    	    wv.setEnabled(!bIsWAMLogon);
    	    wv.setVisibility(bIsWAMLogon ? View.INVISIBLE : View.VISIBLE);
    	    if (bChanged)
    	    {
                if (m_dlgWAMAuthenticating != null)
                {
                    m_dlgWAMAuthenticating.dismiss();
                    m_dlgWAMAuthenticating = null;
                }
                if (bIsWAMLogon)
                {
                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(s_browserActivity);
                    // The dialog shows a progress bar while the WebView is hidden and disabled; a
                    // failure to show it is only logged.
                    alert.setView(new ProgressBar(this));
                    String message = getString(R.string.msg_authentication_in_progress);
                    alert.setMessage(message);
                    try {
                        m_dlgWAMAuthenticating = alert.show();
                    } catch (Throwable e) {
                        CommonTools.Log(Log.DEBUG, "Exception in BrowserActivity.setIsWAMLogon()");
                    }
                }
                else
                    // Leaving the login page: erase the history.
                    wv.clearHistory();
    	    }
	    }
	}
	
	void setHaveNewTitle(boolean bHaveNewTitle)
	{
	    // A WAM title always switches WAM mode on, but any other title switches it off only once
	    // the page is known to be new, so a leftover title from the previous page does not end WAM
	    // mode early.
	    m_bHaveNewTitle = bHaveNewTitle;
	    
        boolean bIsWAMLogon = sm_WAMTitle.equals(wv.getTitle());
        if (m_bHaveNewTitle && (bIsWAMLogon || getHaveNewPage()))
            setIsWAMLogon(bIsWAMLogon);
	}
	boolean getHaveNewTitle()
	{
	    return m_bHaveNewTitle;
	}
	void setHaveNewPage(boolean bHaveNewPage)
	{
	    m_bHaveNewPage = bHaveNewPage;
	    // Settles WAM mode from the current title once both the page and its title are known to be
	    // new.
	    if (m_bHaveNewPage && getHaveNewTitle())
	        setIsWAMLogon(sm_WAMTitle.equals(wv.getTitle()));
	}
	boolean getHaveNewPage()
	{
	    // Before API level 23 onPageCommitVisible() is not called, so a new page is always assumed.
	    return Build.VERSION.SDK_INT < 23 ? true : m_bHaveNewPage;
	}
	void setCanNavigate(boolean bCanNavigate)
	{
	    m_bCanNavigate = bCanNavigate;
	}
	boolean getCanNavigate()
	{
	    return m_bCanNavigate;
	}
	void setIsInitialPage(boolean bIsInitialPage)
	{
	    m_bIsInitialPage = bIsInitialPage;
	}
	boolean getIsInitialPage()
	{
	    return m_bIsInitialPage;
	}
	void setCanPerformSSO(boolean bCanPerformSSO)
	{
	    m_bCanPerformSSO = bCanPerformSSO;
	}
	boolean getCanPerformSSO()
	{
	    return m_bCanPerformSSO;
	}
	void onCancelNavigation(boolean bGoBack)
	{
        // Goes back only after the first navigation and when history exists; otherwise the
        // activity finishes. Navigation is always enabled again afterwards.
        if (bGoBack)
        {
            if (getIsInitialPage() == false && wv.canGoBack())
                wv.goBack();
            else
                this.finish();
        }
        setCanNavigate(true);
    }
	
	boolean isAllowedSite(boolean bRequireCertificate)
	{
	    boolean bAllowed = false;
	    String strURL = wv.getUrl();
	    SslCertificate ct = wv.getCertificate();
	    // Without whitelisting every site is allowed. A URL already in the rejected list returns
	    // false without a second dialog, and an accepted certificate allows the site.
	    if (maContext.isWhitelistCertificates() == false)
	        bAllowed = true;
	    else if (m_lRejected.contains(strURL))
	    	bAllowed = false;
	    else if (m_lValidated.contains(strURL))
	    	bAllowed = false;
	    else if (ct == null)
	    {
	        // Without a certificate, the site is only allowed while a certificate is not required.
	        bAllowed = bRequireCertificate == false;
	    }
	    else if (isAcceptCertificate(ct))
	        bAllowed = true;
	    // Only a newly rejected URL is recorded and triggers onSiteForbidden, so the dialog
	    // appears once per URL until onPageStarted clears the list.
	    if (bAllowed == false && m_lRejected.contains(strURL) == false)
	    {
	        m_lRejected.add(strURL);
	        onSiteForbidden();
	    }
	    return bAllowed;
	}
	
	/**
	 * Per-page URL lists, cleared by onPageStarted and read by isAllowedSite from the WebView
	 * callbacks.
	 */
	List m_lValidated = Collections.synchronizedList(new Vector());
	List m_lRejected = Collections.synchronizedList(new Vector());

	boolean isAcceptCertificate(SslCertificate ct)
	{
	    boolean bAccept = false;
        if (ct != null)
        {
        	// Allow a 25 hours margin by default
        	long lMargin = 90000000;
        	String issuedTo = "CN=portal.customer.example,OU=IT,O=Customer Org,L=Sample City,ST=Sample State,C=DE," +
	        			"2.5.4.5=#130e4e545244452d4852422033353237,2.5.4.15=#0c1450726976617465204f7267616e697a6174696f6e," + 
	        	        "1.3.6.1.4.1.311.60.2.1.3=#13024445";
        	String issuedBy = "CN=QuoVadis EV SSL ICA G3,O=QuoVadis Limited,C=BM";
        	// Date.UTC takes the year minus 1900 and a zero-based month, hence the subtractions.
        	Date startDate = new Date(Date.UTC(2018-1900, 6-1, 04, 14, 34, 51));
            Date endDate = new Date(Date.UTC(2019-1900, 6-1, 04, 14, 44, 00));
            String strError = null;
            
            // Checks run in order: subject, issuer, start date, end date. Names are compared with
            // all spaces removed, so "CN=a, O=b" equals "CN=a,O=b". Only the first mismatch is
            // logged.
            if (!ct.getIssuedTo().getDName().replaceAll(" ", "").equals(issuedTo.replaceAll(" ", "")))
            	strError = "Subject '"+ct.getIssuedTo().getDName()+"' does not match";
            else if (!ct.getIssuedBy().getDName().replaceAll(" ", "").equals(issuedBy.replaceAll(" ", "")))
            	strError = "Issuer '"+ct.getIssuedBy().getDName()+"' does not match";
            else if (Math.abs(ct.getValidNotBeforeDate().getTime() - startDate.getTime()) > lMargin)
            	strError = "Start date '"+ct.getValidNotBeforeDate().toString()+"' does not match";
            else if (Math.abs(ct.getValidNotAfterDate().getTime() - endDate.getTime())  > lMargin)
            	strError = "End date '"+ct.getValidNotAfterDate().toString()+"' does not match";
            else
            	bAccept = true;
            
            if (!bAccept && strError != null)
            {
            	CommonTools.Log(Log.ERROR, "Certificate error: " + strError);
            }
        }
        return bAccept;
    }
	
	void onSiteForbidden()
	{
	    // SSO and navigation are stopped before the dialog, so no script runs and no link is
	    // followed. The launched application is removed from the running list.
	    setCanPerformSSO(false);
	    setCanNavigate(false);
	    wv.stopLoading();
	    wv.requestFocus();
	    maContext.removeAppFromRunningApps(maContext.getLaunchedAppId(),maContext.getLaunchedAccId());
	    String message = getString(R.string.browser_msg_site_forbidden);
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(s_browserActivity);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setPositiveButton(getString(R.string.alert_dialog_ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                        // OK goes back to the previous page, or finishes the activity when on the
                        // initial page or when there is no history.
                        onCancelNavigation(true);
                }
        });
        alert.show();
	}
}
