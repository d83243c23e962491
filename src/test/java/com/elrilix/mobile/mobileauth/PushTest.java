package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** J26 and J7: pushes through the Firebase stand-in. */
@RunWith(AppTestRunner.class)
public class PushTest extends ServerHost {

    static final String SENDER = "804712330951";

    /** A push as Firebase delivers it to the app's messaging service. */
    static void deliver(Map<String, String> data) {
        Robolectric.setupService(NotificationMessagingService.class).onMessageReceived(new RemoteMessage(SENDER, null, "m-1", 30, data));
        idle();
    }

    /** The upstream messages the app sent, once its delayed sends are due; pings left out. */
    static List<RemoteMessage> upstream() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        List<RemoteMessage> sent = FirebaseMessaging.getInstance().takeOutbox();
        sent.removeIf(m -> "ping".equals(m.getData().get("data")));
        return sent;
    }

    /** J26: a logon push prompts and sends the OTP, an approval push replies upstream, a new token is synced. */
    @Test
    public void pushesPromptReplyAndSyncTheToken() throws Exception {
        enrolAlice();
        waitFor(() -> !server.notificationToken("alice@example.test").isEmpty());
        String token = server.notificationToken("alice@example.test");

        String session = server.openOtpSession("alice@example.test");
        Map<String, String> logon = new HashMap<>();
        logon.put("qrcode", server.otpCode(session, "127.0.0.1:" + server.httpsPort()));
        logon.put("accesspoint", "https://intranet.example.test/login");
        logon.put("userguid", "5F0C2D1A-ALICE");
        logon.put("username", "Alice");
        deliver(logon);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.contains("OTP for session " + session + ": " + server.sessionOtp(session) + " matches"));

        String pushed = server.openOtpSession("alice@example.test");
        Map<String, String> approval = new HashMap<>();
        approval.put("message_data", server.pushRequest(pushed, "intranet.example.test"));
        deliver(approval);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(screen(ApplicationsListActivity.s_app_list_activity), screen(ApplicationsListActivity.s_app_list_activity).contains("Alice Martin is logging on intranet.example.test"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RemoteMessage reply = upstream().get(0);
        assertEquals(SENDER + "@gcm.googleapis.com", reply.getTo());
        server.pushReply(SENDER, reply.getMessageId(), reply.getData().get("data"));
        assertTrue(server.reports.toString(), server.reports.contains("pushed OTP for session " + pushed + ": " + server.sessionOtp(pushed) + " matches"));

        FirebaseInstanceId.getInstance(FirebaseApp.getApps(null).get(0)).deleteToken(SENDER, "FCM");
        Robolectric.setupService(NotificationInstanceIdService.class).onTokenRefresh();
        waitFor(() -> !token.equals(server.notificationToken("alice@example.test")));
        assertNotEquals("", server.notificationToken("alice@example.test"));
    }

    /** "message_data" goes before "qrcode"; a push the device's keys cannot decrypt, or with neither, prompts nothing; Reject sends nothing. */
    @Test
    public void pushesAreReadByTheirKeysAndRepliedOnlyWhenApproved() throws Exception {
        enrolAlice();
        String session = server.openOtpSession("alice@example.test");
        String data = server.pushRequest(session, "intranet.example.test");
        byte[] damaged = CommonTools.base64decode(data);
        damaged[damaged.length - 1] ^= 1;
        int shown = ShadowAlertDialog.getShownDialogs().size();
        deliver(Map.of("message_data", CommonTools.base64encode(damaged)));
        deliver(Map.of("username", "Alice"));
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());

        deliver(Map.of("message_data", data, "qrcode", "not a code"));
        assertTrue(screen(ApplicationsListActivity.s_app_list_activity).contains("Logon request"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of(), upstream());

        // A logon push for a user not enrolled here says so; the current user stays.
        deliver(Map.of("qrcode", server.otpCode(session, "127.0.0.1:" + server.httpsPort()), "accesspoint", "https://intranet.example.test/login",
                "userguid", "0000-NOBODY", "username", "Nobody"));
        assertTrue(screen(ApplicationsListActivity.s_app_list_activity).contains("This user is not enrolled on this device"));
        assertEquals("5F0C2D1A-ALICE", MobileAuthContext.GetMobileAuthContext().GetUserID());
        assertEquals("5F0C2D1A-ALICE", MobileAuthContext.GetMobileAuthContext().getStorage().GetLastUserID());
    }

    /** J7: a push-enrolment code sets up the Firebase app, gets its token, replies upstream and enrols the user. */
    @Test
    public void pushEnrollmentCodeEnrolsTheUserThroughFirebase() throws Exception {
        launch();
        byte[] sessionKey = new byte[16];
        new java.security.SecureRandom().nextBytes(sessionKey);
        ScanTest.open(QrCodes.link(4, QrCodes.pushEnrollment("user-7", "Dana", "key-7", SENDER, sessionKey, 0x22, 0x20)));
        // Once the token is there, the protections the code carries ask for a PIN.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ScanTest.pin(ShadowAlertDialog.getLatestAlertDialog(), "1234", "1234");
        waitFor(() -> MobileAuthContext.GetMobileAuthContext().getStorage().testIfUserIsEnrolled("user-7"));
        SettingsSaved settings = MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
        assertEquals(List.of(2, 2, 0, 2), List.of(settings.getApplicationProtection(), settings.getAuthProtection(), settings.getAdminProtection(), settings.getESSOProtection()));

        // The reply, read as the controller does: its session names the user, and it carries the mobile's id and token.
        RemoteMessage reply = upstream().get(0);
        Blob response = new Blob(new CommonSymetricKey("RESPONSE_KEY_PREFIX_PLACEHOLDER" + SENDER + reply.getMessageId() + "RESPONSE_KEY_SUFFIX_PLACEHOLDER", 1234, 128, 1)
                .decrypt(CommonTools.base64decode(reply.getData().get("data"))));
        assertEquals("controller-1", response.readString16());
        CommonSymetricKey session = new CommonSymetricKey(sessionKey);
        assertEquals("user-7", new Blob(session.decrypt(CommonTools.base64decode(response.readString16()))).readString16());
        Blob keyAndSignature = session.decryptWithControlCode(response.readBlob());
        keyAndSignature.readWORD();
        assertEquals("VM-user-7", keyAndSignature.readString16());
        assertEquals(FirebaseInstanceId.getInstance(FirebaseApp.getApps(null).get(0)).getToken(SENDER, "FCM"), keyAndSignature.readString16());

        // A push-enrolment code without a user id is refused as such.
        MobileAuthActivity noUser = ScanTest.open(QrCodes.link(4, QrCodes.pushEnrollment("", "Eve", "key-8", SENDER, sessionKey, 0x22, 0x20)));
        waitFor(() -> screen(noUser).contains("Code not supported"));
    }
}
