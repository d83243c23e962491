/*
 * Answers autofill requests for other apps' login forms. It first makes sure the shared
 * MobileAuthContext and its saved parts exist, then checks the required protection, either an app
 * PIN or a device screen lock, and posts a notification instead of answering when that is missing.
 * It parses the newest form, derives a package or web-domain key and looks up a cached entry under
 * that key or the key plus "1". It then sorts the form into cases by field counts. A
 * username-and-password form with a known entry gets an authentication button:
 * AutofillCollectAccount in collect mode, or the applications-list authentication otherwise.
 * Unknown forms get a package-name dataset only when the recon setting is on. Save requests are
 * acknowledged without storing anything.
 */
package com.elrilix.mobile.mobileautofill;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.elrilix.mobile.mobileauth.ApplicationContext;
import com.elrilix.mobile.mobileauth.ApplicationsListActivity;
import com.elrilix.mobile.mobileauth.CommonTools;
import com.elrilix.mobile.mobileauth.DeviceUncompatibilityException;
import com.elrilix.mobile.mobileauth.InternalErrorException;
import com.elrilix.mobile.mobileauth.MobileAuthContext;
import com.elrilix.mobile.mobileauth.ProtectionChecker;
import com.elrilix.mobile.mobileauth.R;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.O)
public class AutofillService extends android.service.autofill.AutofillService {

  @Override
  public void onCreate() {
    super.onCreate();

  }


