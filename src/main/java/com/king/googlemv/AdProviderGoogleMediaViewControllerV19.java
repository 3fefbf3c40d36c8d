/*
 * Keeps a full-screen overlay box on top of the activity's content and places a Google Publisher
 * banner view inside it, over a region given in another coordinate space. The constructor finds or
 * creates a root FrameLayout and adds a hidden RelativeLayout box to it. registerView puts the ad
 * view in that box. updateDimensions scales the stored region into window pixels, resizes the box
 * and shows it. Hiding the box and removing the ad view are driven by the provider's reload and
 * show-completed calls.
 */
package com.king.googlemv;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

class AdProviderGoogleMediaViewControllerV19 {
    private final Activity mActivity;
    private final AdProviderGoogleMediaViewV19 mProviderImpl;
    private PublisherAdView mPublisherAdView;
    private final RelativeLayout mTargetBox;
    private final FrameLayout mFrameLayout;
    /**
     * Region from the last updateDimensions call, in the same units as mScreenSizeX and
     * mScreenSizeY; every resync reuses it.
     */
    private AABB mImageAABB = new AABB();
    /**
     * Set only by updateDimensions, just before any region is scaled with them.
     */
    private float mScreenSizeX;
    private float mScreenSizeY;

    public AdProviderGoogleMediaViewControllerV19(AdProviderGoogleMediaViewV19 provider,
                                                  final Activity activity) {
        mProviderImpl = provider;
        try {
            mActivity = activity;
            final View root = mActivity.getWindow().getDecorView().getRootView();

            // A decor root that is not a FrameLayout gets wrapped, so mFrameLayout is always a
            // FrameLayout that can hold the box.
            mFrameLayout = addRootLayout(root);

            mTargetBox = new RelativeLayout(mActivity);

            mFrameLayout.addView(mTargetBox, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The box starts hidden and becomes visible only after an ad view is registered and
            // dimensions arrive.
            hideViews();
        } catch (Exception e) {
            // inform the demand side platform implementation.
            mProviderImpl.onError(5006, "views cannot be created");
            // The error is reported first and the exception still propagates, so the caller never
            // receives a half-built controller.
            throw e;
        }
    }

    private FrameLayout addRootLayout(View root){
        if (root instanceof FrameLayout) {
            return (FrameLayout)root;
        } else {
            FrameLayout rootLayout = new FrameLayout(mActivity);
            mActivity.setContentView(rootLayout);
            // The old root goes in at index 0, which keeps it below the overlay box added
            // afterwards.
            rootLayout.addView(root, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return rootLayout;
        }
    }

    private void cleanup() {
        if (mPublisherAdView != null) {
            mTargetBox.removeView(mPublisherAdView);
            mPublisherAdView = null;
        }
    }

    /**
     * Divides each coordinate by the reference size and multiplies by the usable window size. maxX
     * and maxY are far edges, so width and height come from their difference with minX and minY.
     * Example: reference width 1000, window 1080 px, minX 100 and maxX 500 give x 108 and width
     * 432.
     */
    private Coords getScreenCoords(AABB rect) {
        Rect usefulDimsRect = new Rect();
        mFrameLayout.getWindowVisibleDisplayFrame(usefulDimsRect);
        float windowWidth = usefulDimsRect.width();
        float windowHeight = usefulDimsRect.height();

        // If the visible frame is larger than the layout in either direction, both sizes fall back
        // to the layout's own size.
        if (windowWidth > mFrameLayout.getWidth() || windowHeight > mFrameLayout.getHeight()) {
            windowWidth = mFrameLayout.getWidth();
            windowHeight = mFrameLayout.getHeight();
        }

        float x = rect.minX / mScreenSizeX * windowWidth;
        float y = rect.minY / mScreenSizeY * windowHeight;
        float w = (rect.maxX - rect.minX) / mScreenSizeX * windowWidth;
        float h = (rect.maxY - rect.minY) / mScreenSizeY * windowHeight;

        return new Coords(x, y, w, h);
    }

    private void syncDimensions() {
        // Without a registered ad view there is nothing to place, so the box is left untouched.
        if (mPublisherAdView != null) {
            updateTargetBox(mImageAABB, mTargetBox);

            if (mTargetBox.getVisibility() != View.VISIBLE) {
                showViews();
            }
        }
    }

    private void updateTargetBox(AABB rect, View targetBox) {
        if (targetBox == null) {
            return;
        }

        Coords coords = getScreenCoords(rect);

        FrameLayout.LayoutParams targetBoxDimensions = (FrameLayout.LayoutParams) targetBox.getLayoutParams();

        int adWidth = mPublisherAdView.getWidth();
        int adHeight = mPublisherAdView.getHeight();

        // The box is never smaller than the ad. A wider ad shifts the margin left by half the
        // difference to stay centred: with an ad 300 wide and a region 200 wide at x 50, the width
        // becomes 300 and the margin 0.
        targetBoxDimensions.width = Math.max(adWidth, coords.width);
        targetBoxDimensions.height = Math.max(adHeight, coords.height);
        targetBoxDimensions.topMargin = coords.y;
        targetBoxDimensions.leftMargin = coords.x;
        targetBoxDimensions.leftMargin -= (int) ((adWidth - coords.width) * 0.5);

        targetBox.requestLayout();
    }

    public Activity getContext() {
        return mActivity;
    }

    public void hideViews() {
        mTargetBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes only the ad view; the box keeps its current visibility.
     */
    public void refreshLayout() {
        cleanup();
    }

    /**
     * Null is ignored. The ad view is pinned to the top of the box and sized by its own content.
     */
    public void registerView(PublisherAdView adView) {
        if (adView == null) return;

        mPublisherAdView = adView;
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);

        mTargetBox.addView(mPublisherAdView, params);
    }

    public void showCompleted() {
        hideViews();
        cleanup();
    }

    public void showViews() {
        // Raises the box above siblings added to the root after it.
        mTargetBox.bringToFront();
        mTargetBox.setVisibility(View.VISIBLE);
    }

    /**
     * screenSize needs at least two entries and sourceCoords at least four. The four values go to
     * setAABB in array order. The provider calls this on the main thread.
     */
    public void updateDimensions(int[] screenSize, float[] sourceCoords) {
        // screenSize is the reference size that sourceCoords are relative to.
        mScreenSizeX = screenSize[0];
        mScreenSizeY = screenSize[1];
        mImageAABB.setAABB(sourceCoords[0], sourceCoords[1], sourceCoords[2], sourceCoords[3]);
        syncDimensions();
    }
}
