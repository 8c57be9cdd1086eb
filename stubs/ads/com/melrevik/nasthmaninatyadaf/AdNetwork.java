package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * STAND-IN for the ad network's SDK, which is not rebuilt here. It loads no ads: a banner slot
 * it is given stays empty, and it answers every interstitial request with "no ad". It only
 * remembers the last slot it was given, so that a check can see the slot was handed over; a
 * test's own call to setInterstitialLoaded(true) makes it report a loaded interstitial, which
 * then "shows" until the test calls finishInterstitial or dismissInterstitial.
 */
final class AdNetwork {

    interface InterstitialListener {
        void onInterstitialCompleted();

        void onInterstitialDismissed();
    }

    static ViewGroup lastBannerSlot;
    private static boolean interstitialLoaded;
    private static InterstitialListener showing;

    private AdNetwork() {
    }

    static void initialize() {
    }

    static void loadBanner(Activity activity, ViewGroup slot) {
        lastBannerSlot = slot;
    }

    static void refreshBanners() {
    }

    static void setInterstitialLoaded(boolean loaded) {
        interstitialLoaded = loaded;
    }

    static boolean isInterstitialLoaded() {
        return interstitialLoaded;
    }

    static boolean showInterstitial(Activity activity, InterstitialListener listener) {
        showing = interstitialLoaded ? listener : null;
        return showing != null;
    }

    static void finishInterstitial() {
        showing.onInterstitialCompleted();
    }

    static void dismissInterstitial() {
        showing.onInterstitialDismissed();
        showing = null;
    }
}
