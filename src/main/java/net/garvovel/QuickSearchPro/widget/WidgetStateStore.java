/*
 * Keeps a map from each widget ID to its engine ID in memory and stores it in a private app file.
 * loadState reads the file once and falls back to an empty map, and setWidgetValue has no effect
 * until it has run. scheduleSave groups changes into one delayed write of the whole map.
 * getWidgetIndex turns a widget's stored engine ID into a position in
 * SearchEngineManager.engineOrder, and getWidgetTitle builds the hint text, ordering its words by
 * the current language. logWidgets records the map to Crashlytics after each load and save.
 */
package net.garvovel.QuickSearchPro.widget;

import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

public final class WidgetStateStore
{
    /**
     * Null until loadState runs, and loadState uses that null to know whether it has already run.
     */
    static HashMap<Integer, Integer> widgetStates = null;
    /**
     * True while a delayed save is posted but has not yet run.
     */
    static boolean saveScheduled = false;
    
    public static void loadState(Context appContext) {
        if (widgetStates != null) {
            return;
        }
    	
    	FileInputStream serializedFile = null;
    	ObjectInputStream in = null;
    	try {
    		serializedFile = appContext.openFileInput("widget_state_serialized.binary");
    		in = new ObjectInputStream(serializedFile);
    		// Unchecked cast: if the file holds some other type, the ClassCastException is handled
    		// like any other read error.
    		widgetStates = (HashMap<Integer, Integer>) in.readObject();
    	} catch (Exception e) {
			// A missing file is normal before the first save, so it is not logged. Any other error
			// deletes the file so the next load starts empty instead of failing again.
			if (!(e instanceof FileNotFoundException)) {
				Crashlytics.logException(e);
				appContext.deleteFile("widget_state_serialized.binary");	// silently delete
			}
    	} finally {
    		logWidgets();
			// After any failure the map still becomes non-null, so later calls do not reload and
			// setWidgetValue works.
			if (widgetStates == null) {
				widgetStates = new HashMap<Integer, Integer>();
			}
    		try {
                if (in != null) {
                    in.close();
                }
                if (serializedFile != null) {
                    serializedFile.close();
                }
    		} catch (IOException e) {}
    	}
    }
    
    public static void scheduleSave(final Context appContext) {
        if (saveScheduled) {
            return;
        }
        saveScheduled = true;
        // Calls made while a save is pending are covered by that save.
        new Handler().postDelayed(new Runnable(){
            public void run() {
            	FileOutputStream fos = null;
            	ObjectOutputStream out = null;
                try {
                    // Cleared before writing, so a change made after this point schedules a new
                    // save.
                    saveScheduled = false;
                    // MODE_PRIVATE replaces the earlier file contents with the whole current map.
                    fos = appContext.openFileOutput("widget_state_serialized.binary", Context.MODE_PRIVATE);
                    out = new ObjectOutputStream(fos);
                    out.writeObject(widgetStates);
                } catch (Exception e) {
                	Crashlytics.logException(e);
                } finally {
                	logWidgets();
                	try {
	                	if(out != null) {
	                		out.close();
                        }
	                	if(fos != null) {
	                		fos.close();
                        }
                	} catch (IOException e) {}
                }
            }
        }, 3000);
    }
    
    public static void setWidgetValue(int widgetID, int value) {
        // Values set before loadState are dropped.
        if(widgetStates != null) {
        	widgetStates.put(widgetID, value);
        }
    }
    
    public static int getWidgetIndex(int widgetID) {
    	Integer engineID = null;
    	if (widgetStates != null) {
    		engineID = widgetStates.get(widgetID);
    	}
        // A widget with no stored entry uses engine 0.
        if (engineID == null) {
            engineID = 0;     // Default engine
        }
        int index = -1;
        int fallbackIndex = 0;
        int i = 0;
        // The scan stops at the first match. With no match it covers the whole list, so
        // fallbackIndex ends as the position of engine 0 if present, else 0. Example: engineOrder
        // [3, 0, 5] and stored engine 9 returns 1.
        while (index == -1 && i < SearchEngineManager.engineOrder.size()) {
            int tmpEngineID = SearchEngineManager.engineOrder.get(i);
            if (tmpEngineID == engineID) {
                index = i;
            }
            if (tmpEngineID == 0) {        // Save the index of the default engine as fallback
                fallbackIndex = i;
            }
            i++;
        }
        if (index == -1) {
            // Pick something
            index = fallbackIndex;
        }
        return index;
    }
    
    public static String getWidgetTitle(Context appContext, int engineID) {
        String widgetTitle;
        // Engine 7 uses a fixed hint instead of label plus search word.
        if (engineID == 7) {        // Weather search has its own hint
            widgetTitle = appContext.getString(R.string.hint_for_weather_search);
        } else {
        	String language = SearchEngineManager.language;
            widgetTitle = SearchEngineManager.getLabel(engineID);
            String searchWord = appContext.getString(R.string.search);
            String hint;
            if (language.equals("ko")) {
                hint = widgetTitle + " " + searchWord;
            } else if (language.equals("ja") || language.equals("de") || language.equals("zh")) {
                int index = widgetTitle.indexOf(' ');
                if (engineID == 15 || engineID == 16) {
                    hint = widgetTitle + " " + searchWord;
                } else {
                    if (index == -1) {
                        hint = widgetTitle + " " + searchWord;
                    } else {
                        // Puts the search word after the first space: title "A B" with index 1
                        // gives "A " + word + " B".
                        hint = widgetTitle.substring(0, index + 1) + searchWord + widgetTitle.substring(index);
                    }
                }
                // For engine 9 in German, the insertion point is the first space at or after
                // position 9, and this replaces the hint built above.
                if (engineID == 9 && language.equals("de")) {
                    index = widgetTitle.indexOf(' ', 9);
                    if (index == -1) {
                        hint = widgetTitle + " " + searchWord;
                    } else {
                        hint = widgetTitle.substring(0, index + 1) + searchWord + widgetTitle.substring(index);
                    }
                }
            } else {
                hint = searchWord + " " + widgetTitle;
            }
            // Applied to every hint except the engine 7 one.
            widgetTitle = hint.replace("Estados Unidos", "EE.UU.");
        }
        return widgetTitle;
    }
    
	/**
	 * Logs the number of active widgets on the user's Home Screen and the
	 * engine IDs stored for them to Crashlytics.
	 */
	static void logWidgets() {
    	if (widgetStates == null) {
    		Crashlytics.setString("Widgets on Home Screen", "[UNKNOWN]");
    		return;
    	}
    	
		StringBuilder sb = new StringBuilder();
		Iterator widgetsIter = widgetStates.entrySet().iterator();
		while (widgetsIter.hasNext()) {
			Map.Entry entry = (Map.Entry) widgetsIter.next();
			// Only the engine IDs are listed, each followed by ", ", so the string ends with a
			// trailing separator.
			sb.append(entry.getValue() + ", ");
		}
		Crashlytics.setString("Widgets on Home Screen", widgetStates.size() + " widgets, with IDs: " + sb.toString());
	}
}
