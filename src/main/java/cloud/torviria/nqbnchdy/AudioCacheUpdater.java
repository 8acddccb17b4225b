/*
 * Runs on the IntentService worker thread while in the foreground, updating one entry in one cache
 * file per request and broadcasting the outcome locally. It reuses AudioCacheLoader.readCache to
 * load, AudioCacheSaver.writeCache to save atomically, and the saver's notification. A map found
 * in AudioCacheService's registry is the live one, so its listeners hear the change at once; a map
 * read from disk has no listeners.
 */
package cloud.torviria.nqbnchdy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the registered map of
 * that name, or else the map read from the file (an empty one if there is no file), gets the
 * entry marked finished and DOWNLOADED, and is saved. Reports SAVED (KEY, PATH and the autoplay
 * extras echoed) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "cloud.torviria.nqbnchdy.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x0ac0d7e;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

        Intent resultIntent;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error, since a new empty map starts the file; a
                    // corrupt file still goes to ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Example: path /d/audio/ep.mp3 stores "ep.mp3"; a path without '/' is stored whole,
            // since lastIndexOf returns -1.
            map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
            map.setFinished(key, true);
            // State is set last, so a status listener told DOWNLOADED already finds the file name
            // and the finished flag in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written in every case, including when the map came from the registry.
            AudioCacheSaver.writeCache(this, filename, map);

            resultIntent = new Intent(BROADCAST_SAVED);
            resultIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
            resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            Parcelable autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException e) {
            // On ERROR only KEY is sent; the path and autoplay extras are left out.
            resultIntent = new Intent(BROADCAST_ERROR);
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
