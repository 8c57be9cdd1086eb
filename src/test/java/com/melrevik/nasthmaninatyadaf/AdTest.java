/*
 * Drives a simulated ad network (AdNetwork) through its loaded, finished and dismissed events on a
 * fresh Dashboard, and checks when a caller's action runs, when a tapped screen opens, and what
 * playback state is recorded when an ad pauses music. The shared counter runs is raised by action
 * and reset by afterShow. Each test first clears the static ad state that earlier tests left
 * behind, and after each test no ad is marked loaded.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    private Activity dashboard;
    private int runs;
    /**
     * Counts its calls in runs, so a test can tell whether InterstitialHelper ran the action
     * during show or on a later ad event.
     */
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Before
    public void openTheDashboard() {
        // AdTimer and InterstitialHelperBase keep static state across tests, so it is reset before
        // a new Dashboard is built.
        AdTimer.lastReset = -1;
        InterstitialHelperBase.unregisterStateReceiver(org.robolectric.RuntimeEnvironment.getApplication());
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    @After
    public void noAdLoaded() {
        AdNetwork.setInterstitialLoaded(false);
    }

    @Test
    public void aDashboardTapOpensTheScreenWhenTheInterstitialIsDismissed() {
        // With an ad loaded, tapping row 1 starts nothing until the ad is dismissed, and only then
        // does Audio93571 open.
        AdNetwork.setInterstitialLoaded(true);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        AdNetwork.dismissInterstitial();
        assertEquals(Audio93571.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // The second tap opens its screen at once, with no ad in between.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Audio93570.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns how many times action ran inside show itself; show must return true, meaning an ad
     * was shown.
     */
    private int afterShow(int state) {
        runs = 0;
        assertTrue(new InterstitialHelper(state).show(dashboard, action));
        return runs;
    }

    @Test
    public void theAdStateSaysWhenTheActionRuns() {
        AdNetwork.setInterstitialLoaded(true);
        // IMMEDIATE runs the action during show, and the later finish and dismiss events do not
        // run it again.
        assertEquals(1, afterShow(AdState.IMMEDIATE));
        AdNetwork.finishInterstitial();
        AdNetwork.dismissInterstitial();
        assertEquals(1, runs);

        assertEquals(1, afterShow(AdState.AFTER_REQUEST));

        // ON_COMPLETE waits for the finish event, so a dismiss alone leaves runs at 0; ON_DISMISS
        // waits for the dismiss.
        assertEquals(0, afterShow(AdState.ON_COMPLETE));
        AdNetwork.dismissInterstitial();
        assertEquals(0, runs);
        assertEquals(0, afterShow(AdState.ON_COMPLETE));
        AdNetwork.finishInterstitial();
        assertEquals(1, runs);

        assertEquals(0, afterShow(AdState.ON_DISMISS));
        AdNetwork.dismissInterstitial();
        assertEquals(1, runs);

        // With no ad loaded, show returns false and runs the action itself.
        AdNetwork.setInterstitialLoaded(false);
        runs = 0;
        assertFalse(new InterstitialHelper(AdState.ON_DISMISS).show(dashboard, action));
        assertEquals(1, runs);
    }

    @Test
    public void theItemPlayingWhenTheAdPausesMusicIsRecorded() {
        Host host = new Host();
        Activity screen = Robolectric.buildActivity(Audio93570.class).setup().get();
        host.run();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout, so it is measured and laid out
        // before a row is clicked.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();

        AdNetwork.setInterstitialLoaded(true);
        // Cleared so that the later assertion proves showInterstitial recorded the playing item,
        // Daybreak from row 1.
        InterstitialHelperBase.currentItem = null;
        assertTrue(AdController.showInterstitial(dashboard, action));
        host.run();
        assertTrue(host.service(AudioService.class).isPaused());
        assertEquals("Daybreak", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingPause);
    }
}
