/*
 * Robolectric tests of ParseReceiver. A RECEIVE broadcast with a JSON payload should post a
 * notification plus a group summary. A chat push while the chat screen is open should become an
 * in-app broadcast instead. An OPEN broadcast should log analytics and start MainActivity with the
 * payload. Analytics are read back from the FirebaseAnalytics log tag, and notifications and
 * events are also used by PlayerReceiverTest and StartExample.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric builds a new application for each test, so state such as onChatScreen starts
     * false in each one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Delivers a push the way the Parse SDK does.
    private void send(String action, String data) {
        // setPackage makes the broadcast explicit to this app; a null data leaves the extra out,
        // like a push without a payload.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (data != null) { intent.putExtra("com.parse.Data", data); }
        app.sendBroadcast(intent);
        // Runs the queued onReceive before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    // Waits for the image loader's callback, which arrives on the main looper.
    static List<Notification> notifications(Application app) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // At most 50 rounds of 100 ms, about five seconds. It then returns whatever was posted,
        // possibly nothing, so a missing notification fails the caller's assertions instead of
        // hanging.
        for (int i = 0; i < 50 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications();
    }

    static String events() {
        // One line per logged event: the event name, a space and the Bundle's text; empty when
        // nothing was logged.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    private static String text(Notification notification, String key) {
        // A missing extra becomes the text null instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static String template(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void pushShowsGroupedNotification() throws Exception {
        send("com.parse.push.intent.RECEIVE", "{\"title\":\"News\",\"alert\":\"Hello\"}");
        List<Notification> posted = notifications(app);
        // The notification itself plus one group summary; exactly one of the two carries
        // FLAG_GROUP_SUMMARY.
        assertEquals(2, posted.size());
        assertEquals(1, posted.stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).count());
        for (Notification notification : posted) {
            assertEquals("News", text(notification, Notification.EXTRA_TITLE));
            assertEquals("Hello", text(notification, Notification.EXTRA_TEXT));
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
            assertEquals("branded_notification_channel", notification.getChannelId());
        }
    }

    @Test
    public void mediaPushShowsBigPicture() throws Exception {
        File image = folder.newFile("image.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"file://" + image.getAbsolutePath() + "\"}");
        List<Notification> posted = notifications(app);
        assertEquals(2, posted.size());
        // posted.get(0) is taken as the content notification; once the image loads it uses the big
        // picture style.
        assertTrue(template(posted.get(0)).endsWith("BigPictureStyle"));
    }

    @Test
    public void chatPushOnChatScreenIsBroadcastInstead() throws Exception {
        BrandedApplication.getContext().setOnChatScreen(true);
        // Morning%20Show must arrive decoded as Morning Show.
        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}");
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals("Morning Show", sent.get(0).getStringExtra("deepLinkShowName"));
        // Nothing is posted, not even a summary.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void tapOnNotificationOpensMainActivityWithPayload() throws Exception {
        String data = "{\"alert\":\"Hello\",\"url\":\"https://example.com/a\"}";
        send("com.parse.push.intent.RECEIVE", data);
        // The notification's content intent is fed to NotificationActivity, imitating a tap.
        Intent content = shadowOf(notifications(app).get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, content).create();
        shadowOf(getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(data, main.getStringExtra("com.parse.Data"));
        assertTrue(events().startsWith("push_notification_tap "));
    }

    @Test
    public void pushWithoutPayloadOrAlertShowsNothing() throws Exception {
        // Three broadcasts to ignore: RECEIVE without a payload, RECEIVE with a title but no
        // alert, and OPEN without a payload.
        send("com.parse.push.intent.RECEIVE", null);
        send("com.parse.push.intent.RECEIVE", "{\"title\":\"News\"}");
        send("com.parse.push.intent.OPEN", null);
        // Leaves time for any background work to post before asserting that nothing appeared.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", events());
    }

    @Test
    public void failedImageGivesTextNotification() throws Exception {
        // The file is missing, so the image load fails and the text style is expected instead.
        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"file://" + folder.getRoot() + "/missing.png\"}");
        List<Notification> posted = notifications(app);
        assertEquals(2, posted.size());
        assertTrue(template(posted.get(0)).endsWith("BigTextStyle"));
    }

    @Test
    public void chatPushOffChatScreenIsNotifiedUnderAppName() throws Exception {
        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning\"}");
        List<Notification> posted = notifications(app);
        assertEquals(2, posted.size());
        // The payload has no title, and the notification shows the app name.
        assertEquals(app.getString(R.string.app_name), text(posted.get(0), Notification.EXTRA_TITLE));
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())));
    }

    @Test
    public void openLogsAlertIdOnlyWithPushStatusIdAndTruncatesLongAlert() {
        // A 120-character alert must be logged as 97 characters plus ..., 100 in all; pushStatusId
        // 42 becomes alert_id, and the chat URL adds a live_chat event. The second open has
        // neither, so it must start with push_notification_tap and carry no alert_id or live_chat.
        String alert = "x".repeat(120);
        send("com.parse.push.intent.OPEN", "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Morning\",\"pushStatusId\":\"42\"}");
        assertTrue(events().contains("alert_id=42"));
        assertTrue(events().contains("message=" + "x".repeat(97) + "...,"));
        assertTrue(events().contains("live_chat "));
        // Clears earlier events so the second open is checked on its own.
        ShadowLog.clear();
        send("com.parse.push.intent.OPEN", "{\"alert\":\"Hi\",\"url\":\"https://example.com\"}");
        assertTrue(events().startsWith("push_notification_tap "));
        assertFalse(events().contains("alert_id"));
        assertFalse(events().contains("live_chat"));
    }
}
