/*
 * Shows one episode of a shared podcast playlist and controls its playback and offline caching
 * through two bound services: AudioService plays audio, and AudioCacheService keeps downloaded
 * files, saved seek positions and a CacheState for each URL. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it. The service connections,
 * receivers, click listeners and menu handlers all update the same views: seek bar, play/pause
 * buttons, status text and menu items. The shown episode is trackIndex within playlist. Most
 * checks ask whether the service holds the same playlist and its currentIndex equals trackIndex,
 * which means the service is on the episode this screen shows.
 */
package cloud.torviria.nqbnchdy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cloud.torviria.nqbnchdy.CacheItem.CacheState;

import java.util.Date;

public class Podcast26565_Episode extends AndromoActivity {
    /**
     * Static, so every instance shares it. While true, the context menu may offer download entries
     * and onPrepareOptionsMenu may show the download, cancel and delete items.
     */
    private static boolean canDownload = true;
    /**
     * One navigator shared by all instances. isParentReachable asks it whether up-navigation
     * applies.
     */
    private static AndromoActivity.ParentNavigator navigator = new AndromoActivity.ParentNavigator();
    /**
     * Set as soon as bindService is called for AudioService, before the connection arrives, so
     * onStart does not bind a second time. onStop clears it together with serviceBound.
     */
    private boolean audioBindRequested;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. Callers test it for null
     * because the screen can run before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Set in the cache connection's onServiceConnected even when the service reference turned out
     * null; it only records that a connection callback happened.
     */
    private boolean cacheServiceBound;
    /**
     * Plays the same role for the cache bind as audioBindRequested does for the audio bind.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Visibility to apply on the next blink tick. It flips after each tick, so currentTimeText
     * alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Last non-white swatch from onToolbarSwatchReady, used as the background of the controls and
     * the episode header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * These four menu items are captured in onCreateOptionsMenu and are null before the options
     * menu exists. updateMenuItems and onPrepareOptionsMenu skip any that are null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views from here to buttonsView are looked up lazily on first use. onStop clears statusText
     * and seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean serviceBound;
    /**
     * -1 means not resolved yet. onCreate resolves it from the podcast class name, and loadTrack
     * passes it to ResourceHelper.getNameForId.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist; -1 means none is shown. It is saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShare = false;
    /**
     * STREAM until onStart replaces it with the preferred mode. playCurrentItem uses it to choose
     * between streaming and downloading first.
     */
    private PlayerMode playMode;
    /**
     * Created with the constructor's thread looper, which is the UI thread for an activity. The
     * cache receiver uses it to restore the status text after a deletion.
     */
    private final Handler uiHandler;
    /**
     * Starting tint until applyToolbarColor replaces it, either with the theme's toolbar colour or
     * with the title text colour it is given.
     */
    private int tintColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Builds the listeners, service connections and runnables once per instance. Each of them
     * reads and writes the activity's fields directly, so they always act on the current playlist
     * and trackIndex.
     */
    public Podcast26565_Episode() {
        super();
        playMode = PlayerMode.STREAM;
        uiHandler = new Handler();
        tintColor = 0xDFFFFFFF;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through a reference. If get() returns null, the
                // method returns with serviceBound still false, as though nothing had connected.
                final AudioBinder binder = (AudioBinder) service;

                audioService = (AudioService)binder.serviceRef.get();
                if (audioService == null) {
                    return;
                }

                serviceBound = true;
                // The seek bar is refreshed before any playlist is reconciled. The seek listener
                // is therefore in place even when the playlist branches below change nothing.
                updateSeekBar();

                // The screen already has a playlist, so it must agree with the service on which
                // playlist is active.
                if (playlist != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // The service holds nothing, so it takes this playlist. Player type 2 is the
                    // value this screen also sends in its intents and checks in STATE_CHANGED
                    // broadcasts.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Same playlist: the service's instance is adopted, so this screen reads
                        // the service's current index and player state rather than a stale copy.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                                && servicePlaylist.playerState != AudioService.PlayerState.Playing
                                && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The goto-current item depends on the service's playlist, so the options menu
                    // is rebuilt now that the service is known.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // If the service is paused on the playlist's current item and that item is
                        // the shown one, the elapsed time starts blinking, as it does for a Paused
                        // state broadcast.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                final AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null) {
                                    if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                        startTimeBlink();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached when this screen has no playlist of its own yet. The service's
                    // playlist is adopted only if it is non-empty, was started with playback type
                    // 2, and belongs to this activity: either ownerClassName equals this class name
                    // or the class name contains ownerId. Then the service's current track is
                    // shown.
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {
                        final String targetClass = getClass().getName();
                        if (targetClass.equals(servicePlaylist.ownerClassName)
                                || targetClass.contains(servicePlaylist.ownerId)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the two fields are cleared. Bind flags are reset in onStop, where
                // unbindService is called.
                serviceBound = false;
                audioService = null;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                final AudioBinder binder = (AudioBinder) service;

                // The cache service is fetched through a reference in the same way as the audio
                // service.
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;

                if (audioCacheService != null) {
                    // The shared cache file is selected first and the podcast's own file is merged
                    // into it. onStart repeats the same pair when the service is already bound. A
                    // LOADED broadcast naming either file triggers updateMenuItems.
                    audioCacheService.useCacheFile("audio_cache.dat");
                    audioCacheService.mergeCache("Podcast26565_cache.dat");

                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            refreshCacheStatus(currentItem.uri);
                            // The saved position is shown only when the audio service is not on
                            // the shown track. When it is, updateSeekBar and progressUpdater
                            // supply the live position, and a saved value would overwrite it.
                            final boolean serviceOnShownTrack = audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex;
                            if (!serviceOnShownTrack) {
                                refreshSeekProgress(currentItem.uri);
                            }
                        }

                        // Runs only when a playlist exists, because download, cancel and delete
                        // visibility depend on the shown item.
                        updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
        // Each tick applies blinkVisible and then flips it. stopTimeBlink stops the timer and
        // forces the text visible, so a stop never leaves it hidden.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once per second. It reposts itself through seekBar.postDelayed only
        // while the service reports playing, so a pause, a stop, a null seekBar or a null service
        // ends the loop. While the service plays another playlist or track, it keeps rescheduling
        // but leaves the bar alone.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (seekBar != null) {
                    if (audioService != null) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            boolean serviceOnShownTrack = playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex;
                            if (serviceOnShownTrack) {
                                final int currentPosition = audioService.getPosition();

                                // A position of 0 or less shows the start. For example, 65000 ms
                                // sets progress 65000 and the text from formatMillis(65000).
                                if (currentPosition > 0) {
                                    seekBar.setProgress(currentPosition);
                                    setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
                                } else {
                                    seekBar.setProgress(0);
                                    setCurrentTimeText("0:00");
                                }
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Looks up the seek bar on first use, since onStop clears the field. It returns null if the
     * layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A stored status other than NONE takes priority over the fallback. For example, a file marked
     * DOWNLOADED still shows DOWNLOADED while playing, but with NONE, or with no cache service,
     * the fallback such as PLAYING is shown.
     */
    private CacheState resolveCacheState(final String fileName, final CacheState fallbackState) {
        final CacheState storedStatus = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
        return storedStatus != CacheState.NONE ? storedStatus : fallbackState;
    }

    /**
     * Opaque white is treated as "no colour given": the tint then comes from the theme's
     * toolbar_theme attribute, adjusted by ThemeUtils, and stays unchanged if that attribute does
     * not resolve. Any other colour is used as the tint directly. The tint is then applied to the
     * play and pause icons with SRC_IN and to the five text views.
     */
    private void applyToolbarColor(final int primaryTextColor) {
        if (primaryTextColor == 0xFFFFFFFF) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.adjustColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            tintColor = primaryTextColor;
        }

        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        final TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        final TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        final TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        final TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds, which is Android
     * behaviour for started services. If already bound, only the seek bar is refreshed. Otherwise
     * the bind is requested and onServiceConnected refreshes it later.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id that is already in the menu, so each id appears at most once even if the menu
     * was filled earlier.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId, final int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its own display text.
     * The view is looked up lazily because onStop clears statusText.
     */
    private void showCacheStatus(final CacheState cacheStatus) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cacheStatus != CacheState.STOPPED && cacheStatus != CacheState.READY) {
                statusText.setText(cacheStatus.getDisplayText(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Nothing happens without a playlist or with an out-of-range trackIndex. Downloaded or local
     * items always play directly. Remote items that are not restricted need the cache service and
     * then, in order: play when cached, stream when the mode is STREAM, otherwise download with
     * autoplay. Restricted remote items are left alone.
     */
    private void playCurrentItem(final PlayerMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
            // refers to the same list. Auto-play lets it continue through the playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isDownloaded() || item.isLocalFile()) {
                    final Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the start point and is also stored as the
                    // item's saved progress. A bar at 90000 starts playback 90000 into the track.
                    final int seekTo = getSeekProgress();
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isRestricted() && item.isRemote()) {
                    if (audioCacheService != null) {
                        // The file is already in the cache. The status reads STREAMING only if the
                        // service is already streaming this same URL, otherwise PLAYING.
                        if (audioCacheService.hasFile(item.uri)) {
                            final Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekProgress();
                            intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            showCacheStatus(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheState.STREAMING
                                    : CacheState.PLAYING);
                            startAudioService(intent);
                        } else if (playMode == PlayerMode.STREAM) {
                            final Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekProgress();
                            intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            showCacheStatus(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache()
                                    ? CacheState.PLAYING
                                    : CacheState.STREAMING);
                            startAudioService(intent);
                        } else if (isDownloadable(item.uri)) {
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // Downloads need writable external storage; otherwise the user
                                // gets a toast and nothing is queued.
                                if (StorageUtils.isExternalStorageWritable()) {
                                    audioCacheService.setProgress(item.uri, getSeekProgress());
                                    if (!audioCacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items cannot be handled without a bound cache service.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * While playing, the pause button is shown and the whole button area pauses on a click.
     * Otherwise the play button is shown and the area starts playback.
     */
    private void showPlayingControls(final boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. True for any state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so NONE, PAUSED, STREAMING, CANCELLED and ERROR all allow a download.
     */
    private boolean isDownloadable(final String fileName) {
        boolean downloadable;
        if (audioCacheService == null) {
            downloadable = false;
        } else {
            final CacheState cacheStatus = audioCacheService.getStatus(fileName);
            downloadable = (cacheStatus != CacheState.QUEUED
                    && cacheStatus != CacheState.DOWNLOADING
                    && cacheStatus != CacheState.DOWNLOADED
                    && cacheStatus != CacheState.PLAYING);
        }
        return downloadable;
    }

    /**
     * If getItem gives null, nothing changes, including trackIndex. Otherwise the index is taken,
     * the text views are filled, and then cache status, download bar, seek position, total time,
     * menus and play state are refreshed in that order.
     */
    private void loadTrack(final int trackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                final String title = item.title;
                final String description = item.description;
                String dateText = "";

                // A parsable date is shown relative to now, to the minute and abbreviated. An
                // unparsable date is shown as given. An empty or missing date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    final Date currentDate = new Date();

                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                final TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                final TextView trackTextView = findViewById(R.id.track_text);
                if (this.trackIndex == -1 || playlist == null) {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                } else {
                    // Shown as a 1-based position: trackIndex 2 in a 10-item playlist passes 3 and
                    // 10 to the x_of_y string.
                    final String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }

                final TextView dateTextView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description text. An empty description is
                    // shown as it is.
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }

                final TextView artistHeading = findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistTextView = findViewById(R.id.artist_text);
                // With artist fixed to an empty string, the else branch runs, so the artist
                // heading, line and text are hidden.
                final String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);

                // The download bar is kept visible only while this URL is downloading; in any
                // other state it is hidden.
                final CacheState cacheStatus = getCacheStatus(item.uri);
                if (cacheStatus != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Applies the saved position only if it is above 0, so the bar keeps its previous
                // position when nothing was saved.
                refreshSeekProgress(item.uri);

                // The item's duration is in seconds and the bar works in milliseconds: 1800 s
                // gives a maximum of 1,800,000. With duration 0 or less, neither the maximum nor
                // the total text changes.
                if (item.duration > 0) {
                    setTotalTimeText(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoCurrentItem();
                updateMenuItems();
                // Runs last so that play state, blink and status text match the service after the
                // cache status was applied above.
                syncPlaybackState();

                getActivityTitleForAnalytics();

                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (");
                sb.append(ResourceHelper.getNameForId(this, podcastId));
                sb.append(")");
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track is shown.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the DOWNLOADING state counts here. isQueuedOrDownloading also accepts QUEUED.
     */
    private boolean isDownloading(final String url) {
        boolean downloading;
        if (audioCacheService == null) {
            downloading = false;
        } else {
            downloading = (audioCacheService.getStatus(url) == CacheState.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * Compares against the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(final String url) {
        boolean queuedOrDownloading;
        if (audioCacheService == null) {
            queuedOrDownloading = false;
        } else {
            final CacheState cacheStatus = audioCacheService.getStatus(url);
            queuedOrDownloading = (cacheStatus == CacheState.QUEUED)
                    || (cacheStatus == CacheState.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * The shown track is the one the service is on. Several other methods repeat this same test
     * inline.
     */
    private boolean isServiceOnShownTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * A null or empty name never matches. getCurrentUrl returns "" when nothing is shown, so
     * broadcasts are ignored until an item is loaded.
     */
    private boolean isCurrentFile(final String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl());
    }

    private CacheState getCacheStatus(final String fileName) {
        return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
    }

    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE intent goes out, so the stored state changes even before the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            final boolean serviceOnShownTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex);
            if (serviceOnShownTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
                }
                startService(new Intent("cloud.torviria.nqbnchdy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * The bar's position in milliseconds, or 0 without a seek bar. playCurrentItem uses it as the
     * start point.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Writes free text to the status line, where showCacheStatus writes a state's display text.
     */
    private void showStatusMessage(final String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers compare against it
     * and do not test for null.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private void refreshCacheStatus(final String fileName) {
        if (audioCacheService != null) {
            final CacheState cacheStatus = audioCacheService.getStatus(fileName);
            showCacheStatus(cacheStatus);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a saved position above 0 moves the bar. Without a cache service nothing changes.
     */
    private void refreshSeekProgress(final String fileName) {
        if (audioCacheService != null) {
            final int seekPosition = audioCacheService.getProgress(fileName);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
            }
        }
    }

    /**
     * The item is visible when the service holds this playlist, a track is shown, and the
     * playlist's current index differs from the shown one. The menu is rebuilt only when the
     * visibility actually flips.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            final boolean oldValue = gotoCurrentItem.isVisible();
            final boolean newValue = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (oldValue != newValue) {
                gotoCurrentItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Each item's new visibility is compared with its old one, and the menu is rebuilt at most
     * once, only if something changed. Without a cache service or a playlist, all three items are
     * hidden.
     */
    private void updateMenuItems() {
        boolean optionsMenuInvalidated = false;

        if (audioCacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            // A remote item with no cached file. Download and cancel are offered only in that
            // case; delete needs the opposite, a remote item that is cached.
            final boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.hasFile(currentUrl);

            if (downloadItem != null) {
                final boolean oldValue = downloadItem.isVisible();
                final boolean newValue = remoteNotCached && isDownloadable(currentUrl);
                if (oldValue != newValue) {
                    optionsMenuInvalidated = true;
                    downloadItem.setVisible(newValue);
                }
            }

            if (cancelDownloadItem != null) {
                final boolean oldValue = cancelDownloadItem.isVisible();
                final boolean newValue = remoteNotCached && isDownloading(currentUrl);
                if (oldValue != newValue) {
                    optionsMenuInvalidated = true;
                    cancelDownloadItem.setVisible(newValue);
                }
            }

            if (deleteItem != null) {
                final boolean oldValue = deleteItem.isVisible();
                final boolean newValue = item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUrl());
                if (oldValue != newValue) {
                    optionsMenuInvalidated = true;
                    deleteItem.setVisible(newValue);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                optionsMenuInvalidated = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                optionsMenuInvalidated = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                optionsMenuInvalidated = true;
                deleteItem.setVisible(false);
            }
        }

        if (optionsMenuInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Brings the controls in line with the service's current state, with the same steps the
     * STATE_CHANGED receiver takes. Playing starts live seek updates, Paused blinks the time,
     * Stopped resets the bar, and Preparing shows "buffering" only for remote items with no cached
     * file.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            showPlayingControls(audioService.isPlaying());
            final AudioService.PlayerState serviceState = audioService.getPlayerState();
            if (serviceState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopTimeBlink();
                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
            } else if (serviceState == AudioService.PlayerState.Paused) {
                startTimeBlink();
                showCacheStatus(CacheState.PAUSED);
            } else if (serviceState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopTimeBlink();
                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
            } else if (serviceState == AudioService.PlayerState.Preparing) {
                stopTimeBlink();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null
                            && currentItem.isRemote()
                            && (audioCacheService == null
                            || !audioCacheService.hasFile(currentItem.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Sets the bar and the time text back to 0 and leaves the bar's maximum as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The view is looked up again on every call. When the service is on the shown track and knows
     * the duration, the bar follows the service. Otherwise it shows the saved position from the
     * cache, or 0. For example, a duration of 240000 ms sets the maximum to 240000, and a position
     * of 30000 fills one eighth of it.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            final boolean isSamePlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean serviceOnShownTrack = isSamePlaylist
                    && audioService.currentIndex == trackIndex;
            if (audioService.hasDuration() && serviceOnShownTrack) {
                seekBar.setMax(audioService.getDuration());

                final int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? FormatUtils.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-per-second loop, which keeps itself going while playback
                    // continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    final int cachedPosition = audioCacheService.getProgress(currentItem.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache service or item only the bar is reset. The time text keeps its
                    // previous value.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count, not setProgress calls made by the code. The
                    // service seeks only when it is on the shown track, but the position is always
                    // saved under the shown URL, so the next play starts from the dragged point.
                    if (fromUser && audioService != null) {
                        final boolean allowSeek = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex;
                        if (allowSeek) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(FormatUtils.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and on the shown track.
            // Playback of another track shows the play button.
            showPlayingControls(audioService.isPlaying() ? serviceOnShownTrack : false);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing before currentTimeText has been looked up. Otherwise the timer is stopped and
     * the text is left visible whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26565_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Passes "material" to the shared navigator, which decides whether up-navigation is offered.
     */
    @Override
    protected boolean isParentReachable() {
        return navigator.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the numeric ids added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Only case 11 breaks out
     * to the shared ending; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent downloadIntent;
        switch (item.getItemId()) {
            case 14:
                // Stream always streams, whatever the preferred mode. Play uses the mode read from
                // preferences in onStart.
                playCurrentItem(PlayerMode.STREAM);
                break;
            case 15:
                playCurrentItem(playMode);
                break;
            case 12:
                // With the cache service bound, the download goes to it directly. Otherwise a
                // DOWNLOAD intent starts the service, so the request is still made.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    downloadIntent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 11:
                if (playlist == null) {
                    return true;
                }
                final AudioItem episodeItem = playlist.getItem(trackIndex);
                if (episodeItem == null) {
                    return true;
                }
                // A fresh request code for each request keeps PendingIntents apart. Without it,
                // Android would reuse an earlier PendingIntent that has the same code and matching
                // intent.
                final int pendingRequestCode = IdGenerator.nextId();
                final PendingIntent pendingIntent = Podcast26565.buildPendingPlayIntent(this, playlist, trackIndex, episodeItem.title, pendingRequestCode);
                if (audioCacheService != null) {
                    // The pending play intent goes with the request in both paths: as an argument
                    // here, or as the AUTOPLAY_INTENT extra along with AUTOPLAY true in the intent
                    // below.
                    audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
                } else {
                    downloadIntent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }
                break;
            case 16:
                // Pausing is offered only while the service is on the shown track, and
                // pausePlayback checks the same condition again.
                if (isServiceOnShownTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    startService(new Intent("cloud.torviria.nqbnchdy.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item, which need not be the shown one. The bar is reset only when the service is
                // on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isServiceOnShownTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    // Cancelling needs a bound service; unlike download and delete, no intent is
                    // sent when it is missing.
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    downloadIntent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentUrl());
                    startService(downloadIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from case 11.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the play, pause and button views to the click listeners, and
     * registers them for long-press context menus. On a new instance playlist is still null here,
     * so the index read from "Track" is loaded by onStart, which fetches the playlist first.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26565_activity_title);
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, its slot is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            // Resolves the id once from the podcast class name, for use in loadTrack.
            podcastId = ResourceHelper.getIdForClassName(this, "cloud.torviria.nqbnchdy.Podcast26565");
        }
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            final Intent i = getIntent();
            if (i != null) {
                final int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26565_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The white value makes applyToolbarColor take the theme tint until onToolbarSwatchReady
        // passes a real colour.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Entries are built from the current state and need both the cache service and a playlist. A
     * remote item with no cached file gets the download, cancel, stream, pause and stop entries as
     * they apply. Any other item gets play, pause and stop. Rewind appears when the bar is past 0,
     * and delete appears when a cached file exists.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentUrl())) {
                // Download entries need canDownload and a URL that is not queued, downloading,
                // downloaded or playing.
                if (canDownload && isDownloadable(getCurrentUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final CacheState cacheStatus = getCacheStatus(getCurrentUrl());
                // Stream is offered only when the URL is not already streaming, downloading,
                // downloaded, playing or paused in the cache.
                final boolean isSafeToStream = cacheStatus != CacheState.STREAMING
                        && cacheStatus != CacheState.DOWNLOADING
                        && cacheStatus != CacheState.DOWNLOADED
                        && cacheStatus != CacheState.PLAYING
                        && cacheStatus != CacheState.PAUSED;
                if (isSafeToStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isServiceOnShownTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isServiceOnShownTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isServiceOnShownTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isServiceOnShownTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Uses the stored seekBar field, which is null until something has looked it up.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasFile(getCurrentUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The four items are kept so that later code can change their visibility without a menu in
     * hand. The share item is removed while showShare is false. The three-argument super call is
     * the base activity's own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        final MenuItem shareItem;
        if (showShare) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The inflater and menu are passed on so that the base activity can add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same call as in onCreate, repeated when the base activity signals a delayed ad load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls return the new intent. The playlist is replaced only
     * if the manager has one, and a TRACK_INDEX of -1 leaves the shown episode unchanged.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist activePlaylist = Podcast26565_PlaylistManager.getCurrentPlaylist();
            if (activePlaylist != null) {
                playlist = activePlaylist;
            }
            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Options items act like the matching context entries, but use resource ids. Delete and
     * download fall back to a service intent when the cache service is not bound.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Jumps to the playlist's current track. A toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isServiceOnShownTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("cloud.torviria.nqbnchdy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out the parts that are
                // missing. For example, an artist and a parsable date with no album give "Title
                // (Artist, <formatted date>) uri". With none of the three, it is just "Title uri".
                String shareText = "";
                final String title = getTitle().toString();

                if (playlist != null) {
                    final AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String episodeText;
                        final String episodeTitle = episodeItem.title;
                        final String artist = episodeItem.artist;
                        final String album = episodeItem.album;
                        final String date = episodeItem.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            episodeText = episodeTitle + " (";
                            if (hasArtist) {
                                episodeText += artist;
                                if (hasAlbum) {
                                    episodeText = episodeText + ", " + album;
                                }
                                if (hasDate) {
                                    // The date is formatted as an abbreviated date only, and a
                                    // date that does not parse is left out.
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        episodeText = episodeText + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeText = episodeText + album;
                                if (hasDate) {
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        episodeText = episodeText + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                final Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    episodeText = episodeText + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeText = episodeText + ")";
                        } else {
                            episodeText = episodeTitle;
                        }

                        shareText = episodeText + " ";
                        shareText += episodeItem.uri;
                    }
                } else {
                    // Without a playlist the activity title is shared. With a playlist but no item
                    // at trackIndex, shareText stays "".
                    shareText = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent to any app that accepts
                // plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is about to show and sets every item's visibility from scratch.
     * Goto-current appears when the service holds this playlist and its current index is set and
     * differs from the shown one. The download items additionally need canDownload.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                final boolean visible = isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;

                gotoCurrentItem.setVisible(visible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (canDownload && audioCacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.hasFile(currentUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && isDownloadable(currentUrl));
            }

            if (cancelDownloadItem != null) {
                // Here cancel is offered for queued downloads as well as running ones.
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(currentUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the shown episode after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Fetches the playlist if missing and loads either the saved index or the intent's
     * TRACK_INDEX. It then reads the play mode, binds both services unless a bind is already
     * pending, registers each receiver once, and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast26565_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                final Intent i = getIntent();
                if (i != null) {
                    final int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The request flag blocks a second bind between bindService and onServiceConnected. The
        // audio service is only bound here; PLAY intents in startAudioService start it.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent cacheServiceIntent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(cacheServiceIntent);
            // BIND_ADJUST_WITH_ACTIVITY lets the service's process importance follow this
            // activity's visibility.
            bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.useCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Podcast26565_cache.dat");

        }
        if (audioReceiver == null) {
            // Receivers are created only when null and are unregistered and set to null in onStop,
            // so each is registered once per start.
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // If the audio service has not connected yet, this does nothing; onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    /**
     * The cache save is requested while audioCacheService is still set. Then both services are
     * unbound and the receivers unregistered. With audioService null, the progress loop stops at
     * its null check.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        // The request flag is checked as well, so a bind that never connected is still undone.
        if (serviceBound || audioBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These view fields are cleared so they are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * An opaque white swatch is ignored and the backgrounds keep their colour. The title text
     * colour is always passed on, and white there again means the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to playback broadcasts. A state change is applied only for player type 2 when the
     * playlist's current index is the shown one and the broadcast item matches it. Any other state
     * change resets the bar and shows the play button.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValue = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.STATE");
                final int playerType = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 0);
                final AudioItem stateItem = intent.getParcelableExtra("cloud.torviria.nqbnchdy.extra.CURRENT_ITEM");
                if (playerType == 2
                        && playlist != null
                        && stateItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && stateItem.isSameAs(playlist.getCurrentItem())) {
                    // PlayerState.valueOf throws for a null or unknown state name, since
                    // Enum.valueOf rejects both.
                    showPlayingControls((AudioService.PlayerState.valueOf(stateValue) == AudioService.PlayerState.Playing));
                    final AudioService.PlayerState serviceState = AudioService.PlayerState.valueOf(stateValue);
                    if (serviceState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                    } else if (serviceState == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (serviceState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopTimeBlink();
                        showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
                    } else if (serviceState == AudioService.PlayerState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(currentItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlayerState.valueOf(stateValue) == AudioService.PlayerState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // The change belongs to another track or player, so this screen shows a
                    // stopped state.
                    resetSeekBar();
                    showPlayingControls(false);
                    stopTimeBlink();
                }
            } else if ("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILE");
                // Only positions for the shown URL are applied, and they are also saved so that
                // the next play resumes there.
                if (isCurrentFile(fileName)) {
                    final int position = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if ("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now-playing text
            } else if ("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrackIndex = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", -1);
                // Follows the service to its new track. A repeat of the shown index is ignored.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("cloud.torviria.nqbnchdy.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Pausing does nothing unless the service is on the shown track.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the mode from preferences, so a click either streams or downloads first.
            playCurrentItem(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to cache broadcasts for the shown URL. LOADED is matched by cache file name instead.
     * ERROR and STATUS_CHANGE carry the URL in the FILE extra, and the others use FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen selects trigger a refresh.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast26565_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    // Records the completed download. When the audio service is bound, its current
                    // position is stored together with DOWNLOADED; otherwise only the state
                    // changes.
                    if (url != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (audioService != null) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(url, position, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // "Deleted" stays visible for 4500 ms. After that the status is rebuilt:
                        // playing or paused from the service, otherwise the cache state for the
                        // URL. The menus are refreshed at the same time.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the outer activity as its context, and the status strings
                    // come from the broadcast's context.
                    Toast.makeText(Podcast26565_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown in place of the generic ERROR
                    // text.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILE");

                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    final String status = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.STATUS");
                    if (status != null) {
                        // CacheState.valueOf throws when the status is not a constant name.
                        showCacheStatus(CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to download progress, cancellation and errors for the shown URL, keeping the status
     * text, the download bar and the menus current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    final long progressValue = intent.getLongExtra("cloud.torviria.nqbnchdy.extra.PROGRESS_BYTES", 0);
                    final long totalValue = intent.getLongExtra("cloud.torviria.nqbnchdy.extra.TOTAL_BYTES", 0);

                    // With a known total, both text and bar are shown. ProgressBar takes int, so
                    // byte counts pass through toProgressValue first, and the bar hides once progress
                    // reaches the total. With an unknown total of 0, only a byte count is shown.
                    if (totalValue > 0) {
                        final String progressText = FormatUtils.formatBytesProgress(context, progressValue, totalValue, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(progressText);
                        // The bar stays visible while the converted progress is below the
                        // converted total and hides once they are equal, for example when a
                        // download reaches its last byte.
                        final int progressInt = FormatUtils.toProgressValue(progressValue);
                        final int totalInt = FormatUtils.toProgressValue(totalValue);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        final String progressText = FormatUtils.formatBytes(context, progressValue, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(progressText);
                    }
                    // Menus are refreshed on every progress event, so the cancel item appears as
                    // soon as the first one arrives.
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    // On any error for this URL the download bar is hidden, whether or not a
                    // message came with it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
