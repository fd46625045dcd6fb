/*
 * Loads the privacy policy page named by a string resource into a WebView. A progress bar is shown
 * while each page loads and hidden when it finishes. The back button steps through the WebView's
 * own history before leaving the activity. The up button closes the screen, and on API 24 and
 * later a custom locale is applied through a wrapped base context.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.ui.LocaleContextWrapper;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView webView;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // The title is set again only when a custom locale is active, so it comes from this
        // activity's locale-wrapped resources.
        if (QSApplication.customLocale != null) actionBar.setTitle(R.string.privacy_policy);

        setContentView(R.layout.privacy_policy_webview);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar_webview);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to a browser. The overrides toggle the progress bar at the start and end of each page
        // load.
        webView.setWebViewClient(new PrivacyWebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getString(R.string.privacy_policy_url));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // On API 24 and later, when a custom locale is set, the base context is wrapped so
        // resources resolve in that locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            QSApplication.customLocale != null) {
            super.attachBaseContext(LocaleContextWrapper.wrap(base));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first goes to earlier pages the user opened inside the WebView. It closes the
        // activity only when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An empty subclass, so it behaves exactly like WebViewClient.
     */
    class PrivacyWebViewClient extends WebViewClient {
    }
}
