/*
 * Reuses ParseReceiverTest.notifications, so it waits up to about five seconds for the app to post
 * anything. It then prints each notification's title, text and template class on one line.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app, delivers the push given as -Dpush the way the Parse SDK does and prints the
// notifications the app posts. Not a test: run it with mvn test -Dtest=StartExample -Dpush='{...}'.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, so the permission request happens as on a real
        // launch.
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // No looper idling here; notifications() idles it while polling.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", System.getProperty("push")));
        for (Notification notification : ParseReceiverTest.notifications(app)) {
            System.out.println("NOTIFICATION " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " (" + notification.extras.getString(Notification.EXTRA_TEMPLATE) + ")");
        }
    }
}
