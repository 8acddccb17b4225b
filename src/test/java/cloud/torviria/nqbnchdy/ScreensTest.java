/*
 * Robolectric tests of the two podcast list screens and what they open: episode rows, row context
 * menus, the options menu's Preferences entry and the toolbar up arrow. Each test loads three
 * episodes through the shared Host rule, drives real views by clicking or long-pressing them, and
 * reads results from the shadows: the next started activity, the latest dialog, or the intent
 * captured by the UpNavigation shadow. Episode screens are not started by the list itself;
 * openEpisode builds them from the intent the list asked for. Tests that loop over both lists
 * share one Host, so a loop's last steps leave the player idle for the next list.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.UpNavigation.class)
@SuppressWarnings("unchecked")
public class ScreensTest {
    @Rule
    public final Host host = new Host();

    /**
     * The feed must be served before the list opens, because the list is expected to show the
     * three episodes as soon as Host.openList returns.
     */
    private <A extends AppCompatActivity> A openList(Class<A> cls, String feed) {
        host.serveThreeEpisodes(feed);
        return host.openList(cls);
    }

    /**
     * getChildAt counts the views that are laid out, so the index equals the episode position only
     * while the list is scrolled to its top, which is the case for the three-row lists used here.
     */
    private static View row(Activity list, int index) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return recycler.getChildAt(index);
    }

    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // A view that is not VISIBLE comes back as its visibility code in angle brackets before
        // its text, for example "<8>Episode Two" when it is GONE, so a failed comparison shows
        // both the hidden state and the text.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "<" + v.getVisibility() + ">" + v.getText();
    }

    /** Long-presses a row; returns its context menu as "header: entry, entry" and leaves the dialog open. */
    private static String contextMenu(Activity list, int index) {
        // performLongClick must return true, which means the row handled the long press; the shown
        // menu is then taken from the latest dialog. For row 1 of a new episode the result is
        // "Episode Two: Stream".
        assertTrue(row(list, index).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder(shadowOf(dialog).getTitle()).append(":");
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The first entry follows ": " and each later one follows ", ", so "Title:" plus
            // entries A and B gives "Title: A, B".
            sb.append(i == 0 ? " " : ", ").append(((MenuItem) entries.getItem(i)).getTitle());
        }
        return sb.toString();
    }

    /**
     * Works on the dialog contextMenu left open, so contextMenu must be called first; the entry is
     * matched by its exact title.
     */
    private static void choose(String entry) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry has that title, so a wrong menu fails here with the missing
        // name rather than passing silently.
        fail("no entry " + entry);
    }

    /** Taps a row and starts the episode screen the list asked for. */
    private Activity openEpisode(AppCompatActivity list, int index, Class<?> episodeClass) {
        row(list, index).performClick();
        // The list only asks for the screen; the assertions check that it names the right episode
        // class and passes the tapped row as TRACK_INDEX, where -1 means the extra is missing.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeClass.getName(), next.getComponent().getClassName());
        assertEquals(index, next.getIntExtra("TRACK_INDEX", -1));
        // setup runs create, start, resume and the first layout, and pump lets the episode's
        // pending work finish before its views are read.
        Activity episode = Robolectric.buildActivity(episodeClass.asSubclass(Activity.class), next).setup().get();
        host.pump();
        return episode;
    }

    /** Clicks the toolbar's up arrow. */
    private static void up(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button has no id, so it is recognised as the toolbar's ImageButton
            // whose drawable is the navigation icon itself.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
                return;
            }
        }
        fail("no up arrow on " + screen);
    }

    /** Lets the player run for a few seconds of playback. */
    private void play(int seconds) {
        host.settle(200);
        // idleFor moves the main looper's clock forward by the given number of seconds and runs
        // everything posted for that span; the settle calls on both sides give the player's other
        // work time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle(200);
    }

    /** Job 1: both lists show their title and one row per episode; a tap opens that episode's screen. */
    @Test
    public void listsShowEpisodesAndTapOpensEpisodeScreen() {
        // Each row holds the list class, its feed, the expected toolbar title and the episode
        // screen class the list should start.
        Object[][] screens = {
                {Podcast26562.class, Host.FEED_62, "Morning Talks", Podcast26562_Episode.class},
                {Podcast26565.class, Host.FEED_65, "Evening Stories", Podcast26565_Episode.class}};
        for (Object[] s : screens) {
            AppCompatActivity list = openList((Class<? extends AppCompatActivity>) s[0], (String) s[1]);
            assertEquals(s[2], list.getSupportActionBar().getTitle().toString());
            assertEquals("Episode One\nEpisode Two\nEpisode Three\n", Host.rows(list));

            Activity episode = openEpisode(list, 1, (Class<?>) s[3]);
            assertEquals("Episode Two", text(episode, R.id.title_text));
            assertEquals("2 of 3", text(episode, R.id.track_text));
            // The date text is also the failure message, so a different date format shows what was
            // actually displayed.
            assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("Dec 8"));
            assertEquals("About Episode Two", text(episode, R.id.description_text));
            assertEquals("20:00", text(episode, R.id.time_total));
        }
    }

    /** Job 2: a long press opens the row's context menu, headed by its title, offering Stream for a new episode. */
    @Test
    public void longPressOpensRowContextMenu() {
        // Both lists start with no downloads and nothing playing, so Stream is the only entry
        // offered for a new episode.
        assertEquals("Episode Two: Stream", contextMenu(openList(Podcast26562.class, Host.FEED_62), 1));
        assertEquals("Episode Two: Stream", contextMenu(openList(Podcast26565.class, Host.FEED_65), 1));
    }

    /** Job 3: the options menu's Preferences opens the preferences screen, whose up arrow closes it. */
    @Test
    public void preferencesOptionOpensPreferencesAndUpClosesIt() {
        for (AppCompatActivity list : new AppCompatActivity[] {
                openList(Podcast26562.class, Host.FEED_62), openList(Podcast26565.class, Host.FEED_65)}) {
            Toolbar toolbar = list.findViewById(R.id.toolbar);
            // onOptionsItemSelected must report the Preferences item as handled, and the screen it
            // starts is then built from that exact intent.
            assertTrue(list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.preferences)));
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());

            PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
            up(preferences);
            // The up arrow of the preferences screen is expected to finish it.
            assertTrue(preferences.isFinishing());
        }
    }

    /** The entries follow the row's state: playing offers pause/stop/rewind, a downloaded file play/delete, never both stream and play. */
    @Test
    public void contextEntriesFollowCacheAndPlayerState() {
        // One cache service serves both lists, so files downloaded while the first list is tested
        // are still present for the second.
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (AppCompatActivity list : new AppCompatActivity[] {
                openList(Podcast26562.class, Host.FEED_62), openList(Podcast26565.class, Host.FEED_65)}) {
            String title = list.getSupportActionBar().getTitle().toString();
            // Opening the menu first leaves its dialog showing, which choose then clicks.
            contextMenu(list, 0);
            choose("Stream");
            play(5);
            // The list title is the assertion message, telling which of the two lists failed.
            assertEquals(title, "Episode One: Stream, Pause, Stop, Rewind", contextMenu(list, 0));

            // The episode URI is read from the adapter, so the test downloads the same file that
            // the row shows.
            String third = ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri;
            cache.download(third, false);
            // The download is started directly on the service, and the menu is read only once the
            // file exists.
            host.until("download of " + third, () -> cache.hasFile(third));
            // A downloaded episode that is not playing offers Play and Delete and never Stream.
            assertEquals(title, "Episode Three: Play, Delete", contextMenu(list, 2));
            choose("Play");
            play(5);
            // While the downloaded file plays, Delete stays after the playback entries Pause, Stop
            // and Rewind.
            assertEquals(title, "Episode Three: Pause, Stop, Rewind, Delete", contextMenu(list, 2));
            choose("Stop");
            // Stopping and settling leaves the player idle, so the next list's first menu is again
            // built with nothing playing.
            host.settle(200);
        }
    }

    /** Records the intent of an up navigation, which Robolectric otherwise drops (the system would finish the screen). */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class UpNavigation {
        /**
         * Static, so it is shared across the whole run; each use clears it first so a value from
         * an earlier screen cannot satisfy a later check.
         */
        static Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(IBinder token, Intent up, String type, int resultCode, Intent resultData) {
            // Records the up intent and returns true as a successful navigation; the intent's
            // component names the screen that up leads to.
            upIntent = up;
            return true;
        }
    }

    /** The up arrow of either episode screen goes back to its own list. */
    @Test
    public void episodeUpArrowReturnsToItsList() {
        Podcast26562 list62 = openList(Podcast26562.class, Host.FEED_62);
        Podcast26565 list65 = openList(Podcast26565.class, Host.FEED_65);
        for (Object[] s : new Object[][] {{list62, Podcast26562_Episode.class}, {list65, Podcast26565_Episode.class}}) {
            AppCompatActivity list = (AppCompatActivity) s[0];
            Activity episode = openEpisode(list, 0, (Class<?>) s[1]);
            // Cleared before each click, so a null value afterwards means this screen's up arrow
            // produced no navigation.
            UpNavigation.upIntent = null;
            up(episode);
            assertNotNull("no up navigation from " + episode, UpNavigation.upIntent);
            assertEquals(list.getClass().getName(), UpNavigation.upIntent.getComponent().getClassName());
        }
    }
}
