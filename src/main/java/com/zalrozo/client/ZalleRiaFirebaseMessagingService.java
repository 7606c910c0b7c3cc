/*
 * Turns incoming push data messages into local notifications and records the push token. The
 * handler onMessageReceived sends "incoming_call" messages to an ongoing, full-screen, high-priority
 * notification.
 * Other data-only messages become ordinary message notifications on one of four channels, chosen
 * from their "silent" and "vibration" entries. All paths go through showNotification, which puts
 * the full payload into the launch intent for MainActivity.
 */
package com.zalrozo.client;

import kotlin.text.StringsKt;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class ZalleRiaFirebaseMessagingService extends FirebaseMessagingService {

    public final void showNotification(int notificationId, String title, String body, int priority, String category, boolean ongoing, boolean fullScreen, String channelId, Map<String, String> payload) {
        // Below API 33 no runtime notification permission exists; from 33 on, nothing is shown
        // unless the check returns 0.
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(872415232);
            // The whole data map travels as a JSON string, so the activity receives every entry,
            // not only title and body.
            intent.putExtra("pushPayload", new JSONObject(payload).toString());
            // The notification id also serves as the request code, so each notification gets its
            // own PendingIntent rather than sharing one.
            PendingIntent activity = PendingIntent.getActivity(this, notificationId, intent, 67108864 | 134217728);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setPriority(priority);
            builder.setCategory(category);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setAutoCancel(!ongoing);
            builder.setOnlyAlertOnce(false);
            builder.setOngoing(ongoing);
            builder.setContentIntent(activity);
            if (fullScreen) {
                // Full-screen notifications reuse the same PendingIntent that opens the activity
                // on tap.
                builder.setFullScreenIntent(activity, true);
            }
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> map = remoteMessage.getData();
        if (map.isEmpty()) {
            return;
        }
        // Call messages always take this path, even if they also carry a notification part.
        if ("incoming_call".equals(map.get("type"))) {
            String title = map.get("title");
            if (title == null) {
                title = "";
            }
            if (StringsKt.isBlank(title)) {
                title = "语音来电";
            }
            String body = map.get("body");
            if (body == null) {
                body = "";
            }
            if (StringsKt.isBlank(body)) {
                body = "有新的来电邀请";
            }
            String callKey = map.get("conversationId");
            if (callKey == null) {
                callKey = title;
            }
            // The id is derived from the conversation, so a repeated call for the same
            // conversation replaces its notification instead of stacking a new one.
            int notificationId = ("incoming_call:" + callKey).hashCode();
            showNotification(notificationId, title, body, 2, "call", true, true, "zalleria_messages", map);
            return;
        }
        // Messages carrying their own notification payload are shown by the system.
        if (remoteMessage.getNotification() != null) {
            return;
        }
        final CharSequence sequenceTitle = map.get("title");
        // The message is dropped only when both title and body are missing or fail the isBlank
        // test; either one alone is enough to continue.
        if (sequenceTitle == null || StringsKt.isBlank(sequenceTitle)) {
            final CharSequence sequenceBody = map.get("body");
            if (sequenceBody == null || StringsKt.isBlank(sequenceBody)) {
                return;
            }
        }
        String title = map.get("title");
        if (title == null) {
            title = "";
        }
        if (StringsKt.isBlank(title)) {
            title = "ZalleRia";
        }
        String body = map.get("body");
        if (body == null) {
            body = "";
        }
        // The key falls back from messageId to conversationId to the title, which makes that value
        // control which notification gets replaced.
        String messageKey = map.get("messageId");
        if (messageKey == null && (messageKey = map.get("conversationId")) == null) {
            messageKey = title;
        }
        int notificationId = ("message:" + messageKey).hashCode();
        boolean silent = "true".equals(map.get("silent"));
        boolean vibrationOff = "false".equals(map.get("vibration"));
        // Example: silent "true" with vibration "false" selects
        // "zalleria_messages_silent_no_vibration"; with neither entry present, the channel is
        // "zalleria_messages".
        showNotification(notificationId, title, body, 1, "msg", false, false, (silent && !vibrationOff) ? "zalleria_messages_silent" : silent ? "zalleria_messages_silent_no_vibration" : !vibrationOff ? "zalleria_messages" : "zalleria_messages_no_vibration", map);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onNewToken(String token) {
        // The same token goes under two keys, one keeping the latest value and one marking it as
        // pending. apply saves asynchronously.
        getSharedPreferences("zalleria_push", 0).edit().putString("latest_fcm_token", token).putString("pending_fcm_token", token).apply();
    }

    public static final class Companion {}
}
