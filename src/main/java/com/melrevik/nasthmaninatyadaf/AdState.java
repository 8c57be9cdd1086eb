package com.melrevik.nasthmaninatyadaf;

/**
 * When an interstitial lets the action behind it run: at once, once the ad is requested, once
 * the ad completes, or once it is dismissed.
 */
final class AdState {
    static final int IMMEDIATE = 0;
    static final int AFTER_REQUEST = 1;
    static final int ON_COMPLETE = 2;
    static final int ON_DISMISS = 3;

    private AdState() {
    }
}
