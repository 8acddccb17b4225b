/*
 * Drives the podcast list screen and AudioService under Robolectric to check two playback rules.
 * The first is that a player failure stops the service and its message reaches the list's status
 * line. That failure is either thrown when the source is set or scheduled mid-play through
 * ShadowMediaPlayer. The second is that PREVIOUS at the first row and NEXT at the last row land on
 * the index the chosen repeat mode gives. Each test begins with openList, which serves three
 * episodes and waits until the service holds the playlist, so every later audio() lookup finds a
 * service with a list.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The rules playback rests on: player errors and the ends of the list under each repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * The Host rule supplies the feed server, the activity and service lookups and the polling
     * waits (until, pump) that every step here relies on.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Filled by openList; entry i is the uri of row i, so a test can name the data source that a
     * given row will play.
     */
    String[] urls;

    @Test
    public void playerErrorsReachTheScreensStatus() {
        Podcast26562 list = openList();
        // The list screen's track_title view serves as its status line; service errors are
        // expected to be written there.
        TextView listStatus = list.findViewById(R.id.track_title);

        // The source cannot be opened: the list's Stream ends in its status line.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException("unreadable source"));
        // Streaming row 0 opens urls[0], the source the shadow player was told to throw on, so
        // playback never starts.
        list.onContextItemSelected(Host.rowItem(list, 0, R.string.audio_context_menu_stream));
        host.until("error on the list", () -> listStatus.getText().toString().contains("unreadable source"));
        assertTrue(audio().isStopped());

        // The player fails two seconds into the episode screen's Play.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The MediaInfo plays for 60000 ms with no preparation delay; at 2000 ms it raises
        // what=MEDIA_ERROR_UNKNOWN, extra=MEDIA_ERROR_IO.
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        DataSource second = DataSource.toDataSource(urls[1]);
        // Only urls[1] gets the failing info; every other source plays a clean 60 s, so only the
        // episode screen's Play of row 1 can hit the scheduled error.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(second) ? failing : new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The returned row text is not used here; the call comes before getChildAt(1), which needs
        // the row views in place.
        Host.rows(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Clicking row 1 starts the episode screen; that intent is taken from the list's shadow
        // and built through setup so the screen is resumed before Play is clicked.
        Podcast26562_Episode ep = Robolectric.buildActivity(Podcast26562_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.pump();
        ep.findViewById(R.id.play).performClick();
        host.until("playing", () -> audio().isPlaying());
        // Moving the main looper 2500 ms carries playback past the 2000 ms error offset with 500
        // ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.pump();
        assertTrue(audio().isStopped());
        assertEquals(ep.getString(R.string.cache_state_error),
                ((TextView) ep.findViewById(R.id.status_text)).getText().toString());
        // MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004, so this text shows that the
        // scheduled error replaced the earlier "unreadable source" message on the list too.
        assertEquals("MediaPlayer error 1, -1004", listStatus.getText().toString());
    }

    @Test
    public void previousAtTheFirstAndNextAtTheLastFollowTheRepeatMode() {
        Podcast26562 list = openList();
        // With three rows, only repeat_mode_all wraps (0 to 2, and 2 to 0); off and single leave
        // the index where it was.
        int[][] modes = {
            // menu item, index after PREVIOUS at the first, index after NEXT at the last
            {R.id.repeat_mode_off, 0, 2},
            {R.id.repeat_mode_single, 0, 2},
            {R.id.repeat_mode_all, 2, 0},
        };
        for (int[] mode : modes) {
            // The resource entry name labels each wait and assertion, so a failure tells which
            // mode broke.
            String name = list.getResources().getResourceEntryName(mode[0]);
            // The mode is chosen through the toolbar menu item, so the screen's own handler sets
            // it before anything plays in this round.
            list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(mode[0]));

            list.onContextItemSelected(Host.rowItem(list, 0, R.string.audio_context_menu_stream));
            host.until(name + ": first playing", () -> audio().isPlaying() && audio().currentIndex == 0);
            // The action string is asked of the service itself, and send delivers it by
            // startService.
            send(audio().getPreviousAction());
            host.until(name + ": after PREVIOUS", () -> audio().isPlaying() && audio().currentIndex == mode[1]);

            list.onContextItemSelected(Host.rowItem(list, 2, R.string.audio_context_menu_stream));
            host.until(name + ": last playing", () -> audio().isPlaying() && audio().currentIndex == 2);
            send(audio().getNextAction());
            host.until(name + ": after NEXT", () -> audio().isPlaying() && audio().currentIndex == mode[2]);
            // Checks the current item's uri as well, so the index and the source actually playing
            // agree.
            assertEquals(name, urls[mode[2]], audio().getCurrentItem().uri);
        }
    }

    // --- helpers ---

    private AudioService audio() {
        // Looked up on every call rather than held, so each poll inside until reads the service as
        // Host returns it at that moment.
        return host.service(AudioService.class);
    }

    private void send(String action) {
        // Sends an explicit intent to AudioService with the action and no data uri; the pump then
        // lets the service handle it before the caller starts waiting.
        Host.application().startService(new Intent(action, null, Host.application(), AudioService.class));
        host.pump();
    }

    private Podcast26562 openList() {
        // Keeps the served URLs so that tests can match data sources and current items against
        // rows.
        urls = host.serveThreeEpisodes(Host.FEED_62);
        Podcast26562 list = host.openList(Podcast26562.class);
        // Waiting for a non-null playlist makes later Stream selections and actions work on the
        // loaded list.
        host.until("service holds the list", () -> audio().getPlaylist() != null);
        return list;
    }
}
