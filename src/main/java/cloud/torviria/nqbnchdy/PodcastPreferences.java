/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar whose up arrow closes it,
 * and offers a static lookup of the saved default play mode to other classes.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences, falling back to STREAM; a
     * stored value that is not a PlayerMode name makes valueOf throw.
     */
    public static PlayerMode getDefaultPlayMode(Context context) {
        PlayerMode playMode = PlayerMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String name = prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
            playMode = PlayerMode.valueOf(name);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // Replacing rather than adding keeps a single fragment in the container when the activity
        // is recreated.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate; the superclass call still runs after
        // finish.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // AdLoader is notified each time this screen stops.
        AdLoader.onActivityStop(this);
    }
}
