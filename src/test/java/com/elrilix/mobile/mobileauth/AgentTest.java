/*
 * Tests that the app, once a user and a computer are enrolled, works with that computer's agent
 * over TCP. An AgentServer is started on a fixed loopback port before each test and stopped after
 * it. It keeps two things the tests assert on: the texts it reports, and a session state per user.
 * Each test first enrols through two scanned links, the user's code and then the agent's own
 * enrolment link. It then opens the Computers screen and waits on the status icon of that screen's
 * first row. The teardown closes the screen before the agent, so the status connections end while
 * the agent still answers.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;

import agent.AgentServer;

/** The jobs that talk to an enrolled computer's agent, its stand-in on 127.0.0.1:3644. */
@RunWith(AppTestRunner.class)
public class AgentTest extends AppHost {

    /**
     * Replaced by a new instance at the start of each test and read by the assertions; one test
     * swaps it for a while and then restores it.
     */
    AgentServer agent;
    /**
     * The same key pair builds the user's enrolment code and the OTP codes of the later tests, so
     * those codes match the enrolled key.
     */
    KeyPair pair = com.brilavio.TestCard.rsaKeyPair();

    @Before
    public void startAgent() throws Exception {
        // The two names are this computer's identity. The refusal test reuses them for a second
        // instance that holds another key pair.
        agent = new AgentServer("PC-42", "Office PC");
        agent.start(3644);
    }

    /** The Computers screen of the test; leaving it ends its status connections. */
    ActivityController<APManagerActivity> computers;

    @After
    public void stopAgent() throws Exception {
        // Null when the test never opened the Computers screen. Pausing and stopping the screen
        // ends its status connections before the agent goes away.
        if (computers != null) {
            computers.pause().stop();
        }
        agent.stop();
    }

    APManagerActivity openComputers() {
        // setup() runs the screen through create, start and resume. The controller is kept so that
        // stopAgent can end the screen's lifecycle.
        computers = Robolectric.buildActivity(APManagerActivity.class).setup();
        return computers.get();
    }

    private void scan(String link) {
        // Opens the link with an ACTION_VIEW intent, as the system does for a scanned code. idle()
        // then runs whatever the screen posted to the main looper while it was set up.
        Robolectric.buildActivity(MobileAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        idle();
    }

    /** A user and the agent's computer enrolled from their codes. */
    private void enrol() throws Exception {
        // The launcher is set up before either scan, with its permission allowed. The user's code
        // is scanned before the agent's link.
        launch();
        scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 0, "ABCD2345")));
        scan(agent.enrolmentLink());
    }

    private static int statusIcon(ListView list) {
        View row = list.getChildAt(0);
        // Gives 0 while the list has no row yet. A resource id is never 0, so a wait on a
        // particular icon keeps waiting until the row is there.
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.apitem_icon_usage)).getDrawable()).getCreatedFromResId();
    }

    /** J20: the row follows the computer's session; open, lock and close command it; delete removes it. */
    @Test
    public void computersScreenCommandsTheSession() throws Exception {
        enrol();
        APManagerActivity screen = openComputers();
        ListView list = (ListView) screen.findViewById(R.id.aplist);
        // The row shows the logged icon only after the agent has authenticated the user with the
        // enrolled key, which the next line checks in the agent's reports.
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_logged);
        assertTrue(agent.reports.contains("authenticated user-1 (key key-1)"));

        // The same action button toggles the session: the first click locks it, and the second
        // click opens it again.
        list.getChildAt(0).findViewById(R.id.apitem_action).performClick();
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_locked);
        assertEquals(AgentServer.STATUS_LOCKED, (int) agent.sessions.get("user-1"));

        list.getChildAt(0).findViewById(R.id.apitem_action).performClick();
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_logged);

        // The first confirmed delete only stops the session. The row stays, which is why the
        // following waits can still read row 0.
        list.getChildAt(0).findViewById(R.id.apitem_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_stopped);

        // With the agent down, the row shows the error icon. Once the agent runs again on the same
        // port, the row goes back to the stopped icon without a new enrolment.
        agent.stop();
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_error);
        agent.start(3644);
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_stopped);

        // The second confirmed delete, made on a stopped session, removes the row from the list
        // and the computer from storage.
        list.getChildAt(0).findViewById(R.id.apitem_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, MobileAuthContext.GetMobileAuthContext().getStorage().enumerateAPs().length);
    }

    /** Behind phone protection on a device without a screen lock, going to set one leaves the Computers screen closed. */
    @Test
    public void computersScreenStaysClosedOnAnUnsecuredDevice() throws Exception {
        enrol();
        // Protection is raised after enrolment, so opening the screen at once raises the dialog
        // whose positive button is pressed next.
        MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setAuthProtection(ProtectionChecker.PROTECTION_SECUREPHONE);
        APManagerActivity screen = openComputers();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    /** J4 over TCP: a code whose computer address is 127.0.0.1 sends SENDOTP to its agent. */
    @Test
    public void otpIsSentToTheComputer() throws Exception {
        enrol();
        // The OTP code names the loopback address and session 77. The wait succeeds once the agent
        // has reported that exact OTP together with that session.
        scan(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", "127.0.0.1", 77)));
        ServerHost.waitFor(() -> agent.reports.contains("OTP received: 493817 (session 77)"));
    }

    /** The agent asks the mobile to decrypt a code (client-side request) and gets the OTP back. */
    @Test
    public void agentHasTheMobileDecryptACode() throws Exception {
        enrol();
        APManagerActivity screen = openComputers();
        ListView list = (ListView) screen.findViewById(R.id.aplist);
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_logged);
        // A null address and session 0 are given because the agent makes this request itself over
        // the connection the screen opened. That is why the wait for the logged icon comes first.
        agent.decryptOnNextRequest(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "551234", null, 0)));
        ServerHost.waitFor(() -> agent.reports.contains("QR code decrypted by the mobile: 551234"));
    }

    /** A computer that does not hold the key of its enrolment code is refused before any request. */
    @Test
    public void computerWithAnotherKeyIsRefused() throws Exception {
        launch();
        scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 0, "ABCD2345")));
        // Keeps the running agent aside while a second instance, never started, gives the
        // enrolment link for the same computer id.
        AgentServer impostor = agent;
        agent = new AgentServer("PC-42", "Office PC");   // same computer id, another key pair
        scan(agent.enrolmentLink());
        // Restores the running agent, which holds a different key than the one now enrolled. The
        // @After stop then applies to this instance.
        agent = impostor;
        APManagerActivity screen = openComputers();
        ListView list = (ListView) screen.findViewById(R.id.aplist);
        ServerHost.waitFor(() -> statusIcon(list) == R.drawable.ic_computer_error);
        // An empty report list shows that the agent never saw an authentication or a request.
        assertTrue(agent.reports.isEmpty());
    }
}
