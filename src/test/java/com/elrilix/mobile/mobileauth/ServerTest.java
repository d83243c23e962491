/*
 * Tests that drive the app's server jobs end to end against the SoapServer from ServerHost. They
 * check both the app's stored state through MobileAuthContext and the lines the server appends to
 * reports. Most tests start from enrolAlice, so they begin with one enrolled user and certificates
 * trusted. The others set trust themselves, or leave it off to get the certificate question.
 * Because every step runs on background tasks, each check goes through waitFor instead of coming
 * straight after a click.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.elrilix.mobile.mobilerfid.DataHandler;
import com.elrilix.mobile.mobilerfid.HostCardEmulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;


/** The jobs that talk to the app's server, against its stand-in on 127.0.0.1. */
@RunWith(AppTestRunner.class)
public class ServerTest extends ServerHost {

    /** J9: menu Add user, server and login, the password, and the user is enrolled and selected. */
    @Test
    public void addUserEnrolsWithTheServer() throws Exception {
        enrolAlice();
        assertEquals("127.0.0.1:" + server.httpsPort(), MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getSelectedServerAddress());
        // The server must have seen the enrolment request as well as the app storing the result.
        assertTrue(server.reports.contains("request 9"));
        // A reader's SELECT gets the device id the server handed out.
        String deviceId = MobileAuthContext.GetMobileAuthContext().getStorage().GetUserIDToDeviceID("5F0C2D1A-ALICE");
        // The expected answer is the device id's hex decoded to bytes, followed by NfcTest.OK. For
        // example, an id "0A1B" would give 0x0A 0x1B and then OK.
        assertArrayEquals(DataHandler.concatArrays(DataHandler.hexStringToByteArray(deviceId), NfcTest.OK),
                Robolectric.setupService(HostCardEmulator.class).processCommandApdu(NfcTest.SELECT, null));
    }

