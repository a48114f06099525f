/*
 * STAND-IN: the ad service is not rebuilt here. ContentAds only fills the screen's ad area with a
 * plain placeholder so that the app's code runs; no ad network is contacted.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ContentAds {

    private ContentAds() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout == null)
            return;
        adLayout.removeAllViews();
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        adLayout.addView(placeholder);
    }

    static void reset() {
    }
}
