/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel, delete and share it. The activity binds to a playback service and a download cache
 * service, and listens to local broadcasts from the player, the file downloader and the cache to
 * keep the seek bar, time labels, status text and menu items in step. trackIndex names the episode
 * on screen, while the playlist's current index names what the player is on; most actions compare
 * both, plus playlist identity, before touching the player. Service references and receivers are
 * only set between onStart and onStop.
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

import java.util.Date;

/**
 * Detail screen with a toolbar; every control refers to the single episode at trackIndex, and
 * every service call goes through the audioService and audioCacheService references that the two
 * connections fill in.
 */
public class Podcast26562_Episode extends AndromoActivity {
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True only after onServiceConnected receives a non-null playback service, and until
     * disconnect or onStop; startAudioService reads it to choose between binding and just
     * refreshing the seek bar.
     */
    private boolean audioServiceConnected;
    /**
     * Set as soon as a bind to the playback service is requested, before the callback arrives;
     * onStart skips binding while it is set, and onStop unbinds if either this or
     * audioServiceConnected is true.
     */
    private boolean audioBindPending;
    private AudioService audioService;
    /**
     * cacheServiceStarted is set when onStart starts and binds the cache service,
     * cacheServiceBound when its connection callback runs; together they stop onStart from
     * starting it twice and tell onStop to unbind.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    /**
     * Playlist the episode belongs to; it can be swapped for the playback service's own instance
     * when both describe the same list, which is why comparisons use isSamePlaylist rather than
     * reference equality.
     */
    private Playlist playlist;
    private int toolbarColor;
    private boolean shareEnabled;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Mode used by the play button and the context menu's play entry; onStart overwrites it from
     * the podcast preferences each time.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Resource id of the podcast source, resolved once in onCreate from the class name and used
     * when showTrack builds its analytics label.
     */
    int sourceId = -1;

    /**
     * Index of the episode shown, -1 until showTrack accepts an index that has an item; it differs
     * from the playlist's current index when the player is on another episode.
     */
    private int trackIndex = -1;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so the delayed status restore after a cache delete runs on the
     * thread that builds the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the control images and header texts; applyTintColor replaces it, and keeps it when
     * the theme yields no color.
     */
    private int tintColor = 0xDFFFFFFF;
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether up-navigation is possible.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles playback service broadcasts. A STATE_CHANGED only updates the controls when it comes
     * from this screen's player type and the player's item matches the episode shown; otherwise
     * the controls fall back to a stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The player type, state and item extras are read once and tested in order: foreign
            // player type, then mismatching playlist or item, then the matching case.
            if ("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.STATE");
                final int playerType = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("cloud.torviria.nqbnchdy.extra.CURRENT_ITEM");

