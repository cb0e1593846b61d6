/*
 * Plays one audio URL with a single MediaPlayer in a foreground service whose notification holds
 * one button. Every start command rebuilds that notification under the same ID. A play intent
 * starts a player if none exists; any other intent releases the player and stops the service.
 * Subclasses change only the title, the URL and the receiver the button targets.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

// Plays the live stream. Its notification's Stop/Play action is broadcast to getReceiverClass(),
// which starts this service again with com.quarotor.wpgtalkradio.ACTION_PLAYER_STOP or _PLAY.
public class StreamService extends Service {

    public static final String ACTION_PLAYER_PLAY = "com.quarotor.wpgtalkradio.ACTION_PLAYER_PLAY";
    private static final int NOTIFICATION_ID = 777777;

    private MediaPlayer player;

    protected String getTitle() {
        return getString(R.string.app_name);
    }

    protected String getAudioUrl() {
        return getString(R.string.stream_url);
    }

    protected Class<?> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, a null one included, is handled as stop.
        boolean play = ACTION_PLAYER_PLAY.equals(intent.getAction());
        // Runs on both paths so the button flips with the state: Stop while playing, Play once
        // stopped.
        startForeground(NOTIFICATION_ID, buildNotification(play));
        if (play) {
            play();
        } else {
            release();
            // The notification stays on the lock screen with its Play action.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        // Repeated Play presses don't stack players; only the notification is rebuilt.
        if (player != null) return;
        player = new MediaPlayer();
        // start runs only once the asynchronous prepare completes.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(getAudioUrl());
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("StreamService", "Cannot play " + getAudioUrl(), e);
            // The failed player is released so a later play builds a new one.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification(boolean playing) {
        Intent broadcast = new Intent(playing
                ? "com.quarotor.wpgtalkradio.BROADCAST_PLAYER_STOP"
                : "com.quarotor.wpgtalkradio.BROADCAST_PLAYER_PLAY").setClass(this, getReceiverClass());
        // FLAG_IMMUTABLE is required when targeting Android 12 or later; the STOP and PLAY intents
        // differ in action, so each gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Public visibility shows the button on the lock screen; the notification is ongoing only
        // while playing, so a stopped one can be swiped away.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.stop : R.string.play), pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
