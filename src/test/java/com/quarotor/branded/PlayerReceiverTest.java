/*
 * Robolectric tests of the notification player controls. A PLAY broadcast to a receiver should
 * start its service, whose notification then offers Stop. Pressing Stop should release the player
 * and offer Play, with an analytics event for each step. Robolectric only records the services a
 * receiver starts, so press creates or reuses the service and runs its start command by hand.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of each MediaPlayer created during the test, in creation order; get(0) is the
     * service's player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Duration 60000 ms and preparation delay 0, so prepareAsync completes as soon as the
        // looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/episode.mp3"), new MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    // Delivers the broadcast, then runs the service with the intent the receiver started it with.
    private <T extends StreamService> ServiceController<T> press(Intent broadcast, Class<T> service, ServiceController<T> controller) {
        app.sendBroadcast(broadcast);
        shadowOf(getMainLooper()).idle();
        // getNextStartedService takes the oldest recorded start; null here means the receiver
        // started nothing, and the next line fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // The first press creates the service; later ones reuse the same instance with the new
        // intent, like a start command sent to a running service.
        controller = controller == null ? Robolectric.buildService(service, started).create() : controller.withIntent(started);
        // Runs onStartCommand; idling then completes the prepare so the player starts.
        controller.startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    // The player notification's one action: its label and the broadcast it sends.
    private static Notification.Action action(ServiceController<? extends StreamService> controller) {
        // The notification last passed to startForeground; after a stop it carries Play.
        return shadowOf(controller.get()).getLastForegroundNotification().actions[0];
    }

    private static Intent broadcast(Notification.Action action) {
        // The intent the button's PendingIntent sends, so broadcasting it imitates a tap.
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    private Intent play(Class<?> receiver) {
        return new Intent("com.quarotor.wpgtalkradio.BROADCAST_PLAYER_PLAY").setClass(app, receiver);
    }

    // Play by broadcast, then Stop through the player notification's action.
    private <T extends StreamService> void playThenStop(Class<?> receiver, Class<T> service) {
        ServiceController<T> controller = press(play(receiver), service, null);
        // STARTED shows that the prepared listener ran.
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals("Stop", action(controller).title.toString());
        press(broadcast(action(controller)), service, controller);
        // END is the state a released player is in.
        assertEquals(State.END, players.get(0).getState());
        assertEquals("Play", action(controller).title.toString());
    }

    @Test
    public void lockScreenControlsPlayAndStopTheStream() {
        playThenStop(NotificationPlayerBroadcastReceiver.class, StreamService.class);
        String events = ParseReceiverTest.events();
        // The receiver logs both presses with source lock screen, and logs the stop as action
        // pause.
        assertTrue(events, events.contains("streaming_player Bundle[{action=play, source=lock screen}]"));
        assertTrue(events, events.contains("streaming_player Bundle[{action=pause, source=lock screen}]"));
    }

    @Test
    public void lockScreenControlsPlayAndStopTheSelectedPodcast() {
        // Must be set before the first press; PodcastService reads its title and URL from it.
        BrandedApplication.getContext().setSelectedPodcast(new Podcast("Episode 1", "https://example.com/episode.mp3"));
        playThenStop(NotificationPodcastPlayerBroadcastReceiver.class, PodcastService.class);
        String events = ParseReceiverTest.events();
        // For podcasts, play is logged as a podcast event and stop as a podcast_player audio_pause
        // event.
        assertTrue(events, events.contains("podcast Bundle[{action=play, podcast_title=Episode 1}]"));
        assertTrue(events, events.contains("podcast_player Bundle[{action=audio_pause, podcast_title=Episode 1, source=lock screen}]"));
    }

    @Test
    public void podcastControlsDoNothingWithoutSelectedPodcast() {
        // With no podcast selected, neither PLAY nor STOP may start a service or log an event.
        app.sendBroadcast(play(NotificationPodcastPlayerBroadcastReceiver.class));
        app.sendBroadcast(play(NotificationPodcastPlayerBroadcastReceiver.class).setAction("com.quarotor.wpgtalkradio.BROADCAST_PLAYER_STOP"));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", ParseReceiverTest.events());
    }
}
