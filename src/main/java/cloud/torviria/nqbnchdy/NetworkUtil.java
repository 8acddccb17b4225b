/*
 * Static yes/no checks built on the active network info and the external storage state. The
 * application Context only decides whether a real check is made.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and file access checks. Each one answers true while no application Context is known.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network connection is up.
     */
    static boolean isAvailable() {
        Context context = PodcastApplication.getContext();
        if (context == null) {
            // Without a Context the system service cannot be reached, so the check passes rather
            // than blocking work.
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network, the answer is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when files can be downloaded, that is, when the network is connected.
     */
    static boolean canDownload() {
        // Connectivity is the only condition; the network type and metering are not considered.
        return isAvailable();
    }

    /**
     * True when downloaded files can be read: external storage is mounted, read-only or not.
     */
    static boolean canAccessFiles() {
        if (PodcastApplication.getContext() == null) {
            return true;
        }
        // The storage state itself is read without the Context.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
