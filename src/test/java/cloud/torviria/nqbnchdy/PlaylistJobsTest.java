/*
 * Runs the playlist manager's jobs end to end through the list screens. On first open the feed is
 * expanded and saved. On reopen, a saved file younger than a day is loaded with no feed request,
 * while one aged 25 hours is reported STALE and re-expanded. The toolbar refresh re-reads the feed
 * and shows its spinner until EXPANDED or ERROR_EXPANDING arrives. A refresh that ends after the
 * screen has closed still updates the player's playlist. Every test reads the manager's answers
 * from Host.managerEvents and feed requests from host.hits, and it waits with host.until because
 * the jobs answer asynchronously.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs: first open, reopen (fresh / stale) and refresh, through the list screens. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PlaylistJobsTest {
    /**
     * The text Host.rows returns for the three served episodes, one title per line.
     */
    private static final String EPISODES = "Episode One\nEpisode Two\nEpisode Three\n";
    @Rule
    public final Host host = new Host();

    @Test
    public void firstOpenExpandsFeedShowsEpisodesAndSavesPlaylist() throws Exception {
        String[] urls = host.serveThreeEpisodes(Host.FEED_62);
        // The event list is taken before launch, so the very first answer is recorded.
        List<String> events = Host.managerEvents("Podcast26562");
        Podcast26562 list = host.launch(Podcast26562.class, new Intent()).get();
        host.until("playlist saved", () -> events.contains("SAVED"));

        // With no file yet the load answers NOT_FOUND, then one expansion and one save follow; a
        // hit count of 1 shows the feed was read exactly once.
        assertEquals(Arrays.asList("NOT_LOADED:NOT_FOUND", "EXPANDED", "SAVED"), events);
        assertEquals(1, host.hits(Host.FEED_62));
        assertEquals(EPISODES, Host.rows(list));
        // Reads the saved file back with PlaylistFile, showing the save reached disk with all
        // three items in order.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(Host.application(), "Podcast26562_playlist.json");
        Playlist saved = file.toPlaylist(Host.application());
        assertEquals(3, saved.size());
        assertEquals(urls[2], saved.getUri(2));
        assertEquals("Episode Three", saved.getItem(2).title);
    }

    @Test
    public void reopenUsesSavedPlaylistUntilItIsOlderThanADay() throws Exception {
        host.serveThreeEpisodes(Host.FEED_65);
        List<String> events = Host.managerEvents("Podcast26565");
        ActivityController<Podcast26565> first = host.launch(Podcast26565.class, new Intent());
        host.until("expanded and saved", () -> events.contains("SAVED"));
        // close triggers a second save from onStop; waiting for two SAVED events keeps the next
        // launch from racing that write.
        close(first);
        host.until("saved on stop", () -> count(events, "SAVED") == 2);
        // The feed now lists only Episode Four, so any reread would change the rows; the hit
        // counts below tell whether the feed was asked.
        host.serve(Host.FEED_65, "application/rss+xml", Host.feed("Show",
                new String[] {"Episode Four", "http://podcasts.example.com/ep4.mp3", "Thu, 10 Dec 2026 08:00:00 GMT", "5:00"}));

        // Within 24 hours: the saved file is used and the feed is not asked.
        events.clear();
        ActivityController<Podcast26565> second = host.launch(Podcast26565.class, new Intent());
        host.until("loaded", () -> events.contains("SAVED"));
        // A fresh file gives LOADED then SAVED, with no EXPANDED, and the rows still show the
        // three original episodes.
        assertEquals(Arrays.asList("LOADED", "SAVED"), events);
        assertEquals(EPISODES, Host.rows(second.get()));
        assertEquals(1, host.hits(Host.FEED_65));
        close(second);
        host.until("saved on stop", () -> count(events, "SAVED") == 2);

        // The manager ages the file by the time stored in it: 25 hours back makes it STALE.
        File file = new File(Host.application().getFilesDir(), "Podcast26565_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000L is 90,000,000 ms, one hour past a 24-hour limit; the L keeps the
        // product in long arithmetic.
        json.put("lastModified", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        events.clear();
        Podcast26565 third = host.launch(Podcast26565.class, new Intent()).get();
        host.until("re-expanded and saved", () -> events.contains("SAVED"));
        assertEquals(Arrays.asList("NOT_LOADED:STALE", "EXPANDED", "SAVED"), events);
        assertEquals(2, host.hits(Host.FEED_65));
        // Only the new feed's single episode shows, so the stale file's three items were replaced
        // by the re-expansion.
        assertEquals("Episode Four\n", Host.rows(third));
    }

    @Test
    public void refreshRereadsFeedAndStopsSpinnerOnSuccessAndOnError() {
        host.serveThreeEpisodes(Host.FEED_62);
        List<String> events = Host.managerEvents("Podcast26562");
        Podcast26562 list = host.launch(Podcast26562.class, new Intent()).get();
        host.until("first expansion saved", () -> events.contains("SAVED"));
        // Before any refresh the spinner action view is collapsed.
        assertFalse(refreshItem(list).isActionViewExpanded());
        // The refreshed feed holds Episode Zero and Episode One, so the rows after refresh must
        // match it exactly.
        host.serve(Host.FEED_62, "application/rss+xml", Host.feed("Show",
                new String[] {"Episode Zero", "http://podcasts.example.com/ep0.mp3", "Sun, 06 Dec 2026 08:00:00 GMT", "5:00"},
                new String[] {"Episode One", "http://podcasts.example.com/ep1.mp3", "Mon, 07 Dec 2026 08:00:00 GMT", "10:00"}));

        events.clear();
        // The handler returns true, and the spinner is already expanded when it returns, before
        // the job answers.
        assertTrue(list.onOptionsItemSelected(refreshItem(list)));
        assertTrue("spinner runs while expanding", refreshItem(list).isActionViewExpanded());
        host.until("expanded", () -> events.contains("EXPANDED"));
        // The spinner collapses on EXPANDED itself, before SAVED arrives.
        assertFalse("spinner stops on EXPANDED", refreshItem(list).isActionViewExpanded());
        assertEquals(2, host.hits(Host.FEED_62));
        assertEquals("Episode Zero\nEpisode One\n", Host.rows(list));
        // Letting the save finish keeps the next refresh from overlapping this one.
        host.until("saved", () -> events.contains("SAVED"));

        // A 404 makes the expansion fail; the rows checked afterwards must still be the previous
        // two, so a failed refresh keeps the shown list.
        host.serve(Host.FEED_62, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8));
        events.clear();
        list.onOptionsItemSelected(refreshItem(list));
        assertTrue(refreshItem(list).isActionViewExpanded());
        host.until("error", () -> !events.isEmpty());
        // Exactly one event, with no SAVED after it, so a failed expansion writes nothing.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), events);
        assertFalse("spinner stops on ERROR_EXPANDING", refreshItem(list).isActionViewExpanded());
        assertEquals("Episode Zero\nEpisode One\n", Host.rows(list));
    }

    @Test
    public void refreshThatEndsAfterTheListClosedHandsThePlayerTheNewEpisodes() {
        // Each pair is a screen class and its feed path; the same scenario runs for both podcasts.
        Object[][] lists = {{Podcast26562.class, Host.FEED_62}, {Podcast26565.class, Host.FEED_65}};
        for (Object[] l : lists) {
            String podcast = ((Class<?>) l[0]).getSimpleName();
            host.serveThreeEpisodes((String) l[1]);
            List<String> events = Host.managerEvents(podcast);
            ActivityController<? extends Activity> controller =
                    host.launch((Class<? extends Activity>) l[0], new Intent());
            host.until(podcast + " expanded and saved", () -> events.contains("SAVED"));
            Activity list = controller.get();
            AudioService player = host.service(AudioService.class);
            // Streaming row 0 gives the service this screen's playlist before the refresh starts.
            list.onContextItemSelected(Host.rowItem(list, 0, R.string.audio_context_menu_stream));
            host.until("playing", player::isPlaying);
            host.serve((String) l[1], "application/rss+xml", Host.feed("Show",
                    new String[] {"Episode Zero", "http://podcasts.example.com/ep0.mp3", "Sun, 06 Dec 2026 08:00:00 GMT", "5:00"}));

            events.clear();
            list.onOptionsItemSelected(refreshItem(list));
            // The screen closes right after refresh is requested, so EXPANDED arrives with no
            // screen to show it.
            close(controller);
            host.until("expanded", () -> events.contains("EXPANDED"));
            // The extra pump lets the new playlist reach the service before the size checks.
            host.pump();

            // The player now holds the one-item refreshed feed instead of the three earlier
            // episodes.
            assertEquals(1, player.getPlaylist().size());
            assertEquals("Episode Zero", player.getPlaylist().getItem(0).title);
        }
    }

    /** The refresh item of the toolbar's current menu (the screen rebuilds its menu after a change). */
    private static MenuItem refreshItem(Activity list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Leaves the screen the way the system does; onStop asks the manager to save. */
    private void close(ActivityController<? extends Activity> controller) {
        // Runs pause, stop and destroy in lifecycle order; the pump then runs queued work so the
        // save is under way before the caller waits.
        controller.pause().stop().destroy();
        host.pump();
    }

    private static int count(List<String> events, String event) {
        // Counts exact matches; the tests use it to wait for a second SAVED because earlier events
        // stay in the list.
        return (int) events.stream().filter(event::equals).count();
    }
}
