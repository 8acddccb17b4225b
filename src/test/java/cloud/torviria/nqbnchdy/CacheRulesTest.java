/*
 * Checks two download cache rules. A failed download leaves its episode in the ERROR state, shows
 * the failure both as a toast and in the status line, and keeps no file. An AudioCacheMap that
 * grows past its capacity deletes its least recently used entry along with that entry's file. The
 * first test runs the whole app through Host, with the play mode preference set to DOWNLOAD. The
 * second drives the map directly, with a capacity of two and a listener that records each deletion
 * as "key ok".
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue "Download cache": failed downloads and eviction. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private static final String CACHE = "audio_cache.dat";
    @Rule
    public final Host host = new Host();

    String[] urls;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before any screen or service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes synchronously, unlike apply, so the episode screen already reads DOWNLOAD
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(Host.application()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        urls = host.serveThreeEpisodes(Host.FEED_62);
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessageShown() {
        // Removing the route makes the server answer 404 for the first episode. The second gets
        // status 200 but an HTML body, so iterations 0 and 1 expect those two messages in turn.
        host.routes.remove(urls[0].replaceFirst("^http://[^/]+", ""));
        host.serve(urls[1], 200, "text/html", "<html>moved</html>".getBytes(StandardCharsets.UTF_8));
        Podcast26562 list = host.openList(Podcast26562.class);

        for (int i = 0; i < 2; i++) {
            String expected = i == 0 ? "HTTP 404 Not Found" : "Unacceptable content type text/html";
            Podcast26562_Episode episode = host.launch(Podcast26562_Episode.class,
                    new Intent(Host.application(), Podcast26562_Episode.class).putExtra("TRACK_INDEX", i)).get();
            episode.findViewById(R.id.play).performClick();
            String url = urls[i];
            // Each wait pumps started services and the main looper until the condition holds, and
            // fails after ten seconds.
            host.until("error", () -> cache().getStatus(url) == CacheItem.CacheState.ERROR);
            host.until("toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Error: " + expected,
                    ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
            assertFalse(cache().hasFile(url));
        }
        // Neither failure leaves any file, partial or whole, behind in the cache directory.
        assertArrayEquals(new String[0], new File(cache().getCacheDirectory()).list());
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With capacity 2, the third entry forces exactly one eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File a = cachedFile(map, "a"), b = cachedFile(map, "b");
        map.getItem("a");  // a is used again, so b is now the oldest

        // a was touched after b was added, so b is now the least recently used. Adding c evicts
        // it, and the listener reports ok as true.
        File c = cachedFile(map, "c");

        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        assertFalse(map.contains("b"));
        // A queued entry counts toward capacity too. a was last used before c was added, so a is
        // the older of the two survivors.
        map.setState("d", CacheItem.CacheState.QUEUED);  // evicts a: its file goes too
        assertEquals(Arrays.asList("b true", "a true"), deleted);
        assertFalse(a.exists());
    }

    /** A finished entry for key whose file is on disk in the cache directory. */
    private static File cachedFile(AudioCacheMap map, String key) throws Exception {
        String name = map.createFileName("http://x/" + key + ".mp3");
        map.setFileName(key, name);
        File file = new File(map.getPath(key));
        // createNewFile must return true, so the later exists checks prove the eviction deleted
        // this very file.
        assertTrue(file.createNewFile());
        map.setFinished(key, true);
        return file;
    }

    private AudioCacheService cache() {
        // Always the single instance that Host keeps per class, so it holds whatever state the
        // app's bindings changed.
        return host.service(AudioCacheService.class);
    }
}
