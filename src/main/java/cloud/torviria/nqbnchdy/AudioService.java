/*
 * Drives one MediaPlayer through a small state machine. handlePlay, NEXT or PREVIOUS picks an
 * index, and playTrack releases any old player, builds a new one and prepares it asynchronously.
 * The prepared, completion and error listeners then move playerState on. Every state change goes
 * through setState, which mirrors it onto the held Playlist, broadcasts it, and starts or stops
 * both the one-second position chain and foreground mode. A PLAY for a playlist not yet held is
 * parked in the pending fields until onPlaylistLoaded delivers a playlist with that id.
 */
package cloud.torviria.nqbnchdy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cloud.torviria.nqbnchdy.Playlist.RepeatMode;
import cloud.torviria.nqbnchdy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The list and episode screens bind it, hand
 * it their playlist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents. It reports through
 * local broadcasts in category DEFAULT. Everything runs on the main thread; the playlist managers'
 * worker threads reach it only through onPlaylistLoaded, which posts to main.
 */
public class AudioService extends Service {

    /**
     * Stopped is the start value and follows stop(), a player error or a rejected data source;
     * Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Matched in onStartCommand; the public get...Action methods at the end return them, as the
     * constants are private.
     */
    private static final String ACTION_PLAY = "cloud.torviria.nqbnchdy.audio.action.PLAY";
    private static final String ACTION_PAUSE = "cloud.torviria.nqbnchdy.audio.action.PAUSE";
    private static final String ACTION_STOP = "cloud.torviria.nqbnchdy.audio.action.STOP";
    private static final String ACTION_NEXT = "cloud.torviria.nqbnchdy.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "cloud.torviria.nqbnchdy.audio.action.PREVIOUS";

    /**
     * Keys shared by the command intents and the broadcasts; TRACK_INDEX and PLAYER_TYPE appear in
     * both directions.
     */
    private static final String EXTRA_TRACK_INDEX = "cloud.torviria.nqbnchdy.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.nqbnchdy.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "cloud.torviria.nqbnchdy.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.nqbnchdy.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.nqbnchdy.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "cloud.torviria.nqbnchdy.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.nqbnchdy.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "cloud.torviria.nqbnchdy.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "cloud.torviria.nqbnchdy.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE";

    /**
     * TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out together when a new track is taken up,
     * before it is prepared; POSITION_CHANGED repeats only while Playing.
     */
    private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "cloud.torviria.nqbnchdy.broadcast.ERROR";

    /**
     * Read once in onCreate for REPEAT_MODE; later changes arrive only through setRepeatMode.
     */
    private static final String PREFS = "cloud.torviria.nqbnchdy.SoundBoardActivity";
    /**
     * Name under which AudioCacheService.findCache looks up the cache map that getCachedPath
     * consults.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * One fixed id, so each startForeground replaces the single notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000;

    /** Main-thread handler and the running instance, for calls from the managers' threads. */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreate and read only inside runnables posted to the main handler, so the
     * static callbacks never touch it off the main thread.
     */
    private static AudioService instance;

    /** Set by the screens (2 for the podcast screens) and echoed as PLAYER_TYPE. */
    int playerType;
    /** Index of the track taken up, -1 when none is (also after STOP). */
    int currentIndex = -1;

    /**
     * Null until a screen or a pending load sets one; playTrack and the NEXT and PREVIOUS branches
     * return early while it is null.
     */
    private Playlist playlist;
    /**
     * Only gates use of downloaded copies in getCachedPath.
     */
    private boolean playlistActive = true;
    private boolean autoPlay = true;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Starts as AudioItem.empty() so hasCurrentTrack and the broadcasts can read it before any
     * track; stop() keeps it, so the last title stays shown.
     */
    private AudioItem currentItem = AudioItem.empty();

    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it gates the player calls that need a
     * prepared MediaPlayer: position, duration, seek and pause.
     */
    private boolean prepared;
    /**
     * Record which branch setDataSource took for a remote item; releasePlayer clears both.
     */
    private boolean streaming;
    private boolean fromCache;
    /** Position to seek to once the player is prepared, -1 for none. */
    private int seekOnPrepared = -1;

