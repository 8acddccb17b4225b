/*
 * Drives AudioService through the first podcast's list and episode screens. The tests cover play,
 * pause, resume and stop; seeking and the saved position; row context menu jobs; jumping to the
 * playing episode; repeat modes; and notification intents after the service lost or reloaded its
 * playlist. openList serves the three-episode feed and waits until the service holds the playlist.
 * Two clocks are at work: until and pump run in real time so worker threads progress, while idle
 * advances the main looper clock that drives the shadow player's 60 s tracks.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The playback jobs, driven through the list and episode screens of the first podcast. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    @Rule
    public final Host host = new Host();

    /**
     * Set by openList. urls[i] is the enclosure URL of row i.
     */
    String[] urls;

    @Test
    public void episodePlayPauseResumeAndStop() {
        Podcast26562_Episode ep = openEpisode(openList(), 0);
        View play = ep.findViewById(R.id.play);
        View pause = ep.findViewById(R.id.pause);
        TextView time = ep.findViewById(R.id.time_current);
        SeekBar seekBar = ep.findViewById(R.id.seekbar);

        play.performClick();
        host.until("playing", () -> audio().isPlaying());
        assertEquals(urls[0], audio().getCurrentItem().uri);
        assertTrue(audio().isStreaming());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Five seconds of looper time, after which the seek bar follows the player to at least
        // 4000 ms.
        idle(5000);
        assertTrue(seekBar.getProgress() >= 4000);
        assertEquals(FormatUtils.formatMillis(seekBar.getProgress()), time.getText().toString());

        pause.performClick();
        host.until("paused", () -> audio().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // While paused, the time label blinks: invisible after 500 ms, visible again after another
        // 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        int shown = seekBar.getProgress();
        // The progress shown is never ahead of the player's own position.
        assertTrue(shown >= 4000 && shown <= audio().getPosition());

        play.performClick();
        host.until("resumed", () -> audio().isPlaying());
        // Resuming continues from the paused position rather than restarting the track.
        assertNear(shown, audio().getPosition());
        assertEquals(View.VISIBLE, time.getVisibility());

        ep.onOptionsItemSelected(option(ep, R.id.stop));
        host.until("stopped", () -> audio().isStopped());
        // The service reports -1 once stopped.
        assertEquals(-1, audio().getPosition());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void seekDragIsSavedAndReopenResumesThere() {
        Podcast26562 list = openList();
        ActivityController<Podcast26562_Episode> first = episode(list, 1);
        Podcast26562_Episode ep = first.get();
        ep.findViewById(R.id.play).performClick();
        host.until("playing", () -> audio().isPlaying());

        SeekBar seekBar = ep.findViewById(R.id.seekbar);
        // The listener is called by hand in the order a touch drag produces: start, a move to 30 s
        // with fromUser set, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        drag.onProgressChanged(seekBar, 30000, true);
        drag.onStopTrackingTouch(seekBar);
        // One pump delivers the seek. The cache service also stores it as this URL's progress.
        host.pump();
        assertNear(30000, audio().getPosition());
        assertEquals(30000, host.service(AudioCacheService.class).getProgress(urls[1]));

        ep.onOptionsItemSelected(option(ep, R.id.stop));
        host.until("stopped", () -> audio().isStopped());
        // Tearing the first screen down fully means the reopened one is a new activity that must
        // read the saved position.
        first.pause().stop().destroy();

        Podcast26562_Episode again = openEpisode(list, 1);
        SeekBar bar = again.findViewById(R.id.seekbar);
        host.until("saved position shown", () -> bar.getProgress() == 30000);
        // 30000 ms is formatted as "0:30".
        assertEquals("0:30", ((TextView) again.findViewById(R.id.time_current)).getText().toString());
        again.findViewById(R.id.play).performClick();
        host.until("playing again", () -> audio().isPlaying());
        assertNear(30000, audio().getPosition());
    }

    @Test
    public void rowContextMenuStreamsPausesRewindsAndStops() {
        Podcast26562 list = openList();
        list.onContextItemSelected(Host.rowItem(list, 1, R.string.audio_context_menu_stream));
        host.until("streaming row 2", () -> audio().isPlaying());
        assertEquals(urls[1], audio().getCurrentItem().uri);
        // Three seconds of looper time, so the position at pause is at least 3000.
        idle(3000);

        list.onContextItemSelected(Host.rowItem(list, 1, R.string.audio_context_menu_pause));
        host.until("paused", () -> audio().isPaused());
        int paused = audio().getPosition();
        idle(2000);
        // Looper time passes, but the paused position does not move.
        assertEquals(paused, audio().getPosition());
        assertTrue(paused >= 3000);
        // Pause is offered only on the row whose episode is playing.
        assertNull("no pause for another row", Host.find(Host.rowMenu(list, 0), R.string.audio_context_menu_pause));

        list.onContextItemSelected(Host.rowItem(list, 1, R.string.audio_context_menu_rewind));
        // One pump is enough for the rewind. It also resets the saved progress to 0.
        host.pump();
        assertEquals(0, audio().getPosition());
        assertEquals(0, host.service(AudioCacheService.class).getProgress(urls[1]));

        list.onContextItemSelected(Host.rowItem(list, 1, R.string.audio_context_menu_stop));
        host.until("stopped", () -> audio().isStopped());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Podcast26562 list = openList();
        list.onContextItemSelected(Host.rowItem(list, 2, R.string.audio_context_menu_stream));
        host.until("playing", () -> audio().isPlaying());

        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        // Robolectric only records the started activity, so the test builds the episode screen
        // from that intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26562_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast26562_Episode ep = Robolectric.buildActivity(Podcast26562_Episode.class, intent).setup().get();
        host.pump();
        assertEquals("Episode Three", ((TextView) ep.findViewById(R.id.title_text)).getText().toString());
        // A visible pause button means the screen treats its episode as playing.
        assertEquals(View.VISIBLE, ep.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void repeatMenuDecidesWhatFollowsTheEnd() {
        Podcast26562 list = openList();
        list.onOptionsItemSelected(option(list, R.id.repeat_mode_single));
        list.onContextItemSelected(Host.rowItem(list, 1, R.string.audio_context_menu_stream));
        host.until("playing", () -> audio().isPlaying());
        // 61 s passes the 60 s length the shadow gives every source, so the track ends.
        idle(61000);
        host.pump();
        // Single repeat stays on index 1 and restarts near the beginning.
        assertEquals(1, audio().currentIndex);
        assertTrue("one replays", audio().isPlaying());
        assertTrue(audio().getPosition() < 2000);

        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        list.onContextItemSelected(Host.rowItem(list, 2, R.string.audio_context_menu_stream));
        host.until("last playing", () -> audio().isPlaying() && audio().currentIndex == 2);
        idle(61000);
        // With repeat all, the end of the last track (index 2) moves on to index 0.
        host.until("all wraps to the first", () -> audio().currentIndex == 0 && audio().isPlaying());

        list.onOptionsItemSelected(option(list, R.id.repeat_mode_off));
        list.onContextItemSelected(Host.rowItem(list, 2, R.string.audio_context_menu_stream));
        host.until("last playing", () -> audio().isPlaying() && audio().currentIndex == 2);
        idle(61000);
        host.until("off stops after the last", () -> audio().isStopped());
        // With repeat off, playback stops and the playlist keeps pointing at the last index.
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void notificationPlayIntentReloadsThePlaylistThenPlays() throws Exception {
        Podcast26562 list = openList();
        // The saved file must exist before the service loses its playlist, since the pending
        // intent is expected to load it again.
        host.until("playlist saved", () -> list.getFileStreamPath("Podcast26562_playlist.json").exists());
        Playlist playlist = Podcast26562_PlaylistManager.getCurrentPlaylist();
        // The service process was gone: a new AudioService holds no playlist.
        host.services.remove(AudioService.class).onDestroy();
        assertNull(audio().getPlaylist());

        PendingIntent pending = Podcast26562.createPlayPendingIntent(Host.application(), playlist, 2,
                "Episode Three", IdGenerator.nextId());
        // The start intent is queued on the application shadow. The pumps in until deliver it to a
        // new AudioService, because the old instance was removed.
        pending.send();
        host.until("played after reload", () -> audio().isPlaying());
        assertEquals(urls[2], audio().getCurrentItem().uri);
        assertEquals(playlist.id, audio().getPlaylist().id);
        // Same id but a different object, so the playlist was loaded anew rather than reused.
        assertNotSame(playlist, audio().getPlaylist());
    }

    @Test
    public void notificationTapOpensThePlayingEpisodeAfterExpandingAndAfterReloading() throws Exception {
        assertNotificationOpensEpisode(Podcast26562.class, Host.FEED_62, Podcast26562_Episode.class);
        assertNotificationOpensEpisode(Podcast26565.class, Host.FEED_65, Podcast26565_Episode.class);
    }

    /** Streams a row of the expanded list, then of a reopened list that loads the saved file. */
    private void assertNotificationOpensEpisode(Class<? extends Activity> listClass, String feed,
            Class<? extends Activity> episodeClass) throws Exception {
        host.serveThreeEpisodes(feed);
        Activity list = host.openList(listClass);
        // The file name comes from the list class, for example "Podcast26565_playlist.json".
        host.until("playlist saved", () -> list.getFileStreamPath(listClass.getSimpleName() + "_playlist.json").exists());
        list.onContextItemSelected(Host.rowItem(list, 1, R.string.audio_context_menu_stream));
        host.until("playing", () -> audio().isPlaying() && audio().currentIndex == 1);
        assertTappedEpisode(episodeClass, "Episode Two");
        // Holds the playlist object the service used after the feed was expanded, so the reload
        // can be told apart by identity.
        Playlist expanded = audio().getPlaylist();

        Activity reopened = host.openList(listClass);
        // The reopened list hands the service a new playlist object, which the wait detects by
        // reference inequality.
        host.until("service holds the loaded list", () -> audio().getPlaylist() != expanded);
        reopened.onContextItemSelected(Host.rowItem(reopened, 2, R.string.audio_context_menu_stream));
        host.until("playing", () -> audio().isPlaying() && audio().currentIndex == 2);
        assertTappedEpisode(episodeClass, "Episode Three");
    }

    private void assertTappedEpisode(Class<? extends Activity> episodeClass, String title) throws Exception {
        // Takes the intent saved in the last foreground notification's content PendingIntent and
        // starts it as a tap would.
        Intent tap = shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent).getSavedIntent();
        Activity ep = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName())
                .asSubclass(Activity.class), tap).setup().get();
        host.pump();
        assertSame(episodeClass, ep.getClass());
        assertEquals(title, ((TextView) ep.findViewById(R.id.title_text)).getText().toString());
    }

    // --- helpers ---

    /** Positions match within the few ms the shadow clock moves while the host pumps. */
    private static void assertNear(int expected, int actual) {
        // Allows up to 250 ms either way.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(actual - expected) < 250);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private void idle(int ms) {
        // idleFor advances the looper clock and runs due tasks without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Podcast26562 openList() {
        // Refreshes urls on every call, so the helpers and assertions use the feed just served.
        urls = host.serveThreeEpisodes(Host.FEED_62);
        Podcast26562 list = host.openList(Podcast26562.class);
        // The menus and assertions that follow need the service to hold the playlist already.
        host.until("service holds the list", () -> audio().getPlaylist() != null);
        return list;
    }

    /** Taps a row and starts the episode screen it asks for. */
    private Podcast26562_Episode openEpisode(Podcast26562 list, int row) {
        return episode(list, row).get();
    }

    private ActivityController<Podcast26562_Episode> episode(Podcast26562 list, int row) {
        // Lays the list out first so the row view exists to click.
        Host.rows(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The click only records the intent. The test builds the episode activity from it and
        // pumps what that activity starts.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast26562_Episode> ep = Robolectric.buildActivity(Podcast26562_Episode.class, intent).setup();
        host.pump();
        return ep;
    }

    private static MenuItem option(Activity a, int id) {
        // Looks items up in the toolbar's menu. Tests pass them to onOptionsItemSelected directly
        // instead of tapping.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

}
