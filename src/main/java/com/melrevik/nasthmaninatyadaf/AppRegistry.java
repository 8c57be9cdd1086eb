package com.melrevik.nasthmaninatyadaf;

/**
 * Process-wide singleton created when the application starts.
 */
public final class AppRegistry {

    private AppRegistry() {
    }

    static final class Holder {
        static final AppRegistry INSTANCE = new AppRegistry();
    }
}