  /**
   * Every non-returning branch ends in exactly one callback.onSuccess call; the early returns
   * above the parsing step make none.
   */
  @Override
  public void onFillRequest(@NonNull FillRequest request, @NonNull CancellationSignal cancellationSignal, @NonNull FillCallback callback) {

    MobileAuthContext mobileAuthContext = MobileAuthContext.GetMobileAuthContext();
    // With no shared context, one is built from the application context; if that throws, the
    // request is dropped.
    if (mobileAuthContext == null) {
      try {
        mobileAuthContext = MobileAuthContext.GetMobileAuthContext(new ApplicationContext(getApplicationContext()));
      } catch (final InternalErrorException e) {
        e.printStackTrace();
        return;
      } catch (final DeviceUncompatibilityException e) {
        e.printStackTrace();
        return;
      }
    }
    // Re-creates saved parts that may be null after a restart, before the protection check reads
    // them.
    if (mobileAuthContext.getSettingsSaved() == null) mobileAuthContext.reinitSettingsSaved();
    if (mobileAuthContext.getSoapRequestPool() == null) mobileAuthContext.reinitSoapRequestPool();
    if (mobileAuthContext.getAuditEventsSaved() == null) mobileAuthContext.reinitAuditEventsSaved();
    // The returned level decides the guard: 2 or 3 need an app PIN, and 1 needs a locked screen.
    // Any other value skips the guard.
    int protectionRequired = ProtectionChecker.getProtectionRequired(mobileAuthContext, 1);

    if (protectionRequired == 2 || protectionRequired == 3) {
      if (!mobileAuthContext.hasUserAPin()) {
        notifyUser("Please open QRentry to configure a password");
        return;
      }
    } else if (protectionRequired == 1) {
      if (!CommonTools.isDeviceScreenLocked(mobileAuthContext.getAppContext().mContext)) {
        notifyUser("Please open phone settings to configure screenlock security");
        return;
      }
    }

    // Parsed assist.structure
    final List<FillContext> context = request.getFillContexts();
    // The last fill context holds the most recent structure of the form.
    final AssistStructure structure = context.get(context.size() - 1).getStructure();
    Parser.Result parseResult = new Parser(structure).parse();
    boolean definitionExists = false;
    boolean collectAccount = false;
    boolean isMultiAccount = false; //xmlapplication can contain several such accounts with xxx1, xxx2 titles

    // The key is the text before '/' in the first non-empty title. Any non-null second web domain
    // overrides it, including an empty one. An empty key skips the lookup entirely.
    String appPkgName = "";
    if (parseResult.title.size() != 0 && !parseResult.title.get(0).equals("")) {
      appPkgName = parseResult.title.get(0).toString().split("/")[0];
    }
    if (parseResult.webDomain.size() >= 2 && parseResult.webDomain.get(1) != null) {
      appPkgName = parseResult.webDomain.get(1);
    }
    DataHandler dataHandler;
    if (!appPkgName.equals("")) {
        // The plain key is tried first. An entry counts only when both username and password are
        // non-empty, and "zero"/"zero" marks collect mode. An account id missing from the saved id
        // list cancels the definition.
        dataHandler = new DataHandler(appPkgName);
        if (dataHandler.currentAcc != null && !TextUtils.isEmpty(dataHandler.currentAcc.getUsername()) && !TextUtils.isEmpty(dataHandler.currentAcc.getPassword())) {
          isMultiAccount = false;
          definitionExists = true;
          if (dataHandler.currentAcc.getUsername().equals("zero") && dataHandler.currentAcc.getPassword().equals("zero")) {
            collectAccount = true; //empty pair 'acc' stands for collect mode now, need to register new account
          }
          //if current acc contain deleted acc id
          if (!mobileAuthContext.getApplicationListSaved().getAccountsIdsList().contains(dataHandler.currentAcc.getAccid())) {
            definitionExists = false;
          }
        } else {

            // Fallback to the first numbered key, marking the entry as multi-account.
            DataHandler dataHandler_1 = new DataHandler(appPkgName + "1");
            if (dataHandler_1.currentAcc != null && !TextUtils.isEmpty(dataHandler_1.currentAcc.getUsername()) && !TextUtils.isEmpty(dataHandler_1.currentAcc.getPassword())) {
                isMultiAccount = true;
                definitionExists = true;
                if (dataHandler_1.currentAcc.getUsername().equals("zero") && dataHandler_1.currentAcc.getPassword().equals("zero")) {
                  collectAccount = true; //empty pair 'acc' stands for collect mode now, need to register new account
                }
                //if current acc contain deleted acc id
                if (!mobileAuthContext.getApplicationListSaved().getAccountsIdsList().contains(dataHandler_1.currentAcc.getAccid())) {
                  definitionExists = false;
                }
            }
        }
    }

    // Collect mode counts as defined even if the id check above cleared the flag.
    if (collectAccount) definitionExists = true;


    //Login/p analyse
    boolean nothing = false, only_password = false, only_username = false, username_password = false;
    // nothing: no username-like field at all, or a first title containing this code's own package
    // prefix.
    if (
            (parseResult.email.size() == 0 && parseResult.username.size() == 0 && parseResult.usernameCandidate.size() == 0)
                  || (parseResult.title.size() > 0 && parseResult.title.get(0).toString().contains("com.elrilix"))
            ) {
      nothing = true;
    }
    // Example: one password with one username gives username_password. One email with one
    // candidate and no password also counts.
    if (
            (parseResult.password.size() == 1 && parseResult.email.size() == 1)
                || (parseResult.password.size() == 1 && parseResult.username.size() == 1)
                || (parseResult.password.size() == 1 && parseResult.usernameCandidate.size() == 1)
                || (parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1)
            ) {
      username_password = true;
    }

    // Two password fields, or one password that no username-like pair has claimed. With one
    // password and one username, username_password is already true, so this stays false.
    if (
          (parseResult.password.size() == 2)
              || (parseResult.password.size() == 1 && (parseResult.username.size() == 0 || parseResult.usernameCandidate.size() == 0) && !username_password)
            ) {
      only_password = true;
    }

    // Here the password count is 0, so only the email-plus-candidate test inside can clear
    // only_username; for example email 1, candidate 1 leaves the pair case to username_password.
    if (
          (parseResult.password.size() == 0 && parseResult.email.size() == 1 )
              || (parseResult.password.size() == 0 && parseResult.username.size() == 1)
            ) {
      only_username = true;
      if ((parseResult.password.size() == 1 && parseResult.email.size() == 1)
              || (parseResult.password.size() == 1 && parseResult.username.size() == 1)
              || (parseResult.password.size() == 1 && parseResult.usernameCandidate.size() == 1)
              || (parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1)) only_username = false;
    }

    // Password-only and username-only forms are checked before the pair case and always get a null
    // response.
    if (only_password) { //
      callback.onSuccess(null);
    } else if (only_username) { //
      callback.onSuccess(null);
    } else if (username_password) {

      if (definitionExists) {
        // The authentication is attached to every parsed field id, so tapping any of them opens
        // the activity.
        AutofillId[] IDs = new AutofillId[parseResult.allAutofillIds().size()];
        parseResult.allAutofillIds().toArray(IDs);

        if (collectAccount) {
          // This flag is cleared in AutofillCollectAccount.finish.
          mobileAuthContext.setAutofillCommunication(true);
          final RemoteViews authPresentation = new RemoteViews(getPackageName(),
                  R.layout.autofill_item_suggestion);
          authPresentation.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);
          authPresentation.setTextViewText(R.id.textView, "Add account"); //button label
          authPresentation.setTextColor(R.id.textView, Color.parseColor("#4f4e4e"));

          // Associate the intent to authenticate the fill response to the
          // authentication RemoteViews.
          final IntentSender authentication =
                  AutofillCollectAccount.getCollectIntentSenderForResponse(mobileAuthContext.getAppContext().mContext, appPkgName);

          final FillResponse response = new FillResponse.Builder()
                  .setAuthentication(IDs, authentication, authPresentation)
                  .build();
          callback.onSuccess(response);
        } else {
          // Uses the same key, plain or "1", that produced the definition above.
          DataHandler dataHandler_t = new DataHandler(appPkgName);
          if (isMultiAccount) {
            dataHandler_t = new DataHandler(appPkgName + "1");
          }
          if (dataHandler_t.currentAcc == null)
            callback.onSuccess(null);
          else {
            // Runs the protection check for this entry's app and account ids before the
            // authentication button is offered.
            mobileAuthContext.getProtectionChecker().checkProtection(null, 1, 1, dataHandler_t.currentAcc.getAppid(), dataHandler_t.currentAcc.getAccid());
            if (mobileAuthContext.getSettingsSaved() == null)
              mobileAuthContext.reinitSettingsSaved();

            //Start intent for authentication via autofill protection
            mobileAuthContext.setAutofillCommunication(true);
            final RemoteViews authPresentation = new RemoteViews(getPackageName(),
                    R.layout.autofill_item_suggestion);
            authPresentation.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);
            authPresentation.setTextViewText(R.id.textView, "Click here to authenticate"); //button label
            authPresentation.setTextColor(R.id.textView, Color.parseColor("#4f4e4e"));


            // Associate the intent to authenticate the fill response to the
            // authentication RemoteViews.
            final IntentSender authentication =
                    ApplicationsListActivity.getAuthIntentSenderForResponse(mobileAuthContext.getAppContext().mContext, protectionRequired);

            final FillResponse response = new FillResponse.Builder()
                    .setAuthentication(IDs, authentication, authPresentation)
                    .build();
            callback.onSuccess(response);
          }
        }

      } else {
        //if no account information in dataHandler for current APK found
        if (mobileAuthContext.getSettingsSaved() == null)
          mobileAuthContext.reinitSettingsSaved();
        // With no matching entry, a dataset is offered only when the recon setting is on.
        if (!mobileAuthContext.getSettingsSaved().ismAutofillRecon())
          callback.onSuccess(null);
        else {
          AutofillId emailFieldID = null;
          AutofillId passwordFieldID = null;
          if (parseResult.email.size() == 1) emailFieldID = parseResult.email.get(0);
          else if (parseResult.username.size() == 1)
            emailFieldID = parseResult.username.get(0);
          else if (parseResult.usernameCandidate.size() == 1)
            emailFieldID = parseResult.usernameCandidate.get(0);
          else {
            callback.onSuccess(null);
            return;
          }

          // Same field mapping as in AutofillCollectAccount: with no password field, the candidate
          // takes the username and the email field the password.
          if (
                  parseResult.email.size() == 1 && parseResult.usernameCandidate.size() == 1 && parseResult.password.size() == 0) {
            emailFieldID = parseResult.usernameCandidate.get(0);
            passwordFieldID = parseResult.email.get(0);
          } else {
            if (parseResult.password.size() < 1) {
              callback.onSuccess(null);
              return;
            }
            passwordFieldID = parseResult.password.get(0);
          }


          // Always true here, since this branch is reached only when the setting was on.
          if (mobileAuthContext.getSettingsSaved().ismAutofillRecon()) {
            RemoteViews packageNamePresentation =
                    new RemoteViews(this.getPackageName(), R.layout.autofill_item_suggestion);
            packageNamePresentation.setTextViewText(R.id.textView,
                    "'" + appPkgName + "'");
            packageNamePresentation.setImageViewResource(R.id.imageIcon, R.drawable.ic_notification);


            // Fills the package name into the username field and an empty string into the password
            // field, labelled with the name in quotes.
            final FillResponse fillResponse = new FillResponse.Builder()
                    .addDataset(new Dataset.Builder()
                            .setValue(emailFieldID,
                                    AutofillValue.forText(appPkgName), packageNamePresentation)
                            .setValue(passwordFieldID,
                                    AutofillValue.forText(""), packageNamePresentation)
                            .build())
                    .build();
            callback.onSuccess(fillResponse);

          }
        }
      }
    } else if (nothing) {
      callback.onSuccess(null);

    } else {
      callback.onSuccess(null);
    }

  }

  /**
   * Replies success without reading the request, so nothing is saved.
   */
  @Override
  public void onSaveRequest(@NonNull SaveRequest request, @NonNull SaveCallback callback) {
    callback.onSuccess();
  }

  /**
   * Posts with a fixed id, 149, so a newer message replaces an older one. The channel is created
   * on Android O and later before the notification is built.
   */
  public void notifyUser(String msg) {
    String NOTIFICATION_CHANNEL_ID = "channel-autofill";
    Context context = getApplicationContext();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int notificationId = 149;


    String name = "Autofill Channel";
    int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(mChannel);
      }
    }




    String title = "Password needed";
    String body = msg;
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body);

    //tapping the notification opens the system settings
    Intent intentApplicationsListActivity = new Intent(Settings.ACTION_SETTINGS);
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, not
    // an activity.
    intentApplicationsListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Masking keeps the low 28 bits, so the request code is non-negative and changes with time.
    int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueInt, intentApplicationsListActivity, PendingIntent.FLAG_UPDATE_CURRENT);

    mBuilder.setContentIntent(pendingIntent); // onclick event
    mBuilder.setAutoCancel(true); //delete on click
    if (notificationManager != null) {
      notificationManager.notify(notificationId, mBuilder.build()); //send
    }


  }
}
