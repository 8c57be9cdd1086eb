/*
 * Base for interstitial ad helpers, where show() stores a follow-up action and runs it at a point
 * chosen by the subclass's getAdState(): right away, after the load request, on completion or on
 * dismissal. Each of those points also resets AdTimer. Static fields are shared by all helpers,
 * including a single broadcast receiver that, once awaitingPause is set, records the playing item
 * from the next Paused state change.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    private static AudioServiceReceiver stateReceiver;
    static Context appContext;
    static boolean loaded;
    static boolean awaitingPause;
    static AudioItem currentItem;
    boolean showAllowed = true;
    private Runnable pendingAction;

    /**
     * Only one receiver exists per process, so repeated calls do nothing until
     * unregisterStateReceiver clears the field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            AudioCacheService.registerLocalReceiver(context, stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later register call creates a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    /**
     * The action is cleared after it runs, so it runs at most once per show(); later complete() or
     * onAdDismissed() calls find nothing to run.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean canShow(Activity activity);

    /**
     * With AFTER_REQUEST the action runs as soon as loadAd returns true. With ON_DISMISS it waits
     * for onAdDismissed(). If loadAd returns false, the action runs at once in any state, so the
     * caller still moves on.
     */
    public final boolean show(Activity activity, Runnable nextAction) {
        pendingAction = nextAction;
        if (getAdState() == AdState.IMMEDIATE) {
            runPendingAction();
            AdTimer.reset();
        }

        boolean result = loadAd(activity);
        if (!result || getAdState() == AdState.AFTER_REQUEST) {
            runPendingAction();
            AdTimer.reset();
        }
        return result;
    }

    protected abstract boolean isReady();

    protected abstract boolean loadAd(Activity activity);

    protected final void complete() {
        if (getAdState() == AdState.ON_COMPLETE || getAdState() == AdState.ON_DISMISS) runPendingAction();
        AdTimer.reset();
    }

    protected void onActivityAttached(Activity activity) {

    }

    protected final void onAdDismissed() {
        if (getAdState() == AdState.ON_DISMISS) runPendingAction();
        AdTimer.reset();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED".equals(intent.getAction())) return;

            String stateKey = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.STATE");
            if (AudioService.PlaybackState.valueOf(stateKey) == AudioService.PlaybackState.Paused) {
                // Only the first Paused broadcast after the flag is set stores the item, because
                // the flag is then cleared.
                if (awaitingPause) {
                    currentItem = intent.getParcelableExtra("com.melrevik.nasthmaninatyadaf.extra.CURRENT_ITEM");

                    awaitingPause = false;
                }
            }
        }
    }

}
