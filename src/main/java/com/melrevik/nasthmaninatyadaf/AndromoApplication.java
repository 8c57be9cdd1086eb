/*
 * Application class that installs MultiDex once the base context is attached. On creation it keeps
 * static copies of the app's Resources and Context, sets leak watching to RefWatcher.DISABLED,
 * initializes the ad controller and creates the registry and session singletons.
 */
package com.melrevik.nasthmaninatyadaf;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private RefWatcher refWatcher;

    private static Resources resources;
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, after super, so classes in secondary dex files can be
        // loaded before onCreate uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        appContext = getApplicationContext();

        // touch the singletons so they are created at startup
        AppRegistry registry = AppRegistry.Holder.INSTANCE;

        AdController.initialize();

        AppSession session = AppSession.Holder.INSTANCE;

    }

}
