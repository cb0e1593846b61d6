/*
 * Reuses StreamService's player and notification logic, swapping in only the selected podcast's
 * title and URL and the podcast receiver.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

// Plays the selected podcast; the receiver starts it only while one is selected.
public class PodcastService extends StreamService {

    @Override
    protected String getTitle() {
        // Read on each call, so each start command's notification shows whatever podcast is
        // selected at that moment.
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected String getAudioUrl() {
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected Class<?> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
