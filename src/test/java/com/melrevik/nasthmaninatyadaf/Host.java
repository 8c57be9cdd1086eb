package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import mediaserver.MediaServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android host under Robolectric: it creates the app's services, hands
 * them the intents the app starts them with and the binders the app binds to, gives every media
 * data source a few seconds of audio, and has its external storage mounted.
 */
final class Host {

    static final int TRACK_MILLIS = 4000;

    /**
     * The stand-in media server on the port that the playlists' feed URLs name, serving a copy of
     * its episodes folder.
     */
    static MediaServer mediaServer;
    static File mediaFolder;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        stopMediaServer();
        startMediaServer();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service(AudioCacheService.class);
        service(AudioService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            ComponentName name = new ComponentName(app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, service.onBind(null));
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.melrevik.nasthmaninatyadaf.audio.action.START", null, app, type), name, service.onBind(null));
            shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(null));
        }
        return (T) service;
    }

    /**
     * Runs the main looper, every service the app started and its AsyncTasks until nothing is
     * left to do.
     */
    void run() {
        do {
            idle();
            for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
                deliver(intent);
                idle();
            }
            // AsyncTask.execute runs the tasks one after another, so this one runs after them.
            FutureTask<Void> lastTask = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(lastTask);
            try {
                lastTask.get(10, TimeUnit.SECONDS);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowApp.peekNextStartedService() != null);
    }

    void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (intent.getAction() != null) {
                // Robolectric lists each bind among the started services too. The app starts its
                // services with an action; AudioCacheService is bound without one.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void startMediaServer() {
        if (mediaServer == null) {
            try {
                mediaFolder = Files.createTempDirectory("episodes").toFile();
                for (File episode : new File("stubs/mediaserver/episodes").listFiles()) {
                    Files.copy(episode.toPath(), new File(mediaFolder, episode.getName()).toPath());
                }
                mediaServer = new MediaServer(mediaFolder, 8089);
                mediaServer.start();
            } catch (IOException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    static void stopMediaServer() {
        if (mediaServer != null) {
            mediaServer.stop();
            mediaServer = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android prepares a managed dialog every time it is shown; Robolectric prepares it only when
     * it creates it. This shadow prepares a dialog that is shown again, as Android does.
     */
    @Implements(Activity.class)
    public static class PreparingActivity extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(real, "onPrepareDialog",
                        ReflectionHelpers.ClassParameter.from(int.class, id),
                        ReflectionHelpers.ClassParameter.from(Dialog.class, dialog));
            }
            return super.showDialog(id, args);
        }
    }
}