                // Update controls if type matches
                if (playerType != 2) {
                    // Another player type is reporting, not us
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                } else if ((playlist == null) || (item == null) ||
                        (playlist.getCurrentIndex() != trackIndex) ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    // Item does not match the one shown here
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                } else {
                    // Type and item matches
                    final AudioService.PlayerState playState = AudioService.PlayerState.valueOf(state);
                    // The pause button is shown only while playing; paused, stopped and preparing
                    // all show the play button.
                    updatePlayPauseButtons(playState == AudioService.PlayerState.Playing);
                    if (playState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        // PLAYING is only the fallback: any cache state other than NONE replaces
                        // it, so a track being streamed or downloaded shows that state instead.
                        // syncPlaybackState does the same through resolveCacheStatus.
                        final String file = getCurrentFile();
                        CacheItem.CacheState currentState = CacheItem.CacheState.PLAYING;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState cacheItemState = audioCacheService.getStatus(file);
                            if (cacheItemState != CacheItem.CacheState.NONE) currentState = cacheItemState;
                        }
                        setStatusText(currentState);
                    } else if (playState == AudioService.PlayerState.Paused) {
                        // Paused keeps the bar and time where they are but flashes the
                        // current-time text to mark the pause.
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        final String file = getCurrentFile();
                        CacheItem.CacheState currentState = CacheItem.CacheState.STOPPED;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState cacheItemState = audioCacheService.getStatus(file);
                            if (cacheItemState != CacheItem.CacheState.NONE) currentState = cacheItemState;
                        }
                        setStatusText(currentState);
                    } else if (playState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        // The buffering message is only shown for a remote item the cache does not
                        // hold; local or cached items prepare without it, and the status line
                        // keeps its previous text.
                        if (playlist != null) {
                            final AudioItem streamingItem = playlist.getItem(trackIndex);
                            if ((streamingItem != null) && streamingItem.isRemote() &&
                                    ((audioCacheService == null) || !audioCacheService.hasFile(streamingItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback starts, the goto-current-track menu item may need to appear or
                    // disappear.
                    if (playState == AudioService.PlayerState.Playing) {
                        updateGotoVisibility();
                    }
                }
            } else if ("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILE");
                // Position updates for other files are ignored. For this file the bar, the time
                // label and the cached resume position move together, so leaving and reopening the
                // episode restores the same spot.
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to show for the now playing text
            } else if ("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED".equals(action)) {
                // Track index has changed
                final int newIndex = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", -1);
                // Only a different index is redrawn; repeated broadcasts for the shown index do
                // nothing.
                if (newIndex != trackIndex) showTrack(newIndex);
            } else if ("cloud.torviria.nqbnchdy.broadcast.ERROR".equals(action)) {
                // If there was an error playing, display the error status
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to file downloader broadcasts for the shown episode's URI. getCurrentFile returns an
     * empty string when nothing is shown, and each branch rejects null or empty URIs, so an empty
     * URI never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download in progress
                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                // Progress for any other download is dropped before touching the status line or
                // the bar.
                if ((uri == null) || (uri.length() <= 0) || !uri.equals(getCurrentFile())) {
                    // Make sure item is the same
                    return;
                }

                // Update progress
                final long currentProgress = intent.getLongExtra("cloud.torviria.nqbnchdy.extra.PROGRESS_BYTES", 0);
                final long maxProgress = intent.getLongExtra("cloud.torviria.nqbnchdy.extra.TOTAL_BYTES", 0);
                // With a known total the status reads as an x of y message and the bar is drawn; a
                // total of 0 shows only the bytes received so far. Example: 500 of 1000 bytes
                // shows the bar, while 1000 of 1000 hides it because current is no longer below
                // max.
                if (maxProgress > 0) {
                    setStatusMessage(FormatUtils.formatBytesProgress(context, currentProgress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));

                    // Both byte counts pass through toProgressValue before reaching the bar, whose
                    // max and progress take int values.
                    int current = FormatUtils.toProgressValue(currentProgress);
                    int max = FormatUtils.toProgressValue(maxProgress);
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(max);
                        downloadProgress.setProgress(current);
                        if (current < max) {
                            downloadProgress.setVisibility(View.VISIBLE);
                        } else {
                            downloadProgress.setVisibility(View.GONE);
                        }
                    }
                } else {
                    setStatusMessage(FormatUtils.formatBytes(context, currentProgress, context.getString(R.string.downloading_x_bytesize)));
                }

                // This may have been the first item to download
                updateMenuItems();
            } else if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download is cancelled
                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR".equals(action)) {
                // If there was an error downloading, display the error message
                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0) || !uri.equals(getCurrentFile())) return;

                // A non-empty error message is shown inside the error_message template; a missing
                // or empty one falls back to the generic ERROR state text.
                final String message = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    setStatusMessage(context.getString(R.string.error_message, message));
                } else {
                    setStatusText(CacheItem.CacheState.ERROR);
                }

                // Refresh other stuff
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: loading of cache files, start and end of downloads,
     * deletion, cancellation, errors and other status changes of the shown episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // These two file names match the ones passed to useCacheFile and mergeCache; loads of
            // any other cache file do not affect this screen's menu.
            if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED".equals(action)) {
                // Loading of a cache file has just finished
                final String fileName = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILENAME");
                // These names must match the files passed to useCacheFile and mergeCache. Loads of
                // any other cache file do not affect this screen's menu.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast26562_cache.dat"))) {
                    // This may affect download-related menu items
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download has just started
                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                // A download starting for this episode may change which download, cancel and
                // delete items apply.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    // Refresh download-related items
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // Downloading has finished

                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                // Both finished-download actions are handled the same way, whether the file was
                // just fetched or was already present.
                if ((uri == null) || (uri.length() <= 0) || !uri.equals(getCurrentFile())) return;

                // Hide progress bar
                hideDownloadProgress();
                // ... then refresh items
                updateMenuItems();

                // DOWNLOADED is shown and written back to the cache. When a player is bound, its
                // current position is stored with the state so playback can resume there; position
                // is set to -1 only when no player is bound, and then only the state is written.
                CacheItem.CacheState currentState = CacheItem.CacheState.DOWNLOADED;
                setStatusText(currentState);
                // Store the new state in the cache, with the player position if one is known
                if (audioCacheService != null && playlist != null) {
                    final int position;
                    if (audioService != null) {
                        position = audioService.getPosition();
                    } else {
                        position = -1;
                    }
                    if (position != -1) {
                        audioCacheService.setProgressAndStatus(uri, position, currentState);
                    } else {
                        audioCacheService.setState(uri, currentState);
                    }
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED".equals(action)) {
                // Item is deleted from cache

                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0) || !uri.equals(getCurrentFile())) return;

                // Modify display status
                setStatusMessage(context.getString(R.string.status_deleted));
                // The deleted message stays for 4500 ms. The delayed runnable then shows the
                // player state if a player is bound, or the cache state otherwise, and refreshes
                // the menu. It reads the service fields when it runs, not when posted, so a
                // service unbound in between leads to the second branch.
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                // Return to current player status
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheItem.CacheState.PAUSED);
                                } else {
                                    final CacheItem.CacheState newState;
                                    if (audioCacheService != null) {
                                        newState = audioCacheService.getStatus(getCurrentFile());
                                        setStatusText(newState);
                                    }
                                }
                            } else {
                                if (audioCacheService != null) {
                                    final CacheItem.CacheState newState = audioCacheService.getStatus(getCurrentFile());
                                    setStatusText(newState);
                                }
                            }

                            updateMenuItems();
                        }
                    }, 4500);
                }
                // The toast appears at once, independent of the delayed status restore.
                Toast.makeText(Podcast26562_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Item is cancelled by user

                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR".equals(action)) {
                // If there was a cache error for this episode, display the error message
                final String uri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILE");
                // Cache error broadcasts carry the URI in the FILE extra, not in FROM_URI as the
                // other cache broadcasts do.
                if ((uri == null) || (uri.length() <= 0) || !uri.equals(getCurrentFile())) return;

                final String message = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    setStatusMessage(context.getString(R.string.error_message, message));
                } else {
                    setStatusText(CacheItem.CacheState.ERROR);
                }

                // Refresh other stuff
                updateMenuItems();
            } else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Something other than download occurred to the item

                final String file = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILE");
                if ((file == null) || (file.length() <= 0) || !file.equals(getCurrentFile())) return;

                // Set new status
                final String newStatus = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.STATUS");
                // A missing STATUS extra is ignored; a present one must be the exact name of a
                // CacheState constant for valueOf to accept it.
                if (newStatus == null) return;
                final CacheItem.CacheState state = CacheItem.CacheState.valueOf(newStatus);

                setStatusText(state);

                // Other items refresh
                updateMenuItems();
            }
        }
    }

    /**
     * Looks the seek bar up on first use and again after onStop has cleared the field; callers
     * then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A tint of -1 resolves the toolbar theme attribute and derives the tint from that theme's
     * color; if the attribute resolves to 0, tintColor keeps its previous value. Any other value
     * is used as given. The result is applied to the play and pause images and to the time,
     * status, track and date texts.
     */
    private void applyTintColor(int tint) {
        // -1 means the tint is taken from the toolbar theme
        if (tint == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Tint color from current theme
                final int baseColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                tint = ThemeUtils.adjustColor(baseColor);
                tintColor = tint;
            }
        } else {
            // If new color is passed (from palette), use that one
            tintColor = tint;
        }

        final ImageView playImage = findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(tintColor);
        final TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(tintColor);
        final TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(tintColor);

        final TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(tintColor);
        final TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(tintColor);
    }

    /**
     * Does nothing until the blink timer exists; the timer's runnable flips the current-time text
     * on each tick.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time text is forced visible after stopping, because the last tick may have left it
     * invisible. Nothing happens before currentTimeText has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own display text.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Used for free-form messages such as progress, buffering and errors, which bypass the
     * state-to-text mapping of setStatusText.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Starts the service with the command intent so it handles the action, then binds with the
     * same intent when not yet connected. An already connected service only needs the seek bar
     * refreshed, since onServiceConnected does that itself after a fresh bind.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Service is already bound, refresh the seek bar
            updateSeekBar();
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds the service in serviceRef; an empty reference leaves the connection
            // flags unchanged and skips all setup.
            final AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;

            audioServiceConnected = true;
            updateSeekBar();

            // Get current playlist
            if (playlist != null) {
                // Four outcomes: an empty service playlist receives ours; a playlist equal to ours
                // replaces our instance so both share one object; a different idle playlist is
                // replaced by ours; a different playlist that is preparing, playing or paused is
                // left alone.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // There was nothing in the service's playlist, hand ours over
                    audioService.setPlaylist(playlist);
                    // Sets the same player type value that the STATE_CHANGED handler accepts, so
                    // this screen's controls react to the player's broadcasts.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlist in service is the current one, use this new playlist
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playerState != AudioService.PlayerState.Preparing) &&
                            (servicePlaylist.playerState != AudioService.PlayerState.Playing) &&
                            (servicePlaylist.playerState != AudioService.PlayerState.Paused)) {
                        // Another playlist is loaded but idle, replace it with ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility depends on the service's playlist, so the options menu is
                // rebuilt after the reconciliation above.
                supportInvalidateOptionsMenu();

                // When the service is already paused on this very item, blinking is started here
                // from its current state rather than waiting for a state broadcast.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                        // This item is paused in the service, so blink the time display
                        startBlinking();
                    }
                }

            } else {
                // Playlist is not set yet, try taking it from the service
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of our own, the service's is adopted only when it is
                // non-empty, the player uses this screen's player type, and the playlist names
                // this class as owner, by exact class name or by ownerId appearing in it. The
                // episode shown then follows the player's current index.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    final String targetClass = Podcast26562_Episode.this.getClass().getName();
                    if (targetClass.equals(servicePlaylist.ownerClassName) ||
                            targetClass.contains(servicePlaylist.ownerId)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes every player-dependent check fall back to its unbound
            // branch until the next connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final AudioBinder binder = (AudioBinder) service;
            // The cache service is taken from the binder's reference and may be null; later checks
            // guard every use.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // Set even when the reference is empty, so onStart will not start the cache service
            // again until onStop clears the flags.
            cacheServiceBound = true;
            // The shared cache file is loaded first and this podcast's file is merged on top,
            // matching the two names the LOADED handler checks.
            if (audioCacheService != null) {
                // Load playlist cache from persistent storage
                audioCacheService.useCacheFile("audio_cache.dat");
                audioCacheService.mergeCache("Podcast26562_cache.dat");

                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Refresh item status
                        refreshStatus(currentItem.uri);

                        // If the service is playing this track, the position comes from the service instead
                        final boolean equalsCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        // When the player holds this playlist at this track, updateSeekBar already
                        // shows its live position, so the cached position is only applied
                        // otherwise.
                        if (audioService == null || !equalsCurrentPlaylist) {
                            updateSeekFromCache(currentItem.uri);
                        }
                    }

                    // Cache contents decide the download, cancel and delete items, so they are
                    // refreshed once the cache is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. blinkVisible tracks
     * which state comes next.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the time text has been looked up are skipped.
            if (currentTimeText == null) return;

            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Does nothing without a bound cache service, leaving the status line unchanged.
     */
    private void refreshStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState currentState = audioCacheService.getStatus(file);
            setStatusText(currentState);
        }
    }

    /**
     * Polls the player once a second while it plays. It stops when the seek bar has been cleared,
     * the player is unbound, or the player is neither playing nor paused; a paused player gets one
     * update but no repost, so polling resumes only through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is tested directly, not through getSeekBar, so a bar cleared by onStop ends
            // the polling.
            if ((seekBar == null) || (audioService == null) || !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }

            // Only the track this screen shows moves the bar; a player on another track keeps
            // polling without changing it.
            final boolean equalsCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (equalsCurrentPlaylist) {
                // Update seek progress slider
                int currentProgress = audioService.getPosition();
                // Positions of 0 or less show as a bar at 0 and the text 0:00.
                if (currentProgress > 0) {
                    seekBar.setProgress(currentProgress);
                    setCurrentTime(FormatUtils.formatMillis(currentProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Reposting on the seek bar ties the callback to that view's handler; each run
            // schedules at most one successor.
            if (audioService.isPlaying()) {
                // Keep posting the runnable as long as it is playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the bar up if needed and zeroes both bar and time label; used whenever the shown
     * episode is not the one playing or playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Only a positive cached position is shown; 0 or less leaves the bar and the label as they
     * were.
     */
    private void updateSeekFromCache(String file) {
        if (audioCacheService != null) {
            final int cachedProgress = audioCacheService.getProgress(file);
            // The bar and label are set from the cached value only when a bar exists to show it.
            if ((cachedProgress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(cachedProgress);
                setCurrentTime(FormatUtils.formatMillis(cachedProgress));
            }
        }
    }

    /**
     * Always looks the seek bar up again and returns early without a bar or a player. It then
     * takes range, position and duration from the player, or the cached position, installs the
     * seek listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        final boolean equalsCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        // The player's values are used only when it has a known duration and holds this playlist
        // at this track; otherwise the cached position is shown.
        if (audioService.hasDuration() && equalsCurrentPlaylist) {
            // The service has this track loaded, take position and duration from it
            seekBar.setMax(audioService.getDuration());
            final int currentProgress = audioService.getPosition();
            String progress;
            if (currentProgress > 0) {
                seekBar.setProgress(currentProgress);
                progress = FormatUtils.formatMillis(currentProgress);
            } else {
                seekBar.setProgress(0);
                progress = "0:00";
            }
            setCurrentTime(progress);

            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? FormatUtils.formatMillis(duration) : "0:00");

            // Polling starts only while playing; a paused track keeps the position set above until
            // something calls updateSeekBar again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Otherwise show the position saved in the cache
            AudioItem currentItem = null;
            if (playlist != null) currentItem = playlist.getItem(trackIndex);

            // The cached branch sets only the position; the bar's range stays as showTrack set it
            // from the item's duration.
            if ((audioCacheService != null) && (currentItem != null)) {
                final int cachedProgress = audioCacheService.getProgress(currentItem.uri);
                String progress;
                if (cachedProgress > 0) {
                    seekBar.setProgress(cachedProgress);
                    progress = FormatUtils.formatMillis(cachedProgress);
                } else {
                    seekBar.setProgress(0);
                    progress = "0:00";
                }
                setCurrentTime(progress);
            } else {
                // Without a cache service or an item the bar drops to 0, but the time text is left
                // as it was.
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces any earlier one each time updateSeekBar runs, so only one is
        // ever attached.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user count; setProgress calls made by this class also reach
                // the listener with fromUser false and are ignored, so they never seek the player.
                if (!fromUser || (audioService == null)) {
                    return;
                }
                final boolean equalsCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                // A drag on a track the player is not on still moves the time label and the cached
                // resume position, which startPlayback later reads through getSeekProgress.
                if (equalsCurrentPlaylist) {
                    audioService.seekTo(progress);
                }
                // The bar is in milliseconds, the same unit formatMillis formats.
                setCurrentTime(FormatUtils.formatMillis(progress));

                // Save seek value to cache
                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFile(), progress);
                }
            }
        });

        // Pause is shown only when the player is playing this exact track; playback of another
        // track leaves play visible here.
        updatePlayPauseButtons(audioService.isPlaying() && equalsCurrentPlaylist);
    }

    /**
     * Lazily looks the label up; calls before the controls exist are ignored.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Swaps the visibility of play and pause and points the surrounding buttons view at the
     * matching listener, so a tap anywhere on it does what the visible button would.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            // This is on buttons placeholder view
            buttonsView = findViewById(R.id.buttons);
        }

        // The click target changes with the state: pause while playing, play otherwise.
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
     * Adds an item only if its id is not yet in the menu, so one id never appears twice in the
     * same menu build.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        final MenuItem existingItem = menu.findItem(id);
        if (existingItem == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Inflates the controls stub before looking up the buttons, wires clicks and context menus,
     * resolves the source id, restores the track index from saved state, loads ads, routes
     * hardware volume keys to music, and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize media service broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26562_activity_title);

        // The stub is replaced by the episode_controls layout; if inflation yields no view the
        // stub is hidden.
        final ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id instead of assigning the stub's inflated id.
            musicControlsView.setInflatedId(View.NO_ID);
            final View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Prepare controls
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
            // This is on buttons placeholder view
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once, since sourceId starts at -1 and is not reset elsewhere in the
        // activity.
        if (sourceId == -1) {
            sourceId = ResourceHelper.getIdForClassName(this, "cloud.torviria.nqbnchdy.Podcast26562");
        }

        // Get previous trackIndex
        if (savedInstanceState != null) {
            // The saved index is stored even when no playlist is set yet; onStart then redraws
            // that episode once a playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Initialize playlist
        if ((playlist != null) && (trackIndex == -1)) {
            // The TRACK_INDEX extra picks the episode from the playlist manager's current
            // playlist.
            final Intent intent = getIntent();
            if (intent != null) {
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26562_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Ads load into the content ad layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Set hardware volume control to audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Take the tint from the theme
        applyTintColor(-1);
    }

    /**
     * Builds the context menu only when both a playlist and the cache service exist. Remote items
     * the cache lacks get download, cancel, stream, pause and stop entries by state; other items
     * get play, pause and stop. Rewind and delete follow the bar and the cache. Ids 11 to 19 are
     * the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            final AudioItem item = playlist.getItem(trackIndex);
            // The remote-not-cached branch is the only one offering download and streaming
            // choices.
            if ((item != null) && item.isRemote() && !audioCacheService.hasFile(getCurrentFile())) {
                // Remote item which is not in the cache yet
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String file = getCurrentFile();
                // Stream is offered only when the cache state shows the item is not already
                // streaming, downloading, downloaded, playing or paused; NONE, CANCELLED and ERROR
                // all allow it.
                boolean streamable = false;
                if (audioCacheService != null) {
                    final CacheItem.CacheState state = audioCacheService.getStatus(file);
                    streamable = (state != CacheItem.CacheState.STREAMING) &&
                            (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING) &&
                            (state != CacheItem.CacheState.PAUSED);
                }
                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause requires the player to be on this playlist and track and actually playing;
                // stop also accepts paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // isPlayingCurrentTrack is false without a bound player, so the first operand is
                // true and the play entry is added without reaching audioService.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar is past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the cache holds the file, for remote and other items alike.
            if (audioCacheService.hasFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases 11, 14 and 15 leave the switch with break and return true at the end; the other
     * handled cases return directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play: needs a playlist and an item at trackIndex, otherwise nothing is
            // requested.
            case 11:
                // Download and play
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each request gets a fresh request code, so pending intents built for
                        // different requests stay distinct.
                        final int requestCode = IdGenerator.nextId();
                        final PendingIntent playIntent = Podcast26562.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        // With a bound cache service the download and its play intent go straight
                        // to it; otherwise the same request is sent as a DOWNLOAD intent with
                        // autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", true);
                        intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                // Reached without a playlist or an item; nothing is requested.
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // The explicit download passes false here, while download-mode playback in
                    // startPlayback passes true.
                    audioCacheService.download(getCurrentFile(), false);
                    return true;
                }
                // Without a bound cache the download is requested by starting the service with a
                // DOWNLOAD intent and autoplay off.
                intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentFile());
                intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream ignores the preferred mode and always plays without caching first.
            case 14:
                // Stream
                startPlayback(PlayerMode.STREAM);
                break;
            // Play uses the mode read from preferences in onStart.
            case 15:
                // Play in the preferred mode
                startPlayback(playMode);
                break;
            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    // Pausing is only requested when the player is on this playlist and track.
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    // Stop is only sent when the player holds this playlist; the track it plays
                    // does not matter.
                    intent = new Intent("cloud.torviria.nqbnchdy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    // Seeks the player to 0 and zeroes the cached position of the playlist's
                    // current item; the bar and label are reset only if the player is on the shown
                    // track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19:
                // Delete from the cache
                if (audioCacheService != null) {
                    // With a bound cache the file is deleted directly; otherwise a DELETE intent
                    // is sent to the cache service.
                    audioCacheService.deleteFile(getCurrentFile());
                    return true;
                }
                intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * On new intent
     *
     * @param intent The new intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls, such as in onStart, see the new
        // extras.
        if (intent == null) {
            return;
        }
        // Update intent
        setIntent(intent);

        // Get current playlist
        final Playlist currentPlaylist = Podcast26562_PlaylistManager.getCurrentPlaylist();
        // A null playlist from the manager keeps the current one.
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }
        // Update index
        final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // A missing TRACK_INDEX (-1) keeps the episode already shown.
        if (newTrackIndex != -1) {
            showTrack(newTrackIndex);
        }
    }

    /**
     * The playlist and track are settled first, so the service callbacks and the final
     * updateSeekBar compare against the right index. Binding, cache start and receiver
     * registration each check a flag or field, so a second onStart without onStop does not repeat
     * them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get playlist
        if (playlist == null) {
            // Only fetched when none is held, so a playlist adopted from the service or set by
            // onNewIntent survives.
            playlist = Podcast26562_PlaylistManager.getCurrentPlaylist();
        }

        // Show track
        if (playlist != null) {
            // A known index, such as one restored from saved state, is redrawn; otherwise the
            // intent's TRACK_INDEX is used.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // Get index
                final Intent intent = getIntent();
                if (intent != null) {
                    final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Get current player mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the media playback service
        if (!audioServiceConnected && !audioBindPending) {
            // The pending flag is set before binding so no second bind is requested before the
            // callback arrives.
            audioBindPending = true;
            // This intent only binds; bindService does not deliver its action as a start command,
            // which happens only when startAudioService calls startService.
            Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the cache service
        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is both started and bound, so it keeps running beyond this
            // binding; BIND_IMPORTANT raises its priority while bound.
            cacheServiceStarted = true;
            Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            // Load playlist cache from persistent storage
            audioCacheService.useCacheFile("audio_cache.dat");
            // Already bound from an earlier start: the cache files are reloaded as the connection
            // callback does on first bind.
            audioCacheService.mergeCache("Podcast26562_cache.dat");
        }

        // Create player broadcast receiver, register it
        if (audioServiceReceiver == null) {
            // Receivers are created only while the field is null; onStop unregisters and clears
            // them, so each start registers one of each.
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create file downloader broadcast receiver, register it
        if (fileDownloaderReceiver == null) {
            // The downloader receiver acts on PROGRESS, CANCELLED and ERROR; DOWNLOADED is also in
            // its filter.
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Create cache broadcast receiver, register it
        if (audioCacheServiceReceiver == null) {
            // Every action the cache receiver handles is listed here; an action left out of the
            // filter never reaches it.
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Refresh UI
        updateSeekBar();
    }

    /**
     * Ends the activity, then lets the superclass run its own back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True when the bound player holds this playlist, whatever track it is on;
     * isPlayingCurrentTrack adds the track check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Plays the shown episode. Local files and assets go straight to the player; remote non-live
     * items play from cache if present, stream in stream mode, or start a download otherwise.
     * Without a playlist or a valid index nothing happens.
     */
    private void startPlayback(PlayerMode newPlayerMode) {
        if (playlist == null) {
            return;
        }
        // An index outside the playlist, including the initial -1, stops here before any service
        // is touched.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Set active playlist
        if (audioService != null) {
            // The player is given this playlist and marked active before the PLAY intent, so the
            // intent's track index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Local files and assets need no cache or network checks.
        if (item.isLocalFile() || item.isAsset()) {
            // Start playback directly
            Intent intent;
            intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
            // The bar's position becomes both the intent's SEEK_TO and the cached resume point, so
            // playback starts where the bar shows; a bar at 0 starts from the beginning.
            int seekTo = getSeekProgress();
            intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else if (!item.type.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                // A cached file is played through the same PLAY intent as a stream; the status
                // reflects whether the player is still streaming this item.
                if (audioCacheService.hasFile(item.uri)) {
                    // Downloaded, play from cache
                    Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    // STREAMING is shown if the player is still streaming this same item;
                    // otherwise playback from cache is assumed.
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        // The service is still streaming this item
                        setStatusText(CacheItem.CacheState.STREAMING);
                    } else {
                        // Or it is actually playing from cache...
                        setStatusText(CacheItem.CacheState.PLAYING);
                    }
                    startAudioService(intent);
                } else if (newPlayerMode == PlayerMode.STREAM) {
                    // Play this without caching it
                    Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Stream mode for an uncached item: the player fetches it directly and the
                    // cache only records the resume position.
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    // If the player already plays this item from cache, PLAYING is shown instead
                    // of STREAMING.
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                        setStatusText(CacheItem.CacheState.PLAYING);
                    } else {
                        // Or not playing but streaming
                        setStatusText(CacheItem.CacheState.STREAMING);
                    }
                    startAudioService(intent);
                } else {
                    // Download mode: when the state allows a download and storage is writable, the
                    // resume point is saved and a download started; playback itself is not started
                    // here.
                    if (isDownloadable(item.uri)) {
                        if ((item.uri != null) && (item.uri.length() > 0)) {
                            if (StorageUtils.isExternalStorageWritable()) {
                                // Save seekbar position to resume at later sessions
                                audioCacheService.setProgress(item.uri, getSeekProgress());

                                // Start downloading
                                if (!audioCacheService.download(item.uri, true)) {
                                    // download returns false when the request could not be
                                    // started.
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Remote items need the cache service for every mode, so without it only a toast
                // is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Only pauses when the player is on this playlist and this track; the cache is marked PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        // The cache state is written first, so a status refresh in between already reads PAUSED.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; each URI
     * comparison in the class rejects empty strings, so it matches nothing.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Returns 0 when no seek bar can be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Compares indexes only, not which playlist the player holds.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Null and empty names never match, even when getCurrentFile also returns an empty string.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) &&
                (file.length() > 0) &&
                file.equals(getCurrentFile());
    }

    /**
     * Any state other than queued, downloading, downloaded or playing allows a download, including
     * NONE, CANCELLED and ERROR; false without a cache service.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState currentState = audioCacheService.getStatus(file);
        return (currentState != CacheItem.CacheState.QUEUED) &&
                (currentState != CacheItem.CacheState.DOWNLOADING) &&
                (currentState != CacheItem.CacheState.DOWNLOADED) &&
                (currentState != CacheItem.CacheState.PLAYING);
    }

    /**
     * True only for DOWNLOADING; a queued file does not count.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState currentState = audioCacheService.getStatus(file);
        return (currentState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to offer cancel for queued downloads too.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState currentState = audioCacheService.getStatus(file);
        return (currentState == CacheItem.CacheState.QUEUED) ||
                (currentState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Requires the player to hold this playlist and be positioned at the shown track; false
     * without a player or playlist.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
    }

    /**
     * Returns NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheItemStatus(String file) {
        return (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Shows the goto item when the player holds this playlist and its current index differs from
     * the shown track; the menu is invalidated only when visibility changes.
     */
    private void updateGotoVisibility() {
        if (gotoCurrentItem == null) return;

        final boolean wasVisible = gotoCurrentItem.isVisible();
        // Example: player on index 3 of this playlist while index 1 is shown makes the item
        // visible; showing index 3 hides it.
        final boolean newVisibility = (audioService != null) && (trackIndex != -1) &&
                isPlaylistActive() && !isCurrentTrack();
        if (newVisibility != wasVisible) {
            gotoCurrentItem.setVisible(newVisibility);
            // Make visibility change reflect on the toolbar
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets download, cancel and delete visibility directly and invalidates the menu only when one
     * of them changed. Without a cache or playlist all three are hidden.
     */
    private void updateMenuItems() {
        if ((audioCacheService == null) || (playlist == null)) {
            // Without cache or playlist, hide all download-related items
            boolean shouldInvalidate = false;
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }

            // Update & abort
            if (shouldInvalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        final String file = getCurrentFile();

        // A remote item which is not in the cache yet
        final AudioItem item = playlist.getItem(trackIndex);
        // Download and cancel only apply to remote items the cache lacks; once the file is cached
        // both are hidden.
        final boolean remoteNotCached = (item != null) && item.isRemote() && !audioCacheService.hasFile(file);

        boolean shouldInvalidate = false;
        if (downloadItem != null) {
            final boolean wasVisible = downloadItem.isVisible();
            final boolean newVisible = remoteNotCached && isDownloadable(file);
            if (wasVisible != newVisible) {
                downloadItem.setVisible(newVisible);
                shouldInvalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            final boolean wasVisible = cancelDownloadItem.isVisible();
            // Cancel is shown here only while DOWNLOADING; onPrepareOptionsMenu also shows it for
            // QUEUED.
            final boolean newVisible = remoteNotCached && isDownloading(file);
            if (wasVisible != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                shouldInvalidate = true;
            }
        }
        if (deleteItem != null) {
            final boolean wasVisible = deleteItem.isVisible();
            // Delete is shown for remote items the cache holds.
            boolean newVisible = (item != null) && item.isRemote() && audioCacheService.hasFile(getCurrentFile());
            if (wasVisible != newVisible) {
                deleteItem.setVisible(newVisible);
                shouldInvalidate = true;
            }
        }

        // Refresh menu if this is changed
        if (shouldInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Saves the cache, releases both services, unregisters the receivers and drops cached views;
     * onStart reverses each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the cache
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the services
        if (audioServiceConnected || audioBindPending) {
            // The flags and reference are cleared together so onStart rebinds and every unbound
            // branch applies meanwhile.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        // Unbinds when the service was bound or at least started and bound by onStart.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Un-register broadcast receivers
        if (audioServiceReceiver != null) {
            // Clearing each receiver field lets onStart create and register a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Drop cached view references
        statusText = null;
        // statusText and seekBar are cleared so their next use looks them up again.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Up-navigation is decided by the shared parent navigator for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26562_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The shown index is saved under the key Track, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the shown track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later code can show or
     * hide them; share is shown as an action when shareEnabled, otherwise removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced onto the toolbar with its own icon when sharing is on.
        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options menu actions mirror the context menu: stop, rewind, goto current track, download,
     * cancel, delete, share and preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items based on the ID passed
        switch (item.getItemId()) {
            // Stop is only sent when the player holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    final Intent stopIntent = new Intent("cloud.torviria.nqbnchdy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same rewind as the context menu: player to 0, cached position of the playlist's
            // current item to 0, and the bar reset only when the player is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Jumps to the player's current index; with no current track or no playlist a toast
            // explains why.
            case R.id.goto_current_track:
                int messageId = -1;
                if (playlist != null) {
                    int newIndex = playlist.getCurrentIndex();
                    if (newIndex != -1) {
                        showTrack(newIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            // With a bound cache the download starts directly; otherwise a DOWNLOAD intent with
            // autoplay off is sent.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // Without a bound service, send the request as an intent
                    Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs a bound cache; otherwise the selection has no effect.
            case R.id.cancel_download:
                // Cancels download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // With a bound cache the file is deleted directly; otherwise a DELETE intent is sent.
            case R.id.delete:
                // Deletes item from the cache
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    // Without a bound service, send the request as an intent
                    Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Builds the text from the item's title, optional date and time, and URI, wrapped in
            // the listening_to string. Without a playlist the activity title is shared; with a
            // playlist but no item the text is empty.
            case R.id.share:
                // Share
                String title = getTitle().toString();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String shareText;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        shareText = currentItem.title;
                        String date = currentItem.date;
                        String time = currentItem.time;
                        String gmtTime = currentItem.date;
                        boolean hasDate, hasTime, hasGmtTime;
                        hasDate = date != null && date.length() > 0;
                        hasTime = time != null && time.length() > 0;
                        hasGmtTime = gmtTime != null && gmtTime.length() > 0;
                        // Example: title T, date D, time H and URI U give "T (D, H, L) U", where L
                        // is D parsed by DateParser and formatted for the locale; if parsing fails
                        // L and its comma are left out.
                        if (hasDate || hasTime || hasGmtTime) {
                            shareText += " (";
                            if (hasDate) {
                                shareText += date;
                                if (hasTime) {
                                    shareText += ", " + time;
                                }
                                if (hasGmtTime) {
                                    Date d = DateParser.parse(gmtTime);
                                    if (d != null) {
                                        String localizedDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        shareText += ", " + localizedDate;
                                    }
                                }
                            } else if (hasTime) {
                                shareText += time;
                                if (hasGmtTime) {
                                    Date d = DateParser.parse(gmtTime);
                                    if (d != null) {
                                        String localizedDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        shareText += ", " + localizedDate;
                                    }
                                }
                            } else if (hasGmtTime) {
                                Date d = DateParser.parse(gmtTime);
                                if (d != null) {
                                    String localizedDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    shareText += localizedDate;
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += currentItem.uri;
                    } else {
                        shareText = "";
                    }
                } else {
                    shareText = title;
                }
                // The share is sent as plain text to any app that accepts ACTION_SEND.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;
            case R.id.preferences:
                // Launch settings activity
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes the goto and download-related items each time the menu is prepared, since other
     * code only invalidates it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown only when the player holds this playlist at a track other than
        // the shown one.
        if (gotoCurrentItem != null) {
            // Show only if the service plays our playlist at another track
            if (playlist != null && audioService != null) {
                final boolean equalsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int newIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(equalsCurrentPlaylist && (newIndex != -1) && (newIndex != trackIndex));
            } else {
                // If not, just hide
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download items require downloadEnabled, a bound cache and a playlist; otherwise all
        // three are hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            final String file = getCurrentFile();

            // A remote item which is not in the cache yet
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean remoteNotCached = (item != null) && item.isRemote() && !audioCacheService.hasFile(file);

            // Update items
            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * bgColor -1 means no palette color was found, so backgrounds stay unchanged; textColor is
     * always passed to applyTintColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // Only set this if palette has created a valid color
        if (bgColor != -1) {
            // The palette color is kept in toolbarColor and painted behind the controls and the
            // episode header.
            toolbarColor = bgColor;

            // Color the playback controls and the episode header
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            final LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // This will adjust the tint of the playback controls
        applyTintColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Plays in the preferred mode; also used by the buttons view while not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the player is on this playlist and track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener is shared by the buttons and the buttons view, so swapping
     * listeners never creates new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Shows the episode at newTrackIndex and resyncs the whole screen. An index with no item is
     * rejected before trackIndex changes, so an out-of-range value leaves the current episode in
     * place.
     */
    private void showTrack(final int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }
        // trackIndex is only updated once an item exists at the new index.
        trackIndex = newTrackIndex;

        final String title = item.title;
        final String description = item.description;
        String date;
        // A parsable date is shown relative to now with minute resolution; an unparsable one is
        // shown as stored, and a missing one hides the date view.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date gmtDate = DateParser.parse(item.date);
            Date nowDate = new Date();
            if (gmtDate != null) {
                date = DateUtils.getRelativeTimeSpanString(gmtDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        } else {
            date = "";
        }
        String artist = "";

        final TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(title);

        final TextView trackText = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Example: trackIndex 0 in a 5-item playlist passes 1 and 5 to x_of_y.
            String trackNumber = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackNumber);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) trackText.setVisibility(View.GONE);
        }

        // The date view is shown only for a non-empty date string.
        final TextView dateText = findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) dateText.setVisibility(View.GONE);
        }

        final TextView descriptionText = findViewById(R.id.description_text);
        // Only a null description gets the no_description text; an empty string is shown as is.
        if (descriptionText != null) {
            // If no description is given, show a generic message instead
            descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
        }

        // Artist section, shown only when an artist is known
        final TextView artistHeading = findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = findViewById(R.id.artist_text);
        // The heading, divider line and text of the artist section are shown or hidden together.
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // Set up item status
        refreshStatus(item.uri);
        // Hide the download progress unless this item is being downloaded
        if (getCacheItemStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            // The bar is hidden unless the item is downloading, so progress broadcasts can keep
            // updating it for an active download.
            hideDownloadProgress();
        }

        // Take the seek position from the cache
        updateSeekFromCache(item.uri);

        // Update duration
        if (item.duration > 0) {
            // Duration is in seconds while the bar counts milliseconds, so 90 s sets the max to
            // 90000; a duration of 0 or less keeps the previous range and total text.
            setTotalTime(FormatUtils.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                // The range is applied only when a seek bar exists.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Update goto-current-track visibility here also
        updateGotoVisibility();

        // Same with download buttons
        updateMenuItems();

        // Sync controls with the player state
        syncPlaybackState();

        this.getActivityTitleForAnalytics();
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast (");
        sb.append(ResourceHelper.getNameForId(this, sourceId));
        sb.append(")");
    }

    /**
     * Looks the bar up on first use and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling from the player's current state, without the player type
     * and item checks that receiver applies; nothing happens when no player is bound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // Set state to buttons
            updatePlayPauseButtons(audioService.isPlaying());

            // Also set state to text
            final AudioService.PlayerState playState = audioService.getPlayerState();
            // Playing refreshes the bar, stops blinking and shows the cache state over PLAYING,
            // the same way the state receiver does.
            if (playState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopBlinking();

                final String file = getCurrentFile();
                CacheItem.CacheState currentState = CacheItem.CacheState.PLAYING;
                currentState = resolveCacheStatus(file, currentState);
                setStatusText(currentState);
            } else if (playState == AudioService.PlayerState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (playState == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlinking();

                final String file = getCurrentFile();
                CacheItem.CacheState currentState = CacheItem.CacheState.STOPPED;
                currentState = resolveCacheStatus(file, currentState);
                setStatusText(currentState);
            } else if (playState == AudioService.PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    final AudioItem streamingItem = playlist.getItem(trackIndex);
                    if ((streamingItem != null) && streamingItem.isRemote() &&
                            ((audioCacheService == null) || !audioCacheService.hasFile(streamingItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Example: fallback PLAYING with cache state STREAMING returns STREAMING; with NONE, or
     * without a bound cache service, PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState currentState) {
        if (audioCacheService != null) {
            final CacheItem.CacheState cacheItemState = audioCacheService.getStatus(file);
            if (cacheItemState != CacheItem.CacheState.NONE) currentState = cacheItemState;
        }
        return currentState;
    }
}
