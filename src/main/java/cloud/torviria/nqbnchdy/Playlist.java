/*
 * Holds a fixed, ordered list of AudioItem objects plus a current index and playback modes. It
 * nests the two ways a playlist is produced: PlaylistBuilder collects items from resource arrays
 * or from RSS feeds fetched over HTTP, and PlaylistFile round-trips a finished playlist through a
 * JSON file. Both helpers keep a volatile state that another thread may set to CANCELLED at any
 * time. Their private setters refuse to leave CANCELLED, so worker code checks the state between
 * steps and stops. Navigation with moveToNext and moveToPrevious only changes the index, never the
 * items.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current index, repeat and shuffle modes and the player's
 * state. Used on the main thread and on the playlist managers' worker threads; the item list does
 * not change after the playlist is built.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        MANUAL
    }

    /**
     * Why the playlist moves on.
     */
    public enum AdvanceReason {
        MANUAL
    }

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String copyright;
    public String assetFolder;
    public String remoteLocation;
    public String downloadLocation;
    public String localLocation;
    // Class name of the screen that shows one item, and its simple name.
    public String ownerClassName;
    /**
     * Set by build() to the part of ownerClassName after the last dot.
     */
    public String ownerId;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistFile, like the modes above.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * A private copy made in the constructor, so later changes to the caller's list do not reach
     * the playlist.
     */
    private final List<AudioItem> items;
    /**
     * Volatile so an index written on one thread is seen by readers on another.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
    }

    /**
     * Nothing to set up at present; kept so callers can make sure before comparing playlists.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when any entry of the types array is a feed, which the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Returns on the first entry that fromName maps to FEED; an empty array gives false.
        final String[] types = context.getResources().getStringArray(typesRes);
        for (String type : types) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Returns the item's uri, or null for an invalid index.
     */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Returns null when no valid item is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Index of an item equal in every field, or -1.
     */
    public int indexOfItem(AudioItem item) {
        // Relies on AudioItem.equals, so a different instance with equal fields still matches.
        return item != null ? items.indexOf(item) : -1;
    }

    /**
     * Index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Invalid indexes never count as current, even when currentIndex holds the same invalid
        // value.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Same playlist means same id, whatever the contents; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Same id and the same item uris in the same order.
     */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        // The size check comes first, so the loop can index other.items without going out of
        // range.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            final String uri = items.get(i).uri;
            final String otherUri = other.items.get(i).uri;
            // A null uri matches only another null uri at the same position.
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next item. Past the last item ALL_TRACKS wraps to the first, otherwise the
     * index stays and false is returned.
     */
    public boolean moveToNext(AdvanceReason reason) {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current item (-1), next is 0, so the first call selects the first item.
        int next = currentIndex + 1;
        if (next >= count) {
            // ONE_TRACK is treated like OFF here; with 3 items at index 2, OFF returns false and
            // ALL_TRACKS moves to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous item. Before the first item ALL_TRACKS wraps to the last, otherwise
     * the first item is kept. Returns false when the index did not change.
     */
    public boolean moveToPrevious() {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        final int old = currentIndex;
        int previous = old - 1;
        if (previous < 0) {
            // At index 0 with OFF, previous stays 0 and false is returned; with ALL_TRACKS and 3
            // items it becomes 2. From -1 with OFF, the index becomes 0 and true is returned.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        }
        currentIndex = previous;
        return previous != old;
    }

    /**
     * Builds a playlist from resource arrays (main thread) or, on a worker thread, from parallel
     * arrays whose FEED entries are fetched and parsed as RSS.
     */
    public static class PlaylistBuilder {
        /**
         * Only a duration element in this namespace is read; plain-namespace elements are matched
         * by name alone.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Once this many redirects have been followed, a further 3xx reply is treated as a non-200
         * error instead of being followed.
         */
        private static final int MAX_REDIRECTS = 5;

        public String id;
        public String title;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Class name of the screen that shows one item.
        public String detailActivityClass;
        public String description;
        public String artwork;
        public String author;
        public String copyright;
        public String remoteLocation;
        public String downloadLocation;
        public String localLocation;
        public String assetFolder;

        /**
         * Filled by either addTracks and copied by the Playlist constructor in build().
         */
        private final List<AudioItem> items = new ArrayList<>();
        // PENDING until addTracks runs; CANCELLED is final.
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        /**
         * Set only when a feed fails without a cancel; build() checks it.
         */
        private volatile boolean failed;
        /**
         * Kept so cancel() on another thread can disconnect a blocked feed download; addFeed
         * clears it again.
         */
        private volatile HttpURLConnection connection;

        /**
         * Starts with an empty id and title.
         */
        public PlaylistBuilder(Context context) {
            this("", "");
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per entry of the parallel string arrays, without network access.
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            // The titles, descriptions and types arrays must have at least as many entries as
            // files, or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /**
         * Worker thread only. A FEED entry is fetched and each of its items with an enclosure
         * becomes a REMOTE item; any other entry becomes one item. A failed feed stops the run
         * and makes build() return null; cancel() stops it as well.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Cancelled before starting: no items are added and the state stays CANCELLED.
            if (!setState(PlaylistFile.State.RUNNING)) {
                return this;
            }
            // The cancel flag is checked between entries; within a feed, parseFeed checks it
            // between XML events.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel disconnects the connection, which usually makes the read throw;
                        // that error is then not counted as a failure.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            failed = true;
                        }
                        // One failed feed ends the loop, so later entries are never added.
                        break;
                    }
                } else {
                    items.add(newItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // After a cancel, setState keeps CANCELLED, so the run never reports DONE or FAILED.
            setState(failed ? PlaylistFile.State.FAILED : PlaylistFile.State.DONE);
            return this;
        }

        /**
         * Returns null when a feed failed. ownerClassName is detailActivityClass and ownerId its
         * simple name ("" when no class is set).
         */
        public Playlist build() {
            // A cancelled builder is not failed, so build() still returns a playlist with whatever
            // was collected.
            if (failed) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.remoteLocation = remoteLocation;
            playlist.downloadLocation = downloadLocation;
            playlist.localLocation = localLocation;
            playlist.assetFolder = assetFolder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = detailActivityClass != null ? detailActivityClass : "";
            // "a.b.C" gives "C"; a name with no dot gives the whole name, and a null class gives
            // "".
            playlist.ownerId = playlist.ownerClassName.substring(playlist.ownerClassName.lastIndexOf('.') + 1);
            return playlist;
        }

        /**
         * Main thread. Stops a running addTracks; a feed download in progress is disconnected.
         */
        public void cancel() {
            final HttpURLConnection conn;
            // Shares the lock with openFeed: either openFeed sees CANCELLED and throws, or it has
            // already stored its connection and this cancel disconnects it.
            synchronized (this) {
                state = PlaylistFile.State.CANCELLED;
                conn = connection;
            }
            if (conn != null) {
                // Disconnecting happens outside the lock, so a slow disconnect does not hold up
                // setState on the worker.
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        // Never leaves CANCELLED; returns false when cancelled.
        private synchronized boolean setState(PlaylistFile.State newState) {
            if (state == PlaylistFile.State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static AudioItem newItem(String uri, String title, String description,
                AudioItem.Type type) {
            final AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }

        private void addFeed(String address) throws IOException, XmlPullParserException {
            // The outer finally releases the connection even when parser setup or parsing throws.
            try {
                final InputStream in = openFeed(address);
                try {
                    final XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding leaves the parser to detect the encoding from the XML
                    // itself.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                final HttpURLConnection conn = connection;
                connection = null;
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Connects through url.openConnection(), so the JVM proxy settings apply, and follows
         * redirects, also from http to https.
         */
        private InputStream openFeed(String address) throws IOException {
            URL url = new URL(address);
            for (int redirects = 0; ; redirects++) {
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Redirects are followed by hand, because HttpURLConnection does not follow a
                // redirect that switches protocols, such as http to https.
                conn.setInstanceFollowRedirects(false);
                synchronized (this) {
                    if (state == PlaylistFile.State.CANCELLED) {
                        throw new IOException("cancelled");
                    }
                    // Published under the lock so cancel() can find it.
                    connection = conn;
                }
                final int code = conn.getResponseCode();
                final String location = conn.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    conn.disconnect();
                    // Resolves a relative Location against the current URL.
                    url = new URL(url, location);
                    continue;
                }
                // Only 200 is accepted; any other 2xx, or a 3xx without a Location header, is an
                // error.
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // The connection stays in the field until addFeed's finally disconnects it.
                return conn.getInputStream();
            }
        }

        /**
         * Tracks one open item element at a time. Child elements outside an item, such as the
         * channel's own title, are ignored because item is null there.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    final String namespace = parser.getNamespace();
                    // Namespace processing is on, so prefixed elements such as an iTunes title
                    // never match these plain names.
                    final boolean plain = namespace == null || namespace.length() == 0;
                    if (plain && "item".equals(name)) {
                        item = new AudioItem();
                        item.type = AudioItem.Type.REMOTE;
                    } else if (item != null) {
                        if (plain && "enclosure".equals(name)) {
                            final String url = parser.getAttributeValue(null, "url");
                            if (url != null) {
                                item.uri = url.trim();
                            }
                        } else if (plain && "title".equals(name)) {
                            // nextText reads up to the element's end tag, and parser.next() below
                            // then moves past it.
                            item.title = parser.nextText().trim();
                        } else if (plain && "description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if (plain && "pubDate".equals(name)) {
                            item.date = parser.nextText().trim();
                        } else if (ITUNES_NAMESPACE.equals(namespace) && "duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && item != null
                        && "item".equals(parser.getName())) {
                    // Items whose enclosure URL is empty are dropped.
                    if (item.uri.length() > 0) {
                        items.add(item);
                    }
                    item = null;
                }
                event = parser.next();
            }
        }

        /**
         * "h:mm:ss", "mm:ss" or plain seconds to seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            // "1:02:03" gives ((1*60)+2)*60+3 = 3723, "12:30" gives 750, "90.5" gives 90, and ""
            // gives 0 because parsing the empty part fails.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist with all its fields and items as JSON in the app's files
     * directory. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile; another thread sets CANCELLED directly, and moveTo then keeps it.
         */
        public volatile State state = State.PENDING;
        // Epoch milliseconds stored when the file was written.
        public long lastModified;
        /**
         * Null until a successful read when built with the no-argument constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException and bad content
         * IOException. A cancel before the parse leaves no playlist.
         */
        public void read(Context context, String fileName) throws IOException {
            // Already cancelled: returns quietly without reading or throwing.
            if (!moveTo(State.RUNNING)) {
                return;
            }
            try {
                final String text;
                final FileInputStream in = context.openFileInput(fileName);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The whole file is read into memory before parsing.
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    // UTF-8 matches the encoding used by write().
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
                // A cancel during the read leaves the playlist null and the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(text);
                // A missing lastModified key throws JSONException, which is reported as a bad
                // file.
                lastModified = json.getLong("lastModified");
                playlist = fromJson(json);
                moveTo(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * Writes to a temporary file first, then renames it over the file.
         */
        public void write(Context context, String fileName) throws IOException {
            // The return value is ignored, so a prior cancel does not stop the write; the state
            // simply stays CANCELLED.
            moveTo(State.RUNNING);
            final String tempName = fileName + ".tmp";
            try {
                // Taken before serializing, so the field and the stored value are the same.
                lastModified = System.currentTimeMillis();
                final JSONObject json = toJson(playlist);
                json.put("lastModified", lastModified);
                final FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                final File dir = context.getFilesDir();
                // Readers of fileName see either the old content or the complete new content,
                // never a partly written file.
                if (!new File(dir, tempName).renameTo(new File(dir, fileName))) {
                    throw new IOException("Cannot rename " + tempName + " to " + fileName);
                }
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read or given; null before a successful read.
         */
        public Playlist toPlaylist(Context context) {
            // Returns the held instance; callers share it with this object.
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        // CANCELLED, set from another thread, is kept.
        private synchronized boolean moveTo(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("copyright", playlist.copyright);
            json.put("assetFolder", playlist.assetFolder);
            json.put("remoteLocation", playlist.remoteLocation);
            json.put("downloadLocation", playlist.downloadLocation);
            json.put("localLocation", playlist.localLocation);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("ownerId", playlist.ownerId);
            json.put("expandMode", playlist.expandMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            // Stored as-is; fromJson restores it without range checking, and an out-of-range value
            // makes getCurrentItem return null.
            json.put("currentIndex", playlist.getCurrentIndex());
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("date", item.date);
                itemJson.put("time", item.time);
                itemJson.put("duration", item.duration);
                // Stored by name, so renaming an enum constant makes older files fail in read().
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray itemsJson = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                final JSONObject itemJson = itemsJson.getJSONObject(i);
                final AudioItem item = new AudioItem();
                item.uri = string(itemJson, "uri");
                item.title = string(itemJson, "title");
                item.description = string(itemJson, "description");
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.date = string(itemJson, "date");
                item.time = string(itemJson, "time");
                // duration and type are required in every item; a missing one fails the whole
                // read.
                item.duration = itemJson.getInt("duration");
                item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                items.add(item);
            }
            final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
            playlist.description = string(json, "description");
            playlist.artwork = string(json, "artwork");
            playlist.author = string(json, "author");
            playlist.copyright = string(json, "copyright");
            playlist.assetFolder = string(json, "assetFolder");
            playlist.remoteLocation = string(json, "remoteLocation");
            playlist.downloadLocation = string(json, "downloadLocation");
            playlist.localLocation = string(json, "localLocation");
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.ownerId = string(json, "ownerId");
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            // Set after construction, because the constructor always starts at -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        // A null field is left out when written, so a missing key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
