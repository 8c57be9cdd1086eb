package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's side of advertising: it hands banner slots and interstitials to the ad network.
 */
final class AdController {

    private AdController() {
    }

    static void initialize() {
        AdNetwork.initialize();
    }

    /**
     * Gives the screen's banner slot to the ad network.
     */
    static void attach(Activity activity, LinearLayout bannerSlot) {
        if (bannerSlot != null) {
            AdNetwork.loadBanner(activity, bannerSlot);
        }
    }

    /**
     * Asks for a new banner when a screen comes back.
     */
    static void refresh() {
        AdNetwork.refreshBanners();
    }
}
