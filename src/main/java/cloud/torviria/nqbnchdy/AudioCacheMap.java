/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap capped at a capacity, and
 * persists it as a versioned binary stream through writeTo and readFrom. Every mutator takes the
 * lock, updates or creates the entry through obtain and calls trim, which cuts the eldest entries
 * and collects their file paths. Once the lock is released, notifyDeleted removes those files and
 * notifyStatus reports state changes. Lookups count as use, so a get moves an entry to the
 * recently used end. Callers only ever receive copies, never the stored CacheItem objects.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio cache entries keyed by audio URL, in least-recently-used order. Every method works under
 * the map's lock; the listeners are called after the lock is released, possibly on a worker
 * thread. Past the capacity the least-recently used entries are dropped and their files deleted.
 */
public class AudioCacheMap {

    /**
     * Told about each evicted file that still existed: its key, full path and whether File.delete
     * succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Stands for "no map yet"; nothing is ever stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by writeTo; readFrom rejects any other value with an IOException, so a change
     * to the record layout needs a new number.
     */
    private static final int FILE_VERSION = 1;
    private static final int MAX_FILE_NAME_LENGTH = 64;

    /**
     * Volatile so a listener set on one thread is seen by whichever thread notifies next; each
     * notify reads the field once.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Entries beyond this count are evicted on every write; 0 keeps nothing.
     */
    private final int capacity;
    // access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Cached once a real directory is found; an unavailable directory is not cached, so later
     * calls try again.
     */
    private String directory;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns -1 for an unknown key; the lookup also marks the entry as recently used.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isFinished(String key) {
        CacheItem item = items.get(key);
        return item != null && item.finished;
    }

    /**
     * Full path of the key's file in the cache directory, "" when it has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        String dir = getDirectory();
        if (dir.length() == 0) {
            return "";
        }
        return new File(dir, item.fileName).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The "audio" folder in the app's external files directory, created on first use; "" while
     * there is no Context or no external storage.
     */
    public synchronized String getDirectory() {
        if (directory == null) {
            Context context = PodcastApplication.getContext();
            File base = context != null ? context.getExternalFilesDir(null) : null;
            if (base == null) {
                return "";
            }
            File dir = new File(base, "audio");
            dir.mkdirs();
            directory = dir.getPath();
        }
        return directory;
    }

