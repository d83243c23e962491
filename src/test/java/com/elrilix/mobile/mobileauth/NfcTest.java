/*
 * Plays an NFC reader against HostCardEmulator by calling processCommandApdu directly once a user
 * is enrolled from a scanned enrollment code. A SELECT gets the stored device id plus the OK
 * status word; a code then arrives as "startqr", two "startqr1" halves and "endqr", which answers
 * the code's OTP. One service instance keeps the reception state between calls, so the order of
 * commands decides each answer, and every answer is compared byte for byte.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrilix.mobile.mobilerfid.DataHandler;
import com.elrilix.mobile.mobilerfid.HostCardEmulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

/** J25: the card emulation a reader talks to over NFC. */
@RunWith(AppTestRunner.class)
public class NfcTest extends AppHost {

    /**
     * The reader's SELECT command, and the success and error answers the emulator returns.
     */
    static final byte[] SELECT = DataHandler.hexStringToByteArray("00A4040006F84761824982");
    static final byte[] OK = {(byte) 0x90, 0x00};
    static final byte[] ERROR = {0x6F, 0x00};

    /**
     * Text commands go over as their plain ASCII bytes.
     */
    static byte[] command(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The QR text in two "startqr1" parts, as the reader sends it. */
    static byte[][] parts(String qr) {
        // For an odd length the second half gets the extra character: 9 characters split as 4 and
        // 5.
        int half = qr.length() / 2;
        return new byte[][] {command("startqr1" + qr.substring(0, half)), command("startqr1" + qr.substring(half))};
    }

    static byte[] otpAnswer(String otp) {
        // The OTP answer: the OTP's length from intToByteArray, the OTP's ASCII bytes, then OK.
        return DataHandler.concatArrays(DataHandler.intToByteArray(otp.length()), command(otp), OK);
    }

    /**
     * Returns the key pair so later OTP codes can be built for the key enrolled here.
     */
    KeyPair enrolWithProtection(int protection) throws Exception {
        launch();
        KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        ScanTest.scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, protection, "ABCD2345")));
        return pair;
    }

    /** J25: SELECT answers the device id; a type-1 code sent in parts answers its OTP, once. */
    @Test
    public void readerGetsTheDeviceIdThenTheOtpOfTheCodeItSends() throws Exception {
        KeyPair pair = enrolWithProtection(0);
        HostCardEmulator card = Robolectric.setupService(HostCardEmulator.class);
        String deviceId = MobileAuthContext.GetMobileAuthContext().getStorage().GetUserIDToDeviceID("user-1");
        // The device id is stored as hex; SELECT answers its bytes followed by OK.
        assertArrayEquals(DataHandler.concatArrays(DataHandler.hexStringToByteArray(deviceId), OK), card.processCommandApdu(SELECT, null));

        byte[][] parts = parts(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0)));
        assertArrayEquals(OK, card.processCommandApdu(command("startqr"), null));
        assertArrayEquals(OK, card.processCommandApdu(parts[0], null));
        assertArrayEquals(OK, card.processCommandApdu(parts[1], null));
        assertArrayEquals(otpAnswer("493817"), card.processCommandApdu(command("endqr"), null));
        // The first "endqr" uses up the received code, so a second one has nothing to answer.
        assertArrayEquals(ERROR, card.processCommandApdu(command("endqr"), null));
    }

    /** An unknown command or an "endqr" before both parts is an error; a short part starts the reception again. */
    @Test
    public void unknownCommandsEarlyEndsAndShortPartsAreRefused() throws Exception {
        KeyPair pair = enrolWithProtection(0);
        HostCardEmulator card = Robolectric.setupService(HostCardEmulator.class);
        byte[][] parts = parts(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0)));

        assertArrayEquals(ERROR, card.processCommandApdu(command("unknown"), null));
        // "endqr" before any part is refused just as an unknown command is.
        assertArrayEquals(ERROR, card.processCommandApdu(command("endqr"), null));
        assertArrayEquals(OK, card.processCommandApdu(command("startqr"), null));
        assertArrayEquals(OK, card.processCommandApdu(parts[0], null));
        // A short part is still acknowledged with OK but restarts the reception, so the full
        // second part after it is not enough and "endqr" fails.
        assertArrayEquals(OK, card.processCommandApdu(command("startqr1" + "short"), null));
        assertArrayEquals(OK, card.processCommandApdu(parts[1], null));
        assertArrayEquals(ERROR, card.processCommandApdu(command("endqr"), null));

        // A complete sequence right after the failure succeeds: the error leaves no state that
        // blocks the next code.
        assertArrayEquals(OK, card.processCommandApdu(command("startqr"), null));
        assertArrayEquals(OK, card.processCommandApdu(parts[0], null));
        assertArrayEquals(OK, card.processCommandApdu(parts[1], null));
        assertArrayEquals(otpAnswer("493817"), card.processCommandApdu(command("endqr"), null));
    }

    /** With no user, SELECT answers the status word alone. */
    @Test
    public void selectWithoutUserAnswersOnlyTheStatus() {
        launch();
        // No user is enrolled, so there is no device id to put before OK.
        assertArrayEquals(OK, Robolectric.setupService(HostCardEmulator.class).processCommandApdu(SELECT, null));
    }

    /** When the PIN is due, the reader gets QRAUTH and the user a notification that opens the PIN prompt. */
    @Test
    public void pinDueAnswersQrAuthAndNotifiesTheUser() throws Exception {
        enrolWithProtection(2);
        ScanTest.pin(ShadowAlertDialog.getLatestAlertDialog(), "1234", "1234");
        SettingsSaved settings = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        // Moving the last good PIN six minutes back makes the next SELECT find the PIN due.
        settings.setLastGoodPin(settings.getLastGoodPin() - 6 * 60 * 1000L);

        // The answer is the ASCII text alone, with no status word after it.
        assertArrayEquals(command("QRAUTH"), Robolectric.setupService(HostCardEmulator.class).processCommandApdu(SELECT, null));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(249);
        assertNotNull(posted);
        // The notification's content intent, launched as the list activity, must bring up the
        // dialog with the PIN field.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(ApplicationsListActivity.class, tapped).setup();
        idle();
        // The PIN prompt (this host has no screen lock, so the list's own check adds its error on top).
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.etAskPin) != null));
    }
}
