/*
 * Runs a background cache of downloaded audio files and keeps it in step with three helper
 * services: FileDownloader fetches files, AudioCacheSaver writes the whole cache map to a named
 * file, and AudioCacheLoader reads one back. Each CacheStore call is forwarded to the inner
 * `cache` map. Work is started with startService, and results come back as broadcasts to three
 * inner receivers, which update entry statuses and send this service's own AudioCache broadcasts.
 * Switching cache files is ordered: requestLoad first saves the loaded file, and the saver
 * receiver then loads `pendingFile`. Receivers are registered in onCreate; onDestroy unregisters
 * them, saves the loaded file and nulls `cache`.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method here forwards to `cache`. When `cache` is null, as it is after
 * onDestroy, each returns a neutral value (an empty item, an empty string, NONE or false) or does
 * nothing.
 */
public class AudioCacheService extends Service implements CacheStore
{

    /**
     * Replaced as a whole when the loader reports LOADED, and set to null in onDestroy; every
     * other member reads it through this field.
     */
    private CacheStore cache; // Each value is a CacheItem
    /**
     * Only one outside listener is kept. The wrapper installed on `cache` broadcasts each status
     * change first and then forwards it here.
     */
    private CacheStore.CacheListener cacheListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. Loader broadcasts for
     * any other name are ignored, and loadCache drops a repeat request for this name.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. It is matched against
     * saver broadcasts the same way as `loadingFile` is matched against loader broadcasts.
     */
    private String savingFile;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file the current map came from. It stays "" until a LOADED broadcast arrives, so
     * before that requestLoad loads directly and onDestroy saves nothing.
     */
    private String loadedFile = "";
    /**
     * File to load once the save of `loadedFile` finishes, is cancelled or fails; "" means no
     * switch is waiting.
     */
    private String pendingFile = "";
    private final Handler handler = new Handler();

    public AudioCacheService()
    {

        // A map exists from construction, so the delegating methods work even before onCreate.
        // onCreate replaces it only if it is null or the EMPTY instance.
        cache = new AudioCacheMap();

    }

    private void registerLocalReceiver(@NotNull BroadcastReceiver receiver, @NotNull IntentFilter filter)
    {
        registerLocalReceiver(this, receiver, filter);
    }

