package com.king.web;

/**
 * Holds the listener that web view results are reported to.
 */
public class WebViewHelper {
    private static WebViewListener sWebViewListener;

    public static void setWebViewListener(WebViewListener listener) {
        sWebViewListener = listener;
    }

    /**
     * Called when a web view closes: result is its result code, cancelled whether the user dismissed it.
     */
    public static void onWebViewResult(String identifier, int result, boolean cancelled) {
        final WebViewListener listener = sWebViewListener;
        if (listener != null) {
            listener.InvokeCallbackMethod(identifier, result, cancelled);
        }
    }
}
