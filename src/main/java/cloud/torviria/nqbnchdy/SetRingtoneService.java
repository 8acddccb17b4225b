/*
 * An IntentService that handles one request at a time on its worker thread. It reads the track,
 * target folder and sound type from the intent. It copies the audio to the matching public
 * directory, registers that file in the media store, and makes the new row the system default for
 * the type. Every request ends with a single local broadcast. The broadcast tells success from
 * failure and carries no other data.
 */
package cloud.torviria.nqbnchdy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The audio is copied into the
 * public Ringtones, Notifications or Alarms directory, added to the media store with the matching
 * flag and set as the default of that type. The result goes out as a local broadcast, RINGTONE_SET
 * or ERROR (category DEFAULT).
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "cloud.torviria.nqbnchdy.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.nqbnchdy.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the type extra is missing, the sound becomes the default ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            // The copy has to come first. The media store row points at the file's path, and its
            // SIZE is read from the file.
            File file = copyToPublicDirectory(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            if (uri != null) {
                // This runs only after a successful insert, so a failed request leaves the current
                // default sound unchanged.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            } else {
                // A null from insert is reported the same way as an exception.
                action = BROADCAST_ERROR;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        // Only receivers registered with LocalBroadcastManager inside this app get the result. An
        // IntentFilter on the action alone matches, since filters allow the DEFAULT category.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio from its asset, local file or URL into the public directory for
     * the type, under the last segment of its uri. A partly written file is removed.
     */
    private File copyToPublicDirectory(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // An existing directory is used as it is. mkdirs is tried only when the directory is
        // missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // For example, a uri ending in ".../tones/bell.mp3" gives "bell.mp3". A uri with no path
        // segments falls back to "sound". Any file already there with that name is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "sound");

        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(item.uri);
        } else {
            // Any source that is neither an asset nor a local file is treated as a URL and fetched
            // over HTTP.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }

        // The output stream is closed before the input stream, and both are closed whether the
        // copy succeeds or fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The truncated file is deleted before the exception is rethrown, so a failed copy
            // leaves nothing in the public directory.
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Inserts the file into MediaStore.Audio.Media with the flag for the type. An older row for
     * the same path is deleted first so the sound is not listed twice.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        // The content URI is chosen from the path, so the internal or external volume matches the
        // file's location.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows are matched by file path. Setting the same file twice replaces its row instead of
        // adding a second one.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true. Any other type value sets
        // none of them, while the file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Returns the new row's URI, or null when the insert does not succeed.
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * Maps a sound type to its public directory name. TYPE_RINGTONE and any unlisted value both
     * fall to the default case.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
