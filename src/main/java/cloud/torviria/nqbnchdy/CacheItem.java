/*
 * A plain mutable record with public fields and defaults of NONE, an empty name, unfinished and
 * progress -1, which is also what empty() returns. copy() builds a new instance with the same four
 * values; since each is a primitive, String or enum, changing the copy's fields leaves the
 * original untouched.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;

/**
 * One audio cache entry, keyed elsewhere by the audio URL. fileName names the downloaded file
 * inside the cache directory; finished is true once that file is complete on disk.
 */
public class CacheItem {

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean finished;
    /**
     * -1 until a value is set; no range is enforced here.
     */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.finished = finished;
        item.progress = progress;
        return item;
    }

    /**
     * Download and playback state of an entry. The names travel in STATUS_CHANGE broadcasts and
     * in the saved cache files, so they must not change.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The text shown for this state; NONE has none.
         */
        public String getDisplayText(Context context) {
            // Every state but NONE maps to a string resource; NONE falls to default and gives an
            // empty string, which leaves a row's status blank in EpisodeAdapter.
            switch (this) {
                case READY:
                    return context.getString(R.string.cache_state_ready);
                case QUEUED:
                    return context.getString(R.string.cache_state_queued);
                case DOWNLOADING:
                    return context.getString(R.string.cache_state_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.cache_state_downloaded);
                case CANCELLED:
                    return context.getString(R.string.cache_state_cancelled);
                case ERROR:
                    return context.getString(R.string.cache_state_error);
                case PLAYING:
                    return context.getString(R.string.cache_state_playing);
                case STREAMING:
                    return context.getString(R.string.cache_state_streaming);
                case PAUSED:
                    return context.getString(R.string.cache_state_paused);
                case STOPPED:
                    return context.getString(R.string.cache_state_stopped);
                default:
                    return "";
            }
        }
    }
}
