package com.elrilix.mobile.mobileauth;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage _remoteMessage) {
        CommonTools.Log(Log.INFO, "NotificationMessagingService.onMessageReceived");

        // the message is handled on the UI thread of the applications list
        final RemoteMessage fRemoteMessage = _remoteMessage;
        try {
            // If the applications list activity does not exist this throws and the message is
            // dropped; errors while handling it are logged.
            ApplicationsListActivity.s_app_list_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MobileAuthContext.GetMobileAuthContext().onNotificationReceived(fRemoteMessage, ApplicationsListActivity.s_app_list_activity);
                    } catch (Exception e) {
                        CommonTools.Log(Log.ERROR, "NotificationMessagingService.onMessageReceived handling failed: " + e);
                    }
                }
            });
        } catch (Exception e) {
            CommonTools.Log(Log.ERROR, "NotificationMessagingService.onMessageReceived message dropped: " + e);
        }
    }

    @Override
    public void onDeletedMessages() {
    }
}
