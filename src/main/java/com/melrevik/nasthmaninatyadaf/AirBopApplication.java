package com.melrevik.nasthmaninatyadaf;

import android.app.Application;

/**
 * Parent of the application class; it adds nothing beyond the Application callbacks.
 */
public class AirBopApplication extends Application {
}
