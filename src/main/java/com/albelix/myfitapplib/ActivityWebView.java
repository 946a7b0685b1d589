/*
 * Opens the WebModule's URL in a CustomWebView with a progress wheel, an optional back, forward
 * and reload bar, and an error message with a retry. Pages this class opens go through gotoPage,
 * which records the URL the retry reloads and sends the headers map along. MyWebViewClient reports
 * back to the activity: it closes the screen on the close address, hides the wheel when a page
 * finishes, shows the error message when a main-frame load fails and hands 401 responses to
 * webviewUnauthorized.
 */
package com.albelix.myfitapplib;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albelix.module.WebModule;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.ServerLogRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page of a web module; subclasses change the page (gotoPage) and the headers sent.
 */
public class ActivityWebView extends BaseActivity {

    /**
     * Matched as a prefix, so the close address followed by a path or query still closes the
     * screen.
     */
    public static final String CLOSE_VIEW_URL = "mfa://closeview";

    protected String url;
    /**
     * Empty here, so the base screen loads its URL without extra headers; the map is sent with
     * each gotoPage.
     */
    protected Map<String, String> headers = new HashMap<>();
    protected boolean isSSO = false;
    protected FlashMessage flashMessage;
    protected CustomWebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        myWebView = (CustomWebView) findViewById(R.id.webview);
        // The client is set before the first load so that its callbacks cover that load too.
        myWebView.setWebViewClient(new MyWebViewClient());
        if (getModule().isWebViewAllowBottomBar()) {
            showBottomBar();
        }
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getModule().getName());
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        url = getModule().getWebViewUrl();
        gotoPage(url);
    }

    @Override
    public WebModule getModule() {
        return (WebModule) super.getModule();
    }

    protected void gotoPage(String url) {
        // Stored so that the retry button in onReceivedError reloads the page last asked for.
        this.url = url;
        showProgressWheel();
        myWebView.loadUrl(url, headers);
    }

    /** The bar under the page: back, forward and reload act on the web view. */
    private void showBottomBar() {
        findViewById(R.id.web_bottom_bar).setVisibility(View.VISIBLE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other view with this listener, which is the reload button, reloads the page.
                if (v.getId() == R.id.web_back) {
                    myWebView.goBack();
                } else if (v.getId() == R.id.web_forward) {
                    myWebView.goForward();
                } else {
                    myWebView.reload();
                }
            }
        };
        findViewById(R.id.web_back).setOnClickListener(listener);
        findViewById(R.id.web_forward).setOnClickListener(listener);
        findViewById(R.id.web_reload).setOnClickListener(listener);
    }

    /** Called when the page answers 401; the SSO screen renews its token here. */
    public void webviewUnauthorized() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class MyWebViewClient extends WebViewClient {

        /** The app's own close address (a page's redirect when it is done) closes the screen. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the close address; false lets it load
            // any other URL itself.
            if (url != null && url.startsWith(CLOSE_VIEW_URL)) {
                finish();
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressWheel(true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors from images, scripts and other subresources are ignored; only a failed page
            // shows the message.
            if (request.isForMainFrame()) {
                hideProgressWheel(true);
                flashMessage.setTitleText(getString(R.string.default_error_title_not_reachable));
                flashMessage.setSubTitleText(String.valueOf(error.getDescription()));
                flashMessage.setReTryButtonText(getString(R.string.re_try));
                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage message) {
                        flashMessage.hide(true);
                        // url here is the activity's field, the last URL passed to gotoPage, since
                        // neither this listener nor the client has one of its own.
                        gotoPage(url);
                    }
                });
                flashMessage.present();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Other HTTP errors, and 401s from subresources, leave the page as it loaded.
            if (request.isForMainFrame() && response.getStatusCode() == 401) {
                webviewUnauthorized();
            }
        }
    }
}
