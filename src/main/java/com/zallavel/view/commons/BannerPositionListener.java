/*
 * Places a banner once its size is known. On each pre-draw pass it copies the view's measured
 * height and width into shared HeightAndWidthUtil fields. The first time both are nonzero it marks
 * the banner ready and sets the view's Y coordinate. Later passes do nothing.
 */
package com.zallavel.view.commons;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zallavel.lib_commons.HeightAndWidthUtil;

public final class BannerPositionListener implements ViewTreeObserver.OnPreDrawListener {
    public final View view;
    public final boolean fromTop;
    public final Integer offset;

    public BannerPositionListener(View view, boolean fromTop, Integer offset) {
        this.view = view;
        this.fromTop = fromTop;
        this.offset = offset;
    }

    @Override
    public final boolean onPreDraw() {
        if (!HeightAndWidthUtil.bannerReady) {
            HeightAndWidthUtil.bannerHeight = this.view.getMeasuredHeight();
            HeightAndWidthUtil.bannerWidth = this.view.getMeasuredWidth();
            if (HeightAndWidthUtil.bannerWidth != 0 && HeightAndWidthUtil.bannerHeight != 0) {
                Log.d("screen", "--------------bannerHeight=" + HeightAndWidthUtil.bannerHeight + "-------------------");
                Log.d("screen", "--------------bannerWidth=" + HeightAndWidthUtil.bannerWidth + "-------------------");

                HeightAndWidthUtil.bannerReady = true;
                if (this.fromTop) {
                    if (this.offset != null) {
                        this.view.setY(this.offset);
                    }
                } else if (this.offset != null) {
                    // For bottom placement, for example screenHeight 1920, bannerHeight 150 and
                    // offset 40 give Y = 1730, leaving a gap of 40 under the banner.
                    this.view.setY(HeightAndWidthUtil.screenHeight - HeightAndWidthUtil.bannerHeight - this.offset);
                } else {
                    this.view.setY(HeightAndWidthUtil.screenHeight - HeightAndWidthUtil.bannerHeight);
                }
            }
        }
        // Returning true lets the frame draw. The listener is not removed, so it still runs on
        // later passes and skips its work once bannerReady is set.
        return true;
    }
}
