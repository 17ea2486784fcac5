/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio downloads for one named
 * cache file and drives four helper services: FileDownloader for downloads, and AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater for cache files. Requests arrive through bound calls or
 * start intents, go to the current map, and start a helper service whose result comes back as a
 * local broadcast to one of four inner receivers. Maps are handed to the helpers through the
 * static cacheMap, keyed by file name, so putCache must run before a helper is started. The
 * loadingFilename and savingFilename fields block duplicate loads and saves. The activeDownloads
 * counter keeps the foreground notification up, and change and save timestamps decide whether the
 * map still needs writing.
 */
package com.SylaTia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Can be bound, since onBind hands out a binder wrapping this instance, or started with action
 * intents that onStartCommand maps onto the same public methods.
 */
public class AudioCacheService extends Service implements AdController {

    /**
     * Fixed value passed as the first constructor argument of every AudioCacheMap this service
     * creates.
     */
    static int cacheSize() { return 1024; }

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path. useCache and mergeAndDelete attach it again whenever a map becomes
     * current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
                return;
            }
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the instance so the accessors have a map before onCreate. onCreate replaces it
     * only when it is null or the EMPTY sentinel, and onDestroy sets it to null, after which every
     * delegating method falls back to its default.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteListener);

    // Caches shared with the saver, loader and updater services, keyed by file name
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Every call adds one to activeDownloads, and downloadFinished subtracts one. The same
     * notification id is passed each time, so later calls update the one notification rather than
     * posting another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty key. A null cache removes the entry instead, which matters because
     * ConcurrentHashMap rejects null values. The map is created lazily on the first put and then
     * shared, without extra locking, by every instance and every caller of getCache.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(key, cache);
                    return;
                }
                cacheMap.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before the first putCache, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheMap != null ? cacheMap.get(key) : null;
    }

    /**
     * Persists the mark in private preferences so it survives restarts; for file "a.cache" the
     * stored key is "notfound_a.cache". mergeCache reads the mark and never asks the loader for
     * that file again.
     */
    private static void putNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false for an empty name or a key that was never written.
     */
    private static boolean isNotFound(Context context, String file) {
        boolean notFound = false;
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + file, false);
            }
        }
        return notFound;
    }

    /**
     * Stores the map under the file name before starting the saver, so the saver can look it up
     * from the FILENAME extra alone. A second request for the file already named in savingFilename
     * is dropped until the saver receiver clears that name. A request for another file is allowed
     * and overwrites savingFilename, so results for the earlier file no longer match.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(file, cache);
            saverIntent.putExtra("com.SylaTia.extra.FILENAME", file);
            savingFilename = file;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Each receiver is registered in onCreate only when its field is still null, and is
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of downloads that started the foreground notification and have not yet passed through
     * downloadFinished. It never goes below zero.
     */
    private int activeDownloads;
    /**
     * Compared with lastChangeTime in hasUnsavedChanges. It is set when the saver reports SAVED,
     * not when the save is started.
     */
    private long lastSaveTime;
    /**
     * URIs that download started or that the downloader reported as downloading, and that no
     * finish, cancel or error has cleared yet. The set is null whenever it is empty.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both are null until onCreate sets them to empty strings. A non-empty value names the file
     * whose load or save result is still awaited.
     */
    private String loadingFilename, savingFilename;

    /**
     * An empty value means no cache file has been opened yet. openCache then merges the entries
     * already in memory into the file it opens.
     */
    private String currentFilename = "";
    /**
     * Name of a file to load once the running save reports back, by any outcome. loadCache clears
     * it when it starts that file's load.
     */
    private String pendingFilename = "";

    private long lastChangeTime;

    private AdController.StatusListener listener;
    /**
     * Every status change marks the cache as changed, so the next saveIfChanged writes it. The
     * change is broadcast as STATUS_CHANGE with the state's enum name and then passed to listener,
     * if one is set.
     */
    private AdController.StatusListener statusListener = new AdController.StatusListener() {

        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState cacheState) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("com.SylaTia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.SylaTia.extra.STATUS", cacheState.name());
            intent.putExtra("com.SylaTia.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(filename, cacheState);
        }
    };

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Example: a change at 1000 ms and a last save at 900 ms gives true; a SAVED result at 1200 ms
     * then gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used for downloads that finished for a cache file other than the current one. Does nothing
     * unless all three strings are non-empty. All extras of the downloader broadcast are copied
     * first, including AUTOPLAY and AUTOPLAY_INTENT, and the file name, key and path are put
     * afterwards so they override any copied values. The outcome returns through
     * AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent extras) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null
                && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.SylaTia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null) {
                updaterIntent.putExtras(extras.getExtras());
            }
            updaterIntent.putExtra("com.SylaTia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.SylaTia.extra.KEY", key);
            updaterIntent.putExtra("com.SylaTia.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    // Makes the cache stored under the given file name the current one; loads it if it is not in memory
    private void useCache(String filename, boolean merge) {
        // Not in memory: a fresh map, optionally seeded from the previous one, is published under
        // the name and a disk load is started. When LOADED arrives for the current name, the
        // receiver calls this method again; getCache then finds the entry, and the else branch
        // merges the in-memory map into whatever map is stored there, unless it is the same
        // object.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set only after loadCache has started. The loader result is matched against it
        // asynchronously, so it is already in place when LOADED arrives.
        currentFilename = filename;
    }

    // Merges a loaded cache file into the current cache, then deletes the file
    private boolean mergeAndDelete(String filename) {
        // Only acts when a map is already stored in the shared map under the loaded name by the
        // time LOADED arrives. Otherwise it returns false and nothing is deleted. The current
        // entries are merged into the loaded map, which becomes current under currentFilename. The
        // source file is then removed, marked not found and dropped from the shared map, so the
        // same file cannot be merged twice.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCache(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    if (map != cache && cache != null) {
                        map.mergeFrom(cache);
                    }
                    cache = map;
                    // Publishes the merged map under the current name so a later save or helper
                    // lookup finds the merged entries.
                    putCache(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded cache file is looked for.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // The result is ignored
                        }
                    }).execute(new String[]{absolutePath});
                }
                putNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMap != null) {
                    cacheMap.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the last active download ends and from onDestroy, so an unchanged cache is not
     * written again.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Publishes the current map under its own name before saving. openCache relies on this before
     * switching to another file.
     */
    private void saveCurrent() {
        putCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Built once and reused, so progress updates only change its text and bar. The "audio_cache"
     * channel it names is created in onCreate on Android O and later, and setOnlyAlertOnce keeps
     * the repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Dropping the set when it becomes empty lets isPending answer false from the null check
     * alone.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at zero keeps extra finish calls, such as a cancel for a download this instance
     * never counted, from leaving the counter negative. When it reaches zero, unsaved changes are
     * written and the foreground notification is removed.
     */
    private void downloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\' if there is no '/'. For example,
     * "/music/a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" is unchanged, "dir/"
     * gives "" and null gives "".
     */
    static String fileName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * A second request for the file already being loaded is dropped until the loader receiver
     * clears loadingFilename. The loader is started with startService rather than as a foreground
     * service.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.SylaTia.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Each mutator below delegates to the current map and does nothing once onDestroy has set the
     * map to null.
     */
    public final void setPosition(String uri, int position) {
        if (cache != null) {
            cache.setPosition(uri, position);
        }
    }

    public final void setPosition(String uri, int position, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setPosition(uri, position, cacheState);
        }
    }

    public final void setState(String uri, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setState(uri, cacheState);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the download is already pending, the file is already in the cache, or a
     * new download was started. It returns false for a null map, an empty URI, or storage that
     * StorageState does not report as writable. An entry marked downloaded whose file no longer
     * exists is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    // The existing file is reused: the state is reset to READY and
                    // ALREADY_IN_CACHE is sent instead of DOWNLOADED.
                    cache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (StorageState.isWritable()) {
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked; an existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                String filename = cache.generateFilename(uri);
                // Stores the generated name before getPath is read on the next lines, so the
                // target path includes it.
                cache.setFilename(uri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.SylaTia.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.SylaTia.extra.TO_PATH", cache.getPath(uri));
                downloadIntent.putExtra("com.SylaTia.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it started.
                // FileDownloaderReceiver compares this tag with currentFilename to route the
                // result.
                downloadIntent.putExtra("com.SylaTia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.SylaTia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.SylaTia.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.SylaTia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // HTML responses are listed as unacceptable, so a page served in place of audio is
                // not kept as a download.
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.SylaTia.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                // Goes foreground, which also counts the download, before the downloader is
                // started. addPending comes last, after both.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Every broadcast from this service goes through LocalBroadcastManager, so it reaches
     * receivers in this app's process only.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.FROM_URI", uri);
        intent.putExtra("com.SylaTia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.FROM_URI", uri);
        intent.putExtra("com.SylaTia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.FROM_URI", uri);
        intent.putExtra("com.SylaTia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("com.SylaTia.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SylaTia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SylaTia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. The loader is asked to load the file in merge mode, and
     * AudioCacheLoaderReceiver calls mergeAndDelete on the result. loadingFilename is not set, so
     * merges neither block nor are blocked by a normal load, and files marked not found or already
     * current are skipped.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.SylaTia.extra.FILENAME", filename);
            loaderIntent.putExtra("com.SylaTia.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Does nothing for an empty name or the current file. When no file is open yet, the entries
     * already in memory are merged into the opened cache. Otherwise the current cache is saved
     * first and the switch happens without a merge. With a null map, as after onDestroy, it
     * switches without saving.
     */
    public final void openCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    useCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            useCache(filename, false);
        }
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The state is not changed here; the
     * downloader's CANCELLED broadcast sets CANCELLED, clears the pending entry and calls
     * downloadFinished.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cacheState = cache.getState(uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.SylaTia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.SylaTia.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.SylaTia.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.SylaTia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, including when the path is empty and nothing is
     * done, because deletion of an existing file finishes later in FileDeleteTask. The callback
     * checks the map again because onDestroy may have nulled it by then. If the file is already
     * gone, the entry is reset at once and nothing is broadcast.
     */
    public final boolean delete(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && StorageState.isWritable() && cache.isDownloaded(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                if (cache != null) {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(uri, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    cache.setDownloaded(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The getters below answer from the current map, or return an empty item, false or "" once the
     * map is null.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final String getFilename(String uri) {
        if (cache != null) {
            return cache.getFilename(uri);
        }
        return "";
    }

    /**
     * Prepares broadcasting, the notification channel, the map's status listener and the four
     * receivers before any command or bound call can use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }
        // EMPTY is treated like null and replaced with a fresh map, so later writes never go to
        // the shared sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SylaTia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SylaTia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SylaTia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SylaTia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SylaTia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SylaTia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names at registration ensures no stale name suppresses
                // the first save or load.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SylaTia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SylaTia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SylaTia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SylaTia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SylaTia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SylaTia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first so no helper result reaches a service that is shutting down.
     * Unsaved changes are then handed to the saver while the map is still set. The map's listeners
     * are detached last, because the static cacheMap can keep the map alive after this instance is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.SylaTia.AudioCache.action.START")) {
            if (action.equals("com.SylaTia.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.SylaTia.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                if (!intent.getBooleanExtra("com.SylaTia.extra.ONLY_IF_CHANGED", false)
                        || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.SylaTia.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.SylaTia.extra.FILENAME");
                loadCache((filename == null || filename.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0 ? currentFilename : filename);
            } else if (!action.equals("com.SylaTia.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.SylaTia.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.SylaTia.extra.FROM_URI"),
                            intent.getBooleanExtra("com.SylaTia.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.SylaTia.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.SylaTia.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.SylaTia.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.SylaTia.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles the loader's four outcomes. Results in merge mode are routed apart from ordinary
     * loads, and ordinary results count only when the file name still matches currentFilename or
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.SylaTia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge result that mergeAndDelete rejects falls through to the return below
                    // with no broadcast.
                    if (data.getBooleanExtra("com.SylaTia.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The file is still the one in use, so the loaded entries are combined
                        // with the in-memory map. markChanged makes the combined result eligible
                        // for the next save, and loadingFilename is cleared even if it named
                        // another file.
                        useCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.SylaTia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.SylaTia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                // A missing file in merge mode is remembered so mergeCache never asks for it
                // again, and no error is broadcast.
                if (data.getBooleanExtra("com.SylaTia.extra.MERGE_AND_DELETE", false)) {
                    putNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.SylaTia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                // Errors from merge loads are ignored; only the awaited ordinary load raises
                // ERROR.
                if (!data.getBooleanExtra("com.SylaTia.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results are acted on only when they name the file in savingFilename. Each of the three
     * outcomes clears it and then starts any load queued in pendingFilename, so the queued load
     * runs after the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.SylaTia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save updates lastSaveTime; after a cancel or error the
                    // cache still counts as changed.
                    markSaved();
                    Intent intent = new Intent();
                    intent.setAction("com.SylaTia.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.SylaTia.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.SylaTia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.SylaTia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = data.getStringExtra("com.SylaTia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results of writing a finished download into a cache file that was not current. Cancel and
     * error only settle the pending bookkeeping and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.SylaTia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = data.getStringExtra("com.SylaTia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = data.getStringExtra("com.SylaTia.extra.PATH");
                    // Autoplay is triggered once the other cache file records the download. A
                    // cancelled PendingIntent is ignored.
                    if (data.getBooleanExtra("com.SylaTia.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) data.getParcelableExtra("com.SylaTia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // The download is reported either way, but downloadFinished runs only for a
                    // URI this instance still tracks, so the counter is not decremented twice.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        downloadFinished();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.SylaTia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = data.getStringExtra("com.SylaTia.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    downloadFinished();
                }
                return;
            }
            if ("com.SylaTia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = data.getStringExtra("com.SylaTia.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    downloadFinished();
                }
            }
        }
    }

    /**
     * Every branch acts only when the download is tagged with currentFilename or its URI is
     * already in the current map, so downloads for another cache file do not update this map's
     * state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            String cacheFilename = data.getStringExtra("com.SylaTia.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache that is currently in use
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.SylaTia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = data.getStringExtra("com.SylaTia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    String path = data.getStringExtra("com.SylaTia.extra.TO_PATH");
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI here covers downloads this instance did not start itself, so
                    // their later finish also updates the counter.
                    addPending(uri);
                    Intent intent = new Intent();
                    intent.setAction("com.SylaTia.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.SylaTia.extra.FROM_URI", uri);
                    intent.putExtra("com.SylaTia.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
            if ("com.SylaTia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = data.getStringExtra("com.SylaTia.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        String path = data.getStringExtra("com.SylaTia.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (data.getBooleanExtra("com.SylaTia.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) data.getParcelableExtra("com.SylaTia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Downloads for the current cache count as started here even when no
                        // pending entry exists.
                        boolean wasPending = isCurrent || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (wasPending) {
                            downloadFinished();
                        }
                    }
                    // The other cache file is updated through the updater whether or not the URI
                    // was also found in the current map.
                    if (!isCurrent) {
                        // The download belongs to another cache file, which is updated separately
                        String path = data.getStringExtra("com.SylaTia.extra.TO_PATH");
                        startUpdater(cacheFilename, uri, path, data);
                    }
                }
                return;
            }
            if ("com.SylaTia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = data.getStringExtra("com.SylaTia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // Byte counts default to 0 when missing and are cast to int for the
                    // notification's progress bar.
                    long progressBytes = data.getLongExtra("com.SylaTia.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = data.getLongExtra("com.SylaTia.extra.TOTAL_BYTES", 0L);
                    String path = data.getStringExtra("com.SylaTia.extra.TO_PATH");
                    // Only the last path segment is shown in the notification text.
                    String name = path != null ? fileName(path) : "";
                    Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.SylaTia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = data.getStringExtra("com.SylaTia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        removePending(uri);
                        downloadFinished();
                    }
                } else if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);
                    downloadFinished();
                }
                return;
            }
            if ("com.SylaTia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = data.getStringExtra("com.SylaTia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = data.getStringExtra("com.SylaTia.extra.ERROR_MESSAGE");
                    // Sends the downloader's own text when present, otherwise a bare ERROR
                    // broadcast.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction("com.SylaTia.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.SylaTia.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(uri)) {
                        removePending(uri);
                        downloadFinished();
                    }
                } else if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);
                    downloadFinished();
                }
            }
        }
    }
}
