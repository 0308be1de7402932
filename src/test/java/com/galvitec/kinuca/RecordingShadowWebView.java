/*
 * App casts the WebView's shadow to this class and reads loaded, which lives as long as that
 * shadow, so a new WebView starts a new list.
 */
package com.galvitec.kinuca;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView, which keeps only the last URL, here keeps every URL loaded, so a test
 * reads each call sent to the page; and a scale of 1, where Robolectric's WebView answers 0.
 */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loaded.add(url);
        // Calling super keeps Robolectric's own last-URL record, which App.lastLoaded reads.
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }
}
