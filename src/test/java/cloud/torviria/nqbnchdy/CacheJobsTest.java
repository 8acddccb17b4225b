/*
 * Robolectric tests of the download cache. They drive the list and episode screens of two podcasts
 * against feeds and episode URLs served by Host, and observe the AudioCacheService instance
 * through host.service. The tests cover downloading before play, deleting from the list or the
 * menu, cancelling halfway, downloads started before any screen is open, and saving and reloading
 * the cache across a simulated process restart that also merges an older cache file. Each test
 * starts from setUp: external storage is mounted, the play mode is DOWNLOAD, and three episodes
 * are served.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue "Download cache": download-first play, delete and cancel, and the cache kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The file name that saved() reads back and restartProcess re-registers. It has to match the
     * name the service writes its cache under.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The older per-podcast cache file. The restart test expects it to be merged into the cache
     * and then deleted.
     */
    private static final String LEGACY = "Podcast26562_cache.dat";
    @Rule
    public final Host host = new Host();

    /**
     * The three episode URLs from setUp. Index i is the list's row i.
     */
    String[] urls;

    @Before
    public void setUp() throws Exception {
        // With the state set to mounted, StorageUtils.isExternalStorageWritable reports true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes the setting synchronously, so the DOWNLOAD mode is in place before any
        // screen reads it. In that mode, play downloads first.
        PreferenceManager.getDefaultSharedPreferences(Host.application()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        urls = host.serveThreeEpisodes(Host.FEED_62);
    }

    @Test
    public void playInDownloadFirstModeDownloadsThenPlaysTheFile() {
        host.openList(Podcast26562.class);
        Podcast26562_Episode episode = openEpisode(0).get();
        // Recording starts before the download, so every intermediate status text is captured, not
        // only the final one.
        List<String> shown = record(episode.findViewById(R.id.status_text));

        download(episode, urls[0]);

        String path = cache().getFilePath(urls[0]);
        assertTrue(path, path.startsWith(cache().getCacheDirectory()));
        assertEquals(4096, new File(path).length());
        // The 4096-byte file is shown as "4.1 kB", which means 1000-byte units: 4096 / 1000 =
        // 4.096, rounded to 4.1.
        assertTrue(shown.toString(), shown.contains("Downloading 4.1 kB of 4.1 kB"));
        assertEquals("Downloaded", status(episode));

        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        host.until("playing", player::isPlaying);
        assertTrue("plays the downloaded file", player.isPlayingFromCache());
        // A single hit proves that playing read the cached file instead of requesting the URL
        // again.
        assertEquals(1, host.hits(urls[0]));
    }

    @Test
    public void deleteFromListRowRemovesTheDownloadedFile() {
        Podcast26562 list = host.openList(Podcast26562.class);
        ActivityController<Podcast26562_Episode> episode = openEpisode(0);
        download(episode.get(), urls[0]);
        File file = new File(cache().getFilePath(urls[0]));
        // The episode screen is destroyed first, so only the list row's context menu drives the
        // delete.
        episode.pause().stop().destroy();

        list.onContextItemSelected(contextItem(row(list, 0), "Delete"));
        host.until("deleted shown", () -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(file.exists());
        assertFalse(cache().hasFile(urls[0]));
        assertEquals("Ready", rowStatus(list, 0));
        // Once the file is gone, the row's context menu no longer lists Delete.
        assertFalse("no Delete for a deleted file", titles(row(list, 0)).contains("Delete"));
    }

    @Test
    public void cancelDuringDownloadStopsItAndLeavesNoFile() throws IOException {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The server announces 256 KiB but sends only half, then waits for the latch for up to
            // 10 seconds. This keeps the download in progress while the test cancels it.
            exchange.sendResponseHeaders(200, 256 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[128 * 1024]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[128 * 1024]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        slow.start();
        try {
            // loopback addresses bypass the proxy, so this one reaches the slow server directly
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            host.serve(Host.FEED_62, "application/rss+xml", Host.feed("Show",
                    new String[] {"Slow One", url, "Mon, 07 Dec 2026 08:00:00 GMT", "10:00"}));
            Podcast26562 list = host.launch(Podcast26562.class, new Intent()).get();
            host.until("row", () -> Host.rows(list).equals("Slow One\n"));
            Podcast26562_Episode episode = openEpisode(0).get();

            episode.findViewById(R.id.play).performClick();
            ProgressBar bar = episode.findViewById(R.id.download_progress);
            // The test waits for the bar to read 128 after the first 128 * 1024 bytes, which
            // proves the download is under way before it cancels.
            host.until("half way", () -> bar.getVisibility() == View.VISIBLE && bar.getProgress() == 128);
            episode.onContextItemSelected(contextItem(episode.findViewById(R.id.buttons), "Cancel download"));
            // The cancel is handled before the latch releases the second half, so the cancel takes
            // effect while data is still pending.
            host.pump();
            release.countDown();

            host.until("cancelled", () -> cache().getStatus(url) == CacheItem.CacheState.CANCELLED);
            assertEquals("Cancelled", status(episode));
            assertEquals(View.GONE, bar.getVisibility());
            assertFalse(cache().hasFile(url));
            // An empty cache directory shows that the partial file was removed, not just
            // unregistered.
            assertArrayEquals(new String[0], new File(cache().getCacheDirectory()).list());
        } finally {
            // Counting down again in finally frees the server's handler thread when an assertion
            // fails before the first countDown. Counting down a released latch does nothing.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void cacheSurvivesRestartAndTakesInTheLegacyFile() throws Exception {
        // The cache is built in memory and written under the legacy name, standing in for a file
        // left by the older per-podcast storage.
        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setProgressAndState(urls[2], 30000, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.writeCache(Host.application(), LEGACY, legacy);

        ActivityController<Podcast26562> list = host.launch(Podcast26562.class, new Intent());
        host.until("legacy merged", () -> cache().getProgress(urls[2]) == 30000);
        host.until("legacy deleted", () -> !Host.application().getFileStreamPath(LEGACY).exists());
        ActivityController<Podcast26562_Episode> episode = openEpisode(0);
        download(episode.get(), urls[0]);
        SeekBar seekBar = episode.get().findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as if the user had dragged the bar
        // to 12000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);

        episode.pause().stop();
        list.pause().stop();
        // Waits until 12000 is in the saved file, so the restart reads persisted data rather than
        // memory.
        host.until("saved", () -> saved(urls[0]) == 12000);
        restartProcess();

        Podcast26562 list2 = host.openList(Podcast26562.class);
        host.until("loaded", () -> "Downloaded".equals(rowStatus(list2, 0)));
        // Row 2 still shows the state that came from the merged legacy file after the restart.
        assertEquals("Stopped", rowStatus(list2, 2));
        assertEquals(30000, cache().getProgress(urls[2]));
        Podcast26562_Episode episode2 = openEpisode(0).get();
        assertEquals("Downloaded", status(episode2));
        assertEquals(12000, ((SeekBar) episode2.findViewById(R.id.seekbar)).getProgress());
        assertTrue(new File(cache().getFilePath(urls[0])).exists());
    }

    @Test
    public void playWhileOfflineStartsNoDownloadAndTheNextDownloadLeavesTheForeground() {
        host.openList(Podcast26562.class);
        Podcast26562_Episode episode = openEpisode(0).get();
        ConnectivityManager network = (ConnectivityManager) Host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the offline case is produced. It is restored below so the
        // next download can run.
        shadowOf(network).setActiveNetworkInfo(null);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        download(episode, urls[0]);
        // After a download finishes, the service has stopped being a foreground service.
        assertTrue("the download notification goes", shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAskedForBeforeAnyScreenOpensIsKept() {
        // The download request goes straight to the service before any activity exists, so the
        // cache has to keep it until the list opens.
        Host.application().startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, Host.application(),
                AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, urls[1]));
        host.pump();
        Podcast26562 list = host.openList(Podcast26562.class);

        host.until("downloaded", () -> cache().hasFile(urls[1]));
        host.until("row shows it", () -> "Downloaded".equals(rowStatus(list, 1)));
    }

    /** The episode options menu of the second podcast: Download while not cached, then Delete. */
    @Test
    public void episodeMenuOffersDownloadThenDelete() {
        String[] urls65 = host.serveThreeEpisodes(Host.FEED_65);
        host.openList(Podcast26565.class);
        Podcast26565_Episode episode = host.launch(Podcast26565_Episode.class,
                new Intent(Host.application(), Podcast26565_Episode.class).putExtra("TRACK_INDEX", 0)).get();
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        // Before anything is cached, only the download item is visible.
        assertEquals("download", shown(menu));

        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        host.until("downloaded", () -> cache().hasFile(urls65[0]));
        String path = cache().getFilePath(urls65[0]);
        host.until("delete offered", () -> "delete".equals(shown(menu)));

        episode.onOptionsItemSelected(menu.findItem(R.id.delete));
        host.until("deleted", () -> !cache().hasFile(urls65[0]));
        assertFalse(new File(path).exists());
        host.until("download offered again", () -> "download".equals(shown(menu)));
    }

    /** The visible download, cancel_download and delete items of an options menu. */
    private static String shown(Menu menu) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.download, R.id.cancel_download, R.id.delete}) {
            if (menu.findItem(id).isVisible()) {
                sb.append(sb.length() > 0 ? " " : "").append(Host.application().getResources().getResourceEntryName(id));
            }
        }
        return sb.toString();
    }

    private ActivityController<Podcast26562_Episode> openEpisode(int index) {
        // TRACK_INDEX selects the episode by its position in the list.
        return host.launch(Podcast26562_Episode.class,
                new Intent(Host.application(), Podcast26562_Episode.class).putExtra("TRACK_INDEX", index));
    }

    /** Play on the episode screen in the "Download first" mode, until the cache has the file. */
    private void download(Podcast26562_Episode episode, String url) {
        episode.findViewById(R.id.play).performClick();
        host.until("downloaded", () -> cache().getStatus(url) == CacheItem.CacheState.DOWNLOADED);
        assertTrue(cache().hasFile(url));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The position stored in the saved cache file, -1 while there is none. */
    private static int saved(String url) {
        try {
            return AudioCacheLoader.readCache(Host.application(), CACHE).getProgress(url);
        } catch (IOException e) {
            return -1;
        }
    }

    /** A new process: new service instances bound in place of the old ones, no registered maps. */
    private void restartProcess() {
        Application app = Host.application();
        // Static state that would outlive a real process restart is cleared first: the registered
        // cache map and the current playlist.
        AudioCacheService.registerCache(CACHE, null);
        Podcast26562_PlaylistManager.setCurrentPlaylist(null);
        // The old instances are removed before cache() and host.service are called below. Those
        // calls are then expected to give new instances, and the shadow hands their binders to
        // later bindService calls.
        host.services.remove(AudioCacheService.class);
        host.services.remove(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), host.service(AudioService.class).onBind(null));
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
    }

    private static View row(Activity list, int index) {
        // Host.rows is called only for its effect, before the children are read. getChildAt counts
        // attached child views, so index matches the row position only while the rows are laid out
        // and on screen.
        Host.rows(list);
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String rowStatus(Activity list, int index) {
        return ((TextView) row(list, index).findViewById(R.id.row_status)).getText().toString();
    }

    /** The context menu the view builds, as a long press would. */
    private static List<MenuItem> contextMenu(View view) {
        // Fills the menu the way a long press would, through the view's own context-menu creation,
        // without needing a real gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        contextMenu(view).forEach(i -> titles.add(i.getTitle().toString()));
        return titles;
    }

    private static MenuItem contextItem(View view, String title) {
        // A missing title fails the test with an AssertionError that lists the titles that were
        // offered.
        return contextMenu(view).stream().filter(i -> title.contentEquals(i.getTitle())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + title + " in " + titles(view)));
    }

    /** Every text the view shows from now on. */
    private static List<String> record(View view) {
        // Only text changes after registration are recorded, starting with the first change.
        List<String> texts = new ArrayList<>();
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }
}
