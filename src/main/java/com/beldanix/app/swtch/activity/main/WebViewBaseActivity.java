/*
 * Hosts a WebView that loads origin + initialURL with an Accept-Language header on every resume,
 * showing a progress dialog while a page loads. A page start shows the dialog and queues a 30 s
 * timeout. A page finish closes the dialog and disarms the timeout. A timeout or load error closes
 * the dialog and asks the application for a network retry dialog, whose button reloads through
 * onResume. Subclasses change behavior through setView, overrideUrlLoading, pageStarted,
 * pageFinished, jsAlert and requireCookieClear.
 */
package com.beldanix.app.swtch.activity.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.common.PigeonApp;
import com.beldanix.app.swtch.utils.ProgressDialogUtil2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewBaseActivity extends GAActivity {

    /**
     * Read by initWebView for both file-URL access settings; init sets it to false.
     */
    protected boolean isAllowAccessFromFileURLs;
    /**
     * Joined as origin + initialURL to form the URL loaded on each resume.
     */
    protected String origin, initialURL;
    protected WebView webView;
    /**
     * Set true before each load and false when a load error arrives.
     */
    protected boolean mIsPageSucceeded;
    /**
     * Blocks a second retry dialog while one is already shown.
     */
    protected boolean mIsShowingNetworkRetryDialog;
    /**
     * The progress dialog currently open, or null after cancelAccessDialog closes it.
     */
    protected Dialog mAccessDialog;
    private static final int LOADING_TIMEOUT_SEC = 30;
    /**
     * Set when the progress dialog opens and cleared when it is cancelled. The posted timeout
     * therefore does nothing if the page finished first, even though the callback stays queued
     * until the next load replaces it.
     */
    private boolean cancelLoading = false;
    /**
     * Runs on the UI thread through webView.postDelayed, treating a load still pending at the
     * timeout as a network failure.
     */
    private Runnable cancelRunner = new Runnable() {
        @Override
        public void run() {
            if (cancelLoading) {
                cancelLoading = false;
                cancelLoading();
            }
        }
    };

    /**
     * Closes the progress dialog first, then shows at most one retry dialog; the flag takes
     * retryOnNetworkError's result and is cleared when the dialog's button is pressed, which
     * reloads the page through onResume.
     */
    public void cancelLoading() {
        Log.d("AccessDialog", "cancelLoading");
        cancelAccessDialog();
        if(mIsShowingNetworkRetryDialog) {
            return;
        }
        mIsShowingNetworkRetryDialog = ((PigeonApp) this.getApplication()).retryOnNetworkError(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsShowingNetworkRetryDialog = false;
                onResume();
            }
        }, WebViewBaseActivity.this);
    }

    protected void init() {
        isAllowAccessFromFileURLs = false;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void initWebView() {
       webView = findViewById(R.id.webview_area);

        // キャッシュを完全にクリアするため
        webView.clearCache(true);

        // Both file-URL access settings follow the flag set in init.
        webView.getSettings().setAllowFileAccessFromFileURLs(isAllowAccessFromFileURLs);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(isAllowAccessFromFileURLs);
        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);                                // 　ピンチ動作による画面拡大を不許可
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setTextZoom(100);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with a blank one and marks the load failed;
                // cancelLoading then closes the progress dialog and offers a retry.
                super.onReceivedError(view, errorCode, description, failingUrl);
                mIsPageSucceeded = false;
                webView.loadUrl("about:blank");
                cancelLoading();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only that one host is answered, with an empty user name and password; other
                // hosts get the default handling.
                if (host.equals("debug-site.example")) {
                    handler.proceed("", "");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Delegates to the subclass hook; the base version returns false, so the WebView
                // loads every URL itself.
                return overrideUrlLoading(view, url);
            }
        });
        // Cookies are cleared only when a subclass asks for it; API 21 and later use
        // removeAllCookies and flush, while older versions go through CookieSyncManager.
        if (requireCookieClear()) {
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                //noinspection deprecation
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this.getApplicationContext());
                cookieSyncMngr.startSync();

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();

                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } else {
            setCookie();
        }
        webView.setWebChromeClient(new WebChromeClient(

        ) {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return jsAlert(view, url, message, result);
            }
        });

    }

    /**
     * Shows the alert text as an error toast and confirms at once, so the page's script continues;
     * returning true keeps the WebView from showing its own dialog.
     */
    protected boolean jsAlert(WebView view, String url, String message, JsResult result) {
        ProgressDialogUtil2.makeErrToast(WebViewBaseActivity.this, message).show();
        result.confirm();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: init sets the file-access flag read by initWebView, and setView supplies
        // the layout that holds the WebView.
        init();

        setView();

        cancelAccessDialog();


        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelAccessDialog();
        // Drops a pending timeout so it cannot run for a destroyed activity.
        webView.removeCallbacks(cancelRunner);
    }

    @Override
    protected void onResume() {
        super.onResume();

        onResumeDefault();
    }

    /**
     * Reloads from origin + initialURL on every resume, including the retry-button path, with the
     * device language as Accept-Language.
     */
    protected void onResumeDefault() {
        setCookie();
        mIsPageSucceeded = true;

        String language = Locale.getDefault().getLanguage();
        Map<String, String> extHeaders = new HashMap<>();
        extHeaders.put("Accept-Language", language);

        String url = this.origin + initialURL;

        Log.d("GAActivity", "loading page:" + url);

        webView.loadUrl(url, extHeaders);
    }

    protected boolean overrideUrlLoading(WebView wv, String url) {
        return false;
    }

    /**
     * Closing the dialog also clears cancelLoading, so the queued timeout does nothing.
     */
    protected void pageFinished(WebView wv, String url) {
        cancelAccessDialog();
    }

    protected void pageStarted(WebView wv, String url, Bitmap favicon) {

        // No dialog is shown for an activity that is already finishing.
        if(!isFinishing()) {
            showAccessDialog(this,
                    getString(R.string.webview_connecting_dialog_title),
                    getString(R.string.webview_connecting_dialog_message));
        }

    }

    protected void setView() {
        setContentView(R.layout.activity_webview_base);
    }

    protected boolean requireCookieClear() {return false;}

    private void setCookie() {
    }

    /**
     * Clears the timeout flag even when no dialog is showing, so a queued cancelRunner does
     * nothing.
     */
    public void cancelAccessDialog () {
        cancelLoading = false;
        if (mAccessDialog != null && mAccessDialog.isShowing()) {
            mAccessDialog.cancel();
            mAccessDialog = null;
        }
    }

    public void showAccessDialog(Context context, String title, String message) {
        // Only one progress dialog at a time; a second page start while it is open keeps it and
        // leaves the running timeout in place.
        if (mAccessDialog != null && mAccessDialog.isShowing()) {
            return;
        }

        mAccessDialog = ProgressDialogUtil2.makeProgressDialog(context, title, message, false);
        // Back closes the dialog and finishes the activity; returning true consumes every key, so
        // other keys do nothing while the dialog shows.
        mAccessDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelAccessDialog();
                    finish();
                }
                return true;
            }
        });

        mAccessDialog.show();

        cancelLoading = true;
        // 30 * 1000 = 30000 ms before cancelRunner shows the retry dialog. A timeout still queued
        // from an earlier load is dropped first, so each load gets its own 30 s.
        webView.removeCallbacks(cancelRunner);
        webView.postDelayed(cancelRunner, LOADING_TIMEOUT_SEC * 1000);
    }
}
