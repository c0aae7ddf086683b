// Stand-in for the ad network's loader: the ad SDK is not rebuilt here, so no ad is ever shown,
// the ad layouts stay empty and an action waiting for an interstitial runs at once.
package com.mivorio.dev476632.app478969;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /**
     * Runs the action at once, as if the interstitial had been closed.
     */
    public static void runWithInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
