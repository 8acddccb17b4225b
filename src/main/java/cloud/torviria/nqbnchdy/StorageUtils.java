/*
 * Checks external storage state for code that writes there.
 */
package cloud.torviria.nqbnchdy;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted with read and write access.
     */
    static boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
