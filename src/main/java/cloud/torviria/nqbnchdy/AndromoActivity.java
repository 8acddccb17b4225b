/*
 * Gives every screen the same start-up and navigation. onCreate calls the subclass's
 * setContentView hook before anything looks up views, installs the toolbar, and only then asks the
 * installed action bar to show the up arrow. onResume posts onDelayedAdLoad through the handler
 * once per activity instance. onOptionsItemSelected answers the up arrow with parent navigation,
 * or with finish when there is no parent. The other protected methods are defaults that screens
 * override to describe themselves.
 */
package cloud.torviria.nqbnchdy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content view through the setContentView() hook, makes
 * the layout's R.id.toolbar the support action bar and shows the up arrow when a parent screen
 * is reachable. The remaining hooks are overridden by the screens; the defaults here do nothing
 * special.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Made on the thread that builds the activity, which is the main thread, so posted work runs
     * there after the current callback returns.
     */
    private final Handler handler = new Handler();

    // True once onDelayedAdLoad has been posted, so it runs only once per activity.
    private boolean delayedAdLoadPosted = false;

    /**
     * A single shared instance, posted at most once, that forwards to the overridable
     * onDelayedAdLoad.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call findViewById right after super.onCreate, so the layout is set here.
        setContentView();

        // A layout without R.id.toolbar, or a screen that turns the toolbar off, keeps whatever
        // action bar the theme gives, possibly none.
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Checked after the toolbar is installed, since getSupportActionBar only returns the
        // toolbar once setSupportActionBar has run.
        if (isParentReachable()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag outlives pause and resume, so later resumes of the same instance skip the post;
        // a recreated activity starts with false and posts again.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posting rather than calling lets onResume finish first; the Runnable runs on a later
            // pass of the main message queue.
            handler.post(delayedAdLoad);
        }
    }

    /** Sets the layout of the screen; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Falls back to the activity title when there is no support action bar, for example when no
     * toolbar was installed and the theme gives no action bar.
     */
    protected void setToolbarTitle(int titleRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Called by the screens at the end of onCreateOptionsMenu, once they have inflated their
     * items with inflater. The flag is passed as true by every screen; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the up arrow.
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the declared parent screen, or closes this one when there is none.
            if (NavUtils.getParentActivityName(this) != null) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                finish();
            }
            return true;
        }
        // Any other item is left to AppCompatActivity's default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a palette colour for the toolbar is known; -1 means no swatch. No palette
     * source exists here, so this base class never calls it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * An empty array, never null, when the screen names no parents.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Posted once from the first onResume; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether an activity has a parent screen declared in the manifest. */
    public static class ParentNavigator {

        public ParentNavigator() {
        }

        /**
         * Looks only at the parent declared for the activity in the manifest, the same test
         * onOptionsItemSelected makes before navigating up.
         */
        public boolean canNavigateUp(Activity activity, String tag) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
