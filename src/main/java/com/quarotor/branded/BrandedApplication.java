/*
 * Keeps one process-wide instance, reachable through the static getContext, plus two pieces of
 * state that other components read through it: whether the chat screen is open and which podcast
 * is selected. onCreate also creates the notification channel and initialises the image loader, so
 * both are ready before any push receiver or player service runs.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

public class BrandedApplication extends Application {

    /**
     * Assigned in onCreate; getContext returns null before the system has created the application.
     */
    private static BrandedApplication instance;

    private boolean onChatScreen;
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // ParseReceiver and the player services post to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // StreamService and the tests use this same channel ID; creating an existing channel
            // again on a later start does not duplicate it.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // ParseReceiver loads the images of media pushes with it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    // Called by the chat screen as it opens and closes.
    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    // Called by the podcast screen when a podcast is chosen.
    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
