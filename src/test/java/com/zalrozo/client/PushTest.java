/*
 * Drives the push path end to end under Robolectric. Data messages are fed straight into
 * ZalleRiaFirebaseMessagingService.onMessageReceived, posted notifications are read from the
 * shadow NotificationManager, and a notification's tap intent is used to start MainActivity. From
 * there the tests follow what the page is sent through evaluated JavaScript and what waits in the
 * zalleria_push preferences under pending_fcm_token and pending_push_open. setUp grants the
 * notification permission before each test, so nothing fails to show unless a test denies it.
 */
package com.zalrozo.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.tauri.plugin.PluginManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The runtime notification permission; the empty-notification test shows that nothing is
     * posted without it.
     */
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private Application app;
    private ShadowNotificationManager nm;
    private ZalleRiaFirebaseMessagingService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        PluginManager.b = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(POST);
        nm = shadowOf(app.getSystemService(NotificationManager.class));
        // setupService runs the service's onCreate, so it can take messages the way the running
        // service would.
        service = Robolectric.setupService(ZalleRiaFirebaseMessagingService.class);
        // Tests read this file to see what is still waiting to be delivered to the page.
        prefs = app.getSharedPreferences("zalleria_push", Context.MODE_PRIVATE);
    }

    /**
     * Takes alternating keys and values, e.g. receive("title", "t", "body", "b") puts title=t and
     * body=b into the bundle. The count must be even, since with an odd count kv[i + 1] is out of
     * range for the last key.
     */
    private void receive(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
    }

    /**
     * Returns the last entry of the shadow's list, and fails with an index error when nothing has
     * been posted.
     */
    private Notification last() {
        return nm.getAllNotifications().get(nm.size() - 1);
    }

    /**
     * Builds and resumes MainActivity with the given launch intent (null for a plain start), then
     * drains the main looper so script the activity posts to the page has run before the caller
     * looks.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * The shadow keeps only the last script passed to evaluateJavascript, so a later script hides
     * earlier ones.
     */
    private static String script(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    // The page's answer, as WebView hands it to the app's callback.
    private static void answer(WebView view, String value) {
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test
    public void channelsAreMadeOnceWithTheirSoundAndVibration() {
        start(null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Four channels cover every mix of sound and vibration; soundVibration's rows line up with
        // ids by index as {sound, vibration}.
        String[] ids = {"zalleria_messages", "zalleria_messages_silent", "zalleria_messages_no_vibration",
                "zalleria_messages_silent_no_vibration"};
        boolean[][] soundVibration = {{true, true}, {false, true}, {true, false}, {false, false}};
        for (int i = 0; i < 4; i++) {
            NotificationChannel made = manager.getNotificationChannel(ids[i]);
            assertEquals(ids[i], soundVibration[i][0], made.getSound() != null);
            assertEquals(ids[i], soundVibration[i][1], made.shouldVibrate());
            made.setDescription("kept"); // creating it again would reset this
        }
        // A second start must neither add channels nor replace the ones edited above.
        start(null);
        assertEquals(4, manager.getNotificationChannels().size());
        for (String id : ids) assertEquals(id, "kept", manager.getNotificationChannel(id).getDescription());
    }

    @Test
    public void messageIsShownOnItsChannelAndItsTapCarriesThePayload() throws Exception {
        // A blank title (one space) is expected to fall back to "ZalleRia", and silent=true with
        // vibration=false selects the silent, no-vibration channel.
        receive("title", " ", "body", "hi", "messageId", "m1", "silent", "true", "vibration", "false");
        Notification n = last();
        assertEquals("zalleria_messages_silent_no_vibration", n.getChannelId());
        assertEquals("ZalleRia", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the received data as JSON in pushPayload, and the five keys sent
        // above give five entries.
        JSONObject payload = new JSONObject(tap.getStringExtra("pushPayload"));
        assertEquals("m1", payload.getString("messageId"));
        assertEquals(5, payload.length());

        // Each row is {silent, vibration, expected channel}. Any value other than "true" for
        // silent, or other than "false" for vibration, such as "x", leaves that feature on.
        String[][] channels = {{"x", "x", "zalleria_messages"}, {"true", "x", "zalleria_messages_silent"},
                {"x", "false", "zalleria_messages_no_vibration"}};
        for (String[] c : channels) {
            app.getSystemService(NotificationManager.class).cancelAll();
            // The expected channel id doubles as the messageId, so no two rounds share a message
            // id.
            receive("title", "t", "messageId", c[2], "silent", c[0], "vibration", c[1]);
            assertEquals(c[2], last().getChannelId());
        }
    }

    @Test
    public void emptyTitlelessAndNotificationMessagesAndNoPermissionShowNothing() {
        // In order, these are: no data at all, a blank title with an empty body, a message
        // carrying gcm.n.* notification keys, and then, with the permission denied, an ordinary
        // message and a call. None of them may post.
        receive();
        receive("title", " ", "body", "", "messageId", "a");
        receive("title", "t", "body", "b", "gcm.n.e", "1", "gcm.n.title", "t");
        shadowOf(app).denyPermissions(POST);
        receive("title", "t", "body", "b");
        receive("type", "incoming_call", "conversationId", "c1");
        assertEquals(0, nm.size());
    }

    @Test
    public void callIsOngoingFullScreenAndReplacedPerConversation() {
        // Two calls for c1 must leave one notification showing the later title, while c2 adds a
        // second one; call notifications are keyed by conversation id.
        receive("type", "incoming_call", "conversationId", "c1");
        receive("type", "incoming_call", "conversationId", "c1", "title", "again");
        assertEquals(1, nm.size());
        Notification n = last();
        assertEquals("again", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);
        // Checked bitwise because flags holds other bits too.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        receive("type", "incoming_call", "conversationId", "c2");
        assertEquals(2, nm.size());
    }

    @Test
    public void newTokenReachesThePageAndStaysTheFallback() {
        // The token arrives before any activity exists, so it has to wait until the page can be
        // told at start.
        service.onNewToken("tok-1");
        MainActivity activity = start(null).get();
        // (?s) lets . span newlines; only the event name followed by the token is checked.
        assertTrue(script(activity.webView).matches("(?s).*FCM_TOKEN_REFRESHED.*tok-1.*"));
        // Once the token has been sent to the page, nothing is left pending.
        assertFalse(prefs.contains("pending_fcm_token"));
        // FirebaseApp is not initialised here, so Firebase Messaging cannot answer.
        assertEquals("tok-1", activity.getAndroidFcmToken());
    }

    @Test
    public void tapIsSentToThePageUntilItAnswersTrue() {
        // A message with a conversationId yields a tap intent, and starting MainActivity with it
        // sends PUSH_NOTIFICATION_OPENED for that conversation.
        receive("title", "t", "conversationId", "c9");
        Intent tap = shadowOf(last().contentIntent).getSavedIntent();
        MainActivity activity = start(tap).get();
        WebView view = activity.webView;
        assertTrue(script(view).matches("(?s).*PUSH_NOTIFICATION_OPENED.*c9.*"));
        // Kept so a retry can be told apart from the first sending, since each evaluation brings a
        // new callback.
        ValueCallback<String> first = shadowOf(view).getLastEvaluatedJavascriptCallback();
        // An answer of "false" means the page did not take the event, so it stays pending and is
        // sent again.
        answer(view, "false");
        // The last retry comes 1.6 s after the first sending.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertNotSame(first, shadowOf(view).getLastEvaluatedJavascriptCallback());
        assertTrue(script(view).contains("PUSH_NOTIFICATION_OPENED"));
        assertTrue(prefs.contains("pending_push_open"));
        // Only "true" clears the pending entry.
        answer(view, "true");
        assertFalse(prefs.contains("pending_push_open"));
    }

    @Test
    public void repeatsCallsAndBadPayloadsAreNotSent() throws Exception {
        // Uses onNewIntent on a running activity rather than fresh starts; a pending_push_open
        // entry shows the tap was taken for delivery.
        ActivityController<MainActivity> c = start(null);
        Intent tap = new Intent().putExtra("conversationId", "c3").putExtra("messageId", "m3");
        c.newIntent(new Intent(tap));
        assertTrue(prefs.getString("pending_push_open", "").contains("\"m3\""));
        // Clearing between steps means each later check sees only what that step stored.
        prefs.edit().clear().commit();
        // The same conversation and message id again, straight away, counts as a repeat and stores
        // nothing.
        c.newIntent(new Intent(tap));
        assertFalse(prefs.contains("pending_push_open"));
        Thread.sleep(2000); // the app reads the wall clock
        // Two seconds later the same tap is accepted again, so the repeat window is shorter than
        // that.
        c.newIntent(new Intent(tap));
        assertTrue(prefs.contains("pending_push_open"));
        prefs.edit().clear().commit();
        // A different message id is not a repeat, even right away.
        c.newIntent(new Intent(tap).putExtra("messageId", "m4"));
        assertTrue(prefs.contains("pending_push_open"));
        prefs.edit().clear().commit();

        // A payload of type incoming_call is not kept for the page.
        c.newIntent(new Intent().putExtra("pushPayload", "{\"type\":\"incoming_call\"}"));
        assertFalse(prefs.contains("pending_push_open"));
        // Unparseable JSON left in preferences is dropped on the next intent instead of being
        // sent.
        prefs.edit().putString("pending_push_open", "{bad").commit();
        c.newIntent(new Intent());
        assertFalse(prefs.contains("pending_push_open"));
    }
}
