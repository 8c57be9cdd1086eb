package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * STAND-IN for the ad network's SDK, which is not rebuilt here. It loads no ads: a banner slot
 * it is given stays empty, and it answers every request with "no ad". It only remembers the last
 * slot it was given, so that a check can see the slot was handed over.
 */
final class AdNetwork {

    static ViewGroup lastBannerSlot;

    private AdNetwork() {
    }

    static void initialize() {
    }

    static void loadBanner(Activity activity, ViewGroup slot) {
        lastBannerSlot = slot;
    }

    static void refreshBanners() {
    }
}
