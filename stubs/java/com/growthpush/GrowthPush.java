// Stand-in for the GrowthPush push SDK: plain, it logs what the game gives it and keeps it in
// calls, where a test can read it.
package com.growthpush;

import android.content.Context;
import android.util.Log;

import com.growthpush.model.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GrowthPush {
	private static final String TAG = "GrowthPush";
	private static final GrowthPush instance = new GrowthPush();

	// One line per call, e.g. "trackEvent Launch".
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static GrowthPush getInstance() {
		return instance;
	}

	public GrowthPush initialize(Context context, int applicationId, String credentialId, Environment environment, boolean debug) {
		record("initialize " + applicationId + " " + credentialId + " " + environment + " " + debug);
		return this;
	}

	public void register(String senderId) {
		record("register " + senderId);
	}

	public void trackEvent(String name) {
		record("trackEvent " + name);
	}

	public void setDeviceTags() {
		record("setDeviceTags");
	}

	private static void record(String call) {
		Log.i(TAG, call);
		calls.add(call);
	}
}
