/*
 * Runs on the IntentService worker thread and handles one request at a time. The map is registered
 * before the broadcast goes out, so a receiver acting on LOADED always finds it in
 * AudioCacheService. Every outcome goes out as a local broadcast with the default category,
 * carrying the same file name the request gave.
 */
package cloud.torviria.nqbnchdy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app storage into a new AudioCacheMap, registers the map under the
 * file name and then reports LOADED, FILE_NOT_FOUND or ERROR with the name (and the
 * MERGE_AND_DELETE flag) echoed.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Read here only so it can be echoed back in the result.
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            AudioCacheMap map = readCache(this, filename);
            // registered before the broadcast: the receiver looks the map up by name
            AudioCacheService.registerCache(filename, map);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its superclass IOException; a file that
            // exists but has another version or is cut short ends in ERROR instead.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        resultIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads the named file from app storage into a new map; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        // Built with no delete listener, so if the file holds more entries than the default
        // capacity, the oldest entries' files are deleted without anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.readFrom(in);
        } finally {
            // Closing the outer stream closes the file opened by openFileInput, even when readFrom
            // throws.
            in.close();
        }
        return map;
    }
}
