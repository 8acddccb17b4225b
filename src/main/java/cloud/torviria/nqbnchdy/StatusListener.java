/*
 * A callback that reports a key's new cache state. Implementations must not assume the main
 * thread.
 */
package cloud.torviria.nqbnchdy;

/**
 * Told when the cache state of a key changes; may be called on a worker thread.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState state);
}
