/*
 * Loads a URL in an invisible WebView attached to the current activity's content view, and lets
 * the caller poll the outcome by an integer request id. launch takes a new id from the counter,
 * records a LoadStatus for it in the map, posts the WebView setup and load to the UI thread, and
 * returns the id at once. A HiddenWebViewClient made for that id marks the entry as success or
 * error as page callbacks arrive. pollStatus reports the state as an integer and drops the entry
 * once it is finished. The map is shared between launch and pollStatus and the client callbacks,
 * which WebView runs on the UI thread.
 */
package com.king.gameplatform.adtruth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class HiddenWebView {

    private static final String TAG = HiddenWebView.class.getCanonicalName();

    /**
     * Captured once at construction, so every later launch uses this activity's UI thread and
     * content view. launch calls methods on it, so it must be non-null.
     */
    private final Activity activity;

    /**
     * incrementAndGet makes the first id 1, so 0 is never handed out as a request id.
     */
    private AtomicInteger requestIdCounter = new AtomicInteger();
    /**
     * Entries are added by launch, updated by client callbacks and removed by pollStatus once
     * done. An entry that finishes but is never polled stays here.
     */
    private Map<Integer, LoadStatus> loadStatusMap = new ConcurrentHashMap<>();

    private static class LoadStatus {
        /**
         * stateInt is what pollStatus returns. A just-launched request reports 0, the same value
         * as an id with no entry, until a callback sets success (2) or error (3).
         */
        public enum State {
            UNKNOWN(0),
            BUSY(1),
            LOAD_SUCCESS(2),
            LOAD_ERROR(3);
            private int stateInt = 0;
            State(int stateInt) {
                this.stateInt = stateInt;
            }
        }

        private State state = State.UNKNOWN;

        private final int requestId;

        public LoadStatus(int requestId){
            this(requestId, State.UNKNOWN);
        }

        public LoadStatus(int requestId, State stateValue) {
            this.requestId = requestId;
            this.state = stateValue;
        }

        /**
         * state == LOAD_SUCCESS || state == LOAD_ERROR
         */
        public boolean isDone() {
            // pollStatus uses this to decide when to remove an entry.
            return state == State.LOAD_SUCCESS || state == State.LOAD_ERROR;
        }

        public void onLoadError() {
            state = State.LOAD_ERROR;
        }

        public void onLoadSuccess() {
            state = State.LOAD_SUCCESS;
        }
    }

    private class HiddenWebViewClient extends WebViewClient {

        /**
         * Latches the first error, so a later onPageFinished cannot turn an error into success and
         * repeated errors are logged only once.
         */
        private boolean mHiddenWebViewLaunchError = false;

        /**
         * Links this client's callbacks to the LoadStatus entry that launch created under the same
         * id.
         */
        private final int requestId;

        public HiddenWebViewClient(int requestId) {
            this.requestId = requestId;
        }

        private void handleWebViewError(String message) {
            Logging.logError(TAG, message);
            mHiddenWebViewLaunchError = true;
            onLoadError(this.requestId);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Order matters: an error followed by page finished leaves LOAD_ERROR, while a clean
            // finish sets LOAD_SUCCESS.
            if (!mHiddenWebViewLaunchError)
                onLoadSuccess(this.requestId);
            // The request is done either way, so the hidden view leaves the content view and is
            // released.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            view.destroy();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            if (!mHiddenWebViewLaunchError) {
                // String.format uses the default locale, which is why DefaultLocale lint is
                // suppressed above.
                String error = String.format("Error in hidden WebView. Error code: %d, description: %s, failingUrl: %s",
                    errorCode, description, failingUrl);
                handleWebViewError(error);
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            if (!mHiddenWebViewLaunchError) {
                // SSL failures are recorded as an ordinary load error for this request.
                String errorMsg = "SSL error in hidden WebView: " + error.toString();
                handleWebViewError(errorMsg);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Navigation requested by the page stays inside this same hidden view.
            view.loadUrl(url);
            return false;
        }
    }

    public HiddenWebView(){
        activity = ActivityHelper.getInstance().getActivity();
    }

    /**
     * Always false, so launch always takes the UI-thread branch and never the immediate-error
     * branch.
     */
    private final boolean isWebViewCorrupt() {
        return false;
    }

    private void onLoadError(int requestId) {
        Logging.logInfo(TAG, "onLoadError " + requestId);
        // Ids that are unknown or already removed are ignored, so a callback arriving after
        // pollStatus dropped a finished entry does nothing.
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null){
            loadStatus.onLoadError();
        }
    }

    private void onLoadSuccess(int requestId) {
        Logging.logInfo(TAG, "onLoadSuccess " + requestId);
        LoadStatus loadStatus = loadStatusMap.get(requestId);
        if (loadStatus != null){
            loadStatus.onLoadSuccess();
        }
    }

    public int launch(final String url) {
        Logging.logInfo(TAG, "launch " + url);

        // The entry is registered before any UI work is posted, so the client callbacks always
        // find it in the map.
        final LoadStatus loadStatus = new LoadStatus(requestIdCounter.incrementAndGet());
        loadStatusMap.put(loadStatus.requestId, loadStatus);

        if (!this.isWebViewCorrupt()) {
            // WebView must be created and used on the UI thread. The work runs later, so launch
            // returns before loading starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = new WebView(HiddenWebView.this.activity);
                        webView.getSettings().setJavaScriptEnabled(true);

                        // Keep the webview hidden.
                        webView.setVisibility(View.GONE);

                        webView.setWebViewClient(new HiddenWebViewClient(loadStatus.requestId));

                        ViewGroup contentView = HiddenWebView.this.activity.findViewById(android.R.id.content);
                        // If there is no content view, or construction throws, the request
                        // fails, so pollStatus returns 3 for it once.
                        if (contentView != null) {
                            // Add the WebView attached to the activity
                            contentView.addView(webView);
                            webView.loadUrl(url);
                            Logging.logInfo(TAG, "started loading URL for request " + loadStatus.requestId);
                        } else {
                            Logging.logInfo(TAG, "Failed to load hidden web view - no ViewGroup from Activity");
                            loadStatus.onLoadError();
                        }
                    } catch (Exception exception) {
                        Logging.logInfo(TAG, "Failed to instantiate WebView: " + exception.getMessage());
                        loadStatus.onLoadError();
                    }
                }
            });
        } else {
            Logging.logInfo(TAG, "Failed to load hidden web view - Corrupt webView detected");
            loadStatus.onLoadError();
        }
        return loadStatus.requestId;
    }

    /**
     * Example: launch returns 3 and the page finishes; the first pollStatus(3) returns 2 and
     * removes the entry, and every later pollStatus(3) returns 0.
     */
    public int pollStatus(int requestId) {
        LoadStatus status = loadStatusMap.get(requestId);
        if (status != null) {
            if (status.isDone())
                loadStatusMap.remove(requestId);
            return status.state.stateInt;
        }
        return LoadStatus.State.UNKNOWN.stateInt;
    }
}
