/*
 * Launcher activity with no layout of its own; on Android 13 and later it requests the
 * notification permission every time it is created.
 */
package com.quarotor.branded.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

// The launcher; an opened push comes here with its com.parse.Data payload.
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android 13 and later show the push notifications only once this is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
