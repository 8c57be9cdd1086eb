package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's side of advertising: it hands banner slots and interstitials to the ad network.
 */
final class AdController {

    /**
     * The interstitial that shows when the dashboard opens a screen.
     */
    private static InterstitialHelper interstitial;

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

    static void attachInterstitial(Activity activity) {
        if (interstitial == null) {
            interstitial = new InterstitialHelper(AdState.ON_DISMISS);
        }
        interstitial.onActivityAttached(activity);
    }

    static void releaseInterstitial(Activity activity) {
        InterstitialHelperBase.unregisterStateReceiver(activity.getApplicationContext());
    }

    /**
     * Shows an interstitial, if one is due and loaded, and runs the action when its ad state says;
     * when none is due the action runs at once.
     */
    static boolean showInterstitial(Activity activity, Runnable action) {
        attachInterstitial(activity);
        if (interstitial.canShow(activity)) {
            return interstitial.show(activity, action);
        }
        action.run();
        return false;
    }
}
