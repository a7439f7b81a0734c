// Stand-in for the Facebook SDK (com.facebook.appevents.AppEventsLogger), for this build and its
// tests only: it logs the app's activation and deactivation.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp " + context.getPackageName());
    }
}
