/*
 * Keeps the application Context in a static field during onCreate, so that static helpers can
 * reach resources and services without being passed a Context.
 */
package cloud.torviria.nqbnchdy;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for the static helpers (NetworkUtil, StorageUtils,
 * AudioCacheMap), which have no Context of their own.
 */
public class PodcastApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application Context lives as long as the process, so keeping it statically holds no
        // Activity alive.
        context = getApplicationContext();
    }

    /**
     * The application Context, or null before onCreate.
     */
    static Context getContext() {
        return context;
    }
}