    /**
     * Also used by the screens for the app's own broadcasts.
     */
    static void registerLocalReceiver(@NotNull Context context, @NotNull BroadcastReceiver receiver, @NotNull IntentFilter filter)
    {
        // From API 33 (TIRAMISU) the export flag can be passed. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app. Earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Ignores a null or empty name, a destroyed cache, and a repeat of the save already running.
     * The map itself travels as a Parcelable extra, so the cast requires `cache` to be an
     * AudioCacheMap. AudioCacheSaverReceiver gets the outcome.
     */
    private void saveCache(@Nullable String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME", filename);
        // Recorded before the service starts, so a second request for the same file is dropped
        // until the saver reports back.
        saving = true;
        savingFile = filename;
        startService(intent);

    }

    @NotNull
    @Override
    public final CacheItem getItem(@NonNls String audioURI)
    {

        return cache != null ? cache.getItem(audioURI) : CacheItem.empty();

    }

    @Override
    public final String getCacheDirPath()
    {

        return cache != null ? cache.getCacheDirPath() : "";

    }

    @Override
    public final void setListener(@Nullable CacheListener listener)
    {

        cacheListener = listener;

    }

    @Override
    public final void setProgress(@NotNull @NonNls String key, int progress)
    {

        if (cache != null)
        {
            cache.setProgress(key, progress);
        }

    }

    @Override
    public final void setStatusProgress(@NotNull @NonNls String key, int progress, @NotNull CacheItem.CacheStatus status)
    {

        if (cache != null)
        {
            cache.setStatusProgress(key, progress, status);
        }

    }

    @Override
    public final void setStatus(@NotNull @NonNls String key, @NotNull CacheItem.CacheStatus status)
    {

        if (cache != null)
        {
            cache.setStatus(key, status);
        }

    }

    @Override
    public final void setPath(@NotNull @NonNls String key, @NotNull @NonNls String path)
    {

        if (cache != null)
        {
            cache.setPath(key, path);
        }

    }

    @Override
    public final void setCached(@NotNull @NonNls String key, boolean isCached)
    {

        if (cache != null)
        {
            cache.setCached(key, isCached);
        }

    }

    /**
     * Download a file asynchronously into the cache
     *
     * @param fromURI   URI to download from.
     * @param overwrite Download again even if the file is already cached.
     * @param autoplay  Passed along with the resulting broadcast.
     * @return True if the file is already cached or the download started, false otherwise.
     * <p>Handle the downloader broadcast to get the results.</p>
     */
    public final boolean download(@NotNull @NonNls String fromURI, boolean overwrite, boolean autoplay)
    {

        boolean toReturn = false;

        if (cache == null || fromURI == null || fromURI.length() <= 0)
        {
            return false;
        }

        if (!overwrite && cache.isCached(fromURI))
        {
            final String toPath = cache.getFilePath(fromURI);
            final File file = new File(toPath);
            if (file.exists())
            {
                // The READY status and the ALREADY_IN_CACHE broadcast stand in for a download.
                // Listeners get the existing path and the autoplay flag, just as they would after
                // DOWNLOADED.
                cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", fromURI);
                intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH", toPath);
                intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (CacheSettings.isStorageWritable())
        {
            // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves the
            // entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            cache.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
            File dir = new File(cache.getCacheDirPath());
            // mkdirs also returns false when the directory already exists, so its result is not
            // used here.
            dir.mkdirs();
            // The generated path is stored on the entry first, so the TO_PATH extra below reads
            // back the path just set.
            final String toPath = cache.generatePath(fromURI);
            cache.setPath(fromURI, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", fromURI);
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH", cache.getFilePath(fromURI));
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.OVERWRITE", false);

            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.melrevik.nasthmaninatyadaf.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(intent);
            toReturn = true;
        }

        return toReturn;

    }

    /**
     * A generic ERROR broadcast with an empty FILE and no message. It is sent for loader and saver
     * errors, and for downloader errors that carry no message.
     */
    final void broadcastError()
    {

        Intent intent = new Intent();
        intent.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILE", "");
        sendBroadcast(intent);

    }

    /**
     * The status travels as its enum name, so a receiver can turn it back into a value with
     * CacheStatus.valueOf. It is called from the listener wrappers on each status change.
     */
    final void broadcastStatus(@NotNull @NonNls String key, @NotNull CacheItem.CacheStatus status)
    {

        Intent intent = new Intent();
        intent.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.STATUS", status.name());
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILE", key);
        sendBroadcast(intent);

    }

    @Override
    public final boolean contains(@NotNull @NonNls String key)
    {

        return cache != null && cache.contains(key);

    }

    @Override
    public final boolean isCached(@NotNull @NonNls String key)
    {

        return cache != null && cache.isCached(key);

    }

    @NotNull
    @Override
    public final CacheItem.CacheStatus getStatus(@NotNull @NonNls String key)
    {

        return cache != null ? cache.getStatus(key) : CacheItem.CacheStatus.NONE;

    }

    @NotNull
    @Override
    public final String getFilePath(@NotNull @NonNls String key)
    {

        return cache != null ? cache.getFilePath(key) : "";

    }

    @NotNull
    @Override
    public final String getFileName(@NotNull @NonNls String key)
    {

        return cache != null ? cache.getFileName(key) : "";

    }

    @NotNull
    @Override
    public final String generatePath(@NotNull @NonNls String key)
    {

        return cache != null ? cache.generatePath(key) : "";

    }

    /**
     * Uses the same guards as saveCache. AudioCacheLoaderReceiver swaps in the loaded map only
     * when the reported name matches `loadingFile`. Clearing a matching `pendingFile` keeps the
     * saver receiver from starting the same load again.
     */
    final void loadCache(@Nullable String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;

        startService(intent);

        if (filename.equals(pendingFile))
        {
            pendingFile = "";
        }

    }

    /**
     * There are three cases. If nothing is loaded yet, the file loads at once. If a different file
     * is loaded, it is saved first and the new file waits in `pendingFile`. If the same file is
     * requested, nothing happens. Example: with `loadedFile` set to "a.dat", requestLoad("b.dat")
     * sets pending to "b.dat" and saves "a.dat"; once the saver reports for "a.dat",
     * loadCache("b.dat") runs. If a save of "a.dat" is already running, only the pending name
     * changes, so the newest request is the one loaded.
     */
    public final void requestLoad(@NonNls @NotNull String filename)
    {

        if (filename.length() > 0)
        {
            if (loadedFile == null || loadedFile.length() == 0)
            {
                loadCache(filename);
            }
            else
            {
                if (!filename.equals(loadedFile))
                {
                    pendingFile = filename;
                    saveCache(loadedFile);
                }
                else
                {
                    pendingFile = "";
                }
            }
        }

    }

    /**
     * Cancel in progress download.
     *
     * @param fromURI URI of file to stop downloading.
     *                <p>Handle the downloader broadcast to get the results.</p>
     */
    public final void cancelDownload(@NotNull @NonNls String fromURI)
    {

        if (cache != null && fromURI != null && fromURI.length() > 0)
        {
            final CacheItem.CacheStatus status = cache.getStatus(fromURI);
            if (status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", fromURI);
                startService(intent);
            }
        }

    }

    /**
     * @param fromURI URI of file to delete.
     * @return True if the file is cached and deletion was handled, false otherwise.
     */
    public final boolean deleteFile(@NotNull @NonNls String fromURI)
    {

        if (cache == null || fromURI == null || fromURI.length() <= 0 || !CacheSettings.isStorageWritable() || !cache.isCached(fromURI))
        {
            return false;
        }

        final String path = cache.getFilePath(fromURI);
        // This stays true after the guards even when the stored path is empty, since there is then
        // nothing on disk to delete.
        boolean toReturn = true;
        if (path != null && path.length() > 0)
        {
            final File file = new File(path);

            if (file.exists())
            {
                DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
                {
                    @Override
                    public void onDeleteFinished(boolean successful)
                    {
                        // The callback reads the cache field at the time it runs, not at the time
                        // the task was started; the service's own setters skip a destroyed cache.
                        if (successful)
                        {
                            setCached(fromURI, false);
                            setStatus(fromURI, CacheItem.CacheStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", fromURI);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        }
                        else
                        {
                            // The message is built from a string resource filled with the file
                            // path. It goes out with the URI in the FILE extra, matching the
                            // downloader's error broadcasts.
                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE", errorMessage);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILE", fromURI);
                            sendBroadcast(intent);
                        }
                    }
                });
                task.execute(path);
            }
            else
            {
                // The file is already gone, so only the entry is reset here, and no DELETED
                // broadcast is sent.
                cache.setCached(fromURI, false);
                cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
            }

        }

        return toReturn;

    }

    /**
     * Used for both loader and saver cancellations; FILENAME holds the cache file name, not an
     * audio URI.
     */
    final void broadcastCancelled(@NonNls String filename)
    {

        Intent intent = new Intent();
        intent.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME", filename);
        sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent)
    {

        // Bound clients get a LocalBinder built around this service and can call its public
        // methods directly.
        return new LocalBinder<>(this);

    }

    @Override
    public void onCreate()
    {

        // Covers a service whose map was cleared or set to the EMPTY instance; otherwise the map
        // made in the constructor is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        // Each status change made through the store is broadcast and then passed to
        // `cacheListener`. The loader receiver installs the same wrapper on any map it loads,
        // since that map replaces this one.
        cache.setListener(new CacheStore.CacheListener()
        {

            @Override
            public void onStatusChanged(@NotNull @NonNls String key, @NotNull CacheItem.CacheStatus status)
            {

                broadcastStatus(key, status);

                if (cacheListener != null)
                {
                    cacheListener.onStatusChanged(key, status);
                }
                
            }

        });

        // Each receiver is created and registered only if its field is still null, so repeated
        // onCreate calls don't register twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerLocalReceiver(saverReceiver, filter);
                // The in-flight state is reset when the receiver is registered, so a fresh service
                // starts with no save or load marked as running.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }

    }

    @Override
    public void onDestroy()
    {

        // Receivers are unregistered first and their in-flight state cleared. This lets saveCache
        // below start even if a save of the same file was running, though its result never reaches
        // this service. saveCache must run before `cache` is set to null, because it returns early
        // on a null cache. After this, every CacheStore method returns its neutral value.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        if (cache != null)
        {
            cache.setListener(null);
        }

        cache = null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Dispatches on the action. START and SET_ITEM only make sure the service is running.
        // SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when FILENAME is
        // missing or empty.
        String action = intent.getAction();
        if (action.equals("com.melrevik.nasthmaninatyadaf.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.melrevik.nasthmaninatyadaf.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
            saveCache(filename != null && filename.length() != 0 ? filename : "com.melrevik.nasthmaninatyadaf_cache.dat");
        }
        else if (action.equals("com.melrevik.nasthmaninatyadaf.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
            loadCache(filename != null && filename.length() != 0 ? filename : "com.melrevik.nasthmaninatyadaf_cache.dat");
        }
        else if (action.equals("com.melrevik.nasthmaninatyadaf.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD"))
        {
            final String fromURI = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false);
            download(fromURI, overwrite, autoplay);
        }
        else if (action.equals("com.melrevik.nasthmaninatyadaf.AudioCache.action.DELETE"))
        {
            final String fromURI = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI");
            deleteFile(fromURI);
        }

        // START_NOT_STICKY: the system will not recreate the service after killing it unless a new
        // start request arrives.
        return Service.START_NOT_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent)
    {

        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;

    }

    /**
     * Acts only on broadcasts whose FILENAME matches `loadingFile`, so stale or unrelated results
     * are dropped. CANCELLED and ERROR broadcast the outcome and clear the in-flight state,
     * leaving the current map unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            final String action = intent.getAction();

            if ("com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The loaded map replaces the whole store, so status changes made to the old
                    // map while the load ran are not carried over.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.melrevik.nasthmaninatyadaf.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFile))
                    {
                        pendingFile = "";
                    }

                    // The new map gets the same broadcasting wrapper that onCreate installs, so
                    // status changes keep reaching broadcasts and `cacheListener`.
                    cache.setListener(new CacheStore.CacheListener()
                    {

                        @Override
                        public void onStatusChanged(@NotNull @NonNls String key, @NotNull CacheItem.CacheStatus status)
                        {

                            broadcastStatus(key, status);

                            if (cacheListener != null)
                            {
                                cacheListener.onStatusChanged(key, status);
                            }

                        }

                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }

        }

    }

    /**
     * After any outcome for the current save (SAVED, CANCELLED or ERROR) it starts loading
     * `pendingFile`, so a switch requested through requestLoad goes ahead even if the save failed.
     * Clearing the pending name afterwards also covers the case where loadCache returns early.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            final String action = intent.getAction();

            if ("com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }

    }

    /**
     * Turns downloader broadcasts into entry statuses, but only for URIs the store contains.
     * DOWNLOADING and DOWNLOADED are also re-sent under AudioCache actions with the path, and
     * DOWNLOADED also carries the autoplay flag. CANCELLED and ERROR only change the status, and
     * ERROR also sends an error broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            final String action = intent.getAction();

            if ("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromURI = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    final String toPath = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH");
                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromURI = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    final String toPath = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH");
                    // Marking the entry cached before setting DOWNLOADED means a listener reacting
                    // to that status already sees isCached return true.
                    cache.setCached(fromURI, true);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                    // The autoplay flag from the original download request is passed through, so
                    // the screen that asked for playback can start it.
                    boolean autoplay = intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromURI = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    cache.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromURI = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    cache.setStatus(fromURI, CacheItem.CacheStatus.ERROR);

                    final String errorMessage = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with the URI in the FILE extra. Otherwise a
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.melrevik.nasthmaninatyadaf.extra.FILE", fromURI);
                        sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }

        }

    }

}
