package com.melrevik.nasthmaninatyadaf;

/**
 * Base of the top-level dashboard: it has no parent screen and keeps the toolbar.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
