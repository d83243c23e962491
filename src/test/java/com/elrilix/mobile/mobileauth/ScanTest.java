/*
 * Exercises the scan screen end to end: each test builds a link with QrCodes, opens
 * MobileAuthActivity with it as intent data, lets the main looper run, and reads the visible text
 * or the latest dialog. The fifth enrollment argument picks how protected actions are guarded: 0
 * lets codes through directly, 2 asks for an app PIN, 1 relies on the phone lock. The PIN tests
 * move the stored last-good times back to leave grace periods. open, scan and pin are static and
 * also called from OtCardTest and PushTest, and every test starts with launch, directly or through
 * enrol.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.security.KeyPair;

/**
 * The class runs under AppTestRunner; launch, idle and screen are inherited from AppHost.
 */
@RunWith(AppTestRunner.class)
public class ScanTest extends AppHost {

    /** J3: a type-0 code enrols the user and key and shows the confirmation code. */
    @Test
    public void enrolmentCodeEnrolsTheUser() throws Exception {
        launch();
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        // Protection 0, so the confirmation screen appears without any PIN dialog.
        String link = QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 0, "ABCD2345"));
        MobileAuthActivity scan = open(link);
        String shown = screen(scan);
        // Prints the screen text to the test output for diagnosis.
        System.out.println(shown);
        // The screen must show the confirmation code KV65GDR5 that this enrollment code yields.
        assertTrue(shown, shown.contains("KV65GDR5"));
    }

    /** J2: the first protected action asks to create a PIN; later ones ask for it. */
    @Test
    public void pinIsCreatedThenAsked() throws Exception {
        launch();
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        // Protection 2 makes the first protected action open the create-PIN dialog, which has a
        // confirmation field.
        Intent scan = new Intent(Intent.ACTION_VIEW, Uri.parse(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 2, "ABCD2345"))));
        MobileAuthActivity activity = Robolectric.buildActivity(MobileAuthActivity.class, scan).setup().get();
        idle();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        // Two characters is below the four-character minimum; pin returns the first field since
        // its error is set.
        assertEquals("The PIN must have 4 to 12 characters", pin(create, "12", "12").getError().toString());
        // A mismatch leaves the first field without an error, so the helper returns the
        // confirmation field carrying it.
        assertEquals("The PINs do not match", pin(create, "1234", "9999").getError().toString());
        // Matching four-character PINs close the dialog and let enrollment finish.
        pin(create, "1234", "1234");
        assertFalse(create.isShowing());
        assertTrue(screen(activity), screen(activity).contains("KV65GDR5"));

        // Six minutes later the PIN's grace period is over.
        SettingsSaved settings = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        settings.setLastGoodPin(settings.getLastGoodPin() - Duration.ofMinutes(6).toMillis());
        Intent otp = new Intent(Intent.ACTION_VIEW, Uri.parse(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0))));
        activity = Robolectric.buildActivity(MobileAuthActivity.class, otp).setup().get();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The OTP code opens a new ask-PIN dialog rather than reusing the create one.
        assertNotSame(create, ask);
        EditText etAskPin = (EditText) ask.findViewById(R.id.etAskPin);
        etAskPin.setText("9999");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wrong PIN", etAskPin.getError().toString());
        // Each wrong PIN increments the stored bad-try counter, here to 1.
        assertEquals(1, MobileAuthContext.GetMobileAuthContext().getSettingsSaved().getBadPinTries());
        etAskPin.setText("1234");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The right PIN closes the dialog and reveals the OTP.
        assertFalse(ask.isShowing());
        assertTrue(screen(activity), screen(activity).contains("493817"));

        // Opened again without a code, the screen shows the last code only after the PIN.
        activity = Robolectric.buildActivity(MobileAuthActivity.class).setup().get();
        idle();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // Before the PIN is given the last OTP must not be visible.
        assertFalse(screen(activity), screen(activity).contains("493817"));
        ((EditText) ask.findViewById(R.id.etAskPin)).setText("1234");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen(activity), screen(activity).contains("493817"));

        // Settings: the current PIN, then the new one twice.
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The change-PIN fields are filled after the expand button is pressed.
        settingsScreen.findViewById(R.id.btnExpandChangePin).performClick();
        ((EditText) settingsScreen.findViewById(R.id.etCurrentPin)).setText("1234");
        ((EditText) settingsScreen.findViewById(R.id.etNewPin)).setText("5678");
        ((EditText) settingsScreen.findViewById(R.id.etConfirmPin)).setText("5678");
        settingsScreen.findViewById(R.id.btnChangePin).performClick();
        // checkPin is given CryptoManager's SHA-256 of the PIN text, not the text itself.
        assertTrue(MobileAuthContext.GetMobileAuthContext().checkPin(CryptoManager.getSHA256FromString("5678")));
    }

    /** Two wrong PINs are free; the third blocks the dialog for 10 seconds. */
    @Test
    public void wrongPinsLockOut() throws Exception {
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        launch();
        scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 2, "ABCD2345")));
        pin(ShadowAlertDialog.getLatestAlertDialog(), "1234", "1234");
        SettingsSaved settings = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        // Shifting the last good PIN six minutes back makes the next OTP code ask for the PIN.
        settings.setLastGoodPin(settings.getLastGoodPin() - Duration.ofMinutes(6).toMillis());
        scan(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText etAskPin = (EditText) ask.findViewById(R.id.etAskPin);
        // Before each of the three wrong attempts the OK button must still be enabled; only after
        // the third is it disabled.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertTrue("attempt " + attempt, ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            etAskPin.setText("0000");
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertFalse(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The countdown may already have ticked by the time the message is read, so both 9 and 10
        // seconds are accepted.
        assertTrue(etAskPin.getError().toString(), etAskPin.getError().toString().matches("Too many wrong PINs: try again in (9|10) seconds"));
    }

    /** On a locked-screen phone, a code scanned within the phone's grace period is handled at once. */
    @Test
    public void scanWithinPhoneGraceIsHandled() throws Exception {
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        launch();
        // Marks the device as having a secure lock screen, which protection 1 relies on.
        shadowOf((android.app.KeyguardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        // With protection 1 the enrollment goes straight to the confirmation code.
        assertTrue(scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 1, "ABCD2345"))).contains("KV65GDR5"));
        // A phone authentication stamped now is inside the grace period.
        MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setLastGoodPhoneAuth(System.currentTimeMillis());
        MobileAuthActivity activity = Robolectric.buildActivity(MobileAuthActivity.class).setup().get();
        // Feeds the code as the scanner's result, through ACTIVITY_RESULT_SCAN and the SCAN_RESULT
        // extra, instead of as intent data.
        activity.onActivityResult(MobileAuthActivity.ACTIVITY_RESULT_SCAN, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0))));
        idle();
        assertTrue(screen(activity), screen(activity).contains("493817"));
    }

    /** Scans a link as MobileAuthActivity started with it (intent data) and gives its screen. */
    static String scan(String link) {
        // Gives only the screen text, for tests that need no activity handle.
        return screen(open(link));
    }

    /** The scan screen, opened with the link as the scanned code. */
    static MobileAuthActivity open(String link) {
        // setup runs the activity up to resumed; idle then runs the work it posted to the main
        // looper, so the screen is settled when read.
        MobileAuthActivity activity = Robolectric.buildActivity(MobileAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        idle();
        return activity;
    }

    /**
     * Enrolls user-1 with key-1 and protection 0, so later codes for that key are handled without
     * a PIN.
     */
    private void enrol(KeyPair pair) throws Exception {
        launch();
        assertTrue(scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 0, "ABCD2345"))).contains("KV65GDR5"));
    }

    /** J4: a code whose computer address is a URL sends the OTP there as "&confirmation=". */
    @Test
    public void otpIsSentToTheConfirmationUrl() throws Exception {
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        enrol(pair);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 binds a free loopback port; the real port is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request's path and query are queued, and the reply is 200 with no body, the -1
        // length.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The URL already has a query, so the OTP is appended as one more parameter.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/confirm?id=7";
            assertTrue(scan(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", url, 5))).contains("493817"));
            // poll waits up to ten seconds and gives null if no request came, which fails the
            // comparison.
            assertEquals("/confirm?id=7&confirmation=493817", received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** J4: a type-1 code with an empty user id is the current user's, its OTP obfuscated with that user's device id. */
    @Test
    public void otpWithoutUserIdIsTheCurrentUsers() throws Exception {
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        enrol(pair);
        MobileAuthContext.GetMobileAuthContext().getStorage().SetUserIDToDeviceID("user-1", "A1B2C3D4");
        String withId = scan(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0)));
        // With a device id set the plain OTP must not appear.
        assertFalse(withId, withId.contains("493817"));
        assertEquals(withId, scan(QrCodes.link(1, QrCodes.otp("key-1", "", pair, "493817", null, 0))));
    }

    /** J5: a computer's code stores it, and the Computers screen lists it. */
    @Test
    public void computerCodeEnrolsTheComputer() throws Exception {
        enrol(com.brilavio.TestCard.rsaKeyPair());
        // A fresh key pair supplies the computer's modulus.
        byte[] modulus = QrCodes.modulus(com.brilavio.TestCard.rsaKeyPair());
        // The key blob is sized for two single bytes followed by the modulus.
        Blob key = new Blob(2 + modulus.length);
        key.writeByte(1);
        key.writeByte(2);
        key.writeBytes(modulus);
        // The capacity is one leading byte, three strings and the key blob, each string and the
        // blob sized by Blob's own length helpers.
        Blob computer = new Blob(1 + Blob.getBlobLengthForString("PC-42") + Blob.getBlobLengthForString("Office PC")
                + Blob.getBlobLengthForString("127.0.0.1") + Blob.getBlobLengthForBlob(key));
        computer.writeByte(1);
        computer.writeString("PC-42");
        computer.writeString("Office PC");
        computer.writeString("127.0.0.1");
        computer.writeBlob(key);
        // Type 2 links carry computer codes.
        String shown = scan(QrCodes.link(2, computer));
        assertTrue(shown, shown.contains("Computer enrolled:\nOffice PC"));
        // The Computers screen is APManagerActivity; finding the name there shows the computer was
        // stored.
        APManagerActivity computers = Robolectric.buildActivity(APManagerActivity.class).setup().get();
        idle();
        assertTrue(screen(computers), screen(computers).contains("Office PC"));
    }

    /** J8: the parts of a code ask for the next one until the last gives the result. */
    @Test
    public void codeInSeveralParts() throws Exception {
        launch();
        // QrCodes.links splits one code into three links of the same type.
        String[] parts = QrCodes.links(0, QrCodes.enrollment("user-1", "Alice", "key-1", com.brilavio.TestCard.rsaKeyPair(), 0, "ABCD2345"), 3);
        assertTrue(scan(parts[0]).contains("Scan the next code"));
        assertTrue(scan(parts[1]).contains("Scan the next code"));
        assertTrue(scan(parts[2]).contains("KV65GDR5"));
        // The first part of one code and the second of another do not make a code.
        String[] other = QrCodes.links(2, new Blob(new byte[40]), 2);
        String[] first = QrCodes.links(0, QrCodes.enrollment("user-3", "Eve", "key-3", com.brilavio.TestCard.rsaKeyPair(), 0, "ABCD2345"), 2);
        // The first part of the Eve code leaves the screen waiting for its next part.
        String firstShown = scan(first[0]);
        assertTrue(firstShown, firstShown.contains("Scan the next code"));
        // The second part of the other code must not complete the Eve code.
        String mixed = scan(other[1]);
        // Either refusal text is accepted.
        assertTrue(mixed, mixed.contains("not supported") || mixed.contains("Unsupported"));
    }

    /** Codes the app cannot read end in its message, not in a crash. */
    @Test
    public void unreadableCodesShowTheirMessage() throws Exception {
        launch();
        // After the prefix, text that is not base64 is refused.
        assertTrue(scan(QrCodes.PREFIX + "AQEAAA!!not-base64!!").contains("Code not supported"));
        // Valid base64 whose content cannot be read as a code is refused as well.
        assertTrue(scan(QrCodes.PREFIX + "AQUHAAAAAAAAAAAA").contains("Code not supported"));
        // Type 9 is not a code type the app knows.
        assertTrue(scan(QrCodes.link(9, new Blob(new byte[] { 1, 2, 3 }))).contains("Code not supported"));
        // A type-0 payload whose first byte is 9 gets the version message instead.
        assertTrue(scan(QrCodes.link(0, new Blob(new byte[] { 9, 0, 0 }))).contains("Unsupported version"));
    }

    /** Types the PIN twice in the create-PIN dialog and presses OK; gives the confirmation field. */
    static EditText pin(AlertDialog dialog, String pin, String confirmation) {
        ((EditText) dialog.findViewById(R.id.etAskPin)).setText(pin);
        // Fills the confirmation field too; the ask dialog used later has only etAskPin.
        EditText confirm = (EditText) dialog.findViewById(R.id.etConfirmPin);
        confirm.setText(confirmation);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        EditText first = (EditText) dialog.findViewById(R.id.etAskPin);
        // Returns whichever field holds the error, checking the first field first; on success it
        // returns the confirmation field, whose error is null.
        return first.getError() != null ? first : confirm;
    }
}
