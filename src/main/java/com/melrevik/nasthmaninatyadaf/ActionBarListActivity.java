/*
 * Abstract AndromoActivity base that makes subclasses handle AdapterView item clicks.
 */
package com.melrevik.nasthmaninatyadaf;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
