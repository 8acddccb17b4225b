/*
 * Resolves the package's MAIN/LAUNCHER activities through the package manager and expects exactly
 * two. For each one, it starts the screen with an explicit copy of that intent, waits for three
 * episode rows, then prints the action bar title and the row titles. Both feeds are served
 * beforehand, so either screen can load its list.
 */
package cloud.torviria.nqbnchdy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts each launcher screen the way the home screen does: from the manifest's MAIN/LAUNCHER
 * intent. Prints what the screen shows. `-Dscreen=Podcast26565` starts only that one.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Both feeds are served, so the test passes whichever screen the property selects.
        host.serveThreeEpisodes(Host.FEED_62);
        host.serveThreeEpisodes(Host.FEED_65);
    }

    @Test
    public void launcherIntentsStartBothListScreens() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.application().getPackageName());
        List<ResolveInfo> launchers = Host.application().getPackageManager().queryIntentActivities(main, 0);
        // Counted before any filtering, so the screen property never changes this check.
        assertEquals(2, launchers.size());
        String only = System.getProperty("screen", "");
        for (ResolveInfo info : launchers) {
            String name = info.activityInfo.name;
            // An empty property runs every screen. Otherwise the class name must end in a dot plus
            // the given simple name.
            if (!name.endsWith("." + only) && !only.isEmpty()) {
                continue;
            }
            // Pins the resolved component, as a launcher tap does.
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, name);
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity screen = host.launch(cls, intent).get();
            host.until("episodes of " + name, () -> Host.rows(screen).split("\n").length == 3);
            System.out.println("== " + name + ": " + ((AppCompatActivity) screen).getSupportActionBar().getTitle()
                    + "\n" + Host.rows(screen));
        }
    }
}
