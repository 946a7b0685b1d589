package android.webkit;

/**
 * The app's web view client for its HTML pages (the event type detail): pages and their links
 * load in the web view itself; screens override shouldOverrideUrlLoading to take the app's own
 * links out of it. Kept in the package its users import.
 */
public class MFWebViewClient extends WebViewClient {

    public MFWebViewClient() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps every URL in this web view; a subclass that returns true for a
        // link takes it out.
        return false;
    }
}
