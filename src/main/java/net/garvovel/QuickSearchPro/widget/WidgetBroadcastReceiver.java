/*
 * Keeps home-screen widgets and their saved per-widget state in step. Updates go to WidgetUpdater
 * with the ids the system passes in. Deletions load WidgetStateStore's map, drop each removed id,
 * and schedule a save. When the last widget goes, onDisabled swaps in an empty map, deletes the
 * serialized state file and schedules a save of that empty map.
 */
package net.garvovel.QuickSearchPro.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import java.util.HashMap;

import net.garvovel.QuickSearchPro.app.QSApplication;

public class WidgetBroadcastReceiver extends AppWidgetProvider {
    public WidgetBroadcastReceiver() {
        super();
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        super.onUpdate(context, widgetManager, appWidgetIds);
        QSApplication.logMessage("WidgetBroadcastReceiver.onUpdate()");

        WidgetUpdater.updateWidgets(context, true, widgetManager, appWidgetIds);
    }

    // Remove the saved state of the deleted widgets
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        QSApplication.logMessage("WidgetBroadcastReceiver.onDeleted()");
        // The map is loaded first so that the removals below act on the stored state and the
        // scheduled save writes it back without the deleted ids.
        WidgetStateStore.loadState(context);
        for (int widgetId: appWidgetIds) {
            // When no map is held, the removal is skipped, but the save is still scheduled after
            // the loop.
            if (WidgetStateStore.widgetStates != null) WidgetStateStore.widgetStates.remove(widgetId);
        }
        WidgetStateStore.scheduleSave(context);
    }

    // onDisabled is called right after the widget is deleted and it is the last widget
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        QSApplication.logMessage("WidgetBroadcastReceiver.onDisabled()");
        WidgetStateStore.widgetStates = new HashMap<>();
        context.deleteFile("widget_state_serialized.binary");
        WidgetStateStore.scheduleSave(context);
    }
}
