/*
 * Tests the autofill service the way the system calls it for another app's login form. form()
 * builds a real activity window with EditTexts of the given input types and captures an
 * AssistStructure from it. fill() sends one fill request and collects the single response. label()
 * renders the response's presentation so its text can be read. follow() sends the response's
 * authentication intent with the structure added, as the system does. filled() reads the datasets
 * from the result intent that the finishing activity set. The window title carries the package and
 * class of the form's app, and an optional web domain is set on the page node.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilix.mobile.mobileautofill.AutofillCollectAccount;
import com.elrilix.mobile.mobileautofill.AutofillService;
import com.elrilix.mobile.mobileautofill.Parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J24: the autofill service, as the system calls it for another app's login form. */
@RunWith(AppTestRunner.class)
public class AutofillTest extends ServerHost {

    /**
     * Each constant combines an input class with a variation, so the parser can tell e-mail and
     * password fields from plain text fields.
     */
    static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /** The structure of a form showing in a window of this title; with a web domain, inside a page of it. */
    static AssistStructure form(String title, String webDomain, int... inputTypes) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout page = new LinearLayout(activity) {
            // The web domain is set on the page's own node, after the default structure is filled
            // in. A null domain leaves the form as a plain app window.
            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                structure.setWebDomain(webDomain);
            }
        };
        // Marks the container as important for autofill, so that its node, and the web domain on
        // it, are part of the captured structure.
        page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        for (int type : inputTypes) {
            EditText field = new EditText(activity);
            field.setInputType(type);
            page.addView(field);
        }
        activity.setContentView(page);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // The title is given in the form "package/activity class"; it names the app that the form
        // belongs to.
        attributes.setTitle(title);
        activity.getWindow().setAttributes(attributes);
        // The activity is started, resumed and made visible before the capture, so that its views
        // are attached and laid out when the structure is taken.
        controller.start().resume().visible();
        return new AssistStructure(activity, true, 0);
    }

    /** What the service answers to a fill request for this structure: one response, or null for none. */
    static FillResponse fill(AssistStructure structure) {
        List<FillResponse> answers = new ArrayList<>();
        // Only onSuccess is recorded. A failure or a missing answer leaves the list empty, and the
        // size assertion then fails.
        FillCallback callback = new FillCallback(new IFillCallback.Stub() {
            @Override public void onCancellable(ICancellationSignal signal) { }
            @Override public void onSuccess(FillResponse response) { answers.add(response); }
            @Override public void onFailure(int requestId, CharSequence message) { }
        }, 1);
        List<FillContext> contexts = Collections.singletonList(new FillContext(1, structure, new android.view.autofill.AutofillId(1)));
        // A request with id 1 and the single context, the id matching the FillContext's own.
        FillRequest request = new FillRequest(1, new ArrayList<>(contexts), new ArrayList<>(), null, 0, null, null);
        Robolectric.setupService(AutofillService.class).onFillRequest(request, new CancellationSignal(), callback);
        // Exactly one onSuccess call is expected. A null response is kept in the list, so fill()
        // returns null when the service answers with no response.
        assertEquals("answers", 1, answers.size());
        return answers.get(0);
    }

    /** The label the response shows the user. */
    static String label(FillResponse response) {
        // The RemoteViews presentation is inflated into a throwaway LinearLayout parent, and the
        // label is read from its textView.
        View shown = response.getPresentation().apply(RuntimeEnvironment.getApplication(), new LinearLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) shown.findViewById(R.id.textView)).getText().toString();
    }

    /** Follows the response as the system does: its intent, with the form's structure filled in. */
    static Intent follow(FillResponse response, AssistStructure structure) throws IntentSender.SendIntentException {
        // The fill-in intent adds the form's structure under EXTRA_ASSIST_STRUCTURE, so the
        // started activity can read the form it must fill.
        response.getAuthentication().sendIntent(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure), null, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts each dataset of the result fills in. */
    static List<String> filled(Activity finished) {
        // The authentication result is itself a FillResponse. Its datasets are flattened in order,
        // so each dataset contributes its login value and then its password value.
        FillResponse result = shadowOf(finished).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        List<String> texts = new ArrayList<>();
        for (Dataset dataset : result.getDatasets()) {
            for (AutofillValue value : dataset.getFieldValues()) texts.add(value.getTextValue().toString());
        }
        return texts;
    }

    /** J24: a known app's login form is filled with its account, after the protection check. */
    @Test
    public void knownAppsLoginFormIsFilledAfterAuthentication() throws Exception {
        enrolAlice();
        AssistStructure mailForm = form("com.example.mail/com.example.mail.Login", null, EMAIL, PASSWORD);
        FillResponse response = fill(mailForm);
        assertEquals("Click here to authenticate", label(response));

        // The screen started by the response is the launcher. It finishes with its result once the
        // protection check has passed.
        ApplicationsListActivity list = Robolectric.buildActivity(ApplicationsListActivity.class, follow(response, mailForm)).setup().get();
        idle();
        assertTrue(list.isFinishing());
        assertEquals(List.of("alice.martin", "M@il-2024"), filled(list));
    }

    /** J24: for an app the user has no account for yet, the form's "Add account" stores one and fills it. */
    @Test
    public void accountIsAddedFromTheFormOfAnAppWithoutOne() throws Exception {
        enrolAlice();
        // Android starts the process again for the autofill service alone: no screen is launched.
        settle();
        freshProcess();
        AssistStructure shopForm = form("com.example.shop/com.example.shop.Login", null, EMAIL, PASSWORD);
        FillResponse response = fill(shopForm);
        assertEquals("Add account", label(response));

        AutofillCollectAccount collect = Robolectric.buildActivity(AutofillCollectAccount.class, follow(response, shopForm)).setup().get();
        EditText login = collect.findViewById(R.id.login_autofill_collect_text);
        EditText password = collect.findViewById(R.id.password_autofill_collect_text);
        // The OK button is found by its text, because the dialog button has no id that the test
        // uses here.
        View ok = ScreensTest.text(collect.getWindow().getDecorView(), collect.getString(R.string.alert_dialog_ok));
        ok.performClick();
        // Each click validates one field at a time: first the login, then the password. The screen
        // stays open until both are filled.
        assertEquals(collect.getString(R.string.error_type_login), String.valueOf(login.getError()));
        login.setText("alice.shop");
        ok.performClick();
        assertEquals(collect.getString(R.string.error_type_password), String.valueOf(password.getError()));
        assertFalse(collect.isFinishing());

        password.setText("Sh0p-2024");
        server.reports.clear();
        ok.performClick();
        // The values entered are returned as the dataset at once. The account is then stored and
        // sent, which the server reports as request 3.
        assertEquals(List.of("alice.shop", "Sh0p-2024"), filled(collect));
        waitFor(() -> server.reports.contains("request 3"));
        // The account key given here is the one the server holds for the added app.
        assertEquals("Sh0p-2024", server.accountPassword("alice@example.test", "00~shop~"));
        assertTrue(MobileAuthContext.GetMobileAuthContext().getAuditEventsSaved().getListAuditEvents().stream()
                .anyMatch(event -> "shop".equals(event.getAppId())));
    }

    /** A form without a password field or of an unknown app gets no response; with discovery on, the discovery dataset. */
    @Test
    public void formsWithoutAccountGetNoResponseOrTheDiscoveryDataset() throws Exception {
        enrolAlice();
        // The mail app is known, but an e-mail field alone has no password field, so the service
        // answers with no response.
        assertNull(fill(form("com.example.mail/com.example.mail.Login", null, EMAIL)));
        AssistStructure unknown = form("com.example.other/com.example.other.Login", null, EMAIL, TEXT);
        assertNull(fill(unknown));

        MobileAuthContext.GetMobileAuthContext().getSettingsSaved().setmAutofillRecon(true);
        // Discovery is on and the same unknown form is sent again; this time it gets a dataset.
        Dataset discovery = fill(unknown).getDatasets().get(0);
        Parser.Result fields = new Parser(unknown).parse();
        // The other text field takes the login (the app's name), the e-mail field the password.
        assertEquals(List.of(fields.usernameCandidate.get(0), fields.email.get(0)), discovery.getFieldIds());
        // The login slot is filled with the form's package name, which the window title supplied.
        assertEquals("com.example.other", discovery.getFieldValues().get(0).getTextValue().toString());
    }

    /** The form's key is its window's package, unless the window shows a page of a web domain. */
    @Test
    public void webDomainOfThePageChoosesTheAccountOverTheWindowsPackage() throws Exception {
        enrolAlice();
        AssistStructure browser = form("org.example.browser/org.example.browser.Main", "intranet.example.test", TEXT, PASSWORD);
        FillResponse response = fill(browser);
        // The page's web domain matches the user's intranet account, so that account fills the
        // form even though the window belongs to the browser's package.
        ApplicationsListActivity list = Robolectric.buildActivity(ApplicationsListActivity.class, follow(response, browser)).setup().get();
        idle();
        assertEquals(List.of("alice", "Intr@net-2024"), filled(list));
        // The same browser window without a web domain is looked up by its package, which has no
        // account.
        assertNull(fill(form("org.example.browser/org.example.browser.Main", null, TEXT, PASSWORD)));
    }

    /** Fields are classed by their autofill hints first, then by their input types. */
    @Test
    public void parserClassesFieldsByHintThenInputType() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        LinearLayout page = new LinearLayout(controller.get());
        int[] types = {TEXT, EMAIL, PASSWORD, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, InputType.TYPE_CLASS_NUMBER, TEXT};
        for (int type : types) {
            EditText field = new EditText(controller.get());
            field.setInputType(type);
            page.addView(field);
        }
        ((EditText) page.getChildAt(6)).setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        controller.get().setContentView(page);
        controller.start().resume().visible();
        Parser.Result result = new Parser(new AssistStructure(controller.get(), true, 0)).parse();
        assertEquals(1, result.usernameCandidate.size());
        assertEquals(1, result.email.size());
        // The three password fields are the text, number and web variations. The plain number
        // field is in no class, so only 6 of the 7 ids are collected.
        assertEquals(3, result.password.size());
        assertEquals(1, result.username.size());
        assertEquals(6, result.allAutofillIds().size());
        assertEquals(page.getChildAt(6).getAutofillId(), result.username.get(0));
    }
}
