/*
 * Keeps a cache of downloaded audio files by key in an AudioCacheMap. Separate loader and saver
 * services load that map from named cache files and save it back, and a downloader service fills
 * it. Callers read and change entries through the public methods. startDownload sends download
 * orders and keeps the service in the foreground with a progress notification while they run.
 * Results come back as local broadcasts to four receivers registered in onCreate; these update
 * entries and the bookkeeping fields, then re-broadcast under this service's own actions. A static
 * registry maps cache file names to maps, so a file switched away from can be reused without
 * loading it again, and lastChangeTime against lastSaveTime decides whether an only-if-changed
 * save runs.
 */
package cloud.torviria.nqbnchdy;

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

import cloud.torviria.nqbnchdy.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache field is set to null only in onDestroy, and every accessor checks for that and returns
 * a fallback instead: -1, NONE, false, "" or an empty item.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives a single service instance in the same process. It is keyed by cache
     * file name and created lazily by registerCache as a ConcurrentHashMap. findCache returns null
     * until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed to the AudioCacheMap constructor only when onCreate has to replace a missing map. The
     * field initializer and selectFile pass the literal 1024 themselves, so a change here does not
     * reach them.
     */
    static int defaultCacheSize() { return 1024; }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made for each bind. Because onUnbind returns true,
        // the platform calls onRebind for later binds instead of onBind.
        return new AudioBinder<>(this);
    }

    LocalBroadcastManager broadcastManager;

    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is held in cache. The value "" means no file has been
     * chosen yet; useCacheFile then merges the entries into the chosen file instead of saving them
     * first.
     */
    private String currentFile = "";
    /**
     * File a save is running for. startSaving refuses a second save of the same name until the
     * saver receiver sees SAVED, CANCELLED or ERROR for it and resets this to "".
     */
    private String savingFile;
    /**
     * File a load is running for. loadFile skips a request for the same name, and the loader
     * receiver clears this to "" on a matching loaded, cancelled, not-found or error reply.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends. Each saver reply that matches savingFile passes a
     * non-empty value to loadFile and then resets it to "".
     */
    private String pendingFile = "";
    /**
     * Compared by isDirty. statusListener and the loader receiver set lastChangeTime; the saver
     * receiver sets lastSaveTime when a save is confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Never goes below zero: each receiver that decrements it clamps it at 0 before saving and
     * leaving the foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download ordered or reported as downloading. Set to null whenever the last one
     * is removed, which is why isPending and every removal check for null first.
     */
    private Set<String> downloadingFiles;
    /**
     * Built once and reused, so each progress update rebuilds the same notification under the same
     * id rather than making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * When non-null, it is told of each status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Given to each map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an error broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use before any cache file is selected. onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);

    /**
     * The timestamp is taken first so that isDirty turns true for any save that follows. Then
     * comes the local broadcast, and after it the external listener, if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, cacheState);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, cacheState);
            }
        }
    };

    @Override
    public final int getProgress(final String key) {
        if (cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String key) {
        if (cache != null) {
            return cache.getState(key);
        }
        return CacheState.NONE;
    }

    public final boolean hasFile(final String key) {
        if (cache != null) {
            return cache.isFinished(key);
        }
        return false;
    }

    public final String getFilePath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFileName(final String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Full path of a file name inside the cache directory (not a URL key), "" without a cache.
     */
    public final String getFullPath(String fileName) {
        if (cache != null) {
            // The directory is read again through getCacheDirectory. A directory "/d/cache" and
            // the name "a.mp3" give "/d/cache/a.mp3".
            return new File(getCacheDirectory(), fileName).getPath();
        }
        return "";
    }

    public final void setState(final String key, final CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setFinished(final String key, final boolean finished) {
        if (cache != null) {
            cache.setFinished(key, finished);
        }
    }

    public final CacheItem getCacheItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final void setProgressAndStatus(String key, int progress, CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final boolean containsFile(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Asks the loader to merge the given cache file into the current cache,
     * unless it was found missing before or is the current one.
     */
    public final void mergeCache(String filename) {
        // An empty name is ignored. A null name would throw here, since length is read without a
        // null check.
        if (filename.length() > 0) {
            boolean notFound = false;
            // markNotFound sets this flag after a merge-and-delete load or a not-found reply in
            // merge mode. A file that was merged already, or found missing, is therefore not
            // requested again.
            SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                // With this flag, the loader receiver merges the loaded map into the current one
                // and deletes the file, instead of switching to it.
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Switches to the given cache file, saving the current one first.
     */
    public final void useCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // Selecting the current file again does nothing, so nothing is saved or reloaded.
                if (filename.equals(currentFile)) {
                    return;
                }
                // With no file chosen yet, there is nothing to save. Passing merge=true carries
                // the entries gathered so far into the file being chosen.
                if (currentFile == null || currentFile.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                // The outgoing map is kept under its old name so that switching back to it later
                // reuses it. It is saved before the switch, and the switch is made without
                // merging. Example: current "a", asked for "b": "a" is registered and saved, then
                // "b" is selected.
                registerCache(currentFile, cache);
                saveFile(currentFile);
            }
            selectFile(filename, false);
        }
    }

    /**
     * The map stays registered under its name even while it is not current. A registered map is
     * reused without reading the file again. Otherwise a new map is made current at once, holding
     * the current entries when merging, and the loader is asked to fill it.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap found = findCache(filename);
        if (found == null) {
            AudioCacheMap previous = cache;
            // The new map becomes current at once, before the loader has read anything, so calls
            // made meanwhile land in it.
            cache = new AudioCacheMap(1024, deleteListener);
            if (merge) {
                // merge is called on the new map with the previous one as its argument.
                cache.merge(previous);
            }
            cache.statusListener = statusListener;
            // Registered before the load starts, so the map can be found under this name when the
            // loader reports back.
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            found.deleteListener = deleteListener;
            found.statusListener = statusListener;
            // The identity check skips merging a map with itself. This happens when a LOADED reply
            // for the current file finds the map that is already current.
            if (merge && cache != null && found != cache) {
                found.merge(cache);
            }
            cache = found;
        }
        // The name is updated last, after cache points at the map for it.
        currentFile = filename;
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    private boolean isDirty() {
        // Example: a change at 1000 and a save confirmed at 900 give true. Once SAVED arrives at
        // 1200, lastSaveTime is 1200 and the result is false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alerting only once, so repeated progress updates through notify do not
            // alert each time. On Android O and later the channel it names is created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public static AudioCacheMap findCache(String key) {
        // Returns null for a null or empty name, and before any map has been registered.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            // Stores true under "notfound_" plus the file name in this service's private
            // preferences. apply writes it asynchronously; mergeCache reads the flag back.
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putBoolean(PREF_PREFIX_NOTFOUND + key, true);
                    edit.apply();
                }
            }

        }
    }

    final void broadcastDownloaded(String fromUri, String path) {
        // Every broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process get it. broadcastManager is set in onCreate, so none of these may run before
        // that.
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_DOWNLOADED);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_FROM_URI, fromUri);
        updateIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(updateIntent);
    }

    private void trackDownload(String fromUri) {
        // Created on first use. Adding a URI that is already present changes nothing, since it is
        // a set.
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(fromUri);
    }

    final void broadcastError() {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error with no key, unlike broadcastErrorMessage, which
        // carries the key and a message.
        updateIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(updateIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_DELETED);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_FROM_URI, fromUri);
        updateIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(updateIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        updateIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(updateIntent);
    }

    private void broadcastAlreadyCached(String fromUri, String path) {
        // Sent when startDownload finds a finished entry whose file still exists, in place of a
        // download.
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_FROM_URI, fromUri);
        updateIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(updateIntent);
    }

    final void broadcastStatus(final String key, final CacheState cacheState) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_STATUS_CHANGE);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, not as the enum itself.
        updateIntent.putExtra(EXTRA_STATUS, cacheState.name());
        updateIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(updateIntent);
    }

    final void broadcastCancelled(String cacheFile) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_CANCELLED);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_FILENAME, cacheFile);
        broadcastManager.sendBroadcast(updateIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_LOADED);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(updateIntent);
    }

    final void loadFile(String filename) {
        // A name that is already loading is skipped, so repeated requests do not start duplicate
        // loads. A matching pendingFile is cleared because it has now been served.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Skipped for an empty name, a null map, or a file already being saved. The intent carries
        // only the file name, and registering first puts the map in the static registry under that
        // name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // Started as a foreground service. On newer Android versions, the started service must
            // then call startForeground soon after starting.
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    private void saveCurrentCache() {
        // A save of currentFile is started only when there are unsaved changes. If currentFile is
        // empty, startSaving does nothing.
        if (isDirty()) {
            startSaving(currentFile, cache);
        }
    }

    static void requestSave(Context context, AudioCacheService service) {
        // With a live instance, the save is asked for directly. Otherwise the service is started
        // with SAVE_CACHE and the only-if-changed flag, so onStartCommand checks isDirty before
        // saving.
        if (service != null) {
            service.saveCurrentCache();
        } else {
            // let the service save the cache if it has changed
            Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        // The second half of the condition creates the registry on first use; the assignment's
        // value is never null, so it only adds the creation step. A null map removes the name:
        // registerCache("a", null) drops "a".
        if (filename != null && filename.length() > 0 && (cacheMaps != null || (cacheMaps = new ConcurrentHashMap<>()) != null)) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Memory pressure is only passed on to the superclass; no cache data is released here.
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receivers below are registered with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O (API 26). Low importance keeps the
        // download notification silent, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY one with a fresh map before the status
        // listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // These action strings must match exactly what the downloader broadcasts, or its
            // replies are never received.
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in progress, so the first save of any file is
                // not skipped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in progress, so the first load of any file is not skipped.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can change the state while it is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null, because it reads cache. It saves only when there are
        // unsaved changes.
        saveCurrentCache();
        if (cache != null) {
            // The map may stay in the static registry after this instance is gone. Detaching the
            // listeners stops it calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Actions handled by onStartCommand. START and SET_ITEM do nothing there beyond starting the
     * service.
     */
    public static final String ACTION_START = "cloud.torviria.nqbnchdy.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "cloud.torviria.nqbnchdy.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "cloud.torviria.nqbnchdy.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "cloud.torviria.nqbnchdy.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "cloud.torviria.nqbnchdy.AudioCache.action.DELETE";

    public static final String EXTRA_FROM_URI = "cloud.torviria.nqbnchdy.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "cloud.torviria.nqbnchdy.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "cloud.torviria.nqbnchdy.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "cloud.torviria.nqbnchdy.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "cloud.torviria.nqbnchdy.extra.FILE";
    public static final String EXTRA_STATUS = "cloud.torviria.nqbnchdy.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.torviria.nqbnchdy.extra.AUDIO_CACHE_FILENAME";

    /**
     * Actions of the local broadcasts this service sends to its own listeners.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED = "cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "cloud.torviria.nqbnchdy.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED";

    /**
     * Preferences file holding the not-found flags, each stored under PREF_PREFIX_NOTFOUND plus a
     * cache file name.
     */
    public static final String SHARED_PREFERENCES_FILENAME = "AudioCacheService";
    public static final String PREF_PREFIX_NOTFOUND = "notfound_";

    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public static final String EXTRA_ACCEPT_HEADER = "cloud.torviria.nqbnchdy.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "cloud.torviria.nqbnchdy.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.nqbnchdy.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "cloud.torviria.nqbnchdy.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "cloud.torviria.nqbnchdy.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "cloud.torviria.nqbnchdy.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "cloud.torviria.nqbnchdy.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.torviria.nqbnchdy.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_KEY = "cloud.torviria.nqbnchdy.extra.KEY";
    public static final String EXTRA_PATH = "cloud.torviria.nqbnchdy.extra.PATH";

    public static final String EXTRA_MERGE_AND_DELETE = "cloud.torviria.nqbnchdy.extra.MERGE_AND_DELETE";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks. START_NOT_STICKY means the
        // platform does not restart the service after it is killed, so it never redelivers a null
        // intent here.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a file name, the current file is used. If both are empty, saveFile passes ""
            // and startSaving does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Without the only-if-changed flag the save always runs. With it, the save runs only
            // when isDirty is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty()) {
                saveFile(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback to the current file as for saving. An empty result is ignored by
            // loadFile.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // overwrite and autoplay default to false when the extras are absent. The
            // PendingIntent is null when none was sent.
            startDownload(
                intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );

        } else if (action.equals(ACTION_DELETE)) {
            // The key arrives as EXTRA_FROM_URI, the same extra that download orders use.
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));

        }
        return START_NOT_STICKY;
    }


    /**
     * The count goes up once per download that startDownload sends to the downloader. Each
     * finished, cancelled or failed download that is tracked takes one off, and at zero the
     * service leaves the foreground.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String fromUri) {
        // A null set means nothing is pending, so the null check answers false without touching
        // the set.
        return downloadingFiles != null
            && fromUri != null
            && downloadingFiles.contains(fromUri);
    }

    public final boolean download(String fromUri, boolean autoplay) {
        // Never overwrites and sends no autoplay PendingIntent, so autoplay takes effect only in
        // whatever the downloader does with the flag.
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Starts downloading a file while the service runs in the foreground.
     * If the file has been already cached, marks it ready, broadcasts that
     * and returns true.
     *
     * @param fromUri the uri of the episode to download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Returning true without a new order keeps activeDownloads from counting the same download
        // twice.
        if (isPending(fromUri)) {
            // already being downloaded
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;

        } else if (!overwrite && cache.isFinished(fromUri)) {
            String fullName = cache.getPath(fromUri);

            if (new File(fullName).exists()) {
                // we have this file ready
                cache.setState(fromUri, CacheState.READY);
                broadcastAlreadyCached(fromUri, fullName);
                return true;
            }
        }

        // Without a network nothing changes and false is returned, so no foreground count is added
        // for a download that never starts.
        if (NetworkUtil.isAvailable()) {
            // Counted before the order is sent. Every path that returns true from here has added
            // one to activeDownloads.
            showForeground(getNotificationBuilder().setContentText("").build());
            cache.setState(fromUri, CacheState.QUEUED);
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

            // preparation
            new File(cache.getDirectory()).mkdirs();

            // A new file name is stored before the path is read, so EXTRA_TO_PATH points at the
            // new name, not a previous one.
            String newFileName = cache.createFileName(fromUri);

            cache.setFileName(fromUri, newFileName);

            // send a download order
            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The current cache file travels with the order. Replies carry it back, and the
            // receiver compares it to decide whether the download belongs to the current map.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader is always told not to overwrite, whatever the caller passed. The
            // caller's overwrite only decides whether the already-cached check above is skipped.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Responses of type text/html are listed as unacceptable for an audio download.
            unacceptableMimeTypes.add("text/html");

            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

            startService(downloadIntent);
            trackDownload(fromUri);
            return true;
        }

        return false;
    }

    public final void cancelDownload(String fromUri) {
        // Only entries in QUEUED or DOWNLOADING state get a cancel order. The bookkeeping happens
        // later, when the downloader's CANCELLED broadcast arrives.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cache.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("cloud.torviria.nqbnchdy.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteFile(final String key) {
        // Requires a non-empty key, an available network and a finished entry; otherwise it
        // returns false. True means only that the delete was handled, since the file itself is
        // removed asynchronously.
        if (cache != null && key != null && key.length() > 0 && NetworkUtil.isAvailable() && cache.isFinished(key)) {
            final String path = cache.getPath(key);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Runs when the asynchronous delete finishes. On success the entry
                                // is marked unfinished and READY before DELETED is broadcast; on
                                // failure the entry is left unchanged.
                                cache.setFinished(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and nothing is
                    // broadcast.
                    cache.setFinished(key, false);
                    cache.setState(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Handles replies from the downloader. A reply counts for the current map when its cache file
     * name matches currentFile, or when the key is already in the current map; other replies are
     * dropped, except DOWNLOADED, which is forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing cache file name in the reply counts as a different file.
            boolean sameFile = audioCacheFile != null && audioCacheFile.equals(currentFile);

            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                } else if (!sameFile && !cache.contains(fromUri)) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                // The download is tracked here too, so a download that shows up as running also
                // becomes pending, even if this instance did not order it.
                cache.setState(fromUri, CacheState.DOWNLOADING);
                trackDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                } else if (sameFile || cache.contains(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setFinished(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner is skipped quietly; the
                                // download still counts as done.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Computed before the key leaves downloadingFiles, because isPending reads
                    // that set. Only downloads counted by startDownload, or replies for the
                    // current file, lower activeDownloads.
                    boolean fromAudioCache = sameFile || isPending(fromUri);
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (fromAudioCache) {
                        activeDownloads--;
                        // When the last counted download ends, pending changes are saved and the
                        // notification is removed with the foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even if the key matched the current map above, so such a download is also
                // recorded in its own cache file. The reply's extras are copied first, and then
                // the file, key and path extras are set explicitly.
                if (!sameFile) {
                    // the download belongs to another cache file, let the updater record it there
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (audioCacheFile != null && !audioCacheFile.isEmpty()
                        && fromUri != null && !fromUri.isEmpty()
                        && path != null && !path.isEmpty()) {
                        Intent updateIntent = new Intent("cloud.torviria.nqbnchdy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFile);
                        updateIntent.putExtra(EXTRA_KEY, fromUri);
                        updateIntent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }

            }
            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                } else if (!sameFile && !cache.contains(fromUri)) {
                    return;
                }
                // Byte counts default to 0 and are cast to int for the progress bar, so counts
                // above Integer.MAX_VALUE do not fit.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                String filename = "";
                if (path != null) {
                    filename = path;
                    // The file name is the part after the last slash, or after the last backslash
                    // if there is no slash. Example: "/x/y/ep.mp3" gives "ep.mp3"; a path with
                    // neither is used whole.
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        filename = path.substring(pos + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) total, (int) progress, false)
                    .build();
                // Reuses the foreground notification id, so the progress replaces the ongoing
                // download notification.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }
            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                } else if (!sameFile && !cache.contains(fromUri)) {
                    return;
                }
                // The state changes for any matching reply, but the count drops only for the
                // current file or a pending key.
                cache.setState(fromUri, CacheState.CANCELLED);
                if (sameFile || isPending(fromUri)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                } else if (!sameFile && !cache.contains(fromUri)) {
                    return;
                }
                // Every error reply is re-broadcast: with the downloader's message when one is
                // present, otherwise as the generic error.
                cache.setState(fromUri, CacheState.ERROR);
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(fromUri, message);
                } else {
                    broadcastError();
                }
                if (sameFile || isPending(fromUri)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Takes replies from the saver. Replies for a file other than savingFile are ignored, so an
     * old reply cannot end a newer save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileCached = intent.getStringExtra(EXTRA_FILENAME);
                if (fileCached != null && fileCached.equals(savingFile)) {

                    // Marking the time makes isDirty false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent(BROADCAST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileCached));


                    // The save has ended, so a load that was waiting for it can start now.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileCached = intent.getStringExtra(EXTRA_FILENAME);
                if (fileCached != null && fileCached.equals(savingFile)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // dirty.
                    broadcastCancelled(fileCached);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileCached = intent.getStringExtra(EXTRA_FILENAME);
                if (fileCached != null && fileCached.equals(savingFile)) {

                    // A failed save also leaves the cache dirty, but the error broadcast carries
                    // no file name.
                    broadcastError();

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Takes replies from the loader. Merge-mode replies fold an old cache file into the current
     * one; normal replies finish switching to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileRead = intent.getStringExtra(EXTRA_FILENAME);
                if (fileRead != null && fileRead.length() > 0) {

                    boolean handled = false;
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge mode applies only to a file other than the current one whose
                        // loaded map is in the registry. If no such map is found, handled stays
                        // false and nothing is broadcast.
                        if (fileRead != null && fileRead.length() > 0 && cacheMaps != null && !fileRead.equals(currentFile)) {

                            AudioCacheMap loadedCache = findCache(fileRead);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current and takes over the current file
                                    // name in the registry.
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.merge(cache);
                                    }
                                    cache = loadedCache;
                                }
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; only an existing file there is deleted.
                                File file = getFileStreamPath(fileRead);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });

                                    fileDeleter.execute(path);
                                }

                                // The flag keeps mergeCache from asking for this file again. Its
                                // registry entry is removed, so only the merged map remains.
                                markNotFound(AudioCacheService.this, fileRead);

                                if (fileRead != null && fileRead.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileRead);
                                }

                                handled = true;
                            }
                        }
                        if (handled) {
                            // Stamping the change makes the merged result count as unsaved, so the
                            // next only-if-changed save writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileRead);
                        }
                    } else {
                        // A reply for a file that is no longer current is dropped. selectFile with
                        // merge folds the interim entries into the loaded map when that map
                        // differs from the current one.
                        if (fileRead.equals(currentFile)) {

                            selectFile(fileRead, true);

                            if (fileRead.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileRead);

                            loadingFile = "";
                        }

                    }
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileCanceled = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the file still being loaded is reported and clears
                // loadingFile.
                if (fileCanceled != null && fileCanceled.equals(loadingFile)) {

                    broadcastCancelled(fileCanceled);

                    loadingFile = "";
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String notFoundFile = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only recorded, so mergeCache stops asking for
                // it. In normal mode a missing file is reported as an error if it is the one
                // loading.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    markNotFound(AudioCacheService.this, notFoundFile);

                } else {
                    if (notFoundFile != null && notFoundFile.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileRead = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are ignored; the file is not marked not-found, so
                // mergeCache may request it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileRead != null && fileRead.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }

            }
        }
    }

    /**
     * Takes replies from the updater, which records downloads that belong to cache files other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Only a pending key lowers the count. DOWNLOADED is broadcast either way, so
                    // listeners hear of downloads recorded in other files.
                    if (isPending(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);

                // Cancel and error replies do the bookkeeping only for pending keys and send no
                // broadcast of their own.
                if (key != null && key.length() > 0 && isPending(key)) {

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if ("cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    // Same ending as the other paths: once the last counted download is gone,
                    // pending changes are saved and the service leaves the foreground.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
