package net.garvovel.QuickSearchPro.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.garvovel.QuickSearchPro.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.widget.WidgetStateStore;

public class QSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 19 and below, run the Play services call and keep any exception for logging
        Exception gmsException = null;
        // Only on API 19 and below. The exception is held until the steps below have run.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignored) {
                gmsException = ignored;
            }
        }

        // Log total amount of phone RAM
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        DeviceMemory.totalRamKb = DeviceMemory.getTotalMemoryKb(memoryInfo);
        // The value is in kB, so 3,145,728 kB gives 3072 MB, which is 3.00 GB.
        double totalRamMb = DeviceMemory.totalRamKb / 1024.0;
        double totalRamGb = DeviceMemory.totalRamKb / 1048576.0;
        double totalRamTb = DeviceMemory.totalRamKb / 1073741824.0;
        String totalRam;
        // Picks the largest unit above 1. Locale.US fixes the separators regardless of the app
        // language, and a reading of 0 prints "0 KB".
        if (totalRamTb > 1) {
            totalRam = String.format(Locale.US, "%,.2f TB", totalRamTb);
        } else if (totalRamGb > 1) {
            totalRam = String.format(Locale.US, "%,.2f GB", totalRamGb);
        } else if (totalRamMb > 1) {
            totalRam = String.format(Locale.US, "%,.2f MB", totalRamMb);
        } else {
            totalRam = String.format(Locale.US, "%,d KB", DeviceMemory.totalRamKb);
        }
        Crashlytics.setString("Total RAM of device", totalRam);

        // Log app memory limit
        DeviceMemory.maxVmMemoryMb = (Runtime.getRuntime().maxMemory()) / 1048576;
        Crashlytics.setString("VM Memory for app", DeviceMemory.maxVmMemoryMb + " MB");

        // Log time of this launch
        final String dateFormat = "d MMMM yyyy, HH:mm:ss z";
        // Locale.ENGLISH keeps month names in English under any app locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        String launchTime = sdf.format(System.currentTimeMillis());
        Crashlytics.setString("Last App launch", launchTime);
        logMessage("Last App launch: " + launchTime);

        // If the Play services call failed, then log it
        if (gmsException != null) {
            Crashlytics.logException(gmsException);
        }

        // Report ANRs of the main thread
        new ANRWatchDog()
                .setReportMainThreadOnly()
                .setANRListener(new ANRWatchDog.ANRListener() {
                    @Override
                    public void onAppNotResponding(ANRError anrError) {
                        Crashlytics.logException(anrError);
                    }
                })
                .start();

        // Set up at most once per process.
        if (AnalyticsEvents.firebaseAnalytics == null) {
            // Set up Firebase Analytics once
            AnalyticsEvents.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            AnalyticsEvents.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

        // Store the system's original locale as it will be changed when Locale.setDefault is called for Custom App Language
        systemLocale = Locale.getDefault();

        // Check if the phone has a dedicated menu key.
        hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();

        // Compare the display rotation with the configuration orientation to find the natural orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        // getOrientation() returns the rotation. Landscape at 0° or 180° means the natural
        // orientation is landscape.
        int rotation = windowManager.getDefaultDisplay().getOrientation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Landscape is the device's natural orientation
            isLandscape = true;
        }

        // Check screen sizes
        if (isLandscape) {
            isTablet = true;
        } else {
            isTablet = false;
        }
        // Large and xlarge screen layouts count as tablets.
        isTablet = getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)
                || getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);

        // Otherwise treat screens with a diagonal between 6 and 9.2 inches as tablets
        if (!isTablet) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            // Pixels divided by dpi gives inches. For example, 1080×1920 px at 440 dpi is about
            // 2.45 by 4.36 in, a diagonal of about 5.0 in, so not a tablet.
            double displayWidthNow = dm.widthPixels / dm.xdpi;
            double displayHeightNow = dm.heightPixels / dm.ydpi;
            double x = Math.pow(displayWidthNow, 2);
            double y = Math.pow(displayHeightNow, 2);
            double diagonalIn = Math.sqrt(x + y);
            // Both ends are inclusive.
            isTablet = diagonalIn >= 6.0 && diagonalIn <= 9.2;
        }

        // Set custom app language, if applicable
        applyLocale(getBaseContext().getResources().getConfiguration());

        // Log locale which may be system default or custom
        @SuppressWarnings("deprecation") Locale locale = (customLocale != null)
                ? customLocale
                : systemLocale;
        String appLocale = customLocale != null
                ? locale.toString() + " (custom)"
                : locale.toString();
        Crashlytics.setString("App locale", appLocale);

        SearchEngineManager.initialize(this);
        WidgetStateStore.loadState(this);
    }

    /**
     * Check if custom app language is enabled by the user in preferences and apply it to the given
     * configuration, or delete it.
     *
     * @param configuration the configuration to change
     */
    private void applyLocale(Configuration configuration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Index 0 means follow the system language. Any higher index selects a custom locale.
        int customLocaleIndex = prefs.getInt("customLocaleListPosition", 0);
        boolean isCustomLocaleEnabled = customLocaleIndex > 0;

        if (isCustomLocaleEnabled) {
            Locale myLocale = LocaleChooserActivity.LocaleListFragment.getLocale(this, customLocaleIndex);
            // Nothing changes when the locale is unknown or already active.
            if (myLocale != null && !configuration.locale.equals(myLocale)) {
                Locale.setDefault(myLocale);
                customLocale = myLocale;
                // The new settings go into a copy, so the passed configuration itself is not
                // modified.
                Configuration newConfig = new Configuration(configuration);
                newConfig.locale = myLocale;
                // Layout direction is only set on API 17 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    newConfig.setLayoutDirection(myLocale);
                }
                getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
            }
        } else {
            customLocale = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Store system locale and re-apply our custom locale if necessary (deleted if disabled)
        systemLocale = newConfig.locale;
        applyLocale(newConfig);
    }

    /**
     * Does nothing.
     */
    public static void doNothing() {
    }

    /**
     * Save the message to the crash report log.
     *
     * @param message to be logged
     */
    public static void logMessage(String message) {
        Crashlytics.log(message);
    }

    /**
     * This method converts from device pixels into density-independent pixels.
     *
     * @param px A value in px (pixels) unit. Which we need to convert into dp
     * @return A float value to represent dp equivalent to px value
     */
    public static float pxToDp(float px) {
        // densityDpi divided by 160 is the density factor. For example, 300 px at 480 dpi is 100
        // dp. The system display metrics are used, not the app's own.
        return px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * This method converts from density-independent pixels into device pixels.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A int value to represent px equivalent to dp equivalent
     */
    public static int dpToPx(float dp) {
        // Rounded to the nearest pixel, so 10 dp at 480 dpi gives 30 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }


    /** The custom locale chosen for the app, or null to use the system locale */
    public static Locale customLocale;

    /** The locale of the system configuration */
    public Locale systemLocale;

    /** If the device has a permanent menu key. */
    public static boolean hasPermanentMenuKey;

    /** If running on a tablet or similar-size large screened device. */
    public static boolean isTablet;

    /** If the device's natural orientation is landscape */
    public static boolean isLandscape;
}
