/*
 * Forwards lock-screen player play and stop broadcasts to StreamService as a foreground-service
 * start carrying the matching ACTION_PLAYER_* action, and logs each as a streaming player event
 * with source "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (intent.getAction().equals("com.quarotor.wpgtalkradio.BROADCAST_PLAYER_STOP")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.wpgtalkradio.ACTION_PLAYER_STOP");
            // On API 26+ this starts the service as a foreground service, which then has a short
            // window to call startForeground.
            ContextCompat.startForegroundService(context, serviceIntent);
            // A stop broadcast is recorded as "pause" in analytics.
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.wpgtalkradio.BROADCAST_PLAYER_PLAY")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            // Broadcasts with any other action fall through both branches and are ignored.
            serviceIntent.setAction("com.quarotor.wpgtalkradio.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }

}
