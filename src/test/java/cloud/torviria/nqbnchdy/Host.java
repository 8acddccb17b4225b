/*
 * Before each test, it clears process-wide singletons, starts the HTTP server on a free port, and
 * registers the service binders with Robolectric's application shadow. After each test, it
 * destroys every created service and stops the server. Tests register responses with serve or
 * serveThreeEpisodes, launch screens, then call until or settle, both of which repeatedly pump.
 * pump hands started-service intents to the cached instances from service and idles the main
 * looper. rows, rowMenu and find read what a list screen shows and offers, and managerEvents
 * records the playlist manager's broadcasts.
 */
package cloud.torviria.nqbnchdy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test host: does what Android does for the app under Robolectric. It creates the services the
 * app starts or binds (one instance per class, bound through their own onBind), delivers started
 * intents to them, and serves feeds and episode files from a loopback HTTP server that the JVM's
 * proxy settings point every http:// URL at.
 */
public class Host extends ExternalResource {
    /**
     * Only the path of these URLs reaches the server: serve strips scheme and host, and the proxy
     * carries every request.
     */
    public static final String FEED_62 = "http://podcasts.example.com/morning-talks/feed.xml";
    public static final String FEED_65 = "http://podcasts.example.com/evening-stories/feed.xml";

    /** Path -> [status, content type, body]; a missing path answers 404. */
    public final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * Request count per path, kept even for paths that have no route and answered 404.
     */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * One instance per service class, created on first use by service() and destroyed in after().
     * A test may remove an entry to stand for a lost service process.
     */
    public final Map<Class<?>, Service> services = new HashMap<>();
    private HttpServer server;
    /**
     * Increases with each delivered start intent, so every onStartCommand call gets a distinct
     * startId.
     */
    private int startId;

