package com.albelix.myfitapplib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the app's web screens, with JavaScript and DOM storage on.
 */
public class CustomWebView extends WebView {

    /**
     * Layout inflation calls this two-argument constructor, so every web view declared in a layout
     * gets JavaScript and DOM storage turned on.
     */
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
