package net.garvovel.QuickSearchPro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.prefs.BitmapUtils;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.QuickSearchActivity;

public final class WidgetUpdater
{
    /**
     * Updates all active widgets.
     * @param appContext The appContext instance to use.
     * @param translateLocaleNamesInWidgetNames Whether widgets showing the default engine get their title text set as well. Treated as false when the locale list position is 0.
     * @param appWidgetManager Leave null and it will be populated.
     * @param appWidgetIds Leave null and it will be populated.
     */
    static void updateWidgets(Context appContext, boolean translateLocaleNamesInWidgetNames, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // If either argument is null, both are looked up again, so a given array is ignored when
        // its manager is null.
        if (appWidgetManager == null || appWidgetIds == null) {
            appWidgetManager = AppWidgetManager.getInstance(appContext);
            ComponentName thisWidget = new ComponentName(appContext, WidgetBroadcastReceiver.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        }
        final int N = appWidgetIds.length;
        
        // No translation with the default locale list position
        if (translateLocaleNamesInWidgetNames && N > 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            int customLocaleListPosition = sharedPreferences.getInt("customLocaleListPosition", 0);
            if (customLocaleListPosition == 0) {
                translateLocaleNamesInWidgetNames = false;
            }
        }
        
        // Perform this loop procedure for each Widget that belongs to this provider
        for (int i = 0; i < N; ++i) {
            int appWidgetId = appWidgetIds[i];
            
            RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.widget_layout);
            bindClickIntents(appContext, views, appWidgetId);
            
            int index = WidgetStateStore.getWidgetIndex(appWidgetId);
            
            // Relies on getWidgetIndex returning a position inside engineOrder.
            int engineID = SearchEngineManager.engineOrder.get(index);
            
            int widgetLogo = SearchEngineManager.getLogo(engineID);
            // With translation off, default-engine widgets keep the layout's own text. All other
            // widgets always get a title.
            if (!translateLocaleNamesInWidgetNames && engineID == 0) {
                // Keep the layout's default text for this case
            } else {
                views.setTextViewText(R.id.widget_text_view, WidgetStateStore.getWidgetTitle(appContext, engineID));
            }
            if (widgetLogo != R.drawable.custom_website_logo) {
            	views.setImageViewUri(R.id.widget_silver_header, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/" + widgetLogo));
            } else {        // Construct Bitmap from file
            	// The custom logo is loaded from the saved file only when the preference marks it
            	// as used. Otherwise the bundled placeholder is shown.
            	if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("customWebsiteLogoUsed", false)) {
            		views.setImageViewBitmap(R.id.widget_silver_header, BitmapUtils.loadBitmap(BitmapUtils.getFilesDirPath(appContext) + "WebsiteLogoImage.png"));
            	} else {
            		views.setImageViewUri(R.id.widget_silver_header, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/" + widgetLogo));
            	}
            }
            
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    
    /**
     * Each call posts its own update, and calls are not merged. Translation is off, so
     * default-engine widgets keep their layout text.
     */
    public static void scheduleUpdate(final Context appContext) {
        // Updates all widgets after a delay of 1.2 seconds.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                updateWidgets(appContext, false, null, null);
            }
        }, 1200);
    }
    
    static void bindClickIntents(Context appContext, RemoteViews views, int appWidgetId) {
        // Click listener for the logo to open Dialog
        Intent startWidgetDialogIntent = new Intent(appContext, WidgetDialogActivity.class);
        
        // PendingIntents that differ only in extras count as the same, and with
        // FLAG_UPDATE_CURRENT one would overwrite another's extras. Since every requestCode is 0,
        // the widget ID in the data keeps each widget's intents apart.
        Uri data = Uri.parse("quicksearchwidget://widget/id/#/" + appWidgetId);
        startWidgetDialogIntent.setData(data);
        startWidgetDialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0 /* no requestCode */, startWidgetDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_silver_header, pendingIntent);
        
        // Click listener for the text to open search field activity
        Intent startSearchActivityIntent = new Intent(appContext, QuickSearchActivity.class);
        startSearchActivityIntent.setData(data);
        startSearchActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        pendingIntent = PendingIntent.getActivity(appContext, 0 /* no requestCode */, startSearchActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_text_view, pendingIntent);
        
        // Click listener for the speech micro button to open search field activity immediately
        Intent voiceIntent = new Intent(appContext, QuickSearchActivity.class);
        // Its own path keeps this intent apart from the search intent, which targets the same
        // activity.
        voiceIntent.setData(Uri.parse("quicksearchwidget://widget/voice/id/#/" + appWidgetId));
        voiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        voiceIntent.putExtra("voiceSearchButtonPressed", true);
        pendingIntent = PendingIntent.getActivity(appContext, 0 /* no requestCode */, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_voice_search_button, pendingIntent);
    }
}
