/*
 * Firebase instance-ID service: when the token changes it hands the refresh to the shared
 * FirebaseManager, and getToken reads the current token for other code. getToken never throws and
 * never returns null; a missing instance, a null token or any exception each give an empty string.
 * The nested background task runs a configuration update on the applications list activity through
 * its static instance.
 */
package com.elrilix.mobile.mobileauth;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationInstanceIdService extends FirebaseInstanceIdService {
    public  static final String QRENTRY_FIREBASE_TAG = "QRentry";

    public void NotificationInstanceIdService() {
        CommonTools.Log(Log.DEBUG, "NotificationInstanceIdService()");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CommonTools.Log(Log.DEBUG, "NotificationInstanceIdService started");
    }


    @Override
    public void onTokenRefresh() {
        FirebaseManager.getFirebaseManager().refreshTokens();
    }

    private void sendRegistrationToServer() {
        RetrieveXmlTask xmlRetriever = new RetrieveXmlTask();
        xmlRetriever.execute("");
    }

    static public String getToken() {
        String retval = "";
        try {
            FirebaseInstanceId fbIId = FirebaseInstanceId.getInstance();
            if (fbIId == null) {
                return "";
            }

            retval = fbIId.getToken();

            if (retval == null)
                retval = "";
        } catch (Exception e) {
            CommonTools.Log(Log.DEBUG, "getToken error: " + e.getMessage());
            retval = "";
        }
        return retval;
    }

    /* Updates the XML configuration in the background */
    private class RetrieveXmlTask extends AsyncTask<String, Void, Void> {

        private Exception mException;

        public RetrieveXmlTask() {
        }

        @Override
        protected Void doInBackground(String... params) {
            // Skipped when the applications list activity does not exist, since the update is
            // given that activity.
            if (ApplicationsListActivity.s_app_list_activity != null) {
                CommonTools.Log(Log.INFO, "Sync thread > XML Config > Start");
                SettingsActivity.updateConfigurationAction(ApplicationsListActivity.s_app_list_activity, 1, "", null, true);
                CommonTools.Log(Log.INFO, "Sync thread > XML Config > End");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