    /**
     * Creates the entry if needed. The status listener hears of real changes only.
     */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        List<String[]> evicted;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared before the assignment: repeating the same state still refreshes recency but
            // notifies no one.
            changed = item.state != state;
            item.state = state;
            // trim runs on every write because obtain may just have added an entry past the
            // capacity.
            evicted = trim();
        }
        // File deletion and listener calls run without holding this map's lock, so other threads
        // are not held up by file I/O or listener code.
        notifyDeleted(evicted);
        if (changed) {
            notifyStatus(key, state);
        }
    }

    public void setFinished(String key, boolean finished) {
        List<String[]> evicted;
        synchronized (this) {
            obtain(key).finished = finished;
            evicted = trim();
        }
        notifyDeleted(evicted);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // A copy, so callers cannot change the stored entry except through the setters.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        List<String[]> evicted;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            // Progress and state change under one lock, so a reader never sees the new progress
            // paired with the old state.
            item.progress = progress;
            item.state = state;
            evicted = trim();
        }
        notifyDeleted(evicted);
        if (changed) {
            notifyStatus(key, state);
        }
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so this check leaves the LRU order alone.
        return items.containsKey(key);
    }

    public void setProgress(String key, int progress) {
        List<String[]> evicted;
        synchronized (this) {
            obtain(key).progress = progress;
            evicted = trim();
        }
        notifyDeleted(evicted);
    }

    /**
     * A file-safe name from the last segment of the URL, made unique against the names of the
     * other entries and the files already in the cache directory.
     */
    public synchronized String createFileName(String key) {
        String name = key != null ? key : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // Only a '#' that comes before any '?' moves the end, so whichever of the two comes first
        // wins.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        // Anything other than letters, digits, '.', '_' and '-' becomes '_', and leading dots are
        // dropped, so ".." ends up empty.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (name.length() > MAX_FILE_NAME_LENGTH) {
            // keep the end, where the extension is
            name = name.substring(name.length() - MAX_FILE_NAME_LENGTH);
        }
        if (name.length() == 0) {
            name = "audio";
        }

        int dot = name.lastIndexOf('.');
        // A dot at index 0, possible after the 64-character cut, does not count as the start of an
        // extension.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String dir = getDirectory();
        String candidate = name;
        // Nothing is reserved: until setFileName stores the result, a call for another key can
        // return the same name.
        for (int n = 1; isNameTaken(candidate, dir); n++) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    public void setFileName(String key, String fileName) {
        List<String[]> evicted;
        synchronized (this) {
            obtain(key).fileName = fileName;
            evicted = trim();
        }
        notifyDeleted(evicted);
    }

    /**
     * Copies every entry of other into this map; other's entries win over the same keys here.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // other's lock is released before this one is taken, so two maps never wait on each other
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<String[]> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // A put on an existing key counts as access in this ordering. Every merged entry
                // therefore ends up most recently used, in other's order, and trim drops this
                // map's own older entries first.
                items.put(entry.getKey(), entry.getValue());
            }
            evicted = trim();
        }
        notifyDeleted(evicted);
    }

    /**
     * Copies of all entries, least recently used first.
     */
    synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Each value is copied, so later changes to this map do not show up in the returned
            // list and a merge shares no CacheItem between maps.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes a snapshot of the entries, least recently used first, so reading them back keeps
     * the order.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // Only the snapshot is taken under the lock; the stream is written without it, so a slow
        // disk does not block the map.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // State is stored by enum name, so renaming a constant makes old files read that state
            // back as NONE.
            out.writeUTF(item.state.name());
            // A null file name is written as "" and so comes back as ""; getPath and trim treat
            // both alike.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.finished);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads entries written by writeTo into this map. A state name this version does not know
     * becomes NONE.
     */
    void readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        int count = in.readInt();
        // Math.max keeps a corrupt negative count from making the ArrayList constructor throw;
        // such a count simply reads no entries.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            // Everything is parsed before the lock is taken, so a read that fails midway leaves
            // the map untouched.
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            String state = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.fileName = in.readUTF();
            item.finished = in.readBoolean();
            item.progress = in.readInt();
            entries.add(new AbstractMap.SimpleEntry<>(key, item));
        }
        List<String[]> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries arrive least recently used first, so putting them in file order rebuilds
                // the saved LRU order after any entries already present.
                items.put(entry.getKey(), entry.getValue());
            }
            evicted = trim();
        }
        notifyDeleted(evicted);
    }

    // Callers hold the lock.
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Callers hold the lock.
    private boolean isNameTaken(String name, String dir) {
        // Checks both the names stored in entries and files on disk, since a file may exist that
        // no entry names.
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return dir.length() > 0 && new File(dir, name).exists();
    }

    /**
     * Drops least-recently used entries past the capacity and returns {key, path} for those that
     * name a file. Callers hold the lock; the files are deleted later, outside it.
     */
    private List<String[]> trim() {
        List<String[]> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Example: with capacity 2 holding A then B, setProgress on C adds it at the end and makes
        // the size 3, so A, first in iteration order, is removed. If A's file name is "a.mp3" and
        // the directory is /d/audio, then {A, /d/audio/a.mp3} is returned for deletion.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            String fileName = eldest.getValue().fileName;
            if (fileName != null && fileName.length() > 0) {
                String dir = getDirectory();
                // Without a directory the entry is still dropped, but its file cannot be located
                // and stays on disk.
                if (dir.length() > 0) {
                    if (evicted == null) {
                        evicted = new ArrayList<>();
                    }
                    evicted.add(new String[] { eldest.getKey(), new File(dir, fileName).getPath() });
                }
            }
            // Removal must go through the iterator; items.remove would invalidate the running
            // iteration.
            it.remove();
        }
        // Returns null, not an empty list, when nothing needs deleting.
        return evicted;
    }

    /**
     * Deletes the evicted files that exist and tells the delete listener how each went.
     */
    private void notifyDeleted(List<String[]> evicted) {
        if (evicted == null) {
            return;
        }
        DeleteListener listener = deleteListener;
        for (String[] entry : evicted) {
            File file = new File(entry[1]);
            // A file that is already gone is skipped without a callback.
            if (!file.exists()) {
                continue;
            }
            boolean success = file.delete();
            if (listener != null) {
                listener.onDeleted(entry[0], entry[1], success);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Read once into a local, so a concurrent change cannot null it between the check and the
        // call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
