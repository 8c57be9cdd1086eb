/*
 * Builds the launcher list from the screen titles and, on a tap, opens the matching screen through
 * AdController's interstitial. The interstitial is attached in onStart and released in onStop.
 */
package com.melrevik.nasthmaninatyadaf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped.
 */
public class Dashboard extends ActionBarListDashboardActivity {

    /**
     * Index i here has to match index i in TITLES, because a tapped row position is used to index
     * this array.
     */
    static final Class<?>[] SCREENS = {Audio93570.class, Audio93571.class, Audio93572.class, Audio93573.class};

    static final int[] TITLES = {R.string.Audio93570_activity_title, R.string.Audio93571_activity_title,
            R.string.Audio93572_activity_title, R.string.Audio93573_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved from resources into strings for the ArrayAdapter.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdController.attachInterstitial(this);
    }

    @Override
    protected void onStop() {
        AdController.releaseInterstitial(this);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent screen = new Intent(this, SCREENS[position]);
        // startActivity runs only when AdController calls this runnable, not directly from the
        // tap.
        AdController.showInterstitial(this, new Runnable() {
            @Override
            public void run() {
                startActivity(screen);
            }
        });
    }
}
