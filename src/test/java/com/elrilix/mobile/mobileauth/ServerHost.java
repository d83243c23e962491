/*
 * Base for tests that run the app against an in-process SoapServer. A new server is built and
 * started before each test and stopped after it, so no test sees another's server. The helpers
 * poll a condition while pumping the main looper, because the app's background work only shows its
 * results once the main looper runs. The enrolment helpers form a chain: enrol launches the list
 * and turns certificate trust on, then calls addUser, which calls openAddUser to fill the form.
 * enrol then waits for the user id and the selected address and brings the list back until its
 * tiles show.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import soapserver.SoapServer;

/** Base of the job tests that need the server: its stand-in runs in-process on free ports of 127.0.0.1. */
public abstract class ServerHost extends AppHost {

    SoapServer server;

    @Before
    public void startServer() throws Exception {
        // The directory file is opened by a relative path, so the tests must run from the project
        // root. start(0, 0) asks for free ports, which are read back through httpsPort() and
        // httpPort().
        server = new SoapServer(new FileInputStream("stubs/soapserver/directory.properties"));
        server.start(0, 0);
    }

    @After
    public void stopServer() {
        // This runs after a failed test too, so the next test's server can take new ports.
        server.stop();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        // The loop re-checks every 50 ms plus the time idle() takes. A miss gives false rather
        // than a failure, so callers can recover: with 8000 ms there are at most about 160 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            idle();
            Thread.sleep(50);
        }
        // One last pump and check after the deadline. A result posted during the final sleep still
        // counts.
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Gives about 30 s: 600 rounds of a 50 ms sleep, plus the time idle() takes. It then fails the
     * test with "timed out" instead of returning false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Menu Add user: the stand-in's address and the login, then OK. */
    protected EnrollAPActivity openAddUser(ApplicationsListActivity list, String email) throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_user));
        // The list goes behind the enrolment screen.
        if (listController != null && listController.get() == list) {
            listController.pause().stop();
        }
        // setup() creates, starts and resumes the enrolment screen so its views exist before they
        // are filled. The address is given with the server's HTTPS port.
        EnrollAPActivity enrol = Robolectric.buildActivity(EnrollAPActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) enrol.findViewById(R.id.etEnrollApServerAddress)).setText("127.0.0.1:" + server.httpsPort());
        ((EditText) enrol.findViewById(R.id.etEnrollApLoginField)).setText(email);
        // The click only starts the server call. Callers wait for its outcome themselves.
        enrol.findViewById(R.id.btnEnrollApOk).performClick();
        return enrol;
    }

    /** Menu Add user, then the password panel. */
    protected EnrollAPActivity addUser(ApplicationsListActivity list, String email, String password) throws Exception {
        // Only reports added after this point are searched. A "request 8" left over from an
        // earlier enrolment in the same test therefore cannot end the wait early.
        int before = server.reports.size();
        EnrollAPActivity enrol = openAddUser(list, email);
        waitFor(() -> server.reports.subList(before, server.reports.size()).contains("request 8")
                && enrol.findViewById(R.id.llEnrollApPassword).getVisibility() == View.VISIBLE);
        ((EditText) enrol.findViewById(R.id.etEnrollApPassword)).setText(password);
        // The result of the password is not awaited here. enrol waits for the user id instead.
        enrol.findViewById(R.id.btnEnrollApPassword).performClick();
        return enrol;
    }

    /** Alice enrolled through the server, the app trusting its certificate (Settings' toggle). */
    ApplicationsListActivity enrolAlice() throws Exception {
        // The user id is the one the server's directory gives this login. enrol waits for it to
        // appear in the context.
        return enrol("alice@example.test", "alice-pass", "5F0C2D1A-ALICE");
    }

    ApplicationsListActivity enrol(String email, String password, String userId) throws Exception {
        ApplicationsListActivity list = launch();
        // Trust is set before the first call, so no certificate question interrupts the enrolment.
        MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true);
        addUser(list, email, password);
        // Both must hold: the id has been stored and the selected server is the HTTPS address that
        // was entered.
        waitFor(() -> userId.equals(MobileAuthContext.GetMobileAuthContext().GetUserID())
                && ("127.0.0.1:" + server.httpsPort()).equals(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getSelectedServerAddress()));
        // The enrolment screen closes and the list comes back; its first sync shows the user's
        // applications (each user of the directory has the Intranet). When that sync raced with the
        // enrolment, the user opens the app again.
        listController.restart().start().resume();
        // within is used instead of waitFor because a miss here is recovered below.
        if (within(8000, () -> screen(list).contains("Intranet"))) {
            // A sync the resume started may still be running; a test's own sync would then be skipped.
            settle();
            return list;
        }
        ApplicationsListActivity again = launch();
        // The list is relaunched, then refreshed at most three times. Each refresh comes only
        // after a wait of up to 8 s has found no tile.
        for (int tap = 0; tap < 3 && !within(8000, () -> screen(again).contains("Intranet")); tap++) {
            again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_app_list));
        }
        // The message is the screen text, so a failure prints what the list actually showed.
        assertTrue(screen(again), screen(again).contains("Intranet"));
        settle();
        return again;
    }

}
