/*
 * Persists an AudioCacheMap that AudioCacheService has registered under a file name.
 * onStartCommand puts the service in the foreground on the main thread. onHandleIntent then looks
 * the map up on the worker thread, writes it through writeCache and broadcasts the result locally.
 * writeCache and buildNotification are static so AudioCacheUpdater can reuse the same atomic write
 * and notification.
 */
package cloud.torviria.nqbnchdy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a snapshot of the registered map with the given name to app storage (temp file, then
 * rename) and reports SAVED or ERROR with the name. Started as a foreground service, so it goes
 * to the foreground as soon as each request arrives.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.AudioCacheSaver.broadcast.ERROR";

    /**
     * Different from AudioCacheUpdater's id, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before IntentService queues the request for its
        // worker.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        // With no registered map nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            try {
                writeCache(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Quiet notification on the audio cache channel for the short foreground spell of a save.
     */
    static Notification buildNotification(Context context) {
        // Uses AudioCacheService's channel id, so on platforms with notification channels that
        // channel must exist before this is posted.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Writes the map to a temp file in app storage and renames it over the named file, so a
     * reader never sees a half-written file.
     */
    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
        // filename must be at least three characters long, as File.createTempFile requires of its
        // prefix.
        File target = context.getFileStreamPath(filename);
        // The temp file sits in the same files directory as the target, so renameTo stays within
        // one filesystem.
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            // A failed rename becomes an IOException, which onHandleIntent reports as ERROR.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } finally {
            // gone after a successful rename
            temp.delete();
        }
    }
}
