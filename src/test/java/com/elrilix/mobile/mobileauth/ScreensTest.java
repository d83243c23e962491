/*
 * Drives the notes, keys, audit, settings, About and intent-only screens as a user would, and
 * checks what each action leaves behind. Each test builds the next screen from the intent the
 * previous click recorded, finds views by id or by their exact shown text, and confirms the most
 * recent alert dialog. It then checks the visible text, the saved settings, toasts, activity
 * results, or the entries in server.reports. Several tests clear server.reports just before an
 * action, so the wait that follows can only be met by requests sent after that point.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notes, keys, audit, settings and the smaller screens (J17-J19, J21-J23). */
@RunWith(AppTestRunner.class)
public class ScreensTest extends ServerHost {

    /** The text view showing this text. */
    static android.widget.TextView text(android.view.View root, String shown) {
        // Text must match exactly through contentEquals, so a TextView that only contains the
        // string is skipped. The root is tested before its children, giving a depth-first,
        // pre-order search.
        if (root instanceof android.widget.TextView && shown.contentEquals(((android.widget.TextView) root).getText())) return (android.widget.TextView) root;
        if (root instanceof android.view.ViewGroup) {
            // Children are searched in index order and the first non-null result is returned, so
            // any later view with the same text is never reached.
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = text(((android.view.ViewGroup) root).getChildAt(i), shown);
                if (found != null) return found;
            }
        }
        // Returns null when no view matches. Callers use the result directly, so a missing text
        // makes the test fail at that call.
        return null;
    }

    private static AlertDialog dialog() {
        // Re-read on every call, so after a click opens a new dialog the next call returns that
        // new one rather than an earlier dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** J17: the notes list; add, edit and delete through the dialogs, each sent to the server. */
    @Test
    public void notesAreAddedEditedDeletedAndSynced() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        AppListTest.tile(list.getWindow().getDecorView(), "Notes").performClick();
        idle();
        // The tile click only records an intent; building NotesListActivity from
        // getNextStartedActivity is what actually opens the notes screen.
        NotesListActivity notes = Robolectric.buildActivity(NotesListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> screen(notes).contains("Wi-Fi"));
        // (?s) lets the dots span line breaks, so the counter may sit anywhere in the screen text;
        // for example "(1/3)" matches.
        assertTrue(screen(notes), screen(notes).matches("(?s).*\\(1/\\d+\\).*"));

        // Cleared before the add so the wait below cannot be met by requests from the initial
        // load.
        server.reports.clear();
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_note));
        ((EditText) dialog().findViewById(R.id.etTitle)).setText("Door code");
        ((EditText) dialog().findViewById(R.id.etContent)).setText("4711");
        // The positive button submits the add dialog; the wait needs both the report and the new
        // row on screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.contains("request 5") && screen(notes).contains("Door code"));

        // Editing shows the opened note's own title and content.
        ((android.view.View) text(notes.getWindow().getDecorView(), "Wi-Fi").getParent()).performClick();
        // Lets the row click show its dialog before dialog() reads it.
        idle();
        assertEquals("Wi-Fi", ((EditText) dialog().findViewById(R.id.etTitle)).getText().toString());
        assertEquals("Guest network key: 7431-2290", ((EditText) dialog().findViewById(R.id.etContent)).getText().toString());
        ((EditText) dialog().findViewById(R.id.etContent)).setText("Guest network key: 9999");
        // Cleared after typing but before confirming, so the "request 5" that is awaited comes
        // from the edit itself.
        server.reports.clear();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.contains("request 5"));

        // Delete: the row's trash button, then Yes; the server deletes it too (request 6).
        android.view.ViewGroup row = (android.view.ViewGroup) text(notes.getWindow().getDecorView(), "Door code").getParent().getParent();
        // The title's grandparent is the whole row, so the delete button found inside it belongs
        // to "Door code" and not to some other note.
        row.findViewById(R.id.ibDelete).performClick();
        // Cleared after the trash click and before Yes, so "request 6" must be triggered by the
        // confirmation.
        server.reports.clear();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.contains("request 6") && !screen(notes).contains("Door code"));

        server.reports.clear();
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
        // After the update request the list must still show the original note and must not bring
        // back the deleted one.
        waitFor(() -> server.reports.contains("request 4"));
        assertTrue(screen(notes), screen(notes).contains("Wi-Fi") && !screen(notes).contains("Door code"));
    }

    /** Settings, then the button that opens the given screen, as the user does. */
    private <T extends android.app.Activity> T fromSettings(int button, Class<T> screen) {
        // Builds a new SettingsActivity on each call. The button click records an intent, which is
        // then used to build and set up the target screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** J18: the user's keys are listed; an extra key is deleted; the menu removes the user. */
    @Test
    public void keysAreListedDeletedAndTheUserRemoved() throws Exception {
        launch();
        java.security.KeyPair pair = com.brilavio.TestCard.rsaKeyPair();
        // The first key pair is kept in pair; the second enrolment reuses the same user id and
        // code but has a new key id and a fresh key pair.
        ScanTest.scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-1", pair, 0, "ABCD2345")));
        ScanTest.scan(QrCodes.link(0, QrCodes.enrollment("user-1", "Alice", "key-2", com.brilavio.TestCard.rsaKeyPair(), 0, "ABCD2345", 2)));
        KeyManagerActivity keys = fromSettings(R.id.btnShowKeys2, KeyManagerActivity.class);
        idle();
        assertTrue(screen(keys), screen(keys).contains("key-1") && screen(keys).contains("key-2"));
        // The row for key-2 is the grandparent of its text, so only that key's delete button is
        // clicked.
        android.view.ViewGroup row = (android.view.ViewGroup) text(keys.getWindow().getDecorView(), "key-2").getParent().getParent();
        row.findViewById(R.id.keyitem_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen(keys), screen(keys).contains("key-2"));

        // Removing the user must clear the enrolment from storage and return to
        // ApplicationsListActivity.
        keys.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_remove));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(MobileAuthContext.GetMobileAuthContext().getStorage().testIfUserIsEnrolled("user-1"));
        assertEquals(ApplicationsListActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
    }

    /** J19: recorded events are listed; a synchronised one is deleted; the menu deletes them all. */
    @Test
    public void auditEventsAreListedAndDeleted() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        // Launching a tile is what produces the "Application launched" event checked later.
        AppListTest.tile(list.getWindow().getDecorView(), "Intranet").performClick();
        idle();
        server.reports.clear();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update_app_list));
        waitFor(() -> server.reports.contains("request 1"));
        // allMatch is true for an empty list, so this wait alone does not prove an event exists;
        // the screen assertion below does.
        waitFor(() -> MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents().stream().allMatch(AuditEvent::isSynchronized));
        AuditEventsActivity audit = fromSettings(R.id.btnShowAudit, AuditEventsActivity.class);
        idle();
        assertTrue(screen(audit), screen(audit).contains("Application launched"));

        // findViewById returns the first matching button in the tree, so this deletes the first
        // listed event.
        audit.findViewById(R.id.ibDeleteAuditEvent).performClick();
        idle();
        assertFalse(screen(audit), screen(audit).contains("Application launched"));

        // A second launch records a fresh event, so the delete-all menu has something to remove.
        AppListTest.tile(list.getWindow().getDecorView(), "Intranet").performClick();
        idle();
        audit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_remove));
        // The delete-all confirmation is expected to appear in the screen text before Yes is
        // pressed.
        assertTrue(screen(audit), screen(audit).contains("Delete audit events"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Audit events deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static SettingsSaved saved() {
        // Looked up again on each call, so every assertion reads the current saved settings.
        return MobileAuthContext.GetMobileAuthContext().getSettingsSaved();
    }

    /** J21: tile settings, the server list, the trust toggle, the log file and the autofill options. */
    @Test
    public void settingsAreKeptAndApplied() throws Exception {
        ApplicationsListActivity list = enrolAlice();
        // An enrolment code naming no servers leaves the list empty: Add server still adds one.
        saved().setServerAddressesList(new String[0], "5F0C2D1A-ALICE");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Capturing the starting values lets the assertions check a toggle whatever the initial
        // state was.
        boolean names = saved().isShowAppName();
        boolean borders = saved().isShowAppBorder();
        settings.findViewById(R.id.tbAppName).performClick();
        settings.findViewById(R.id.tbBorder).performClick();
        settings.findViewById(R.id.rbAppearanceRank).performClick();
        assertEquals(!names, saved().isShowAppName());
        assertEquals(!borders, saved().isShowAppBorder());

        // Servers: add one, move it up, delete it.
        settings.findViewById(R.id.btnServerConfiguration).performClick();
        ((EditText) settings.findViewById(R.id.etAddServer)).setText("localhost:9765");
        settings.findViewById(R.id.ibAddServer).performClick();
        // Since the list was emptied first, its values hold exactly the one added address.
        assertEquals(List.of("localhost:9765"), List.copyOf(saved().getServerAddressesList().values()));
        // Here the address text's direct parent is the row, unlike the notes and keys rows where
        // it is the grandparent.
        android.view.ViewGroup row = (android.view.ViewGroup) text(settings.getWindow().getDecorView(), "localhost:9765").getParent();
        row.findViewById(R.id.ibUp).performClick();
        // Moving the only entry up keeps it at index 0.
        assertEquals("localhost:9765", saved().getServerAddress(0));
        // The row is looked up again after the move before its delete button is used.
        row = (android.view.ViewGroup) text(settings.getWindow().getDecorView(), "localhost:9765").getParent();
        row.findViewById(R.id.ibDelete).performClick();
        assertFalse(saved().getServerAddressesList().containsValue("localhost:9765"));

        boolean trusted = saved().isSSLTrusted();
        settings.findViewById(R.id.tbSSLCertificate).performClick();
        assertEquals(!trusted, saved().isSSLTrusted());
        boolean discovery = saved().ismAutofillRecon();
        settings.findViewById(R.id.tbAutoFillDiscovery).performClick();
        assertEquals(!discovery, saved().ismAutofillRecon());
        // The log button's outcome is checked only through the toast that follows.
        settings.findViewById(R.id.btnGenerateLogFile).performClick();
        // The log file runs the device's logcat, which this host lacks: the app says so.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Error writing file to storage"));

        // Back on the list, the tiles follow the settings.
        list.onResume();
        // onResume makes the list re-read the settings before the tile is checked.
        idle();
        android.view.View tile = AppListTest.tile(list.getWindow().getDecorView(), "Intranet");
        // borders holds the value before the toggle. For example, if borders was true, borders are
        // now off and the tile is expected to use border_title_white.
        assertEquals(borders ? R.drawable.border_title_white : R.drawable.border_title_grey, shadowOf(tile.getBackground()).getCreatedFromResId());
    }

    /** J22: the menu's About and the Home button open the About screen. */
    @Test
    public void aboutOpensFromTheMenuAndHome() throws Exception {
        ApplicationsListActivity list = launch();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        android.content.Intent about = shadowOf(list).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(AboutActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The About menu item is checked on two more screens: the one ScanTest.open returns and a
        // freshly built settings screen.
        for (android.app.Activity other : List.of(ScanTest.open(QrCodes.PREFIX), Robolectric.buildActivity(SettingsActivity.class).setup().get())) {
            other.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
            assertEquals(AboutActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        }
        // Built from the first captured About intent, which opened from the menu item.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The name and the version are expected on consecutive lines of the screen text.
        assertTrue(screen(screen), screen(screen).contains("Security\n1.0"));
    }

    /** J23: the screens that only an intent starts: credentials, note detail, password and the SOAP test screen. */
    @Test
    public void screensStartedByIntent() throws Exception {
        ApplicationsListActivity list = enrolAlice();

        // INTENT_TYPE_CREATE opens the credentials screen in create mode; OK should return the
        // typed login and password as extras.
        android.content.Intent ask = new android.content.Intent(list, UserCredentialsActivity.class).putExtra(UserCredentialsActivity.INTENT_TYPE, UserCredentialsActivity.INTENT_TYPE_CREATE);
        UserCredentialsActivity credentials = Robolectric.buildActivity(UserCredentialsActivity.class, ask).setup().get();
        ((EditText) credentials.findViewById(R.id.login_text)).setText("alice");
        ((EditText) credentials.findViewById(R.id.password_text)).setText("secret");
        credentials.findViewById(R.id.button_ok).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(credentials).getResultCode());
        assertEquals("alice", shadowOf(credentials).getResultIntent().getStringExtra("LOGIN"));
        assertEquals("secret", shadowOf(credentials).getResultIntent().getStringExtra("PWD"));

        // The note detail belongs to the notes list, which is open behind it.
        Robolectric.buildActivity(NotesListActivity.class).setup();
        // Set up only after a notes list exists, since the detail screen belongs to that list.
        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class).setup().get();
        ((EditText) detail.findViewById(R.id.etNotesDetailTitle)).setText("Memo");
        detail.findViewById(R.id.ibNoteDetailSave).performClick();
        assertEquals("Note saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The password screen checks the typed password against the user's stored password data.
        MobileAuthContext ctx = MobileAuthContext.GetMobileAuthContext();
        // Stores "data" encrypted under a key made from "pass-1"; the password screen checks the
        // typed password against this stored value.
        ctx.getStorage().setPasswordEncryptedData(ctx.GetUserID(), new CommonSymetricKey("pass-1").encrypt("data".getBytes()));
        android.content.Intent change = new android.content.Intent(list, PasswordActivity.class).putExtra(PasswordActivity.TYPE, PasswordActivity.TYPE_CHANGE);
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, change).setup().get();
        assertEquals(list.getString(R.string.title_password_change), password.getTitle().toString());
        ((EditText) password.findViewById(R.id.password_text)).setText("wrong");
        password.findViewById(R.id.button_pwdok).performClick();
        // A wrong password only shows the error message and sets no OK result; the next click with
        // "pass-1" must succeed.
        assertEquals(list.getString(R.string.error_bad_password), ((android.widget.TextView) password.findViewById(R.id.password_msg)).getText().toString());
        ((EditText) password.findViewById(R.id.password_text)).setText("pass-1");
        password.findViewById(R.id.button_pwdok).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(password).getResultCode());
        byte[] pwd = shadowOf(password).getResultIntent().getByteArrayExtra(PasswordActivity.PWD);
        // The returned PWD bytes are encrypted with ICommonSymetricKey.gKey, so decrypting with
        // that key must give back the typed "pass-1".
        assertEquals("pass-1", new String(new CommonSymetricKey(ICommonSymetricKey.gKey).decrypt(pwd)));

        CheckMemoryActivity check = Robolectric.buildActivity(CheckMemoryActivity.class).setup().get();
        android.view.View content = check.findViewById(android.R.id.content);
        // This screen's fields are not reached by id here, so the first EditText and the first
        // Button under the content view are used.
        EditText address = (EditText) first(content, EditText.class);
        // Points the request at the test server's HTTP port on the loopback address.
        address.setText("127.0.0.1:" + server.httpPort());
        first(content, android.widget.Button.class).performClick();
        // Waits for the response text, then checks that it also names the enrolled user.
        waitFor(() -> screen(check).contains("SoapXmlRequestResult"));
        assertTrue(screen(check), screen(check).contains("SoapXmlRequestResult") && screen(check).contains("Alice Martin"));
    }

    static android.view.View first(android.view.View root, Class<?> type) {
        // isInstance also accepts subclasses, so asking for a type returns the first view of that
        // type or any subtype; the root is checked first.
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                // Depth-first in child order; the first hit is returned and the rest of the tree
                // is not searched.
                android.view.View found = first(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Returns null when no view of that type exists; callers use the result directly.
        return null;
    }
}
