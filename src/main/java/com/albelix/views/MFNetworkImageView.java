package com.albelix.views;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * An image view that loads its picture from a URL through the app's Volley image loader.
 */
public class MFNetworkImageView extends NetworkImageView {

    /**
     * Adds no behaviour; the three constructors let it be created from code and from layout XML
     * with or without a style.
     */
    public MFNetworkImageView(Context context) {
        super(context);
    }

    public MFNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MFNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
