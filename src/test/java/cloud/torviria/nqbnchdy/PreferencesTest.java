/*
 * Robolectric test that starts the preferences screen through the shared Host rule, finds the
 * play-mode ListPreference inside its fragment, and checks that the summary and the static
 * PodcastPreferences.getDefaultPlayMode both move from Stream to "Download first" once a new value
 * is accepted.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Rule
    public final Host host = new Host();

    /** The preferences screen shows the play-mode list; choosing "Download first" switches the default mode. */
    @Test
    public void choosingDownloadFirstMakesItTheDefaultPlayMode() {
        PodcastPreferences screen = host.launch(PodcastPreferences.class, new Intent()).get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // callChangeListener runs the preference's change listener first, and the value is stored
        // only if that listener returns true; a click in the list dialog applies a choice in the
        // same way, so a rejecting listener would leave the mode at Stream and fail the next
        // assertions.
        if (mode.callChangeListener("DOWNLOAD")) {
            mode.setValue("DOWNLOAD");
        }

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download first", mode.getSummary().toString());
    }
}
