/*
 * Covers the launcher path and the sharing of playback between screens. The launcher test checks
 * the application class, that the launch intent names Dashboard, the four rows, and that tapping
 * row 2 starts Audio93572. The two-screen test opens Audio93570 and Audio93571 against the one
 * AudioService that Host creates. It then plays, pauses and switches items, checking that only the
 * screen whose item is playing shows the pause button and follows the service's track title. The
 * helper list lays out a RecyclerView at 480 by 800 so its view holders exist, and firstRow reads
 * row 0's title through it.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theLauncherListsTheFourScreensAndOpensTheOneTapped() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        // Confirms that the manifest's launcher entry is the Dashboard.
        assertEquals(Dashboard.class.getName(), launch.getComponent().getClassName());
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // Row 2's text is the Audio93572 screen title string.
        assertEquals(dashboard.getString(R.string.Audio93572_activity_title), list.getAdapter().getItem(2));
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(Audio93572.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String firstRow(Activity screen) {
        return ((TextView) list(screen).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void twoScreensShareOneServiceAndOnlyThePlayingOneFollowsIt() {
        Host host = new Host();
        Activity first = Robolectric.buildActivity(Audio93570.class).setup().get();
        host.run();
        // Row 1 of Audio93570 is Daybreak, and Host.run lets the service start playing it.
        list(first).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        Activity second = Robolectric.buildActivity(Audio93571.class).setup().get();
        // Running the host again lets the second screen bind to the already running service.
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals("Daybreak", service.getCurrentItem().title);
        // Each screen lists its own playlist, Sunrise first in one and Dusk first in the other,
        // even though one service plays for both.
        assertEquals("Sunrise", firstRow(first));
        assertEquals("Dusk", firstRow(second));
        assertTrue(first.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertFalse(second.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        // Delivers the service's own pause action directly to onStartCommand, as a start request
        // would.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        host.run();
        assertTrue(first.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // The paused screen keeps showing Daybreak, while the other screen never took up the
        // service's track.
        assertEquals("Daybreak", ((TextView) first.findViewById(R.id.track_title)).getText().toString());
        assertFalse("Daybreak".equals(((TextView) second.findViewById(R.id.track_title)).getText().toString()));

        // Playing Dusk from the second screen switches the service's item, and the pause button
        // moves from the first screen to the second.
        list(second).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertEquals("Dusk", service.getCurrentItem().title);
        assertTrue(second.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertFalse(first.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
