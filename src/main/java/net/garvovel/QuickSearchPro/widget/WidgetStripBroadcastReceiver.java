/*
 * Tracks an estimated pixel size for each search-strip widget and writes that size as the widget's
 * text. onUpdate seeds each widget from fixed width ratios of a 49 dp height.
 * onAppWidgetOptionsChanged re-estimates from the launcher's min and max dp sizes. Both go through
 * estimateWidgetSize, which changes the WidgetStripState kept per widget id in a static in-memory
 * SparseArray. The update timestamp and Samsung flag link the two callbacks: a resize arriving
 * within 800 ms of an update on a Samsung device switches later resizes to the TouchWiz path.
 */
package net.garvovel.QuickSearchPro.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;

public class WidgetStripBroadcastReceiver extends AppWidgetProvider
{
	/**
	 * The map is static so that it is shared by every receiver instance in the process. It lives
	 * only in memory and is never written out.
	 */
	private static SparseArray<WidgetStripState> stateByWidgetId = new SparseArray<>();
	/**
	 * This flag is set by onAppWidgetOptionsChanged and cleared by onDeleted. While it is set,
	 * resize estimates use the TouchWiz branch.
	 */
	public static boolean isSamsungTouchWizHomeScreen;
	/**
	 * The value is 0 until the first onUpdate, so before that the time difference is always far
	 * above 800 ms.
	 */
	private static long lastUpdateTimeMillis;
	/**
	 * The check matches the lowercase "samsung" case-sensitively in the brand, fingerprint or
	 * manufacturer string.
	 */
	private static final boolean isSamsungDevice = Build.BRAND.contains("samsung")
			|| Build.FINGERPRINT.contains("samsung")
			|| Build.MANUFACTURER.contains("samsung");

	/**
	 * Sizes are in pixels. The initial fields keep the first estimate, isPortrait is the
	 * orientation of the last estimate, and the scaling fields are pixels per dp taken from early
	 * TouchWiz resizes.
	 */
	static final class WidgetStripState {
		float backgroundWidthPx;
		float backgroundHeightPx;
		float initialBackgroundWidthPx;
		float initialBackgroundHeightPx;
		boolean isPortrait = true;
		float widgetScalingWidth;
		float widgetScalingHeight;
		int resizeEventsOnSamsung;
	}

	public WidgetStripBroadcastReceiver() {
		super();
	}

	@Override
	public void onUpdate(final Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
		super.onUpdate(context, widgetManager, appWidgetIds);
		QSApplication.logMessage("WidgetStripBroadcastReceiver.onUpdate()");
		lastUpdateTimeMillis = System.currentTimeMillis();

		// Each widget gets its own estimate, made when it is first initialized, and its own text
		for (int appWidgetId : appWidgetIds) {
			// Passing all zeros marks the call as a spawn, which creates the state if it is
			// missing, so the get below never returns null.
			estimateWidgetSize(context, 0, 0, 0, 0, appWidgetId);

			RemoteViews widgetLayouts = new RemoteViews(context.getPackageName(), R.layout.widget_search_strip);
			WidgetStripState widget = stateByWidgetId.get(appWidgetId);
			// Locale.US fixes the decimal point. For example, a 653.66 by 98 px estimate shows as
			// "USA, 653.7 x 98.0 px".
			widgetLayouts.setTextViewText(R.id.text, String.format(Locale.US, "USA, %.1f x %.1f px", widget.backgroundWidthPx, widget.backgroundHeightPx));
			widgetManager.updateAppWidget(appWidgetId, widgetLayouts);
		}
	}