    /** A PLAY waiting for its playlist to be loaded; id null when none waits. */
    private String pendingPlaylistId;
    /**
     * Read only while pendingPlaylistId is set.
     */
    private int pendingIndex = -1;
    private int pendingSeekTo = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every second. setState removes it on every change and posts it again on
     * Playing, so at most one chain runs; the first check ends a run that outlived the Playing
     * state.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState != PlayerState.Playing) {
                return;
            }
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            intent.putExtra(EXTRA_FILE, currentItem.uri);
            broadcastManager.sendBroadcast(intent);
            mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The list screens store the repeat mode by enum name.
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // valueOf needs the exact enum name; a missing key falls back to OFF.
        repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        // Notification channels exist only from Android O on; before that the channel id given to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder built around this service.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and goes straight to the return.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A track is started only when moveToNext changed the playlist's index; if it reads 3
            // before and after, the player is left as it is.
            if (playlist != null) {
                final int index = playlist.getCurrentIndex();
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                if (playlist.getCurrentIndex() != index) {
                    playTrack(playlist.getCurrentIndex(), -1);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Same rule as NEXT: no change of index, no new track.
            if (playlist != null) {
                final int index = playlist.getCurrentIndex();
                playlist.moveToPrevious();
                if (playlist.getCurrentIndex() != index) {
                    playTrack(playlist.getCurrentIndex(), -1);
                }
            }
        }
        // START is only used to bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops a queued position run so none fires on this destroyed instance.
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Cleared only if it still points here, so the teardown of an older instance cannot unset
        // a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread after a playlist file was read. A PLAY
     * waiting for a playlist with the same id is carried out on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no instance the loaded playlist is dropped, and the parked request with it.
                if (instance != null) {
                    instance.playPending(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread after an expand. On the main thread, a
     * held playlist with the same id is replaced by the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && expanded.isSamePlaylist(instance.playlist)) {
                    // Only the reference is swapped; the player and currentIndex stay as they
                    // were.
                    instance.setPlaylist(expanded);
                }
            }
        });
    }

    /**
     * PLAY plays TRACK_INDEX of the held playlist, from SEEK_TO when given. When PLAYLIST_ID names
     * a playlist that is not held, PLAYLIST_LOAD_INTENT asks its manager to load it, and the
     * request waits for onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        // Without PLAYER_TYPE the previous value is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // A missing TRACK_INDEX or SEEK_TO gives -1, meaning no index and no seek.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A load is requested only for an id that differs from the held playlist's; without a load
        // intent the request falls through and plays index on whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // A later PLAY overwrites these and any playTrack clears the id, so only the
                // latest parked request can run.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeekTo = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
                return;
            }
        }
        playTrack(index, seekTo);
    }

    private void playPending(Playlist loaded) {
        // Ignores loads that were not asked for and loads for a request since replaced by another
        // id.
        if (pendingPlaylistId == null || loaded == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // The loaded playlist must be held before playTrack, which indexes into it.
        setPlaylist(loaded);
        playTrack(pendingIndex, pendingSeekTo);
    }

    /**
     * Prepares the track at index, or resumes it when it is the prepared one. seekTo is in ms, -1
     * for none.
     */
    private void playTrack(int index, int seekTo) {
        // Any explicit play supersedes a parked one.
        pendingPlaylistId = null;
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // Same index and same item on a prepared player means resume rather than rebuild. isSameAs
        // catches a replaced playlist whose index now names a different track.
        if (prepared && index == currentIndex && item.isSameAs(currentItem)) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            startPlayer();
            return;
        }

        // A new track always gets a fresh MediaPlayer, and the old one is released first so only
        // one exists at a time.
        releasePlayer();
        currentIndex = index;
        // Both indexes move before preparing, so NEXT, PREVIOUS and the bold row in EpisodeAdapter
        // follow the new track while it prepares.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // onPrepared applies this only when it is above 0.
        seekOnPrepared = seekTo;
        // Screens see the new index while the state is still the old one until setState(Preparing)
        // below.
        broadcastTrackChanged();

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            setDataSource(item);
            // The state becomes Preparing only once the data source was accepted; a failure goes
            // from the old state straight to Stopped.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(e.toString());
        }
    }

    /**
     * Assets open from the playlist's asset folder (the assets root without one), LOCAL and
     * DOWNLOADED items are files, and remote items play from their downloaded copy when the
     * playlist is active and the shared cache has the file on disk, else they stream.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            // With assetFolder "sounds" and uri "a.mp3" this opens "sounds/a.mp3"; with an empty
            // folder, just "a.mp3".
            final AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.assetFolder)
                    ? item.uri : playlist.assetFolder + "/" + item.uri);
            // Offset and length are passed because an asset descriptor can cover the whole APK
            // rather than only this file.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if (item.isLocalFile()) {
            // Downloaded items resolve against downloadLocation and other local ones against
            // localLocation; an empty folder means uri is used as the full path.
            final String folder = item.isDownloaded() ? playlist.downloadLocation : playlist.localLocation;
            player.setDataSource(TextUtils.isEmpty(folder) ? item.uri : new File(folder, item.uri).getPath());
        } else {
            // The flags set here are what isStreaming and isPlayingFromCache report.
            final String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                fromCache = true;
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        }
    }

    /** Path of the downloaded copy of uri, or null when it is not to be used or not on disk. */
    private String getCachedPath(String uri) {
        if (!playlistActive) {
            return null;
        }
        // A null map means there is no cached copy to use.
        final AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // An unfinished download is never played from, even if part of it is on disk.
        if (cache == null || !cache.isFinished(uri)) {
            return null;
        }
        final String path = cache.getPath(uri);
        // An entry can outlive its file, so existence is checked at play time; an empty path
        // counts as none.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Only positive seeks are applied: 0 is where playback starts anyway, and -1 means
            // none.
            if (seekOnPrepared > 0) {
                mp.seekTo(seekOnPrepared);
            }
            // Reset so the stored seek is applied only once.
            seekOnPrepared = -1;
            // With autoPlay off the track waits at Paused; a later PLAY of the same index resumes
            // it through playTrack's prepared branch.
            if (autoPlay) {
                startPlayer();
            } else {
                setState(PlayerState.Paused);
            }
        }
    };

    /**
     * ONE_TRACK replays the track, ALL_TRACKS goes on to the first after the last, OFF stops after
     * the last; before the last the next track follows.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Replays in place without a state change, so no broadcast goes out and the position
            // chain keeps running.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                mp.seekTo(0);
                mp.start();
                return;
            }
            // With 5 tracks and currentIndex 4, next is 5: ALL_TRACKS wraps to 0 and other modes
            // stop. This steps by index and does not ask the playlist's moveToNext.
            int next = currentIndex + 1;
            if (next >= playlist.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    // stop() also sets currentIndex to -1.
                    stop();
                    return;
                }
                next = 0;
            }
            playTrack(next, -1);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Any error discards the player; since prepared is now false, the next PLAY rebuilds
            // one through playTrack.
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError("MediaPlayer error " + what + ", " + extra);
            // Handled, so no completion follows.
            return true;
        }
    };

    private void startPlayer() {
        // Called only where prepared is true: playTrack's resume branch and onPrepared.
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        // A PAUSE during Preparing is ignored, so the track still starts once prepared if autoPlay
        // is on.
        if (prepared && player.isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // -1 marks no track, while currentItem is kept, so getNowPlayingText still shows the last
        // title.
        currentIndex = -1;
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            // A released MediaPlayer cannot be used again, so the reference is dropped.
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the getters agree after any teardown.
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    /**
     * Records the state on the playlist too, tells the screens, runs the position broadcasts
     * while playing and keeps the service in the foreground only then.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // putExtra takes the item itself, so AudioItem has to be Parcelable or Serializable.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);

        // Removing before posting keeps a single chain even when Playing is set twice in a row.
        mainHandler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) {
            mainHandler.post(positionUpdater);
            // Called on every Playing, which also refreshes the notification text after a track
            // change.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // true removes the notification as the service leaves the foreground, so Paused and
            // Stopped show none.
            stopForeground(true);
        }
    }

    /** Tapping the notification opens the playlist's owner screen at the current track. */
    private Notification buildNotification() {
        final Intent openIntent = new Intent();
        // The target screen is taken as a class name string from the playlist.
        openIntent.setClassName(this, playlist.ownerClassName);
        openIntent.putExtra("TRACK_INDEX", currentIndex);
        // Closes any activities above an existing instance of that screen rather than stacking
        // another copy.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are replaced by the latest TRACK_INDEX.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastTrackChanged() {
        final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        broadcastManager.sendBroadcast(intent);

        final Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no extras; the text is whatever getNowPlayingText returns.
        broadcastManager.sendBroadcast(textIntent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes: the player, currentIndex and a parked request are left alone, so
     * a playing track continues until the next playTrack.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** While active, remote tracks play from their downloaded copy when there is one. */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    /** Whether a prepared track starts by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(RepeatMode mode) {
        // Not saved; REPEAT_MODE in the preferences is read only on create.
        repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /** The track taken up last, AudioItem.empty() before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        // An empty uri is how AudioItem.empty() is told apart from a real track.
        return currentItem.uri.length() > 0;
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        // prepared is checked first, since the player is null or still preparing otherwise.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when nothing is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean hasDuration() {
        return prepared;
    }

    /** Before a track is prepared, the position is kept and applied once it is. */
    public void seekTo(int ms) {
        // onPrepared applies the stored value only when it is above 0, and the next playTrack
        // overwrites it.
        if (prepared) {
            player.seekTo(ms);
        } else {
            seekOnPrepared = ms;
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** True while the player reads a remote URL. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** True while the player reads the downloaded copy of a remote track. */
    public boolean isPlayingFromCache() {
        return player != null && fromCache;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
