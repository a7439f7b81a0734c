/*
 * Passes activate and deactivate calls on to Facebook app event logging, and sends activity
 * results to ProviderRegistry.
 */
package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;

class AppEventsHelper {

	public static void activateApp(Activity activity) {
		AppEventsLogger.activateApp(activity);
	}

	public static void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {

		ProviderRegistry.dispatchActivityResult(activity, requestCode,
				resultCode, data);
	}

	public static void deactivateApp(Activity activity) {
		AppEventsLogger.deactivateApp(activity);
	}
}
