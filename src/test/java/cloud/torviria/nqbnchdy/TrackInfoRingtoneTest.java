/*
 * Robolectric tests of two row context-menu actions on the podcast lists: track info and set as
 * ringtone. Since the menu does not list them, each test hands a built RoboMenuItem straight to
 * onContextItemSelected. The group id chooses the action, and the item id chooses the row. Track
 * info is checked through managed dialogs 3 (progress) and 2 (info), with tags supplied to the
 * metadata shadow and a live-stream status page served by Host. The ringtone tests enable the
 * feature by reflection, mount writable storage and register LegacyMediaStore, then read results
 * from the local broadcasts the receiver collects, the copied file, the provider rows and the
 * system ringtone setting.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Row context menu: "Track info" (group 6: progress dialog 3, an info task, info dialog 2) and
 * "Set as ringtone" (group 1: SetRingtoneService). Neither entry is added to the menu (the
 * first commit's flags), so the items are built here as onCreateEpisodeContextMenu would build
 * them (group = action, item id = row index), and the ringtone tests switch the screen's own
 * ringtoneEnabled flag on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {
    /**
     * The status page checked for a live stream; Host.hits counts its requests, and that count is
     * how the tests tell whether the page was queried again.
     */
    private static final String STATUS_PAGE = "http://podcasts.example.com/7.html";

    @Rule
    public final Host host = new Host();
    /**
     * Holds the action of every broadcast in arrival order; the tests read only the first one.
     */
    private final List<String> ringtoneBroadcasts = new ArrayList<>();
    /**
     * One provider per test instance, registered for the MediaStore authority in
     * ringtoneReadyList, so rows never carry over between tests.
     */
    private final LegacyMediaStore mediaStore = new LegacyMediaStore();
    private final BroadcastReceiver ringtoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ringtoneBroadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter may list categories the intent lacks, but every category an intent carries must
        // be in the filter, so adding DEFAULT also lets broadcasts sent with that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.application()).registerReceiver(ringtoneReceiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from collecting broadcasts sent in a later
        // test.
        LocalBroadcastManager.getInstance(Host.application()).unregisterReceiver(ringtoneReceiver);
    }

    @Test
    public void trackInfoShowsTheEpisodeTags() {
        Podcast26565 screen = openList(Podcast26565.class, Host.FEED_65);
        AudioItem episode = episode(screen, 0);
        // The shadow returns metadata only for a source equal to this key, so it is built from the
        // same episode URI with empty headers.
        DataSource source = DataSource.toDataSource(episode.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Reader");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening Tales");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // Group 6 is track info and item id 0 is the first row; a true return means the screen
        // handled the item.
        assertTrue(screen.onContextItemSelected(contextItem(6, 0)));
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());

        Dialog info = awaitInfoDialog(screen);
        // Null here means the progress dialog was removed once the info arrived; as
        // awaitInfoDialog notes, its isShowing would still read true.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Episode One", shown(info, R.id.title_text));
        assertEquals("Ann Reader", shown(info, R.id.artist_text));
        assertEquals("Evening Tales", shown(info, R.id.album_text));
        assertEquals("2026", shown(info, R.id.year_text));
        assertEquals("About Episode One", shown(info, R.id.description_text));
    }

    @Test
    public void failedLiveStatusToastsAndUnreadableTagsShowTitleOnly() {
        Podcast26565 screen = openList(Podcast26565.class, Host.FEED_65);
        // A live stream whose status page is unreachable (-2): toast, and it is asked again next time.
        episode(screen, 0).type = AudioItem.Type.LIVE;
        screen.onContextItemSelected(contextItem(6, 0));
        host.until("track info toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // One request shows the unreachable page was actually tried.
        assertEquals(1, host.hits(STATUS_PAGE));

        // A page in the wrong format (-1): toast again, and the stream is not queried a third time.
        host.serve(STATUS_PAGE, "text/html", "<html>no status here</html>");
        ShadowToast.reset();
        screen.onContextItemSelected(contextItem(6, 0));
        host.until("second toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The malformed page was fetched again, the second request in all.
        assertEquals(2, host.hits(STATUS_PAGE));
        screen.onContextItemSelected(contextItem(6, 0));
        Dialog info = awaitInfoDialog(screen);
        assertEquals("Episode One", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // The count stays at 2, so after the malformed page the info is built without asking the
        // server, and the status section is hidden.
        assertEquals(2, host.hits(STATUS_PAGE));
        // Dismissing lets the next wait see dialog 2 shown again instead of passing on this one.
        info.dismiss();

        // A file whose tags cannot be read: the dialog still opens, with no tag sections.
        DataSource source = DataSource.toDataSource(episode(screen, 1).uri, new HashMap<String, String>());
        // Reading this source throws, which stands for a file that is not audio.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not audio"));
        screen.onContextItemSelected(contextItem(6, 1));
        info = awaitInfoDialog(screen);
        assertEquals("Episode Two", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() {
        Podcast26565 screen = openList(Podcast26565.class, Host.FEED_65);
        // The numbers are read in order as current listeners (12), a flag giving "Stream is
        // online" (1), peak (40), maximum (100), unique (9) and bitrate (128); all text after the
        // sixth comma is the song title, commas included.
        host.serve(STATUS_PAGE, "text/html", "<html><body>12,1,40,100,9,128,Song A, Part 2</body></html>");
        episode(screen, 0).type = AudioItem.Type.LIVE;

        screen.onContextItemSelected(contextItem(6, 0));
        Dialog info = awaitInfoDialog(screen);
        // The expected text is joined with the platform line separator, and the title holds the
        // episode name, a blank line, then the song.
        String br = System.getProperty("line.separator");
        assertEquals("Episode One" + br + br + "Song A, Part 2", shown(info, R.id.title_text));
        assertEquals(String.join(br, "Stream is online", "12 listeners (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
    }

    @Test
    public void setAsRingtoneMakesTheEpisodeTheDefaultRingtone() {
        Podcast26562 screen = ringtoneReadyList();
        String uri = episode(screen, 0).uri;

        // Group 1 is set as ringtone; the work finishes when the service sends a broadcast.
        assertTrue(screen.onContextItemSelected(contextItem(1, 0)));
        host.until("ringtone set", () -> !ringtoneBroadcasts.isEmpty());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, ringtoneBroadcasts.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                Uri.parse(uri).getLastPathSegment());
        // The copy is named after the last path segment of the episode URI and must have all 4096
        // bytes.
        assertEquals(4096, copy.length());
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Episode One", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The setting must hold the URI the provider returned for the inserted row, which is the
        // authority URI with id 1.
        assertEquals(mediaStore.uriOf(0), Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void ringtoneIsRefusedForLiveStreamsAndFailsForMissingFiles() {
        Podcast26562 screen = ringtoneReadyList();

        episode(screen, 0).type = AudioItem.Type.LIVE;
        screen.onContextItemSelected(contextItem(1, 0));
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        // The refusal comes as a toast at once, and pump is expected to return false afterwards.
        assertFalse(host.pump());

        // The episode file is gone from the server: ERROR, no ringtone, no partial copy.
        AudioItem missing = episode(screen, 1);
        // Removing the route makes the episode download fail on the server side.
        host.routes.remove(Uri.parse(missing.uri).getPath());
        screen.onContextItemSelected(contextItem(1, 1));
        host.until("ringtone error", () -> !ringtoneBroadcasts.isEmpty());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, ringtoneBroadcasts.get(0));
        assertNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(mediaStore.rows.isEmpty());
        // No file may be left in the ringtones folder after the failed copy.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                Uri.parse(missing.uri).getLastPathSegment()).exists());
    }

    /** A list screen with its episodes loaded, started as the launcher starts it. */
    private <A extends Activity> A openList(Class<A> cls, String feed) {
        // Served before the list opens, so the three episodes are there at once.
        host.serveThreeEpisodes(feed);
        return host.openList(cls);
    }

    /** Podcast26562 with the ringtone entry switched on, storage mounted and writable. */
    private Podcast26562 ringtoneReadyList() {
        // The storage state, the write permission and the provider are all set before the screen
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        Podcast26562 screen = openList(Podcast26562.class, Host.FEED_62);
        // Asserted here so a ringtone failure cannot be put down to missing system-settings
        // access.
        assertTrue(Settings.System.canWrite(screen));
        // Switches the screen's own ringtoneEnabled field on by reflection.
        ReflectionHelpers.setField(screen, "ringtoneEnabled", true);
        return screen;
    }

    private static RoboMenuItem contextItem(int group, int row) {
        // The item id is the row index and the group id is the action, matching the screen's
        // context-menu items.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static AudioItem episode(Activity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Returns the adapter's own item, so changing it, as with type, changes what the screen
        // uses.
        return ((EpisodeAdapter) recycler.getAdapter()).getItem(row);
    }

    /**
     * Dialog 2 once shown. Robolectric's managed dialogs differ from Android's: removeDialog only
     * forgets the dialog (so a removed dialog 3 still reads "showing"; getDialogById is null), and
     * showDialog calls onPrepareDialog only when it creates the dialog.
     */
    private Dialog awaitInfoDialog(Activity screen) {
        host.until("track info dialog", () -> {
            Dialog d = shadowOf(screen).getDialogById(2);
            // Both checks are needed: the dialog can exist before it is shown.
            return d != null && d.isShowing();
        });
        return shadowOf(screen).getDialogById(2);
    }

    /** The text of a dialog view, or null while it is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Unlike the text helper in ScreensTest, a hidden view gives null, so assertNull states
        // that a section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * MediaStore as this targetSdk-28 app sees it on a device (legacy storage: rows found by their
     * _data path). Robolectric's own FakeMediaProvider models scoped storage: it refuses _data and
     * throws when a delete matches nothing.
     */
    private static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows and uris run in parallel: index n of each belongs to the same insert.
         */
        final List<ContentValues> rows = new CopyOnWriteArrayList<>();
        private final List<Uri> uris = new CopyOnWriteArrayList<>();

        String uriOf(int row) {
            return uris.get(row).toString();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert gets id 1 and the second
            // id 2.
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(uris.size() - 1);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Matches only on the _data path in the first argument; the where text is not read.
            // The return value is the number of rows removed, and 0 is allowed.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // No queries are answered; a null cursor is all this provider returns.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
