/*
 * Invisible trampoline: it copies its extras into an OPEN broadcast and finishes at once, so a tap
 * never leaves this activity on screen.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Opened by a tap on a push notification: hands the payload on to ParseReceiver.onPushOpen.
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent openIntent = new Intent("com.parse.push.intent.OPEN");
        if (getIntent().getExtras() != null) { openIntent.putExtras(getIntent().getExtras()); }
        // Limits the broadcast to this app's receivers.
        openIntent.setPackage(getPackageName());
        sendBroadcast(openIntent);
        finish();
    }
}
