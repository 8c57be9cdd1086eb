package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the screen supplies its layout through setContentView(), its parent
 * screens through getParentClassNamesArray(), and gets the toolbar title, Up navigation and the
 * toolbar colours handed to onToolbarSwatchReady once its own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    /**
     * Called after the screen's onCreate with the toolbar's background and content colours;
     * -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeAttrs.getColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(background != 0 ? background : -1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentChecker.findParent(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go Up to: the first class of its parent
     * class names array that exists.
     */
    public static class ParentChecker {

        static Class<?> findParent(String[] classNames) {
            if (classNames != null) {
                for (String name : classNames) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException ex) {
                        // try the next one
                    }
                }
            }
            return null;
        }

        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }
}
