/*
 * Gives InterstitialHelperBase its checks and its show step: an ad shows only when allowed, when
 * AdTimer says one is due and when the network has one loaded. Once shown, it asks AudioService to
 * pause and passes the network's completed and dismissed callbacks on to the base class.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows the ad network's interstitial before an action, pausing the music while it shows.
 */
class InterstitialHelper extends InterstitialHelperBase implements AdNetwork.InterstitialListener {

    private final int adState;

    InterstitialHelper(int adState) {
        this.adState = adState;
    }

    @Override
    protected int getAdState() {
        return adState;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return showAllowed && AdTimer.isDue();
    }

    @Override
    protected boolean isReady() {
        return AdNetwork.isInterstitialLoaded();
    }

    @Override
    protected boolean loadAd(Activity activity) {
        // loaded is true only when an ad was ready and the network reported showing it.
        loaded = isReady() && AdNetwork.showInterstitial(activity, this);
        if (loaded) {
            awaitingPause = true;
            // Uses the same action string AudioService builds in getPauseAction, and the service
            // pauses only while playing.
            activity.startService(new Intent("com.melrevik.nasthmaninatyadaf.audio.action.PAUSE", null, activity, AudioService.class));
        }
        return loaded;
    }

    @Override
    protected void onActivityAttached(Activity activity) {
        // The state receiver is registered on the application context rather than on the activity.
        appContext = activity.getApplicationContext();
        registerStateReceiver(appContext);
    }

    @Override
    public void onInterstitialCompleted() {
        complete();
    }

    @Override
    public void onInterstitialDismissed() {
        onAdDismissed();
    }
}
