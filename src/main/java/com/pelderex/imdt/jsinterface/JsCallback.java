/*
 * Stands for a function the page passed to an injected method. It holds the WebView weakly
 * together with the function's queue index, and apply() runs the page's <name>.callback(index,
 * [args]) through loadUrl, with the arguments written as a JSON array.
 */
package com.pelderex.imdt.jsinterface;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 页面传入的js函数：apply 通过 loadUrl("javascript:...") 回调页面保存的该函数
 */
public class JsCallback {
    /**
     * Weak so that a stored callback does not keep the WebView alive.
     */
    private final WeakReference<WebView> mWebViewRef;
    private final String mInjectedName;
    private final int mIndex;

    public JsCallback(WebView webView, String injectedName, int index) {
        mWebViewRef = new WeakReference<>(webView);
        mInjectedName = injectedName;
        mIndex = index;
    }

    public void apply(Object... args) throws JsCallbackException {
        WebView webView = mWebViewRef.get();
        if (webView == null || (webView.getContext() instanceof Activity && ((Activity) webView.getContext()).isDestroyed())) {
            throw new JsCallbackException("the WebView is gone");
        }
        // E.g. index 3 with arguments ("ok", 2) loads javascript:<name>.callback(3,["ok",2]);
        webView.loadUrl("javascript:" + mInjectedName + ".callback(" + mIndex + "," + new JSONArray(Arrays.asList(args)) + ");");
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String message) {
            super(message);
        }
    }
}
