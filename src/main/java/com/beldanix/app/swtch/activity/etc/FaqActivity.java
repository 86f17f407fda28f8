/*
 * Shows the FAQ as a web page loaded relative to a fixed origin, and sends links under the support
 * prefix to an external app.
 */
package com.beldanix.app.swtch.activity.etc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.beldanix.app.swtch.activity.main.WebViewBaseActivity;

public class FaqActivity extends WebViewBaseActivity {
    private final static String TAG = FaqActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        origin = "https://app.babyapp.example/";
        initialURL = "html/faq";
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, String url) {

        boolean shouldOverride = true;
        // A support link is opened through ACTION_VIEW and the method returns true; any other URL
        // returns false and is left to the base handling.
        if (url.startsWith("https://support.babyapp.example/app/")) {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            shouldOverride = false;
        }

        return shouldOverride;
    }
}
