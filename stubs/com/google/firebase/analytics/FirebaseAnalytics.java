// Stand-in for Firebase Analytics, which no registry serves: it writes each event it is given to
// android.util.Log (tag "FirebaseAnalytics") so that a run can read it, and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) {
            // Any event name is logged here, whereas real Firebase Analytics rejects invalid event
            // names, such as ones longer than 40 characters.
            Log.i(TAG, name + " " + params);
        }
    }
}
