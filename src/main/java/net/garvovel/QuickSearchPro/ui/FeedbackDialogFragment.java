/*
 * Shows a dialog that collects anonymous free-text feedback and sends it to Crashlytics, both as a
 * log line and as a non-fatal exception, prefixed with the device locale. onCreateDialog builds
 * the title and inflates the text field, and onStart and onDismiss then use that field, so they
 * rely on onCreateDialog having run first. On dismissal the optional callback is told, and the
 * callback is cleared when the fragment detaches.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;

public final class FeedbackDialogFragment extends DialogFragment {
    private EditText feedbackField;
    DismissCallback dismissCallback;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback is optional: it stays null unless the host sets it, and onDetach clears it
        // again.
        if (dismissCallback != null)
            dismissCallback.onDismissed();
        // Hide the cursor again
        feedbackField.setCursorVisible(false);
    }

    public static FeedbackDialogFragment newInstance() {
        FeedbackDialogFragment fragment = new FeedbackDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached host from being called back by a later
        // dismissal.
        dismissCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialogStyle);
        TextView titleView = new TextView(getActivity());
        titleView.setText(R.string.send_anonymous_feedback_to_developer);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Below API 23 the Material title text appearance is not applied, so only the colour is
        // set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            titleView.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
        } else {
            titleView.setTextColor(Color.WHITE);
        }
        titleView.setTextSize(18);
        // Padding is given in dp and converted to pixels, so the title spacing looks the same
        // across screen densities.
        int topPadding = QSApplication.dpToPx(15);
        int sidePadding = QSApplication.dpToPx(30);
        titleView.setPadding(sidePadding, topPadding, sidePadding, 0);
        builder.setCustomTitle(titleView);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_feedback, null);
        feedbackField = view.findViewById(R.id.scrolling_edittext);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Obtain trimmed feedback message. A message longer than 22 characters with at
                // most one space in its first 22 characters, from a user whose language is not
                // Japanese, Chinese or Thai, is treated as suspicious and not sent.
                String feedback = feedbackField.getText().toString().trim();
                String deviceLocale = Locale.getDefault().getLanguage();
                // Only the language code is compared, so "zh" matches every Chinese locale
                // whatever its region.
                boolean asianUserInput = deviceLocale.equals("ja") || deviceLocale.equals("zh") || deviceLocale.equals("th");
                boolean suspiciousFeedback = false;

                if (feedback.length() > 22 && !asianUserInput) {
                    String first22Chars = feedback.substring(0, 22);
                    // Counts spaces as the drop in length once they are removed; "good app but it
                    // crashe" has 4 spaces and passes, while "goodappbutitcrasheswhen" has none
                    // and is flagged.
                    int numSpaces1st22Chars = (first22Chars.length() - first22Chars.replace(" ", "").length()) / 1;
                    if (numSpaces1st22Chars <= 1)
                        suspiciousFeedback = true;
                }

                // A message of exactly 10 characters is not sent, because the check below needs
                // more than this length.
                int minimumMessageLength = 10;

                // If the feedback has more than minimumMessageLength chars and is not suspicious, send it
                if (feedback.length() > minimumMessageLength && !suspiciousFeedback) {
                    // Prepend the user's device locale to the comments
                    feedback = "[" + Locale.getDefault() + "] " + feedback;
                    // The text is also sent as a Throwable so that it shows up as its own
                    // non-fatal report.
                    Crashlytics.log("User feedback: " + feedback);
                    Crashlytics.logException(new Throwable("User feedback: " + feedback));
                }

                // thank the user
                if (feedback.length() > 0)
                    Toast.makeText(getActivity(), R.string.comments_sent_thank_you,
                            Toast.LENGTH_SHORT).show();
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is forced open only on tablets or in portrait, and then the cursor is moved
        // to the end of any text already typed.
        if (QSApplication.isTablet ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            feedbackField.setSelection(feedbackField.getText().length());
        }
    }

    interface DismissCallback {
        void onDismissed();
    }
}
