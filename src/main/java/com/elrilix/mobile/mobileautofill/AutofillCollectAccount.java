/*
 * Runs the screen the autofill service opens when a stored entry is in collect mode. The user
 * types a login and password, and the activity records an audit event and writes the values into
 * the account configuration, encrypting and saving it. It then starts a background configuration
 * update, refreshes the fill cache and answers the autofill framework with datasets built from the
 * current form. The package name arrives as the "PKGNAME" extra set by
 * getCollectIntentSenderForResponse. The answer travels in replyIntent: setFillResponse stores it,
 * and finish turns it into the activity result and clears the service's communication flag.
 */
package com.elrilix.mobile.mobileautofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.elrilix.mobile.mobileauth.ActionBarActivity;
import com.elrilix.mobile.mobileauth.ApplicationsListActivity;
import com.elrilix.mobile.mobileauth.AuditEvent;
import com.elrilix.mobile.mobileauth.BlobException;
import com.elrilix.mobile.mobileauth.CommonTools;
import com.elrilix.mobile.mobileauth.INavigationListener;
import com.elrilix.mobile.mobileauth.MobileAuthContext;
import com.elrilix.mobile.mobileauth.R;
import com.elrilix.mobile.mobileauth.SettingsActivity;
import com.elrilix.mobile.mobileauth.XmlAccountConfiguration;
import com.elrilix.mobile.mobileauth.XmlRoleConfiguration;

public class AutofillCollectAccount extends ActionBarActivity implements INavigationListener
{
    /**
     * Result handed back in finish: non-null gives RESULT_OK, null gives RESULT_CANCELED. Only
     * setFillResponse assigns it a value, and it does so even for a null response, so any path
     * that calls setFillResponse ends with RESULT_OK.
     */
    private Intent replyIntent;

