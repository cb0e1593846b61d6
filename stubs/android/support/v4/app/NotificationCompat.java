// Stand-in for the types of com.android.support:support-compat (not served here) that
// com.parse.ParsePushBroadcastReceiver names: the JVM needs them to load it. The app uses none of them.
package android.support.v4.app;

public class NotificationCompat {
    public static class Style {}
    public static class BigTextStyle extends Style {}
    /**
     * Empty; the library's Builder builds notifications.
     */
    public static class Builder {}
}
