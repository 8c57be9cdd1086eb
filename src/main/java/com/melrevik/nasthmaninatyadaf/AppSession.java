package com.melrevik.nasthmaninatyadaf;

/**
 * Process-wide singleton for the running session, created when the application starts.
 */
public final class AppSession {

    private AppSession() {
    }

    static final class Holder {
        static final AppSession INSTANCE = new AppSession();
    }
}