    @Override
    protected void before() throws IOException {
        // The support LocalBroadcastManager is a static singleton that outlives the test: the
        // receivers of earlier tests' activities would answer this test's broadcasts.
        try {
            // Nulling the static field makes the next getInstance call build a fresh manager with
            // no receivers.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field is renamed or missing, setup fails loudly instead of leaking receivers
            // between tests.
            throw new AssertionError(e);
        }
        // The app's own process-wide state starts empty, as in a new process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast26562_PlaylistManager.setCurrentPlaylist(null);
        Podcast26565_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the operating system pick a free port, and a backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath excludes any query string, so routes match on the path alone.
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests that end in 404 are counted as well.
            hits.merge(path, 1, Integer::sum);
            Object[] route = routes.get(path);
            byte[] body = route == null ? "not found".getBytes(StandardCharsets.UTF_8) : (byte[]) route[2];
            exchange.getResponseHeaders().set("Content-Type", route == null ? "text/plain" : (String) route[1]);
            // The length comes from the body array. A zero length makes HttpServer use chunked
            // encoding, which still delivers an empty body.
            exchange.sendResponseHeaders(route == null ? 404 : (Integer) route[0], body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // MediaPlayer's shadow: every source lasts 60 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication app = shadowOf(application());
        // The cache service is bound by its START intent and the audio service by component. Each
        // returns the binder of the single instance that service() creates here, so the app and
        // the test share one object.
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("cloud.torviria.nqbnchdy.AudioCache.action.START", null, application(), AudioCacheService.class),
                new ComponentName(application(), AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        app.setComponentNameAndServiceForBindService(
                new ComponentName(application(), AudioService.class), service(AudioService.class).onBind(null));
    }

    @Override
    protected void after() {
        // the services' receivers would stay in the process-wide LocalBroadcastManager and answer
        // the next test's broadcasts
        for (Service s : services.values()) {
            // No controller manages these instances, so onDestroy is called directly.
            s.onDestroy();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // Cleared so later tests in the same JVM do not send requests to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    public void serve(String url, String contentType, String body) {
        serve(url, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public void serve(String url, int status, String contentType, byte[] body) {
        // Strips scheme and host so the key equals the request path the server sees. Serving the
        // same path again replaces the earlier response.
        routes.put(url.replaceFirst("^http://[^/]+", ""), new Object[] {status, contentType, body});
    }

    public int hits(String url) {
        // Returns 0 for a path that was never requested.
        return hits.getOrDefault(url.replaceFirst("^http://[^/]+", ""), 0);
    }

    /** An RSS feed with the given episodes: each is {title, enclosure url, pubDate, duration}. */
    public static String feed(String title, String[]... episodes) {
        // Titles and URLs are inserted without XML escaping, so they must not contain markup
        // characters.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\""
                + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>")
                .append(title).append("</title>");
        for (String[] e : episodes) {
            // Each episode array is read by position: 0 is the title, 1 the enclosure URL, 2 the
            // pubDate and 3 the duration.
            sb.append("<item><title>").append(e[0]).append("</title><description>About ").append(e[0])
                    .append("</description><pubDate>").append(e[2]).append("</pubDate><itunes:duration>")
                    .append(e[3]).append("</itunes:duration><enclosure url=\"").append(e[1])
                    .append("\" type=\"audio/mpeg\" length=\"100\"/></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** Serves a feed of three episodes at the given feed URL and returns their URLs. */
    public String[] serveThreeEpisodes(String feedUrl) {
        // The episode files sit beside the feed: a URL ending in feed.xml yields the same
        // directory with ep1.mp3, ep2.mp3 and ep3.mp3.
        String base = feedUrl.replace("feed.xml", "");
        String[] urls = {base + "ep1.mp3", base + "ep2.mp3", base + "ep3.mp3"};
        serve(feedUrl, "application/rss+xml", feed("Show",
                new String[] {"Episode One", urls[0], "Mon, 07 Dec 2026 08:00:00 GMT", "10:00"},
                new String[] {"Episode Two", urls[1], "Tue, 08 Dec 2026 08:00:00 GMT", "20:00"},
                new String[] {"Episode Three", urls[2], "Wed, 09 Dec 2026 08:00:00 GMT", "1:00:00"}));
        for (String url : urls) {
            // 4096 zero bytes served as audio/mpeg. The media player shadow gives every source 60
            // s whatever the content.
            serve(url, 200, "audio/mpeg", new byte[4096]);
        }
        return urls;
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> cls) {
        S s = (S) services.get(cls);
        if (s == null) {
            // create() runs the service's onCreate, and the instance is cached for every later
            // call.
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return s;
    }

    /** Delivers every intent started so far to its service; true if there was one. */
    public boolean pump() {
        boolean any = false;
        ShadowApplication app = shadowOf(application());
        Intent intent;
        // Taking intents empties the queue. Intents that an onStartCommand starts while the loop
        // runs are delivered in the same call.
        while ((intent = app.getNextStartedService()) != null) {
            any = true;
            try {
                // Only explicit intents can be delivered, because the component names the service
                // class to instantiate.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idling afterwards runs anything the services or worker threads posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }

    /** Runs the app (started services, main looper, worker threads) until the condition holds. */
    public void until(String what, BooleanSupplier condition) {
        // A ten-second wall-clock deadline. The condition is checked after each pump, so a
        // condition that already holds returns after one pump.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Real sleeping gives worker threads, such as downloads over the loopback server, time
            // to run between pumps.
            sleep(20);
        }
    }

    /** Lets the app run for a while with no condition. */
    public void settle(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
        // A final pump delivers whatever arrived during the last sleep.
        pump();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts an activity class the way its launcher entry does. */
    public <A extends Activity> ActivityController<A> launch(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent);
        // setup takes the activity through create, start, resume and visible. The pump then
        // delivers whatever the activity started.
        controller.setup();
        pump();
        return controller;
    }

    /** Starts a list screen from its launcher intent and waits for its three episode rows. */
    public <A extends Activity> A openList(Class<A> cls) {
        A list = launch(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // rows ends each title with a newline, so three rows split into 3 parts. An empty list
        // gives "" and one part, so the wait continues.
        until("three rows", () -> rows(list).split("\n").length == 3);
        return list;
    }

    /** The long-press menu of a row, built by the row's own context menu listener. */
    public static ContextMenuBuilder rowMenu(Activity list, int row) {
        // Lays out the recycler first so that a child view exists for the row.
        rows(list);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The entry of a row's long-press menu with the given title; fails if it isn't offered. */
    public static MenuItem rowItem(Activity list, int row, int title) {
        MenuItem item = find(rowMenu(list, row), title);
        if (item == null) {
            throw new AssertionError(list.getString(title) + " not offered for row " + row);
        }
        return item;
    }

    public static MenuItem find(ContextMenuBuilder menu, int title) {
        // Items are matched by their displayed title, not by id. contentEquals also accepts
        // non-String titles such as spanned text.
        String text = menu.getContext().getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The titles of the rows a list screen shows. */
    public static String rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // No window lays the view out, so it is measured and laid out by hand in a 1080 by 5000
        // box. Rows below that height would not be created.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.row_title);
            sb.append(title.getText()).append('\n');
        }
        return sb.toString();
    }

    /** Records the manager's broadcasts as "LOADED", "NOT_LOADED:STATUS", "ERROR:STATUS", ... */
    public static List<String> managerEvents(String podcast) {
        // Copy-on-write because the receiver adds while the test may be reading the list.
        List<String> events = new CopyOnWriteArrayList<>();
        // For "Podcast26562", actions must start with
        // "cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.".
        String prefix = "cloud.torviria.nqbnchdy." + podcast + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        // Without this, broadcasts that carry the default category would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered. The next before() drops it by resetting the manager
        // singleton.
        LocalBroadcastManager.getInstance(Host.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.STATUS");
                // For example, PLAYLIST_NOT_LOADED with status X is recorded as "NOT_LOADED:X",
                // and ERROR with no status stays "ERROR".
                String name = intent.getAction().substring(prefix.length()).replace("PLAYLIST_", "");
                events.add(status == null ? name : name + ":" + status);
            }
        }, filter);
        return events;
    }
}
