/*
 * Checks the pieces the playlist jobs rely on one by one rather than through the screens. It shows
 * that writing and reading a Playlist through PlaylistFile keeps every field, and it covers both
 * managers' LOAD answers for missing, corrupt, incomplete and unnamed files. It also tests the
 * LOAD age check with a MAX_AGE_MILLISECS extra and through createLoadIntent, a CANCEL sent while
 * the feed request is held open, and AudioItem's Parcelable round trip. Managers are driven by
 * startService intents and observed through Host.managerEvents lists polled with host.until, and
 * item() fills every AudioItem field so equality covers them all.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Rules the playlist jobs rest on: the playlist file, the manager's LOAD outcomes, CANCEL, parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Set in setUp from Host.application(); used for the files directory and for starting the
     * manager services.
     */
    private Application app;
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        app = Host.application();
    }

    @Test
    public void playlistFileRoundTripsEveryPlaylistAndItemField() throws Exception {
        AudioItem live = item("http://radio.example.com/live", AudioItem.Type.LIVE);
        AudioItem asset = item("intro.mp3", AudioItem.Type.ASSET);
        // Quotes, non-ASCII letters and a newline check that the title's escaping survives the
        // JSON file.
        asset.title = "Quotes \"and\" ünïcode\nnew line";
        Playlist playlist = new Playlist("Podcast26562/podcast_playlist_0", "Morning Talks", Arrays.asList(live, asset));
        playlist.description = "blurb";
        // A null artwork must come back as null, which the expected list below states in its
        // place.
        playlist.artwork = null;
        playlist.author = "author";
        playlist.copyright = "(c)";
        playlist.assetFolder = "audio";
        playlist.remoteLocation = "http://example.com/";
        playlist.downloadLocation = "/sdcard/dl";
        playlist.localLocation = "/data/local";
        playlist.ownerClassName = "cloud.torviria.nqbnchdy.Podcast26562_Episode";
        playlist.ownerId = "Podcast26562_Episode";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playerState = AudioService.PlayerState.Paused;
        // Index 1 points at the asset item; the last entry of the expected list checks that it was
        // restored.
        playlist.setCurrentIndex(1);

        Playlist.PlaylistFile out = new Playlist.PlaylistFile(playlist);
        // The write leaves no rt.json.tmp behind, as asserted below, so the temporary file has
        // been renamed onto rt.json.
        out.write(app, "rt.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.read(app, "rt.json");
        Playlist copy = in.toPlaylist(app);

        assertFalse("temp file renamed away", new File(app.getFilesDir(), "rt.json.tmp").exists());
        // The lastModified stamped at write time is read back unchanged, which the age checks in
        // the managers depend on.
        assertEquals(out.lastModified, in.lastModified);
        assertTrue(copy.matches(playlist));
        assertEquals(Arrays.asList(live, asset), Arrays.asList(copy.getItem(0), copy.getItem(1)));
        // expandMode is never set above, so its default value must also survive the round trip.
        assertEquals(Arrays.asList(playlist.title, playlist.description, null, playlist.author, playlist.copyright,
                        playlist.assetFolder, playlist.remoteLocation, playlist.downloadLocation, playlist.localLocation,
                        playlist.ownerClassName, playlist.ownerId, playlist.expandMode, playlist.repeatMode,
                        playlist.shuffleMode, playlist.playerState, 1),
                Arrays.asList(copy.title, copy.description, copy.artwork, copy.author, copy.copyright,
                        copy.assetFolder, copy.remoteLocation, copy.downloadLocation, copy.localLocation,
                        copy.ownerClassName, copy.ownerId, copy.expandMode, copy.repeatMode,
                        copy.shuffleMode, copy.playerState, copy.getCurrentIndex()));
    }

    @Test
    public void loadReportsMissingCorruptAndUnnamedFilesThroughBothManagers() throws Exception {
        List<String> events62 = Host.managerEvents("Podcast26562");
        List<String> events65 = Host.managerEvents("Podcast26565");
        // corrupt.json is cut-off JSON; incomplete.json parses but holds only lastModified.
        write("corrupt.json", "{\"items\": [");
        write("incomplete.json", "{\"lastModified\": 1}");
        // Both managers get the same four names in the same order, ending with the empty name.
        for (String name : new String[] {"missing.json", "corrupt.json", "incomplete.json", ""}) {
            app.startService(Podcast26562_PlaylistManager.createLoadIntent(app, name));
            app.startService(Podcast26565_PlaylistManager.createLoadIntent(app, name));
        }
        // Each manager answers once per LOAD intent, so four events each means every request was
        // handled.
        host.until("four answers each", () -> events62.size() == 4 && events65.size() == 4);

        // A missing file gives NOT_FOUND, and both unreadable files give NOT_LOADED:ERROR_LOADING.
        // The empty name is answered as an ERROR rather than NOT_LOADED, so an unnamed request
        // fails as a job and not as a load.
        List<String> expected = Arrays.asList("NOT_LOADED:NOT_FOUND", "NOT_LOADED:ERROR_LOADING",
                "NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING");
        assertEquals(expected, events62);
        assertEquals(expected, events65);
    }

    @Test
    public void loadAgeCheckRejectsFutureFilesAndIsOffForMaxAgeZero() throws Exception {
        List<String> events = Host.managerEvents("Podcast26565");
        Playlist playlist = new Playlist("id", "title", Arrays.asList(item("http://e.com/a.mp3", AudioItem.Type.REMOTE)));
        new Playlist.PlaylistFile(playlist).write(app, "aged.json");
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "aged.json").toPath()), StandardCharsets.UTF_8);
        // One hour is 3,600,000 ms.
        long hour = 3600 * 1000L;

        // The regex swaps the written lastModified for now plus one hour, a time in the future.
        write("aged.json", json.replaceFirst("\"lastModified\":\\d+", "\"lastModified\":" + (System.currentTimeMillis() + hour)));
        // LOAD is built by hand to set MAX_AGE_MILLISECS to 24 hours (86,400,000 ms); the
        // future-dated file is expected to be answered STALE even though it is not older than
        // that.
        Intent dayLimit = new Intent("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.action.LOAD", null, app,
                Podcast26565_PlaylistManager.class)
                .putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME", "aged.json")
                .putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * hour);
        app.startService(dayLimit);
        host.until("future file answered", () -> events.size() == 1);

        // Now 48 hours old, well past a day, yet the LOAD from createLoadIntent is expected to
        // answer LOADED, so that intent applies no age limit.
        write("aged.json", json.replaceFirst("\"lastModified\":\\d+", "\"lastModified\":" + (System.currentTimeMillis() - 48 * hour)));
        app.startService(Podcast26565_PlaylistManager.createLoadIntent(app, "aged.json"));
        host.until("old file answered", () -> events.size() == 2);

        assertEquals(Arrays.asList("NOT_LOADED:STALE", "LOADED"), events);
        // The manager keeps the loaded playlist in a static that the test reads afterwards.
        assertTrue(Podcast26565_PlaylistManager.getCurrentPlaylist().matches(playlist));
    }

    @Test
    public void cancelDuringExpansionEndsCancelledWithoutResultOrSave() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Field field = Host.class.getDeclaredField("server");
        // Host's private server field is read by reflection so this test can add its own context
        // to the same server.
        field.setAccessible(true);
        // The feed answers only once released (or after 8 s), so the expansion is in progress.
        ((HttpServer) field.get(host)).createContext("/evening-stories/feed.xml", exchange -> {
            // The handler runs on the server's thread; it signals that the request arrived and
            // then blocks, holding the expansion open.
            requested.countDown();
            try {
                release.await(8, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // An empty date string is enough here because the body only has to be valid when the
            // handler is finally released.
            byte[] body = Host.feed("Show", new String[] {"Late", "http://e.com/late.mp3", "", "1:00"})
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException ignored) {
                // the client went away after the cancel
            }
        });
        List<String> events = Host.managerEvents("Podcast26565");
        try {
            host.launch(Podcast26565.class, new Intent());
            // Waiting until the request is received ensures the CANCEL arrives while the expansion
            // is still in progress.
            host.until("feed requested", () -> requested.getCount() == 0);
            app.startService(new Intent("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.action.CANCEL", null, app,
                    Podcast26565_PlaylistManager.class));
            // Two events are expected: the NOT_FOUND answer to the opening load and the answer to
            // CANCEL.
            host.until("cancel answered", () -> events.size() == 2);
        } finally {
            // Releasing in finally frees the server thread even if a wait above fails.
            release.countDown();
        }
        // The short settle gives a late completion time to show up before the checks below confirm
        // that nothing more arrived.
        host.settle(300);

        assertEquals(Arrays.asList("NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), events);
        // No playlist file exists, so the cancelled expansion saved nothing.
        assertFalse(new File(app.getFilesDir(), "Podcast26565_playlist.json").exists());
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = item("http://e.com/ep1.mp3", AudioItem.Type.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read must start from the parcel's beginning, so the position is rewound after
        // writing.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        // A distinct object that is still equal shows that equality compares field values and that
        // the parcel carried every field.
        assertNotSame(item, copy);
        assertEquals(item, copy);
    }

    /**
     * Fills every AudioItem field with values derived from the uri, so equals and matches checks
     * cover all of them.
     */
    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Title of " + uri;
        item.description = "About " + uri;
        item.artist = "Artist";
        item.album = "Album";
        item.date = "Mon, 07 Dec 2026 08:00:00 GMT";
        item.time = "08:00";
        item.duration = 754;
        item.type = type;
        return item;
    }

    private void write(String name, String text) throws Exception {
        // Writes raw text straight into the files directory, bypassing PlaylistFile, so the
        // managers meet exactly the bytes given.
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
