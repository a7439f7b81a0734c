package com.norlanex.link;

import com.norlanex.link.common.AimingLinkLogger;

public class AimingLink {

	// Constants for Activity Result.
	public static final int RC_BIRTH_UI = 1236;
	public static final int RC_CONNECT_UI = 1234;
	public static final int RC_RESTORE_UI = 1235;
	
	// Interface for LogListener.
	public interface LogListener {
		void onLog(String tag, String message);
	}

	// Method for getting SDK version String.
	public static String getLinkSDKVersion() {
		// AimingLinkAuth.systemInfo reports this value as "linklib version".
		return "1.0.0";
	}
	
	// Method for adding LogListener.
	public static void registerLogListener(LogListener listener) {
		AimingLinkLogger.registerLogListener(listener);
	}

	// Method for controlling debug log output.
	public static void setDebugLogEnable(boolean enable) {
		AimingLinkLogger.setDebugEnabled(enable);
	}

	// Method for removing LogListener.
	public static void unregisterLogListener(LogListener listener) {
		AimingLinkLogger.unregisterLogListener(listener);
	}
}
