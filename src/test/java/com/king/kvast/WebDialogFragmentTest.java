/*
 * Drives the web dialog fragment inside a bare Robolectric activity, with a Player whose id 9
 * shows up in the expected EngineOutput lines. Each test opens the dialog through open or
 * openPlayer, which run the main looper so the fragment has a view. The tests then call the
 * WebView's client callbacks directly in place of a real page load. They check the loading and
 * title views, the share button and how the two close types treat a player dialog underneath. Two
 * tests rebuild the activity, once in the same process and once from a saved Bundle alone, to
 * check that the dialog's state and close action survive.
 */
package com.king.kvast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.king.EngineOutput;
import com.king.EngineTestRunner;
import com.king.core.GameLib;
import com.king.kvast.fragments.PlayerDialogFragment;
import com.king.kvast.fragments.WebDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(EngineTestRunner.class)
public class WebDialogFragmentTest {
    /**
     * The host example.com is what the tests expect in the lower title line, so changing the URL
     * changes those assertions.
     */
    private static final String URL = "https://example.com/offer?id=1";
    private ActivityController<Activity> mController;
    private Player mPlayer;

    @Before
    public void launch() {
        EngineOutput.start();
        // setup() takes the activity through create, start and resume, so fragments can be added
        // at once.
        mController = Robolectric.buildActivity(Activity.class).setup();
        GameLib.setGameActivity(mController.get());
        // The id 9 is the first number in the expected lines such as Player.onSetForeground(9,
        // false) and Player.internalStop(9, 4).
        mPlayer = new Player(9L, mController.get());
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions and posted
        // callbacks, before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebDialogFragment open(ViewCloseType closeType) {
        final WebDialogFragment fragment = WebDialogFragment.newInstance(mPlayer, closeType, URL, 300, 400);
        // The idle in the next step lets the add transaction run; without it getView could still
        // be null when a test looks up views.
        fragment.addDialogFragment(mController.get());
        idle();
        return fragment;
    }

    private PlayerDialogFragment openPlayer() {
        final PlayerDialogFragment player = PlayerDialogFragment.newInstance(mPlayer, mController.get(), new FrameLayout(mController.get()));
        player.addDialogFragment(mController.get());
        idle();
        return player;
    }

    private static WebView webView(WebDialogFragment fragment) {
        return fragment.getView().findViewById(R.id.wb_webview);
    }

    private static ShadowWebView page(WebDialogFragment fragment) {
        // The shadow records the last loaded URL and the clients the fragment installed, which
        // lets the tests fire page events by hand.
        return shadowOf(webView(fragment));
    }

