/*
 * Abstract DashboardActivity base that makes subclasses handle AdapterView item clicks.
 */
package com.melrevik.nasthmaninatyadaf;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
