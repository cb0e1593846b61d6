/*
 * Turns Parse push payloads into either an in-app chat broadcast or a grouped system notification,
 * and routes notification taps to MainActivity with analytics. Both callbacks read the push JSON
 * from the "com.parse.Data" extra and return early when it is absent. onPushReceive picks the
 * path: a chat URL while the chat screen is showing becomes a broadcast; otherwise a notification
 * is built, after an async image download when "media-url" is present. generateNotification posts
 * a fixed-ID group summary plus a randomly numbered child, so successive pushes stack under one
 * summary.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
    /**
     * Fixed ID for the group summary, so each new push replaces the one summary instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 888888;
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.wpgtalkradio.NOTIFICATION_GROUP";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // A push without the Parse JSON extra is ignored, so no analytics event is logged and no
        // activity is started.
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null) return;

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

            String url = json.optString("url");
            String notificationMessage = json.optString("alert");

            String pushStatusId = json.optString("pushStatusId");

            if (url != null && notificationMessage != null) {
                Bundle analyticBundle = new Bundle();
                analyticBundle.putString("message", Utility.truncate(notificationMessage, 97));
                analyticBundle.putString("url", Utility.truncate(url, 97));
                analyticBundle.putString("source", "push_notification");

                if (pushStatusId != null && !pushStatusId.isEmpty()) {
                    analyticBundle.putString("alert_id", pushStatusId);
                }

                // Logged before MainActivity is started, so a tap is recorded even if the launch
                // fails.
                FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", analyticBundle);

                if (url.startsWith("app://chat")) {
                    Bundle messagingBundle = new Bundle();
                    messagingBundle.putString("action", "entry");
                    messagingBundle.putString("origin", "message push");
                    FirebaseAnalytics.getInstance(context).logEvent("live_chat", messagingBundle);
                }
            }

            System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

            Intent mainIntent = new Intent(context, MainActivity.class);
            // Every extra is copied, "com.parse.Data" included, so MainActivity receives the full
            // push payload.
            if (intent.getExtras() != null) {
                mainIntent.putExtras(intent.getExtras());
            }
            // A receiver's context is not an activity, so NEW_TASK is needed to start one from
            // here.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If MainActivity is already in the task, the activities above it are cleared rather
            // than a second copy being stacked.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(mainIntent);
        } catch (JSONException e) {
            // Malformed JSON means nothing is opened and no event is logged.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null) return;

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

            System.out.println("PUSH RECEIVED");

            boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
            String url = json.optString("url");

            // A chat push shows no notification while the chat screen is visible; it is delivered
            // as a broadcast instead.
            if (url != null && url.startsWith("app://chat") && isOnChatScreen) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_RESP_MESSAGE);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The show name is the path segment following "app://chat/".
                String[] pieces = url.split("app://")[1].split("/");
                if (pieces.length > 1 && !pieces[1].isEmpty()) {
                    try {
                        resultIntent.putExtra("deepLinkShowName", URLDecoder.decode(pieces[1], "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                context.sendBroadcast(resultIntent);
            } else {
                String title = null;
                String message = null;

                // Without a "sound" key, hasSound stays false and isDefault stays true, which
                // leads to vibration only in generateNotification.
                boolean hasSound = false;
                boolean isDefault = true;

                if (json.has("title")) {
                    title = json.getString("title");
                }

                if (json.has("alert")) {
                    message = json.getString("alert");
                }

                if (json.has("sound")) {
                    hasSound = true;

                    // Only the exact value "push-sound.wav" selects the bundled sound; any other
                    // sound value uses the system defaults.
                    if (json.getString("sound").equals("push-sound.wav")) {
                        isDefault = false;
                    }
                }

                // With an image URL, the notification is posted from the loader callback after the
                // download, not during this call.
                if (json.has("media-url")) {
                    // ARGB_8888 keeps the full colour depth for the big picture, and disk caching
                    // lets a repeated URL skip the download.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                            .cacheOnDisk(true)
                            .build();

                    String imageUrl = json.getString("media-url");

                    // The listener runs later, so it reads these frozen copies of the parsed
                    // values.
                    final String finalMessage = message;
                    final String finalTitle = title;
                    final boolean finalHasSound = hasSound;
                    final boolean finalDefaultSound = isDefault;
                    ImageLoader.getInstance().loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // No notification is shown without an "alert" text, even when the
                            // image loaded.
                            if (loadedImage != null && finalMessage != null) {
                                generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalHasSound, finalDefaultSound);
                            } else if (finalMessage != null) {
                                generateNotification(context, intent, finalTitle, finalMessage, null, finalHasSound, finalDefaultSound);
                            }
                        }

                        // The image loader reports a failed load here, not as a null bitmap.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            onLoadingComplete(imageUri, view, null);
                        }
                    });
                } else if (message != null) {
                    // A push with neither an image URL nor an alert text produces no notification.
                    generateNotification(context, intent, title, message, null, hasSound, isDefault);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON, or a getString call that fails, drops the push silently.
            e.printStackTrace();
        }
    }

    /**
     * Create, configure, and present a notification using the given parameters.
     *
     * @param context The specified Context.
     * @param intent The notification intent.
     * @param title The notification title.
     * @param message The notification message.
     * @param bitmap The notification image (optional).
     * @param hasSound Whether the push specified a sound.
     * @param isDefault Whether the specified sound is not the bundled push sound.
     */
    private void generateNotification(Context context,
                                      Intent intent,
                                      String title,
                                      String message,
                                      Bitmap bitmap,
                                      boolean hasSound,
                                      boolean isDefault) {
        // Produce a random integer within the range [999, 9997] for the intent.
        Random random = new Random();
        // A distinct request code keeps this PendingIntent from matching an earlier one, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of notifications already shown.
        int intentRand = random.nextInt(8999) + 999;

        // Create a new content intent for the current notification.
        Intent contentIntent = new Intent(context, NotificationActivity.class);
        // NotificationActivity gets the same push extras, including the Parse JSON.
        if (intent.getExtras() != null) { contentIntent.putExtras(intent.getExtras()); }
        contentIntent.setPackage(context.getPackageName());

        // Produce a new pending intent for the notification intent.
        PendingIntent contentPendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older releases use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentPendingIntent = PendingIntent.getActivity(
                    context,
                    intentRand,
                    contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentPendingIntent = PendingIntent.getActivity(
                    context,
                    intentRand,
                    contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push without a title shows the app name.
        if (title == null) { title = context.getResources().getString(R.string.app_name); }

        // Summary and child share the same content, style, sound and tap target; only the summary
        // is flagged as the group summary.
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder childBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        if (bitmap != null) {
            summaryBuilder.setLargeIcon(bitmap);
            // A null big large icon hides the thumbnail when expanded, so only the big picture
            // shows.
            summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null));
            childBuilder.setLargeIcon(bitmap);
            childBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null));
        } else {
            // BigTextStyle lets a long alert expand past one line.
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            childBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // A missing "PushSounds" key counts as enabled; only a stored false turns sound off.
        boolean pushPref = true;
        final SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if (prefs.contains("PushSounds")) {
            pushPref = prefs.getBoolean("PushSounds", false);
        }

        if (pushPref) {
            // Custom sound: hasSound with isDefault false plays the bundled raw resource through
            // an android.resource URI.
            if (hasSound && !isDefault) {
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                childBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (hasSound && isDefault) {
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                childBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                // A push with no sound key, or sounds turned off in preferences, still vibrates.
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                childBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            childBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // The child ID falls in [1000, 9998], so it can never equal NOTIFICATION_ID and overwrite
        // the summary.
        int childRand = random.nextInt(8999) + 1000;
        // Group summaries take effect from API 24; older releases post only the child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nManager.notify(NOTIFICATION_ID, summaryBuilder.build());
        }

        nManager.notify(childRand, childBuilder.build());
    }

}
