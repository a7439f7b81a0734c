// Stand-in for the Partytrack ad-tracking SDK: plain, it logs what the game gives it and keeps it
// in calls, where a test can read it.
package it.partytrack.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {
	private static final String TAG = "Partytrack";

	// One line per call, e.g. "event Launch" or "payment Leaf 500.0 JPY 1".
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void start(Context context, int appId, String appKey, Intent intent) {
		record("start " + appId + " " + appKey);
	}

	public static void event(String name) {
		record("event " + name);
	}

	public static void event(int eventId) {
		record("event " + eventId);
	}

	public static void payment(String itemName, float price, String currency, int quantity) {
		record("payment " + itemName + " " + price + " " + currency + " " + quantity);
	}

	private static void record(String call) {
		Log.i(TAG, call);
		calls.add(call);
	}
}
