package cloud.torviria.nqbnchdy;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listOpens() {
        host.serveThreeEpisodes(Host.FEED_62);
        Podcast26562 a = host.launch(Podcast26562.class, new Intent()).get();
        host.until("rows", () -> Host.rows(a).split("\n").length == 3);
        System.out.println("ROWS " + Host.rows(a) + " title " + a.getSupportActionBar().getTitle());
    }
}
