/*
 * Decides on which app launches to download, parse and show an update notice from a remote text
 * file, and shows it in a dialog fragment. onAppLaunched keeps a launch counter in shared
 * preferences. At 8 or more it resets the counter to 0 and downloads the file, storing the raw
 * response under versionCheckString. On every launch whose count is a multiple of 3, it parses the
 * stored response into a title and a message. showUpdateDialog must then be called on the same
 * instance, with an AppCompatActivity as context. It shows UpdateDialog when that launch parsed a
 * message and the device meets any minimum API level. The stored response is shared state: "[]" or
 * a missing value means there is nothing to show.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

public final class UpdateChecker {

    /** Where the version files are fetched from; a run may point it at a local server */
    public static String updateBaseUrl = "http://updates.example/app/";

    /**
     * currentVersion is fixed in the constructor and feeds both the requested file name and the
     * comparison with latest_version.
     */
    private String currentVersion, updateTitle, updateMessage;
    private String serverResponse = null;
    private boolean messageParsed = false;
    /**
     * launchCount is advanced and saved. checkedLaunchCount keeps this launch's value (0 after a
     * download) so showUpdateDialog knows whether a parse was attempted.
     */
    private int launchCount;
    private int checkedLaunchCount;
    private Context context;

    public UpdateChecker(Context context) {
        this.context = context;
        currentVersion = "5.0";
    }

    public final void onAppLaunched() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh install starts at 0, so the first download happens on the ninth launch. After
        // that, each download launch counts as 0, giving a cycle of eight launches with parsing on
        // counts 0, 3 and 6.
        launchCount = prefs.getInt("appLaunchCounter", 0);
        checkedLaunchCount = launchCount;
        if (launchCount >= 8) {
            // The fetch launch counts as launch 0, so the message parsed below is shown on it.
            launchCount = checkedLaunchCount = 0;
            fetchVersionInfo();
        }

        if (launchCount % 3 == 0) {
            // The value is read from preferences rather than from the field, so a response
            // downloaded on this launch and one saved on an earlier launch are handled alike.
            // apply has already updated the in-memory preferences, so a just-saved response is
            // seen here.
            serverResponse = prefs.getString("versionCheckString", null);
            if (serverResponse != null && !serverResponse.equals("[]")) {
                parseServerResponse();
            }
        }
        // The pre-increment saves the next launch's count; a download launch counted as 0 is saved
        // as 1.
        prefs.edit().putInt("appLaunchCounter", ++launchCount).apply();
    }

    private void fetchVersionInfo() {
        try {
            // Requests a file named after the current version, for example version5.0.txt under
            // updateBaseUrl.
            URL url = new URL(updateBaseUrl + "version" + currentVersion + ".txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reading the body gives up after 10000 ms.
            conn.setReadTimeout(10000);

            int status = conn.getResponseCode();
            boolean redirect = false;
            // 301, 302 and 303 are followed by hand, once, through the Location header. Any other
            // non-200 status throws and is caught below, so the stored response stays unchanged.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER) {
                    redirect = true;
                } else {
                    throw new IOException(status + " Server Error retrieving data from " + url);
                }
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");
                // open the new connection again
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                status = conn.getResponseCode();
            }

            // Any status below 208 also reads the body. After a redirect, a failing second status
            // stores "[]", whereas a failure on the first request keeps the old response.
            if (status == HttpURLConnection.HTTP_OK || status < 208) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                StringBuilder serverResponseBuilder = new StringBuilder();
                // readLine strips line breaks, so each line is ended with "\n" again.
                while ((line = reader.readLine()) != null) {
                    serverResponseBuilder.append(line).append("\n");
                }
                reader.close();
                conn.disconnect();
                serverResponse = serverResponseBuilder.toString();
                // A body that starts with an HTML script page is treated as an empty notice.
                if (serverResponse.startsWith("<html><body><script type")) {
                    serverResponse = "[]";
                }
                // Short bodies containing "[]" are trimmed, so "[]\n" from the loop becomes
                // exactly "[]", which onAppLaunched compares with equals.
                if (serverResponse.length() < 6 && serverResponse.contains("[]")) {
                    serverResponse = serverResponse.trim();
                }
            } else {
                serverResponse = "[]";
            }

            // Reached, and the response saved, only when no IOException occurred.
            saveServerResponse(context, serverResponse);
        } catch (IOException ignored) {

        }
    }

    /**
     * Package-private and static so UpdateDialog can mark the notice as handled without an
     * UpdateChecker instance. Saving null removes the key, so later reads return their default of
     * null.
     */
    static void saveServerResponse(Context context, String serverResponse) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("versionCheckString", serverResponse).apply();
    }

    // Server message format:
    // [latest_version=...][min_api_level=...][f]<lang><title>...</title><message>...</message></lang>
    private void parseServerResponse() {
        // The version label is optional; without it, the message is parsed whatever version is
        // installed. 16 is the length of "[latest_version=", so "[latest_version=5.1]" yields
        // "5.1".
        int versionLabelStartIDX = serverResponse.indexOf("[latest_version=");
        if (versionLabelStartIDX != -1) {
            versionLabelStartIDX += 16;
            int versionLabelEndIDX = serverResponse.indexOf(']', versionLabelStartIDX);
            if (versionLabelEndIDX == -1) {
                messageParsed = false;
                return;
            }
            String latestVersion = serverResponse.substring(versionLabelStartIDX, versionLabelEndIDX);
            // If the user has already updated the app
            if (currentVersion.equals(latestVersion) || compareVersions(currentVersion, latestVersion) > 0) {
                // The installed version is current or newer, so the stored notice is cleared and
                // messageParsed stays false.
                serverResponse = null;
                saveServerResponse(context, serverResponse);
                return;
            }
        }

        // The +4 skips a four-character tag such as <de>. When the tag is missing, indexOf returns
        // -1 and startIDX becomes 3, which is the not-found test below. The fallback to <en> uses
        // the same test.
        String lang = SearchEngineManager.language;
        // Starting index of language code between <>
        int startIDX = serverResponse.indexOf("<" + lang + ">") + 4;
        // Ending index of language code between </>
        int endIDX = serverResponse.indexOf("</" + lang + ">", startIDX);
        if (startIDX == 3 || endIDX == -1) {
            // If data for the language not found
            startIDX = serverResponse.indexOf("<en>") + 4;
            endIDX = serverResponse.indexOf("</en>", startIDX);
            // If neither language block is found, messageParsed keeps its value, which is false on
            // a fresh instance.
            if (startIDX == 3 || endIDX == -1) {
                // If data for the language nor for "en" not found
                return;
            }
        }
        try {
            String message = serverResponse.substring(startIDX, endIDX);
            // 7 and 9 are the lengths of <title> and <message>. A missing closing tag makes
            // indexOf return -1 and substring throw; the exception is caught and messageParsed is
            // left false.
            int contentStart = message.indexOf("<title>") + 7;
            updateTitle = message.substring(contentStart, message.indexOf("</title>", contentStart));
            contentStart = message.indexOf("<message>") + 9;
            updateMessage = message.substring(contentStart, message.indexOf("</message>", contentStart));

            messageParsed = true;
        } catch (IndexOutOfBoundsException e) {
            messageParsed = false;
        }
    }

    /**
     * Compares dotted versions number by number, so "10.0" is newer than "5.0". A part that is not
     * a number compares the whole versions as text.
     */
    private static int compareVersions(String current, String latest) {
        // split takes a regex, so the dot is escaped. For "5.0" against "5.0.1", the first two
        // parts match, then the length difference 2 - 3 = -1 marks the current version as older.
        String[] currentParts = current.split("\\."), latestParts = latest.split("\\.");
        for (int i = 0; i < currentParts.length && i < latestParts.length; i++) {
            try {
                int difference = Integer.parseInt(currentParts[i].trim()) - Integer.parseInt(latestParts[i].trim());
                if (difference != 0) {
                    return difference;
                }
            } catch (NumberFormatException e) {
                // Falls back to comparing the whole strings. For "5.0" against "5.0b", parsing
                // "0b" fails and the result is negative, because the shorter string is a prefix of
                // the longer one.
                return current.compareTo(latest);
            }
        }
        return currentParts.length - latestParts.length;
    }

    final void showUpdateDialog() {
        // Acts only on a launch where onAppLaunched attempted a parse and it succeeded.
        // checkedLaunchCount is used because launchCount has already been incremented.
        if ((checkedLaunchCount % 3 == 0) && messageParsed) {
            // 15 is the length of "[min_api_level=". A missing bracket or a non-numeric value
            // suppresses the dialog, and so does a device below that level.
            int minApiLevelIDX = serverResponse.indexOf("[min_api_level=");
            if (minApiLevelIDX != -1) {
                minApiLevelIDX += 15;
                int minApiLevelEndIDX = serverResponse.indexOf(']', minApiLevelIDX);
                if (minApiLevelEndIDX == -1) {
                    return;
                }
                int minApiLevel;
                try {
                    minApiLevel = Integer.parseInt(serverResponse.substring(minApiLevelIDX, minApiLevelEndIDX).trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // If device's SDK is lower than minimum api level specified by the server
                if (Build.VERSION.SDK_INT < minApiLevel) {
                    return;
                }
            }

            // The context must be an AppCompatActivity, because the fragment manager comes from
            // it.
            FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
            UpdateDialog updateDialog = UpdateChecker.UpdateDialog.newInstance(updateTitle, updateMessage, serverResponse);
            // The dialogVC tag stops a second copy from being shown while one is still present.
            if (((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("dialogVC") == null) {
                // Show the dialog only if it is not already shown
                updateDialog.show(fragmentManager, "dialogVC");
                AnalyticsEvents.logEvent("App_Update_Dialog", "Displayed, Message_Bytes: "
                        + (serverResponse == null ? 0 : serverResponse.getBytes().length));
            }
        }
    }

    /**
     * This is the Dialog, handled by {@link android.support.v4.app.FragmentManager}
     */
    public static final class UpdateDialog extends DialogFragment {

        /**
         * Copied from the arguments in onCreate. serverResponse is used for the forced flag and
         * for logging the message size.
         */
        private String title;
        private String message;
        private String serverResponse;

        /**
         * Create a new instance of UpdateDialog
         *
         * @param titleForDialog          Title for this dialog
         * @param messageForDialog        dialog's main message
         * @param serverResponseForDialog server response received from server
         */
        static UpdateDialog newInstance(String titleForDialog, String messageForDialog, String serverResponseForDialog) {
            UpdateDialog updateDialog = new UpdateDialog();

            // Supply parameters as an argument.
            Bundle args = new Bundle();
            args.putString("titleForDialog", titleForDialog);
            args.putString("messageForDialog", messageForDialog);
            args.putString("serverResponseString", serverResponseForDialog);
            updateDialog.setArguments(args);

            return updateDialog;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            title = getArguments().getString("titleForDialog");
            message = getArguments().getString("messageForDialog");
            serverResponse = getArguments().getString("serverResponseString");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialogStyle);
            builder.setTitle(title);
            builder.setIcon(R.mipmap.garvovel_quick_search_icon);
            View view;
            view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scrollview, null);
            TextView textView = view.findViewById(R.id.scrolling_textview);
            textView.setText(message);
            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        AnalyticsEvents.logEvent("App_Update_Dialog", "OK Clicked, Message_Bytes: "
                                + (serverResponse == null ? 0 : serverResponse.getBytes().length));
                        Uri uri = Uri.parse("market://details?id=net.garvovel.QuickSearchPro");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // If no app handles the market URI, startActivity throws and the catch
                        // skips the save below. The notice can then appear again on a later
                        // parsing launch.
                        getActivity().startActivity(marketIntent);
                        //After playstore app is opened, modify serverResponse, so that in case user returns to search screen without updating app, this dialog won't be shown again.
                        serverResponse = "[]";
                        UpdateChecker.saveServerResponse(getActivity(), serverResponse);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });

            // If the message received from server contains "[f]", this dialog becomes "forced" dialog and will be closed only on clicking ok button.
            if (serverResponse.contains("[f]")) {
                // The DialogFragment's own flag decides whether Back or a touch outside cancels it.
                setCancelable(false);
            } else {
                // Without [f], a Cancel button is added and the dialog stays cancelable, so Back
                // or a touch outside also closes it through onCancel.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsEvents.logEvent("App_Update_Dialog", "Cancelled, Message_Bytes: "
                                + (serverResponse == null ? 0 : serverResponse.getBytes().length));
                    }
                });
            }

            return builder.create();
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Logs a cancellation by Back or a touch outside; the Cancel button logs its own
            // event.
            AnalyticsEvents.logEvent("App_Update_Dialog", "Cancelled, Message_Bytes: "
                    + (serverResponse == null ? 0 : serverResponse.getBytes().length));
        }

    }
}
