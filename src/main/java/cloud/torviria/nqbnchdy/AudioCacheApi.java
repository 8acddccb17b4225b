/*
 * Lets the episode list read download progress and cache state by key without being able to change
 * them.
 */
package cloud.torviria.nqbnchdy;

/**
 * Read-only view of the audio cache that the episode list uses to draw each row.
 */
public interface AudioCacheApi {

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
