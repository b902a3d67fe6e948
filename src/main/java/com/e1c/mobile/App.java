/*
 * onCreate publishes the activity in sActivity, and the audio, Bluetooth and notification classes
 * read it, so they work only once an activity exists.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;

// The launcher activity; the call classes reach the app through sActivity.
public class App extends Activity {
    public static App sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }
}