    /**
     * Launching intent, captured in onCreate; RegisterNewAccount reads the "PKGNAME" extra from
     * it.
     */
    private Intent senderIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_collect);
        senderIntent = this.getIntent();
    }

    /**
     * Click handler for the register button. A missing sender intent, an empty package name or no
     * cached entry for the package each set a null reply and finish at once. An empty login or
     * password only marks the field with an error and leaves the screen open. With both filled,
     * the steps run in order: audit, configuration update, encryption, save, background update,
     * cache update and fill response.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void RegisterNewAccount(View view) {

        //Pkgname of app locker login form
        if (senderIntent == null) {
            setFillResponse(null);
            AutofillCollectAccount.this.finish();
            return;
        }
        final String appPkgName = senderIntent.getStringExtra("PKGNAME");
        if (TextUtils.isEmpty(appPkgName))      {
            setFillResponse(null);
            AutofillCollectAccount.this.finish();
            return;
        }
        EditText loginET = (EditText) findViewById(R.id.login_autofill_collect_text);
        final EditText passwET = (EditText) findViewById(R.id.password_autofill_collect_text);
        final String login = loginET.getText().toString();
        final String passw = passwET.getText().toString();
        // DataHandler is keyed by the package name; currentAcc is the cached entry for that key
        // and is null when none exists.
        final DataHandler dataHandler = new DataHandler(appPkgName);
        final int auditType = 0x0300000D;
        final MobileAuthContext maContext = MobileAuthContext.GetMobileAuthContext();

        if (dataHandler.currentAcc == null) {
            setFillResponse(null);
            AutofillCollectAccount.this.finish();
            return;
        }

        // The role is looked up by the cached entry's app and account ids. Its primary account
        // format selects which login string goes into the audit event below.
        XmlRoleConfiguration role = MobileAuthContext.GetMobileAuthContext().getApplicationListSaved().
                getRoleConfig(dataHandler.currentAcc.getAppid(), dataHandler.currentAcc.getAccid());
        final String appId = dataHandler.currentAcc.getAppid();
        final String accId = dataHandler.currentAcc.getAccid();
        final String extra = "";
        if (TextUtils.isEmpty(login)) {
            loginET.setError(getString(R.string.error_type_login));
        } else if (TextUtils.isEmpty(passw)) {
            passwET.setError(getString(R.string.error_type_password));
        } else {
            // The timestamp is in epoch seconds (milliseconds / 1000). The login recorded is the
            // one already in the account configuration, because setLogin further down has not yet
            // run.
            AuditEvent event = new AuditEvent(auditType, System.currentTimeMillis() / 1000L, MobileAuthContext.GetMobileAuthContext().getStorage().GetUserIDToDeviceID(maContext.GetUserID()), maContext.GetUserID(),
                    appId, maContext.getApplicationListSaved().getAccountConfig(accId).getLogin(role.getPrimaryAccountFormat()), extra, false);

            maContext.getAuditEventsSaved().addAuditEventToList(event);

            //update the account configuration with the collected credentials
            final XmlAccountConfiguration accConfig = maContext.getApplicationListSaved().getAccountConfig(accId);
            final XmlRoleConfiguration newrole = maContext.getApplicationListSaved().getRoleConfig(appId, accId);
            // Copies the id, key type and key category from the role, resets lastChange to "0" and
            // stamps lastModify in epoch seconds.
            accConfig.setAccountId(newrole.getId());
            accConfig.setKeyType(newrole.getKeyType());
            accConfig.setKeyCat(newrole.getKeyCat());
            accConfig.setLastChange("0");
            accConfig.setLastModify(String.valueOf(System.currentTimeMillis() / 1000L));
            accConfig.setLogin(login);

            // Encryption uses the account id just copied from the role, so setAccountId must come
            // before this call.
            final String ePwd = maContext.getApplicationListSaved().encryptPassword(appId, accConfig.getAccountId(), passw, false);
            accConfig.setEncryptedPassword(ePwd);


            // If saving throws, a null reply is set and finish is requested, but the method keeps
            // going, so the background update, cache update and sendAutofillResponse still run.
            try {
                accConfig.saveToFile(maContext.GetUserID(), maContext.getStorage());
            } catch (final BlobException e) {
                setFillResponse(null);
                AutofillCollectAccount.this.finish();
                e.printStackTrace();
            }


            // Sends the updated accConfig through SettingsActivity.updateConfigurationAction on a
            // new thread, with action code 3, so the click handler does not wait for it.
            final Thread mThreadCollect = new Thread() {
                @Override
                public void run() {
                    CommonTools.Log(4, "Collect > appList threadCollect");


                    SettingsActivity.updateConfigurationAction(ApplicationsListActivity.s_app_list_activity, 3, appId, accConfig, true);
                }
            };
            // The thread was created just above, so isAlive is false here and start is always
            // called.
            if (!mThreadCollect.isAlive()) {
                CommonTools.Log(3, ">>>>>>>>>>>>>>>>>> Collect CollectCredsAction");
                mThreadCollect.start();
            }

            //update fillform list cache
            try {
                // Rewrites the cache entry under the same package key with the typed login and
                // plain password, keeping title and ids. Later fill requests for this package then
                // find real credentials instead of the collect-mode entry.
                dataHandler.setAccount(dataHandler.currentAcc.getTitle(), appPkgName, login, passw,
                                dataHandler.currentAcc.getAppid(), dataHandler.currentAcc.getAccid());
            } catch (BlobException e) {
                e.printStackTrace();
            }

            sendAutofillResponse();
        }

    }

    @Override
    public void onItemSelected(int _position) {

    }

    /**
     * Every exit path in this activity ends here, so the result and the communication flag are set
     * in one place.
     */
    @Override
    public void finish() {
        MobileAuthContext maContext = MobileAuthContext.GetMobileAuthContext();
        // Clears the flag the service set before offering the collect button.
        maContext.setAutofillCommunication(false);
        if (replyIntent != null) {
            setResult(RESULT_OK, replyIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    /**
     * Wraps the response under EXTRA_AUTHENTICATION_RESULT, which the framework reads from the
     * activity result to replace the authentication response. A null response still creates
     * replyIntent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void setFillResponse(FillResponse response) {
        replyIntent = new Intent();
        replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response);
    }

    /**
     * Returns an intent sender that starts this activity to collect credentials
     * for the given package.
     *
     * @return IntentSender to start an AutofillCollectAccount activity
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static IntentSender getCollectIntentSenderForResponse(Context context, String pkgname) {
        final Intent intent = new Intent(context, AutofillCollectAccount.class);
        intent.putExtra("PKGNAME", pkgname);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // activity, so the newest package name is the one delivered.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                .getIntentSender();
    }


    /**
     * Reads the assist structure the framework attaches to an authentication launch, and uses
     * Parser to split it into lists of field ids by kind.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected Parser.Result parseStructure() {
        final AssistStructure structure = getIntent()
                .getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
        return new Parser(structure).parse();
    }


    /**
     * First looks for numbered entries "pkg1", "pkg2" and so on, adding one dataset per entry
     * until a key has no entry. Without "pkg1" it falls back to the single unnumbered entry. With
     * neither, it sends a null reply.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void sendAutofillResponse() {
        AutofillId emailFieldID = null;
        AutofillId passwordFieldID;
        int countMultiAccounts = 1;

            Parser.Result parseResult = parseStructure();

            // Takes the text before the first '/' of the first title; for example "a.b/a.b.Login"
            // gives "a.b". A non-empty second web domain overrides it. The title list must hold at
            // least one item here.
            String appPkgName = parseResult.title.get(0).toString().split("/")[0];
            if (parseResult.webDomain.size() >= 2 && parseResult.webDomain.get(1) != null && !parseResult.webDomain.get(1).equals("")) {
                appPkgName = parseResult.webDomain.get(1);
            }


        String appPkgNameCleaned = appPkgName;


        //generate fill response for multi accounts data set first
        DataHandler dataHandler = new DataHandler(appPkgNameCleaned + Integer.toString(countMultiAccounts));
        if (dataHandler.currentAcc != null) {
            FillResponse.Builder responseBuilder = new FillResponse.Builder();
            // Example: entries exist for "pkg1" and "pkg2", so two datasets are added. The loop
            // stops when the "pkg3" lookup returns null, with countMultiAccounts at 3.
            while (dataHandler.currentAcc != null)
            {
                //search for logical data set
                if (parseResult.email.size() == 1) {
                    emailFieldID = parseResult.email.get(0);
                } else if (parseResult.username.size() == 1) {
                    emailFieldID = parseResult.username.get(0);
                } else if (parseResult.usernameCandidate.size() == 1) {
                    emailFieldID = parseResult.usernameCandidate.get(0);
                } else {return;}

                // With one email field, one candidate and no password field, the candidate becomes
                // the username target and the email field receives the password. Otherwise a
                // password field is required.
                if (parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1 && parseResult.password.size() == 0) {
                    emailFieldID = parseResult.usernameCandidate.get(0);
                    passwordFieldID = parseResult.email.get(0);
                } else {
                    if (parseResult.password.size() < 1) return;
                    passwordFieldID = parseResult.password.get(0);
                }



                //Create a dataset for the primary account
                RemoteViews rvPrimaryEmail =
                        new RemoteViews(getPackageName(), R.layout.autofill_item_suggestion);
                String primaryEmail = dataHandler.currentAcc.getUsername();
                String primaryPassword = dataHandler.currentAcc.getPassword();

                // Multi-account suggestions are labelled with the username; the single-entry path
                // below labels with the title.
                rvPrimaryEmail.setTextViewText(R.id.textView, primaryEmail);
                rvPrimaryEmail.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);
                final Dataset.Builder log = new Dataset.Builder(rvPrimaryEmail)
                        .setValue(emailFieldID, AutofillValue.forText(primaryEmail))
                        .setValue(passwordFieldID, AutofillValue.forText(primaryPassword));

                Dataset primaryDataSet = log.build();
                responseBuilder.addDataset(primaryDataSet);


                countMultiAccounts++;
                // Moves to the next numbered key; the loop ends on the first number that has no
                // entry.
                dataHandler = new DataHandler(appPkgNameCleaned + Integer.toString(countMultiAccounts));
            }
            FillResponse response = responseBuilder.build();
            setFillResponse(response);
            AutofillCollectAccount.this.finish();
            return;
        }


        // Fallback for a single entry stored under the bare package name.
        DataHandler dataHandler1 = new DataHandler(appPkgNameCleaned);
        if (dataHandler1.currentAcc != null) {
            if (parseResult.email.size() == 1) {
                emailFieldID = parseResult.email.get(0);
            } else if (parseResult.username.size() == 1) {
                emailFieldID = parseResult.username.get(0);
            } else if (parseResult.usernameCandidate.size() == 1) {
                emailFieldID = parseResult.usernameCandidate.get(0);
            } else {return;}

            if (parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1 && parseResult.password.size() == 0) {
                emailFieldID = parseResult.usernameCandidate.get(0);
                passwordFieldID = parseResult.email.get(0);
            } else {
                if (parseResult.password.size() < 1) return;
                passwordFieldID = parseResult.password.get(0);
            }



            //Create a dataset for the primary account
            RemoteViews rvPrimaryEmail =
                    new RemoteViews(getPackageName(), R.layout.autofill_item_suggestion);
            String primaryEmail = dataHandler1.currentAcc.getUsername();
            String primaryPassword = dataHandler1.currentAcc.getPassword();
            final String primaryTitle = dataHandler1.currentAcc.getTitle();


            rvPrimaryEmail.setTextViewText(R.id.textView, primaryTitle);
            rvPrimaryEmail.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);
            // Dataset filling the username and password fields
            Dataset primaryDataSet = new Dataset.Builder(rvPrimaryEmail)
                    .setValue(emailFieldID, AutofillValue.forText(primaryEmail))
                    .setValue(passwordFieldID, AutofillValue.forText(primaryPassword))
                    .build();

            FillResponse response = new FillResponse.Builder()
                    .addDataset(primaryDataSet)
                    .build();
            setFillResponse(response);
            AutofillCollectAccount.this.finish();

        } else {
            setFillResponse(null);
            AutofillCollectAccount.this.finish();
        }
    }



    /**
     * Cancel button. replyIntent is cleared, but setFillResponse(null) sets it again with a null
     * result before finish.
     */
    public void  CancelNewAccount(View view) {
        replyIntent = null;
        setFillResponse(null);
        AutofillCollectAccount.this.finish();
    }

}
