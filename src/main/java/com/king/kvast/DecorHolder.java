/*
 * Wraps a MediaItem as an on-screen decoration. For an ImageItem it adds an ImageView showing the
 * item's bitmap to the given container and reports taps as click beacon 0. Play is signalled on
 * construction for any item, and the other methods forward to the item.
 */
package com.king.kvast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Keep;

@Keep
public class DecorHolder {

    private View mView;
    private MediaItem mItem;

    public DecorHolder(ViewGroup contentView, MediaItem item) {
        mItem = item;

        if (mItem instanceof ImageItem) {
            ImageView view = new ImageView(contentView.getContext());
            // The bitmap is null if ImageItem decoding has not finished yet.
            view.setImageBitmap(((ImageItem)mItem).getBitmap());
            contentView.addView(view);
            mView = view;

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItem.click(0);
                }
            });
        }
        mItem.play();
    }

    public MediaItem getItem() {
        return mItem;
    }

    public void pause() {
        mItem.pause();
    }

    public void play() {
        mItem.play();
    }

    public void remove() {
        // Only image items have a view to remove.
        if (mView == null) {
            return;
        }
        ViewGroup contentView = (ViewGroup)mView.getParent();
        contentView.removeView(mView);
    }

    public void stop(int reason) {
        mItem.stop(reason);
    }
}
