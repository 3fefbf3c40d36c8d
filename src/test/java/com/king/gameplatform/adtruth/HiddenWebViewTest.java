/*
 * Checks that each hidden web view reports its page outcome through pollStatus once, after which
 * it reads 0 again. launch returns an id per URL. After the main looper runs, each view sits in
 * the activity's content, GONE and loading its URL, with the second launch last. The test fires
 * the page callbacks by hand. A page that finishes is expected to read 2, and one that got an
 * error before finishing is expected to read 3. Both views must then be gone from their parent.
 */
package com.king.gameplatform.adtruth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.king.EngineOutput;
import com.king.EngineTestRunner;
import com.king.main.EngineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(EngineTestRunner.class)
public class HiddenWebViewTest {
    /** Robolectric's WebView loads nothing, so the test gives each hidden view the callbacks a page would. */
    @Test
    public void pollStatusReportsEachPageOutcomeOnce() {
        EngineOutput.start();
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        final EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        final HiddenWebView hidden = new HiddenWebView();
        final int loaded = hidden.launch("https://example.com/loaded");
        final int failed = hidden.launch("https://example.com/failed");
        // Before the main looper has run anything, the status reads 0, the same value it reads
        // after an outcome has been taken.
        assertEquals(0, hidden.pollStatus(loaded));
        shadowOf(Looper.getMainLooper()).idle();

        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Views are taken from the end of the content view in launch order, so the second-to-last
        // child belongs to the first launch.
        final WebView loadedView = (WebView) content.getChildAt(content.getChildCount() - 2);
        final WebView failedView = (WebView) content.getChildAt(content.getChildCount() - 1);
        final ShadowWebView loadedPage = shadowOf(loadedView);
        final ShadowWebView failedPage = shadowOf(failedView);
        assertEquals("https://example.com/loaded", loadedPage.getLastLoadedUrl());
        assertEquals(View.GONE, loadedView.getVisibility());
        loadedPage.getWebViewClient().onPageFinished(loadedView, "https://example.com/loaded");
        failedPage.getWebViewClient().onReceivedError(failedView, -2, "offline", "https://example.com/failed");
        // The error comes before onPageFinished, and the finish that follows must not turn the
        // result into 2.
        failedPage.getWebViewClient().onPageFinished(failedView, "https://example.com/failed");

        assertNull(loadedView.getParent());
        assertNull(failedView.getParent());
        assertEquals(2, hidden.pollStatus(loaded));
        assertEquals(0, hidden.pollStatus(loaded));
        assertEquals(3, hidden.pollStatus(failed));
        assertEquals(0, hidden.pollStatus(failed));
    }
}
