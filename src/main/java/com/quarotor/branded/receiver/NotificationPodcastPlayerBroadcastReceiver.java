/*
 * Relays lock-screen play and stop broadcasts to PodcastService, but only when the application
 * holds a selected podcast. Each relayed command is also logged twice: as a general podcast event
 * and as a podcast player event, both tagged with the selected podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (intent.getAction().equals("com.quarotor.wpgtalkradio.BROADCAST_PLAYER_STOP")) {
            // Without a selected podcast, neither the stop command nor its analytics are sent, so
            // the broadcast does nothing.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.wpgtalkradio.ACTION_PLAYER_STOP");
                // On API 26+ the service is started as a foreground service and must call
                // startForeground soon after.
                ContextCompat.startForegroundService(context, serviceIntent);

                // The stop broadcast is recorded as "pause" here, with null for the third
                // argument.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);

                // The player event uses AUDIO_PAUSE for stop, with the same source and podcast as
                // the general event.
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(
                        Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                        "lock screen",
                        BrandedApplication.getContext().getSelectedPodcast(),
                        context);
            }
        } else if (intent.getAction().equals("com.quarotor.wpgtalkradio.BROADCAST_PLAYER_PLAY")) {
            // The same selected-podcast guard applies to play.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.wpgtalkradio.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);

                // Play maps to AUDIO_PLAYBACK; any other broadcast action is ignored.
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(
                        Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
                        "lock screen",
                        BrandedApplication.getContext().getSelectedPodcast(),
                        context);
            }
        }
    }
}
