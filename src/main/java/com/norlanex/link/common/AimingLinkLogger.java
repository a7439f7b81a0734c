package com.norlanex.link.common;

import android.util.Log;

import com.norlanex.link.AimingLink;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log output of the link library. Each line goes to android.util.Log and to every registered
 * listener. info and logMethodName log only while debug is on; warn and error always log.
 */
public class AimingLinkLogger {

    private static final CopyOnWriteArrayList<AimingLink.LogListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void registerLogListener(AimingLink.LogListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public static void unregisterLogListener(AimingLink.LogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Logs the name of the method that called this one.
     */
    public static void logMethodName() {
        if (!debugEnabled) {
            return;
        }
        // [0] is this method, [1] its caller.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String name = trace.length > 1 ? trace[1].getMethodName() : "?";
        info("LinkLib", name);
    }

    public static void info(String tag, String message) {
        if (!debugEnabled) {
            return;
        }
        message = String.valueOf(message);
        Log.i(tag, message);
        notifyListeners(tag, message);
    }

    public static void warn(String tag, String message) {
        message = String.valueOf(message);
        Log.w(tag, message);
        notifyListeners(tag, message);
    }

    public static void error(String tag, String message) {
        message = String.valueOf(message);
        Log.e(tag, message);
        notifyListeners(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        message = String.valueOf(message);
        Log.e(tag, message, throwable);
        notifyListeners(tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    private static void notifyListeners(String tag, String message) {
        for (AimingLink.LogListener listener : listeners) {
            listener.onLog(tag, message);
        }
    }
}
