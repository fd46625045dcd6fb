// Stand-in for Crashlytics (crash reports), which no registry serves: it writes what it is given to
// android.util.Log (tag "Crashlytics") so that a run can read it, and sends nothing. It needs no start.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        // The real one-argument Crashlytics.log only adds the line to crash reports without
        // printing it; this stub writes it to Logcat at info level instead.
        Log.i(TAG, message);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
