/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * read from string-array resources, and saves it back, handling one queued intent at a time on a
 * worker thread. Each step writes a PlaylistStatus both to a volatile field and to private shared
 * preferences, where other components read it through the static is... helpers, and then sends its
 * outcome as a local broadcast. A successful load or expand replaces the static current playlist
 * before its broadcast goes out. Expand and save both act on that playlist and report an error
 * when none is set, so a load or setCurrentPlaylist has to come first. Cancel requests are caught
 * on the main thread in onStartCommand, which flags the loader and builder that the worker checks
 * after each step.
 */
package cloud.torviria.nqbnchdy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26565_PlaylistManager extends IntentService {
    // Cached status of the playlist; the shared preferences hold the same value for other classes.
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Reader or writer of the latest load or save, kept so onStartCommand and onDestroy on the
     * main thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistFile mLoader;
    /**
     * Builder of the latest expand; cancel() from the main thread is seen by the worker through
     * isCancelled() once build returns.
     */
    private volatile Playlist.PlaylistBuilder mExpander;
    /**
     * Set by a cancel intent on the main thread; onHandleIntent checks it after a load and before
     * an expand reads any resources.
     */
    private volatile boolean mCancelled;
    /**
     * Obtained in onCreate; every outcome is sent through it, so broadcasts stay within this app's
     * process.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Names the shared preferences file holding the status, and starts every action and broadcast
     * name.
     */
    private final static String PREFIX = "cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager";
    // Extras use a prefix without the podcast part.
    private final static String EXTRA_PREFIX = "cloud.torviria.nqbnchdy.PlaylistManager";
    private final static String ACTION_LOAD =           PREFIX + ".action.LOAD";
    private final static String ACTION_EXPAND =         PREFIX + ".action.EXPAND";
    private final static String ACTION_CANCEL =         PREFIX + ".action.CANCEL";
    private final static String ACTION_SAVE =           PREFIX + ".action.SAVE";
    private final static String BROADCAST_PLAYLIST_LOADED =         PREFIX + ".broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =     PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED =          PREFIX + ".broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =       PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR =       PREFIX + ".broadcast.ERROR";
    private final static String EXTRA_PLAYLIST_ID =     EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private final static String EXTRA_FILENAME =        EXTRA_PREFIX + ".extra.FILENAME";
    private final static String EXTRA_STATUS =          EXTRA_PREFIX + ".extra.STATUS";
    private final static String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID =        EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =       EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * When true and a non-empty filename is given, a successful expand is followed by a save under
     * that name.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // The playlist currently loaded.
    private static Playlist mCurrentPlaylist;

    /**
     * Action and broadcast names start with this string, dot included, so callers can build or
     * match them.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * Lets other classes supply the playlist that ACTION_EXPAND and ACTION_SAVE then work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Reads the status last committed by setStatus from any component, giving UNKNOWN when nothing
     * is stored yet; the stored string must be a PlaylistStatus name because valueOf is used.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    // Utility method for calling load from an application outside this class.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast26565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    public Podcast26565_PlaylistManager() {
        // The name labels the worker thread, on which intents are handled one at a time in arrival
        // order.
        super("Podcast26565_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every outcome is sent through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called by the system to notify a Service that it is no longer used and is being removed.
    @Override
    public void onDestroy() {
        // Now, it's OK to cancel the loader if it's still busy doing work.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null
                && (mLoader.isRunning() || mLoader.isPending())) {
            // Reached only when the status is not SAVING, so a file write in progress is left to
            // finish while a running load is marked cancelled.
            mLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // The builder is cancelled whatever the status, and a running expand then ends as
        // CANCELLED_EXPANDING.
        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of queued work, so it can
        // reach a load or expand already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mLoader != null) {
                mLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // The IntentService calls this method from the default worker thread with the intent that
    // started the service. When this method returns, IntentService stops the service,
    // as appropriate.
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                // An empty name fails at once with ERROR_LOADING; the error broadcast carries the
                // empty string as filename, or no filename for null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns a playlist only after setting FRESH; otherwise the status is left at
                // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the reader reports failure
                // without throwing.
                playlist = loadPlaylist(filename, maxAge);
                // Checked after the load whatever its result, so a cancel wins even over a loaded
                // playlist; mExpander here may be the builder left from an earlier expand.
                if (mCancelled || mLoader != null && mLoader.isCancelled()
                        || mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The playlist could not be loaded, perhaps because of an error or because
                    // it is stale.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers read the cause from this status extra, e.g. STALE for a file
                    // modified two days ago under the default one-day limit.
                    broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // A missing resource extra defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean shouldSave = false;
                // A null filename passes this check, so the save flag still applies and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                playlist = null;
                // A cancel that arrived before this point ends the expand before any resources are
                // read.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder keeps the current playlist's id and title, and the four
                        // locations and the owner screen are copied from it as well.
                        mExpander = new Playlist.PlaylistBuilder
                                (currentPlaylist.id, currentPlaylist.title);
                        if (mExpander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = mExpander;
                            builder.remoteLocation = currentPlaylist.remoteLocation;
                            builder.downloadLocation = currentPlaylist.downloadLocation;
                            builder.localLocation = currentPlaylist.localLocation;
                            builder.assetFolder = currentPlaylist.assetFolder;
                            builder.detailActivityClass = currentPlaylist.ownerClassName;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build is only seen here, after build has returned, and the
                // built playlist is then dropped.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service before broadcasting the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded, expanded or set; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the file's playlist only if the read succeeded and its last-modified time lies
     * within maxAge of now; now is taken before reading, so time spent reading does not count
     * toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistFile();
        if (mLoader != null) {
            try {
                long now = System.currentTimeMillis();
                mLoader.read(this, filename);
                if (mLoader.isCancelled() || mLoader.isFailed()) {
                    return null;
                }
                long age = now - mLoader.lastModified;
                // With the default maxAge of 86400000 ms, a file modified 90000000 ms ago has age
                // > maxAge and is STALE; a negative age, from a timestamp later than now, is stale
                // too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = mLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the new playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch has to stay ahead of the IOException one because
                // FileNotFoundException is its subclass; a missing file is reported as NOT_FOUND
                // without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Iff successful in saving the playlist, send a broadcast saying so.
    private void savePlaylist(Playlist playlist, String filename) {
        // Failures here and in the write both end with ERROR_SAVING and an error broadcast; only a
        // completed write sends PLAYLIST_SAVED.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // mLoader now holds the writer, so onDestroy's SAVING check is what keeps it from being
        // marked cancelled mid-write.
        mLoader = new Playlist.PlaylistFile(playlist);
        if (mLoader != null) {
            try {
                mLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Store the status of the playlist, both cache it in this class and put it to the
    // PlaylistManager's SharedPreferences so that other classes in the application can read it.
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The static current playlist is replaced before sending, so a receiver calling
     * getCurrentPlaylist gets the loaded one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // There is only one current playlist, so the currentPlaylist variable
            // effectively contains the new playlist.
            mCurrentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the loaded broadcast, this carries only the playlist id and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // There is only one current playlist, so the currentPlaylist variable
            // effectively contains the new playlist.
            mCurrentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status as the cause; filename and playlist id are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcast);
    }

}
