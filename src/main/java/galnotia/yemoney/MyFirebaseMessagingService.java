/*
 * Turns an incoming Firebase data message into a local notification built from the payload's
 * "title" and "message" entries; any exception is swallowed, so a message that fails is dropped
 * without notice.
 */
package galnotia.yemoney;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import galnotia.yemoney.network.AppUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {


            // A fresh random four-digit string is drawn for every message and passed as the id
            // argument.
            String id = AppUtils.randomDigits(4);

            // Map lookups yield null when the payload lacks a key, and that null is passed on
            // unchanged.
            String title = remoteMessage.getData().get("title");
            String msg = remoteMessage.getData().get("message");
            // Media URL and type are fixed here, not read from the payload.
            String mediaUrl = "";
            String type = "notes";

            AppUtils.showNotification(MyFirebaseMessagingService.this, id, title, msg, mediaUrl, type);
        } catch (Exception ignored) {
        }

    }

}
