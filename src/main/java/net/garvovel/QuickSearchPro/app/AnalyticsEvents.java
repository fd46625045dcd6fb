package net.garvovel.QuickSearchPro.app;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsEvents {

    /**
     * Set once by QSApplication.onCreate, and it must be set before any event is logged.
     */
    static FirebaseAnalytics firebaseAnalytics;

    /**
     * Log analytics event.
     *
     * @param event the type of event
     * @param item  the internal menu entry or button to record a click for
     */
    public static void logEvent(String event, String item) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Log analytics event and corresponding variant, if both item and variant are given.
     *
     * @param event   the type of event
     * @param item    the internal menu entry or button to record a click for
     * @param variant the variant of the item
     */
    public static void logEventWithVariant(String event, String item, String variant) {
        // The event is dropped without notice when either value is null.
        if (item != null && variant != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, variant);
            firebaseAnalytics.logEvent(event, bundle);
        }
    }
}
