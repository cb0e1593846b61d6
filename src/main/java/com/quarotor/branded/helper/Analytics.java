/*
 * Lazily created singleton that turns player and podcast actions into Firebase events named
 * streaming_player, podcast and podcast_player. Each event carries an action parameter; podcast
 * events also get podcast_title from podcastBundle, and player events get a source. Every call
 * takes its own Context for FirebaseAnalytics.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) { instance = new Analytics(); }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", action);
        // A null origin is left out rather than stored as null.
        if (origin != null) { bundle.putString("origin", origin); }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        // Locale.US keeps the lower-casing fixed under any device language: AUDIO_PAUSE always
        // gives audio_pause.
        bundle.putString("action", event.name().toLowerCase(Locale.US));
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }

    private static Bundle podcastBundle(Podcast podcast) {
        Bundle bundle = new Bundle();
        // podcast must not be null; getTitle is called on it directly.
        bundle.putString("podcast_title", podcast.getTitle());
        return bundle;
    }
}
