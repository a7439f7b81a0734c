// Stand-in for the Facebook SDK (com.facebook.FacebookSdk), for this build and its tests only.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
