/*
 * Tests the applications list against the server host: opening a tile, revealing a password,
 * editing credentials, the OTP logon prompt and switching users. Most tests first enrol a user,
 * then wait until the tile names appear in the screen text, and then work on the tiles. A long
 * press on a tile shows its detail panel. Each panel has its own buttons with the same ids, which
 * is why shown() picks the visible one. Server requests are checked through server.reports, which
 * is cleared just before the action under test so that a report can only come from that action.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the applications list (J12-J16), with a user synced from the server stand-in. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageWebView.class)
public class AppListTest extends ServerHost {

    /** The tile whose name is shown, found in the list's views. */
    static View tile(View root, String name) {
        // contentEquals compares the TextView's CharSequence, which may be styled, by its
        // characters.
        if (root instanceof TextView && name.contentEquals(((TextView) root).getText())) {
            View v = root;
            // Climbs from the label to the view directly under the tile container, which is the
            // whole tile. If no container is found, it stops at the highest View ancestor.
            while (v.getParent() instanceof View && ((View) v.getParent()).getId() != R.id.llTileContainer) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tile(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with this id that is on screen (each tile's detail panel has its own buttons). */
    static View shown(View root, int id) {
        // isShown() is true only when the view and all its ancestors are visible, so buttons in
        // hidden panels are skipped.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** J12: the web app's tile opens a browser tab on its URL; the login form is filled; the tab closes. */
    @Test
    public void webAppOpensInABrowserTab() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        waitFor(() -> screen(list).contains("Intranet"));
        tile(list.getWindow().getDecorView(), "Intranet").performClick();
        idle();
        // getNextStartedActivity takes the intent that the tile's click started, and the tab
        // container is built from that intent.
        BrowserTabContainer tabs = Robolectric.buildActivity(BrowserTabContainer.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        // The tab's content: Robolectric does not start a TabHost's embedded activities, so the host does.
        Robolectric.buildActivity(BrowserActivity.class, new Intent(tabs, BrowserActivity.class)).setup();
        idle();
        // The browser screen is reached through its static s_browserActivity field, because the
        // activity built above is not kept.
        WebView web = (WebView) BrowserActivity.s_browserActivity.findViewById(R.id.wvBrowser);
        String url = "http://127.0.0.1:8765/login.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Checks that an audit event of this type was saved when the tab opened.
        assertTrue(MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents().stream().anyMatch(e -> e.getType() == 0x03000001L));

        // The host's part: the page is shown and finishes, and the page's script reports its login window.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
        BrowserJavascriptInterface page = (BrowserJavascriptInterface) shadowOf(web).getJavascriptInterface("jsQRentryInterface");
        // The page's two callbacks are made in this order: first the login window, then the login
        // form found. After the second callback, the last loaded URL is the javascript: URL that
        // fills the form with the user's login and password.
        page.jsCallBack("windowLogin");
        idle();
        page.jsCallBack("qrentryLoginFound");
        idle();
        String script = shadowOf(web).getLastLoadedUrl();
        System.out.println("SCRIPT " + script);
        assertTrue(script, script.startsWith("javascript:") && script.contains("alice") && script.contains("Intr@net-2024"));

        // A Basic-auth request gets the login and password.
        String[] given = new String[2];
        // The handler records what proceed() receives in an array, because an inner class can only
        // write into an effectively final reference.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "127.0.0.1", "intranet");
        assertEquals("alice", given[0]);
        assertEquals("Intr@net-2024", given[1]);

        // Android's TabHost puts each tab's title in its TabWidget; Robolectric's puts it in the TabHost itself, so the host moves it.
        View title = (View) tabs.findViewById(R.id.ibCloseTab).getParent();
        ((ViewGroup) title.getParent()).removeView(title);
        ((ViewGroup) tabs.findViewById(android.R.id.tabs)).addView(title);
        tabs.findViewById(R.id.ibCloseTab).performClick();
        idle();
        assertTrue(tabs.isFinishing());

        // The Android app's tile starts its package, or its store page when it is not installed.
        tile(list.getWindow().getDecorView(), "Mail").performClick();
        idle();
        // Robolectric's package manager has no such package installed, so the tile starts the
        // store link for its package id.
        assertEquals("market://details?id=com.example.mail", shadowOf(list).getNextStartedActivity().getDataString());
    }

    /** J13: long press, reveal: request 2 (no offline delay), then a dialog whose buttons copy the login and the password. */
    @Test
    public void passwordIsRevealedAndCopied() throws Exception {
        ApplicationsListActivity list = enrol("carol@example.test", "carol-pass", "2C9D04E7-CAROL");
        waitFor(() -> screen(list).contains("Intranet"));
        tile(list.getWindow().getDecorView(), "Intranet").performLongClick();
        idle();
        // Cleared after the long press, so the request report checked below comes from the reveal
        // click alone.
        server.reports.clear();
        View reveal = shown(list.getWindow().getDecorView(), R.id.ibShowCred);
        reveal.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(server.reports.contains("request 2"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text is found through the activity's screen text, with the login and the
        // password on separate lines.
        assertTrue(screen(list), screen(list).contains("Password of carol:\nC@rol-intranet"));
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // The negative button copies the login and the neutral button copies the password. Neither
        // button closes the dialog, as the check on isShowing shows.
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("carol", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("C@rol-intranet", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shown.isShowing());
        // An audit event of this type is saved by the reveal.
        assertTrue(MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents().stream().anyMatch(e -> e.getType() == 0x0300000BL));
    }

    /** J14: the properties dialog rates and saves a new password; the account is stored and sent (request 3). */
    @Test
    public void credentialsAreEditedAndSent() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        waitFor(() -> screen(list).contains("Intranet"));
        tile(list.getWindow().getDecorView(), "Intranet").performLongClick();
        idle();
        shown(list.getWindow().getDecorView(), R.id.ibProperties).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        EditText login = (EditText) properties.findViewById(R.id.etLogin);
        EditText password = (EditText) properties.findViewById(R.id.etPassword);
        assertEquals("alice", login.getText().toString());
        // An empty password makes the positive button set an error on the field instead of saving.
        password.setText("");
        properties.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Type a password", password.getError().toString());

        // The generator keeps the role's policy: 14 characters, each class at least once, none forbidden.
        properties.findViewById(R.id.ibGeneratePassword).performClick();
        String generated = password.getText().toString();
        // The lookaheads require at least one lowercase letter, one uppercase letter, one digit
        // from 2 to 9 and one of the listed symbols. The class then requires exactly 14
        // characters, none of them 0, O, 1 or l.
        assertTrue(generated, generated.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[2-9])(?=.*[!#$%&*+=?@-])[^0O1l]{14}"));
        String strength = ((TextView) properties.findViewById(R.id.tvStrengthLevel)).getText().toString();
        assertTrue(strength, strength.equals("Strong") || strength.equals("Very strong"));
        EditText department = (EditText) properties.findViewById(R.id.etParamValue);
        // The account's extra parameter is loaded into the dialog, changed here, and later found
        // in the server's stored account XML.
        assertEquals("Sales", department.getText().toString());
        department.setText("Marketing");
        server.reports.clear();
        properties.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.contains("request 3"));
        // The same generated value must be found twice: in the local application list under the
        // app-and-login key, and in the server's account.
        assertEquals(generated, MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getClearPassword("intranet~alice"));
        assertEquals(generated, server.accountPassword("alice@example.test", "intranet~alice"));
        String account = server.account("alice@example.test", "intranet~alice");
        assertTrue(account, account.contains(">Marketing</Parameter>"));
        assertTrue(MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents().stream().anyMatch(e -> e.getType() == 0x03000006L));
    }

    /** J15: a logon request (the "qrcode" extras) asks whether to send the OTP; No sends nothing, Yes sends it. */
    @Test
    public void logonRequestSendsTheOtpOnYes() throws Exception {
        ApplicationsListActivity enrolled = enrolAlice();
        waitFor(() -> screen(enrolled).contains("Intranet"));
        // The server opens an OTP session for the user. The code passed in the extras carries that
        // session and the server's HTTPS address on the loopback interface.
        String session = server.openOtpSession("alice@example.test");
        String otp = server.sessionOtp(session);
        Intent request = new Intent(Intent.ACTION_MAIN)
                .putExtra("qrcode", server.otpCode(session, "127.0.0.1:" + server.httpsPort()))
                .putExtra("accesspoint", "https://intranet.example.test/login")
                .putExtra("userguid", "5F0C2D1A-ALICE")
                .putExtra("username", "Alice");

        // A copy of the extras is taken before the first launch. The second request therefore
        // carries the same values, whatever the screen does to the first intent.
        android.os.Bundle extras = new android.os.Bundle(request.getExtras());
        ApplicationsListActivity list = launch(request);
        // Waits for the prompt, which shows the host taken from the accesspoint URL together with
        // the session's OTP.
        waitFor(() -> screen(list).contains("Alice is logging on intranet.example.test\n\nCode: " + otp));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Nothing was sent", ShadowToast.getTextOfLatestToast());

        // The next request reaches the running list (singleTop), as the system delivers it.
        list.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtras(extras));
        waitFor(() -> screen(list).contains("Alice is logging on"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server reports a match only when the OTP it received equals the one it issued for
        // that session.
        waitFor(() -> server.reports.contains("OTP for session " + session + ": " + otp + " matches"));
    }

    static Spinner spinner(View root) {
        // Returns the first Spinner found depth-first. The list's only Spinner is the user picker
        // in the action bar.
        if (root instanceof Spinner) return (Spinner) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** J16: with two users enrolled, a pick in the action bar's list switches user, and the tiles follow. */
    @Test
    public void actionBarListSwitchesUser() throws Exception {
        // The other user is enrolled first. The screen that is kept belongs to the second
        // enrolment.
        enrol("carol@example.test", "carol-pass", "2C9D04E7-CAROL");
        ApplicationsListActivity list = enrolAlice();
        waitFor(() -> screen(list).contains("Mail"));
        Spinner users = spinner(list.getWindow().getDecorView());
        assertEquals(2, users.getCount());
        // The adapter gives the position from the user's id, so the test does not depend on the
        // order of the list.
        int carol = ((UserListAdapter) users.getAdapter()).getItemPosition("2C9D04E7-CAROL");
        users.setSelection(carol);
        waitFor(() -> "2C9D04E7-CAROL".equals(MobileAuthContext.GetMobileAuthContext().GetUserID()));
        // The tiles follow the switched user: the other user has the Intranet tile and no Mail
        // tile.
        waitFor(() -> screen(list).contains("Intranet") && !screen(list).contains("Mail"));
    }
}
