package com.king.web;

/**
 * Receives the result of a web view opened for the engine, keyed by the identifier it was opened with.
 */
public abstract class WebViewListener {
    protected abstract void InvokeCallbackMethod(String identifier, int result, boolean cancelled);
}
