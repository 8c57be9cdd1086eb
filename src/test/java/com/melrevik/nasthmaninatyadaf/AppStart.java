/*
 * Builds a Host so that the app's services and media server are running, then launches Dashboard
 * from the launch intent the package manager resolves, and prints the application class, the
 * dashboard title and each row with its index. The chosen row index is used twice: once to click
 * the list child, and once to pick the Dashboard.SCREENS entry that the recorded intent is built
 * into. Robolectric only records startActivity calls, so the test creates that activity itself.
 * Nothing is asserted, and all output goes to standard out.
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

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: opens the app in Robolectric as a user would, from the launcher
 * the manifest names, and prints what the screen shows. -Dopen=N also taps the dashboard's row N
 * and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ": " + dashboard.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  [" + i + "] " + list.getAdapter().getItem(i));
        }
        String open = System.getProperty("open");
        if (open != null) {
            // The property must be a number that is a valid index into both the list and
            // Dashboard.SCREENS.
            int row = Integer.parseInt(open);
            list.performItemClick(list.getChildAt(row), row, row);
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            // asSubclass supplies the Class type that buildActivity needs and throws
            // ClassCastException if the entry is not an Activity.
            Activity screen = Robolectric.buildActivity(Dashboard.SCREENS[row].asSubclass(Activity.class), started).setup().get();
            // Lets the services and AsyncTasks the screen started finish before its title and rows
            // are read.
            host.run();
            System.out.println("== " + screen.getTitle() + "   [" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "]");
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            // The 2000-pixel height gives every row room to be laid out; a row outside the
            // laid-out area gets no view holder, and its lookup returns null.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 2000);
            for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
                View item = recycler.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + i + ". " + ((TextView) item.findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) item.findViewById(R.id.row_description)).getText());
            }
        }
    }
}