    /** J9 twice in one process: after a user added by password, a user added by OTP sends no password. */
    @Test
    public void secondUserIsAddedByOtp() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        // openAddUser is used instead of addUser because this login goes down the OTP path and
        // never shows the password panel.
        EnrollAPActivity enrol = openAddUser(list, "bob@example.test");
        waitFor(() -> enrol.findViewById(R.id.llEnrollApOtp).getVisibility() == View.VISIBLE);
        // The OTP the server mails to the user.
        String mail = server.reports.stream().filter(report -> report.startsWith("OTP for bob@example.test")).findFirst().get();
        // The OTP is the last space-separated word. A line ending "... 482913" gives "482913".
        String otp = mail.substring(mail.lastIndexOf(' ') + 1);
        ((EditText) enrol.findViewById(R.id.etEnrollApOtp)).setText(otp);
        enrol.findViewById(R.id.btnEnrollApOtp).performClick();
        waitFor(() -> "7B3E9A44-BOB".equals(MobileAuthContext.GetMobileAuthContext().GetUserID()));
        // Two users: the first enrolment stays alongside the new one.
        assertEquals(2, MobileAuthContext.GetMobileAuthContext().getStorage().getEnrolledUsersCount());
    }

    /** A wrong password at enrolment is refused by the server: nobody is enrolled. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ApplicationsListActivity list = launch();
        // Trust is set first, so the refusal is the only outcome the wait can see.
        MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true);
        addUser(list, "alice@example.test", "wrong");
        // The wait is on the server's refusal line, not on a screen state. Only after that does
        // the test check that the app kept no user id.
        waitFor(() -> server.reports.contains("enrolment refused: wrong password or OTP"));
        assertEquals("", MobileAuthContext.GetMobileAuthContext().GetUserID());
    }

    /** J10: queued accounts go first, then request 1; the tiles show the user's applications. */
    @Test
    public void syncShowsTheUsersApplications() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        // Both tiles must show before the stored password is read.
        waitFor(() -> screen(list).contains("Intranet") && screen(list).contains("Mail"));
        ApplicationsListSaved saved = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved();
        assertEquals("Intr@net-2024", saved.getClearPassword("intranet~alice"));

        // The account key is queued in the pool, so the next sync sends it ahead of the list
        // request.
        MobileAuthContext.GetMobileAuthContext().getSoapRequestPool().addSoapRequestToPool("mail~alice");
        // The reports are cleared, so the list compared below holds only this sync's requests.
        server.reports.clear();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_app_list));
        waitFor(() -> server.reports.contains("request 1"));
        // The order must match exactly: the queued account's "request 3" first, then "request 1".
        // Any extra request or a swapped order fails the test.
        assertEquals(Arrays.asList("request 3", "request 1"), server.reports);
    }

    /** J11: the first HTTPS call asks whether to trust the certificate; Yes retries and succeeds. */
    @Test
    public void untrustedCertificateIsTrustedOnYes() throws Exception {
        ApplicationsListActivity list = launch();
        // Trust is left off here, so the first HTTPS call must ask.
        EnrollAPActivity enrol = openAddUser(list, "alice@example.test");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Nothing has reached the server yet. The question comes before any request gets through.
        assertTrue(server.reports.isEmpty());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.contains("request 8") && enrol.findViewById(R.id.llEnrollApPassword).getVisibility() == View.VISIBLE);
        // Exactly one request is recorded: the retry made after Yes.
        assertEquals(Arrays.asList("request 8"), server.reports);

        // Settings' toggle: later servers are trusted without a question.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click must leave the saved trust flag on.
        settings.findViewById(R.id.tbSSLCertificate).performClick();
        assertTrue(MobileAuthContext.GetMobileAuthContext().getSettingsSaved().isSSLTrusted());
    }

    /** J6: a computer's enrolment code (type 3) makes a key and enrols the user through request 9. */
    @Test
    public void computerCodeEnrolsThroughTheServer() throws Exception {
        launch();
        MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setSSLTrusted(true);
        // This opens a session on the server for the second login. Its id and its OTP go into the
        // code.
        String session = server.openOtpSession("bob@example.test");
        String server127 = "127.0.0.1:" + server.httpsPort();
        // The size is one leading byte, three length-prefixed strings and one trailing byte. This
        // matches the five writes below.
        Blob code = new Blob(1 + Blob.getBlobLengthForString(server127) + Blob.getBlobLengthForString(session)
                + Blob.getBlobLengthForString(server.sessionOtp(session)) + 1);
        code.writeByte(1);
        code.writeString(server127);
        code.writeString(session);
        code.writeString(server.sessionOtp(session));
        code.writeByte(-1);
        // The code is wrapped as a type-3 link and handed to MobileAuthActivity as a VIEW intent,
        // as a scanned code would be.
        Robolectric.buildActivity(MobileAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(QrCodes.link(3, code)))).setup();
        waitFor(() -> "7B3E9A44-BOB".equals(MobileAuthContext.GetMobileAuthContext().GetUserID()));
        // The regex pulls the lowercase hex key out of the reports. If no line matches, replaceAll
        // leaves the whole text and the check fails.
        assertTrue(server.reports.contains("enrolled bob@example.test with key " + "K-"
                + server.reports.toString().replaceAll(".*enrolled bob@example.test with key K-([0-9a-f]+).*", "$1")));
    }

    /** J4 by SOAP: an OTP code for a server OTP session sends request 11, which the server checks. */
    @Test
    public void otpIsSentToTheServer() throws Exception {
        launch();
        java.security.KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        // A type-0 code enrols the user id under key id "key-1" with this key pair. The OTP code
        // below reuses both the pair and the key id.
        Robolectric.buildActivity(MobileAuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(QrCodes.link(0, QrCodes.enrollment("5F0C2D1A-ALICE", "Alice", "key-1", pair, 0, "ABCD2345"))))).setup();
        // The enrolment intent is processed before the OTP code arrives.
        idle();
        String session = server.openOtpSession("alice@example.test");
        String otp = server.sessionOtp(session);
        Robolectric.buildActivity(MobileAuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(QrCodes.link(1, QrCodes.otp("key-1", "5F0C2D1A-ALICE", pair, otp, "127.0.0.1:" + server.httpsPort(), -1, session))))).setup();
        waitFor(() -> server.reports.contains("OTP for session " + session + ": " + otp + " matches"));
    }

    /** An unreachable first server is passed over: the next in the list answers and becomes the first. */
    @Test
    public void unreachableServerGivesWayToTheNext() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        waitFor(() -> screen(list).contains("Intranet"));
        SettingsSaved settings = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        // An unreachable port 1 is put first and selected. The working server is second.
        settings.putServerInList(0, "127.0.0.1:1");
        settings.putServerInList(1, "127.0.0.1:" + server.httpsPort());
        settings.setSelectedServerAddress("127.0.0.1:1");
        server.reports.clear();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_app_list));
        // The wait ends only when the selection has moved to the working address.
        waitFor(() -> ("127.0.0.1:" + server.httpsPort()).equals(settings.getSelectedServerAddress()));
        // The same sync then carried on and sent its list request to the second server.
        assertTrue(server.reports.contains("request 1"));
    }

    /** A note deleted on the server (by another device) is deleted here at the next sync. */
    @Test
    public void syncDeletesWhatTheServerNoLongerHas() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        waitFor(() -> screen(list).contains("Intranet"));
        // The note exists after the first sync, so its disappearance later can only come from the
        // deletion.
        assertTrue(MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteIdsList().contains("note1"));

        // A token for the same login, used by a second client that bypasses the app.
        String token = CryptoManager.generateSoapXmlAuthenticationToken(null, "alice@example.test", "alice-pass");
        // The plain HTTP port is used, so this direct call needs no certificate handling.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/soap/").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("<wgws:RequestType xsi:type=\"xsd:int\">6</wgws:RequestType><wgws:XmlRequest xsi:type=\"xsd:string\">"
                + "<SoapXmlRequest xml-version=\"1.0\" type=\"6\"><AuthenticationToken type=\"1\">" + token
                + "</AuthenticationToken><Note id=\"note1\"><LastModify>1</LastModify></Note></SoapXmlRequest></wgws:XmlRequest>").getBytes());
        // A 200 confirms the server took the change before the app syncs.
        assertEquals(200, other.getResponseCode());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_app_list));
        // The wait ends once the app's saved list has no config for the note.
        waitFor(() -> MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().getNoteConfig("note1") == null);
    }
}