	/**
	 * Called when the widget is resized; re-estimates the widget's size from the new options.
	 */
	@Override
	public void onAppWidgetOptionsChanged(final Context context, AppWidgetManager widgetManager, int appWidgetId, Bundle newOptions)
	{
		long timeDiffToOnUpdate = System.currentTimeMillis() - lastUpdateTimeMillis;
		// A resize right after onUpdate() on a Samsung device indicates the TouchWiz home screen
		if (timeDiffToOnUpdate < 800 && isSamsungDevice) isSamsungTouchWizHomeScreen = true;

		// Update the estimated size of the resized widget
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
		// A missing key reads as 0. When the min width, max width and min height are all 0,
		// estimateWidgetSize treats the call like a spawn.
		int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
		int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);

		estimateWidgetSize(context, minWidth, maxWidth, minHeight, maxHeight, appWidgetId);
		WidgetStripState widget = stateByWidgetId.get(appWidgetId);
		RemoteViews widgetLayouts = new RemoteViews(context.getPackageName(), R.layout.widget_search_strip);
		widgetLayouts.setTextViewText(R.id.text, String.format(Locale.US, "USA, %.1f x %.1f px", widget.backgroundWidthPx, widget.backgroundHeightPx));
		widgetManager.updateAppWidget(appWidgetId, widgetLayouts);
	}

	private static void estimateWidgetSize(Context context, int minWidthDp, int maxWidthDp, int minHeightDp, int maxHeightDp, int appWidgetId) {
		WidgetStripState widget;

		// All-zero sizes mean the call comes from onUpdate()
		boolean isSpawningNewWidget = (minWidthDp == 0 && maxWidthDp == 0 && minHeightDp == 0);

		if (isSpawningNewWidget) {
			if (stateByWidgetId.get(appWidgetId) != null) {
				widget = stateByWidgetId.get(appWidgetId);
			} else {
				widget = new WidgetStripState();
				stateByWidgetId.put(appWidgetId, widget);
			}
		} else { // else case: widget already instantiated and now being resized in the homescreen layout

			widget = stateByWidgetId.get(appWidgetId);
			// When state is missing on a resize, a non-fatal is logged to Crashlytics and fresh
			// state is created, so the code below always has a state object.
			if (widget == null) {
				Crashlytics.logException(new Throwable("Existing widget strip found with no saved state"));
				widget = new WidgetStripState();
				stateByWidgetId.put(appWidgetId, widget);
			}
		}

		int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeightPx = context.getResources().getDisplayMetrics().heightPixels;

		float deviceRenderDensity = context.getResources().getDisplayMetrics().density;

		boolean isInPortraitMode = screenWidthPx < screenHeightPx;

		boolean hasDeviceOrientationFlipped = (isInPortraitMode != widget.isPortrait);
		// The grid case needs equal min and max sizes on both axes, with positive values.
		boolean iconGridIs4x5_or_5x5 = minWidthDp == maxWidthDp && minHeightDp == maxHeightDp && minWidthDp > 0  && minHeightDp > 0;

		final float phoneToTabletScalingFactor = 1.4f;

		// Only a fresh state has a zero height. For example, if dpToPx(49) is 98 on a density-2
		// screen, portrait gives a width of 98 * 6.67 = 653.66 and landscape gives 98 * 8.45 =
		// 828.1. A density below 0.75 leaves the width at 0.
		if (widget.backgroundHeightPx == 0.0f) { // First estimate for this widget
			widget.initialBackgroundHeightPx = QSApplication.dpToPx(49);
			widget.backgroundHeightPx = widget.initialBackgroundHeightPx;

			if (isInPortraitMode) {
				if (deviceRenderDensity >= 2.0f) {
					widget.backgroundWidthPx = widget.backgroundHeightPx * 6.67f;
				} else if (deviceRenderDensity >= 0.75f) {
					if (QSApplication.isTablet) {
						widget.backgroundWidthPx = widget.backgroundHeightPx * 8.0f;
					}
					else /*phone*/ {
						widget.backgroundWidthPx = widget.backgroundHeightPx * 5.84f;
					}
				}
				widget.isPortrait = true;
			} else {
				// Evaluate a different widget size for when the phone is in landscape mode
				if (deviceRenderDensity >= 2.0f) {
					widget.backgroundWidthPx = widget.backgroundHeightPx * 8.45f;
				} else if (deviceRenderDensity >= 0.75f) {
					if (QSApplication.isTablet) {
						widget.backgroundWidthPx = widget.backgroundHeightPx * 10.2f;
					} else /*phone*/ {
						widget.backgroundWidthPx = widget.backgroundHeightPx * 9.0f;
					}
				}
				widget.isPortrait = false;
			}
			widget.initialBackgroundWidthPx = widget.backgroundWidthPx;
		}
		else if (hasDeviceOrientationFlipped) {
			// On an orientation flip only the width changes: divided when going to portrait,
			// multiplied when going to landscape. The factor is 1.56 at density 1.5 or above, else
			// 1.4; for example, 653.66 * 1.56 = 1019.7.
			float sizeMajorBoost = deviceRenderDensity >= 1.5f ? 1.56f : phoneToTabletScalingFactor;
			if (isInPortraitMode) {
				widget.backgroundWidthPx /= sizeMajorBoost;
				widget.isPortrait = true;
			} else {
				widget.backgroundWidthPx *= sizeMajorBoost;
				widget.isPortrait = false;
			}
		} else if (!isSpawningNewWidget) {

			// In landscape the TouchWiz path changes no size and only counts the resize.
			if (isSamsungTouchWizHomeScreen) {
				if (isInPortraitMode) {

					if (iconGridIs4x5_or_5x5 && minWidthDp == 412 && minHeightDp == 94 && deviceRenderDensity >= 2.0f) {
						widget.backgroundWidthPx = widget.backgroundHeightPx * 8.47f * 1.2547052f;
					}

					// The scaling factors are only taken from the first resize events
					int minResizesOnSamsungToSet = iconGridIs4x5_or_5x5 ? 2 : 1;

					// Only the first resize, or the first two in the grid case, records the
					// pixel-per-dp ratio; later resizes reuse it. For example, 653.66 px over a
					// 320 dp min width gives 2.0427, and a next min width of 400 dp gives 817.1
					// px.
					if (widget.resizeEventsOnSamsung < minResizesOnSamsungToSet) {
						widget.widgetScalingWidth = widget.backgroundWidthPx / minWidthDp;
						widget.widgetScalingHeight = widget.backgroundHeightPx / minHeightDp;
					}

					widget.backgroundWidthPx = minWidthDp * widget.widgetScalingWidth;

					if (iconGridIs4x5_or_5x5) {
						// In the grid case both the width and the height are shrunk to 0.796 of
						// their values.
						widget.backgroundWidthPx *= 0.796f;
						widget.backgroundHeightPx = widget.initialBackgroundHeightPx * 0.796f;
					} else widget.backgroundHeightPx = widget.initialBackgroundHeightPx;
				}
				widget.resizeEventsOnSamsung++;
			}
			else /* non-TouchWiz widget */ {
				// The width comes from the min width in portrait or the max width in landscape,
				// less 16 dp in all. For example, a 360 dp min width gives dpToPx(344). The height
				// is unchanged.
				int collapsedScreenWidthDp = (isInPortraitMode ? minWidthDp : maxWidthDp) - 8;
				widget.backgroundWidthPx = QSApplication.dpToPx(collapsedScreenWidthDp - 8);
			}
		}
    }

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		QSApplication.logMessage("WidgetStripBroadcastReceiver.onDeleted()");
		// Any deletion resets the TouchWiz flag until the next qualifying resize.
		isSamsungTouchWizHomeScreen = false;
		// This drops the stored state for the first id in the array only, and it expects the array
		// to hold at least one id.
		stateByWidgetId.delete(appWidgetIds[0]);
	}

	// onDisabled is called right after the widget is deleted and it is the last widget
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		QSApplication.logMessage("WidgetStripBroadcastReceiver.onDisabled()");
	}
}
