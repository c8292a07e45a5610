/*
 * Holds display and banner sizes in static fields. getScreenHeightandWidth fills screenWidth and
 * screenHeight from the activity's display, and getBannerHeightAndWidth hands banner measuring to
 * a BannerPositionListener attached to the view's pre-draw pass.
 */
package com.zallavel.lib_commons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zallavel.view.commons.BannerPositionListener;

public class HeightAndWidthUtil {

    /**
     * Stays null until getScreenHeightandWidth runs, so unboxing it earlier throws.
     */
    public static Integer screenWidth;
    public static Integer screenHeight;

    public static Integer bannerWidth = 0;
    public static Integer bannerHeight = 0;

    public static boolean bannerReady = false;

    public static void getBannerHeightAndWidth(View view, boolean fromTop, Integer offset) {
        ViewTreeObserver viewObserver = view.getViewTreeObserver();
        viewObserver.addOnPreDrawListener(
                new BannerPositionListener(view, fromTop, offset));

    }

    /**
     * Turns off lint's API-level check for the getRealMetrics call below.
     */
    @SuppressLint("NewApi")
    public static void getScreenHeightandWidth(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display size, including the area taken by
        // system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        Log.d("screen", "--------------screenWidth=" + screenWidth
                + "------------------");
        Log.d("screen", "--------------screenHeight="
                + screenHeight + "-------------------");
    }
}