    private static int visibility(WebDialogFragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    @Test
    public void showsThePageAndFollowsItsCallbacks() {
        final WebDialogFragment fragment = open(ViewCloseType.CLOSE_CURRENT);
        final WebView webView = webView(fragment);
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(URL, page(fragment).getLastLoadedUrl());
        // While a page is starting, the test expects the loading text shown, the title row hidden
        // and the right (share) button disabled.
        page(fragment).getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, visibility(fragment, R.id.tw_loading));
        assertEquals(View.INVISIBLE, visibility(fragment, R.id.ll_title));
        assertFalse(fragment.getView().findViewById(R.id.img_right_button).isEnabled());
        page(fragment).getWebChromeClient().onProgressChanged(webView, 40);
        // The title is split at the dash: "Offer – Example" must leave "Offer" on top, while the
        // bottom line comes from the URL host, example.com.
        page(fragment).getWebChromeClient().onReceivedTitle(webView, "Offer \u2013 Example");
        page(fragment).getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.INVISIBLE, visibility(fragment, R.id.tw_loading));
        assertEquals(View.VISIBLE, visibility(fragment, R.id.ll_title));
        assertTrue(fragment.getView().findViewById(R.id.img_right_button).isEnabled());
        assertEquals("Offer", ((TextView) fragment.getView().findViewById(R.id.tw_title_top)).getText().toString());
        assertEquals("example.com", ((TextView) fragment.getView().findViewById(R.id.tw_title_bot)).getText().toString());
    }

    @Test
    public void anErrorIsNotReplacedByTheFinishedPage() {
        final WebDialogFragment fragment = open(ViewCloseType.CLOSE_CURRENT);
        final WebView webView = webView(fragment);
        page(fragment).getWebViewClient().onPageStarted(webView, URL, null);
        // Simulates a failed load between start and finish; the finish that follows must not bring
        // back the title, the progress bar or the share button.
        page(fragment).getWebViewClient().onReceivedError(webView, -2, "offline", URL);
        page(fragment).getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.INVISIBLE, visibility(fragment, R.id.ll_title));
        assertEquals(View.INVISIBLE, visibility(fragment, R.id.pg_loading));
        assertFalse(fragment.getView().findViewById(R.id.img_right_button).isEnabled());
    }

    @Test
    public void shareStartsAChooserWithTheUrl() {
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        final ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "org.example.share";
        sharer.activityInfo.name = "org.example.share.Share";
        // Gives the package manager an activity for a plain-text send, so the share click has a
        // target and a chooser gets started.
        shadowOf(mController.get().getPackageManager()).addResolveInfoForIntent(send, sharer);
        final WebDialogFragment fragment = open(ViewCloseType.CLOSE_CURRENT);
        fragment.getView().findViewById(R.id.img_right_button).performClick();
        final Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose EXTRA_TEXT must be the page URL.
        final Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(URL, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closeCurrentReturnsToThePlayerInTheForeground() {
        final PlayerDialogFragment player = openPlayer();
        final WebDialogFragment fragment = open(ViewCloseType.CLOSE_CURRENT);
        // Opening the web dialog over the player dialog is expected to move player 9 out of the
        // foreground.
        assertTrue(EngineOutput.has("Player.onSetForeground(9, false)"));
        // With CLOSE_CURRENT only the web dialog goes; the player dialog stays added and is
        // reported back in the foreground.
        fragment.getView().findViewById(R.id.img_left_button).performClick();
        idle();
        assertFalse(fragment.isAdded());
        assertTrue(player.isAdded());
        assertTrue(EngineOutput.has("Player.onSetForeground(9, true)"));
    }

    @Test
    public void closeAllStopsThePlayerAndPopsEveryDialog() {
        openPlayer();
        final WebDialogFragment fragment = open(ViewCloseType.CLOSE_ALL);
        fragment.getView().findViewById(R.id.img_left_button).performClick();
        idle();
        // With CLOSE_ALL the player is stopped and every dialog is popped: the back stack is empty
        // and no fragment is left under the player tag.
        assertTrue(EngineOutput.has("Player.internalStop(9, 4)"));
        assertEquals(0, mController.get().getFragmentManager().getBackStackEntryCount());
        assertNull(mController.get().getFragmentManager().findFragmentByTag(PlayerDialogFragment.mTag));
    }

    @Test
    public void stateSurvivesRecreation() {
        final WebDialogFragment fragment = open(ViewCloseType.CLOSE_CURRENT);
        final WebView webView = webView(fragment);
        page(fragment).getWebViewClient().onPageStarted(webView, URL, null);
        page(fragment).getWebChromeClient().onReceivedTitle(webView, "Offer - Example");
        page(fragment).getWebViewClient().onPageFinished(webView, URL);
        // recreate destroys and rebuilds the activity; the fragment manager restores the dialog
        // under the tag "kvast_web_view".
        mController.recreate();
        idle();
        final WebDialogFragment restored = (WebDialogFragment) mController.get().getFragmentManager().findFragmentByTag("kvast_web_view");
        // The title row and texts come back from the saved state, without any page callback on the
        // new view.
        assertEquals(View.VISIBLE, visibility(restored, R.id.ll_title));
        assertEquals("Offer", ((TextView) restored.getView().findViewById(R.id.tw_title_top)).getText().toString());
        assertEquals("example.com", ((TextView) restored.getView().findViewById(R.id.tw_title_bot)).getText().toString());
        // The restored fragment has a new WebView, so its callbacks must be taken from the
        // restored fragment and not from the old one.
        page(restored).getWebViewClient().onPageStarted(webView(restored), URL, null);
        assertEquals(View.VISIBLE, visibility(restored, R.id.tw_loading));
    }

    @Test
    public void aDialogRecreatedAfterTheProcessDiedStillCloses() {
        open(ViewCloseType.CLOSE_ALL);
        final Bundle saved = new Bundle();
        // Only the Bundle crosses to the next activity, so this stands for a restore after the
        // process died, with no in-memory objects kept.
        mController.pause().stop().saveInstanceState(saved);
        final Activity next = Robolectric.buildActivity(Activity.class).setup(saved).get();
        idle();
        final WebDialogFragment restored = (WebDialogFragment) next.getFragmentManager().findFragmentByTag("kvast_web_view");
        // Even without the objects it was built with, the restored CLOSE_ALL dialog must still
        // close on the left button.
        restored.getView().findViewById(R.id.img_left_button).performClick();
        idle();
        assertFalse(restored.isAdded());
    }
}
