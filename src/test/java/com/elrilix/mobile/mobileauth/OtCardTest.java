package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brilavio.TestCard;
import com.brilavio.provider.SEAuthProvider;
import com.brilavio.security.parameters.SmartCardSecurityParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

/** J27: a user protected by an OT card (level 4) presents a PIV card and its PIN. */
@RunWith(AppTestRunner.class)
public class OtCardTest extends AppHost {

    /** The screen the protection opened, with the PIN typed and the card presented. */
    static ActivityController<OtCardActivity> present(Intent started, TestCard card, String pin) {
        ActivityController<OtCardActivity> controller = Robolectric.buildActivity(OtCardActivity.class, started).setup();
        ((EditText) controller.get().findViewById(R.id.editPIN)).setText(pin);
        controller.get().cardInserted(card, null);
        idle();
        return controller;
    }

    /** The card's provider ends with the process; the JVM's provider list outlives each test's sandbox. */
    @org.junit.After
    public void endProcess() {
        java.security.Security.removeProvider("OT");
    }

    static String instructions(OtCardActivity screen) {
        return ((TextView) screen.findViewById(R.id.textOtCardInstructions2)).getText().toString();
    }

    /** Closes the card screen as the system does once it has finished: its result goes to the waiting protection. */
    static void close(ActivityController<OtCardActivity> screen) {
        assertTrue(instructions(screen.get()), screen.get().isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
        idle();
    }

    /** J27: the first time the card creates the card data, later it decrypts it, and each protected action goes on. */
    @Test
    public void cardCreatesThenDecryptsTheCardData() throws Exception {
        launch();
        KeyPair pair = TestCard.rsaKeyPair();
        TestCard card = new TestCard("1234");
        MobileAuthActivity enrol = ScanTest.open(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 4, "ABCD2345")));
        Intent started = shadowOf(enrol).getNextStartedActivity();
        assertEquals(5, started.getIntExtra(OtCardActivity.INTENT_TYPE, 0));
        ActivityController<OtCardActivity> create = present(started, card, "1234");
        assertEquals("Operation 'Create card data' succeeded", instructions(create.get()));
        close(create);
        assertTrue(screen(enrol), screen(enrol).contains("KV65GDR5"));

        SettingsSaved settings = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        settings.setLastGoodOtCard(settings.getLastGoodOtCard() - 6 * 60 * 1000L);
        MobileAuthActivity otp = ScanTest.open(QrCodes.link(1, QrCodes.otp("key-1", "user-1", pair, "493817", null, 0)));
        started = shadowOf(otp).getNextStartedActivity();
        assertEquals(6, started.getIntExtra(OtCardActivity.INTENT_TYPE, 0));
        ActivityController<OtCardActivity> decrypt = present(started, card, "1234");
        assertEquals("Operation 'Decrypted card data' succeeded", instructions(decrypt.get()));
        close(decrypt);
        assertTrue(screen(otp), screen(otp).contains("493817"));
    }

    /** A wrong PIN clears the field, a card without the certificate is named, and OK without a card asks for it. */
    @Test
    public void wrongPinMissingCertificateAndNoCardAreShown() throws Exception {
        launch();
        MobileAuthActivity enrol = ScanTest.open(QrCodes.link(0,
                QrCodes.enrollment("user-1", "Alice", "key-1", TestCard.rsaKeyPair(), 4, "ABCD2345")));
        OtCardActivity screen = present(shadowOf(enrol).getNextStartedActivity(), new TestCard("1234"), "9999").get();
        assertEquals("Bad PIN code. Type your PIN code", instructions(screen));
        assertEquals("", ((EditText) screen.findViewById(R.id.editPIN)).getText().toString());

        TestCard withoutCertificate = new TestCard("1234");
        withoutCertificate.withCertificate = false;
        ((EditText) screen.findViewById(R.id.editPIN)).setText("1234");
        screen.cardInserted(withoutCertificate, null);
        idle();
        assertEquals("Certificate not found in card.", instructions(screen));

        screen.findViewById(R.id.buttonOK).performClick();
        idle();
        assertEquals("Your card is not detected. Please present your card again.", instructions(screen));
        assertTrue(!screen.isFinishing());
    }

    /** Leaving the card screen for another app and coming back keeps the protected action waiting for the card. */
    @Test
    public void switchingAppsKeepsTheCardStepWaiting() throws Exception {
        launch();
        TestCard card = new TestCard("1234");
        MobileAuthActivity enrol = ScanTest.open(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", TestCard.rsaKeyPair(), 4, "ABCD2345")));
        ActivityController<OtCardActivity> create = Robolectric.buildActivity(OtCardActivity.class, shadowOf(enrol).getNextStartedActivity()).setup();
        create.pause().stop().restart().start().resume();
        idle();
        assertFalse(enrol.isFinishing());
        ((EditText) create.get().findViewById(R.id.editPIN)).setText("1234");
        create.get().cardInserted(card, null);
        idle();
        close(create);
        assertTrue(screen(enrol), screen(enrol).contains("KV65GDR5"));
    }

    /** SecureRandom "OT-PRNG" of the card's provider takes its bytes from the card in the device's secure-element slot. */
    @Test
    public void secureRandomComesFromTheCard() throws Exception {
        TestCard card = new TestCard("1234");
        SEService.READERS.add(new Reader("eSE1", new Channel() {
            @Override public byte[] transmit(byte[] command) { return card.process(command); }
            @Override public void close() { }
        }));
        SmartCardSecurityParameters params = new SmartCardSecurityParameters();
        params.setContext(RuntimeEnvironment.getApplication());
        byte[] random = new byte[20];
        SecureRandom.getInstance("OT-PRNG", new SEAuthProvider("OTRNG", 1.0, "card random", params)).nextBytes(random);
        assertArrayEquals(Arrays.copyOf(card.challenges.toByteArray(), 20), random);
    }
}
