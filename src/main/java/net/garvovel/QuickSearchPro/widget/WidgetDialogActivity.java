/*
 * Lets the user pick the search engine that one home-screen widget shows. The activity reads the
 * widget id from its launching intent and shows EngineSelectDialogFragment. That fragment lists
 * the engines with the widget's current one highlighted and sizes its window in onStart. A choice,
 * made either through the list adapter's selection callback or the OK button, goes through
 * EngineSelectListener. The listener rebuilds the widget's RemoteViews, pushes them to the widget,
 * and records the engine in WidgetStateStore. Cancel and dismiss share the activity's
 * finishScheduled flag, so the delayed finish with its fade animation is posted once; onPause
 * schedules a save of the widget state.
 */
package net.garvovel.QuickSearchPro.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.RemoteViews;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.prefs.BitmapUtils;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.ItemChangeListener;
import net.garvovel.QuickSearchPro.ui.ListSearchEngineAdapter;
import net.garvovel.QuickSearchPro.ui.LocaleContextWrapper;

public class WidgetDialogActivity extends AppCompatActivity {
	/**
	 * This flag is set by whichever of the fragment's onDismiss or onCancel runs first. Both can
	 * fire for one close, and the flag keeps the activity from posting finish() twice.
	 */
	private boolean finishScheduled;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceStateBundle) {
		super.onCreate(savedInstanceStateBundle);
		QSApplication.logMessage("WidgetDialogActivity.onCreate(). savedInstanceState = " + (savedInstanceStateBundle == null ? "null" : "active"));

		// The value is -1 when the launching intent has no widget id extra. It is passed to the
		// fragment unchanged.
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

		// The dialog is shown only on first creation. After recreation the FragmentManager
		// restores the existing fragment, so showing it again would stack a second dialog.
		if (savedInstanceStateBundle == null) {
			FragmentManager fm = getSupportFragmentManager();
			EngineSelectDialogFragment widgetEngineSelectDialogFragment = EngineSelectDialogFragment.newInstance(appWidgetId);
			widgetEngineSelectDialogFragment.show(fm, "dialogSE");
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The context is wrapped with the custom locale only on API 24 and above, and only when a
		// custom locale is set; otherwise the plain base context is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && QSApplication.customLocale != null) {
			super.attachBaseContext(LocaleContextWrapper.wrap(base));
		} else  {
			super.attachBaseContext(base);
		}
	}

    @Override
	public void onPause() {
		super.onPause();

        QSApplication.logMessage("WidgetDialogActivity.onPause()");
        // The choice recorded by setWidgetValue is persisted from here, because onPause also runs
        // when the activity finishes after the dialog closes.
        WidgetStateStore.scheduleSave(this);
	}

	public static final class EngineSelectDialogFragment extends DialogFragment {
		private AlertDialog dialog;
		private ListSearchEngineAdapter engineAdapter;
		private EngineSelectListener engineSelectListener;
		private int appWidgetId;

		public EngineSelectDialogFragment() {
			// The listener is created in the constructor so it exists before onCreateDialog hands
			// it to the adapter and to the OK button.
			engineSelectListener = new EngineSelectListener();
		}

		static EngineSelectDialogFragment newInstance(int widgetId) {
			EngineSelectDialogFragment f = new EngineSelectDialogFragment();

			// Supply the widget id as an argument.
			Bundle args = new Bundle();
			// The widget id travels in the arguments Bundle because arguments survive recreation
			// of the fragment, which plain fields do not; onCreate reads it back under the same
			// key.
			args.putInt("appWidgetIdWhichLaunchedMe", widgetId);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceStateBundle) {
			super.onCreate(savedInstanceStateBundle);
			Bundle args = getArguments();
			appWidgetId = args.getInt("appWidgetIdWhichLaunchedMe");
		}

		@Override
		public void onSaveInstanceState(Bundle bundle) {
			super.onSaveInstanceState(bundle);
			// The highlighted row is stored so that onCreateDialog, when it runs again after
			// recreation, restores it instead of the widget's saved engine.
			bundle.putInt("lastSavedListPosition", engineAdapter.selectedPosition);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceStateBundle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatDialogStyle);
			builder.setTitle(R.string.choose_a_search_engine);
	        builder.setIcon(R.mipmap.garvovel_quick_search_icon);

			// Create a new ListView:
		    ListView listEngines = new ListView(getActivity());

			int lastSavedListPosition;
			if (savedInstanceStateBundle == null) {
				// The very first time this dialog is rendered, we set the index to that of the currently active widget
				lastSavedListPosition = WidgetStateStore.getWidgetIndex(appWidgetId);
			} else {
				lastSavedListPosition = savedInstanceStateBundle.getInt("lastSavedListPosition");
			}
			// The restored or current position becomes the adapter's highlighted row. The adapter
			// gets engineSelectListener as its selectionCallback and also serves as the list's
			// click listener.
			engineAdapter = new ListSearchEngineAdapter(getActivity(), lastSavedListPosition, true, listEngines, R.layout.list_item_search_engine);

			engineAdapter.textSize = 18;
			engineAdapter.selectionCallback = engineSelectListener;
			listEngines.setAdapter(engineAdapter);

			listEngines.setOnItemClickListener(engineAdapter);

			// Provide it as the dialog's content:
			builder.setView(listEngines);

			// Scroll to the highlighted row
			listEngines.setSelectionFromTop(lastSavedListPosition, 3 * QSApplication.dpToPx(48));

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
					// OK commits the row the adapter currently highlights, passing force as false.
					engineSelectListener.onSelectionChanged(engineAdapter.selectedPosition, false);
				}
			});

			dialog = builder.create();
	        // A touch outside the dialog cancels it, which leads to onCancel and its delayed
	        // finish.
	        dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_GarvovelDialogAnimation;
			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();

			// Adjust the dialog's size depending on the screen and the number of engines
			int w = getResources().getDisplayMetrics().widthPixels; // returns pixels, not dips
			int h = getResources().getDisplayMetrics().heightPixels; // returns pixels, not dips

			float widthPercent = 0.75f;
			float heightPercent;
			// The large-screen branch needs a width of at least 550 px, plus either a tablet or a
			// landscape screen with density of at least 1.5. For example, a 1080x1920 portrait
			// phone has w > h false and isTablet false, so it takes the else branch.
			if (w >= 550 && (QSApplication.isTablet || (w > h && getResources().getDisplayMetrics().density >= 1.5f))) {
				// Large screens keep the default size unless the layout is at least large
				if (!getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
						|| !(getResources().getDisplayMetrics().density >= 1.0f)) {
					// Returning here leaves the window at its default size and also skips the
					// height cap below.
					return;
				}

				// In landscape the width is 50% of the screen and the height cap is 100%. In
				// portrait the width stays at the default 75% and the height cap is 75%.
				heightPercent = 1.0f;
				if (w > h) // Landscape dialogs are rendered at 50.0% width
					widthPercent = 0.500f;

				else // Portrait dialogs are rendered at 75.0% width and height
					heightPercent = 0.750f;

				dialog.getWindow().getAttributes().width = (int) (w * widthPercent);
			} else {
				// On smaller screens the width is 90% of the screen. The height cap is 90% only
				// when the screen height is exactly 320 or 240 px; otherwise it is 75%.
				heightPercent = (h == 320 || h == 240) ? 0.9f : widthPercent;
				dialog.getWindow().getAttributes().width = (int) (w * 0.9);
			}

			int searchEngineItemCount = SearchEngineManager.engineOrder.size();

			// The estimate is 48 dp per engine row plus two 55 dp blocks. For example, if
			// dpToPx(48) is 96 and dpToPx(55) is 110, 10 engines give 960 + 220 = 1180 px. With h
			// = 1280 and a 0.75 cap of 960, the height is set to 960.
			float listDisplayedHeightPx = ((QSApplication.dpToPx(48) * searchEngineItemCount) + (QSApplication.dpToPx(55) * 2));
			float dialogMaxHeightPx = h * heightPercent;

			// When the list fits, the height attribute is left untouched.
			if (listDisplayedHeightPx > dialogMaxHeightPx) {
				dialog.getWindow().getAttributes().height = (int) (dialogMaxHeightPx);
			}

			// Reapply the adjusted layout parameters
			dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
		}

		/**
		 * The adapter's selection callback and the OK button both land here with a position in the
		 * displayed order.
		 */
		final class EngineSelectListener implements ItemChangeListener {
			private EngineSelectListener() {
			}

			@Override
	    	public void onSelectionChanged(int selectedPosition, boolean force) {
				final Context context = getActivity();
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				RemoteViews widgetLayouts = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				// selectedPosition is a row in the displayed order; engineOrder maps it to the
				// engine id.
				int engineId = SearchEngineManager.engineOrder.get(selectedPosition);

				widgetLayouts.setTextViewText(R.id.widget_text_view, WidgetStateStore.getWidgetTitle(getActivity(), engineId));

				int silverLogoId = SearchEngineManager.getLogo(engineId);
				// Only the custom website logo can be replaced by a user-saved image. Every other
				// engine logo is referenced as an android.resource URI built from the package name
				// and the resource id.
				if (silverLogoId != R.drawable.custom_website_logo) {
					widgetLayouts.setImageViewUri(R.id.widget_silver_header, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + silverLogoId));
				} else {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					boolean isCustomWebsiteLogoUsed = sharedPrefs.getBoolean("customWebsiteLogoUsed", false);
					if (isCustomWebsiteLogoUsed) {
						// The user's image is read from WebsiteLogoImage.png in the app's files
						// directory and set as a bitmap.
						widgetLayouts.setImageViewBitmap(R.id.widget_silver_header, BitmapUtils.loadBitmap(BitmapUtils.getFilesDirPath(getActivity()) + "WebsiteLogoImage.png"));

					} else { // no custom logo saved: use the custom website logo resource
						widgetLayouts.setImageViewUri(R.id.widget_silver_header, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+ "://" + context.getPackageName() + "/" + silverLogoId));
					}
				}

				// This RemoteViews becomes the widget's whole layout in updateAppWidget, so the
				// click intents are bound onto it again before the push.
				WidgetUpdater.bindClickIntents(context, widgetLayouts, appWidgetId);

				appWidgetManager.updateAppWidget(appWidgetId, widgetLayouts);

				// The store's value is only persisted later, when the host activity's onPause
				// schedules a save.
				WidgetStateStore.setWidgetValue(appWidgetId, engineId);

				// Close the dialog after a delay
				new Handler().postDelayed(new Runnable() {
					// The dismiss runs 250 ms after the selection, on the Handler of the thread
					// that created it.
					public void run() {
						dialog.dismiss();
					}
				}, 250);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			super.onDismiss(dialogInterface);

			// When the fragment is no longer attached, no finish is scheduled from here.
			if (getActivity() != null) {
				final WidgetDialogActivity activity =  ((WidgetDialogActivity) getActivity());
				// Canceling the dialog also ends in onDismiss, so the shared flag lets only the
				// first of the two post the finish.
				if (!activity.finishScheduled) {
					activity.finishScheduled = true;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// finish() runs after the dialog_fade_out_animation_time delay. On API
							// 21 and above it then sets the exit animation; below that it turns
							// animations off.
							activity.finish();

							// Apply fade animation
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								activity.overridePendingTransition(0, R.anim.activity_widget_open_exit);
							} else {
								activity.overridePendingTransition(0, 0);
							}
						}
					}, activity.getResources().getInteger(R.integer.dialog_fade_out_animation_time));
				}
			}
		}
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			super.onCancel(dialogInterface);

			// Unlike onDismiss, this reads getActivity() without a null check.
			final WidgetDialogActivity activity =  ((WidgetDialogActivity) getActivity());
			if (!activity.finishScheduled) {
				activity.finishScheduled = true;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						activity.finish();

						// Apply fade animation
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							activity.overridePendingTransition(0, R.anim.activity_widget_open_exit);
						} else {
							activity.overridePendingTransition(0, 0);
						}
					}
				}, activity.getResources().getInteger(R.integer.dialog_fade_out_animation_time));
			}
		}
	}
}
