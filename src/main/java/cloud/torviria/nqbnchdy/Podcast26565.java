/*
 * Shows a podcast episode list and drives playback, downloads and ringtone setting for its
 * episodes. The playlist is either built inline from resource arrays or, when those arrays
 * describe an expandable playlist, obtained from Podcast26565_PlaylistManager through LOAD, EXPAND
 * and SAVE service intents whose results come back as local broadcasts. onStart binds AudioService
 * and AudioCacheService and registers four receivers, and onStop undoes all of it, so audioService
 * and cacheService can be null and most paths check them. Episode context-menu choices are
 * dispatched by menu group id, and a background CacheSyncTask reconciles cache entries with files
 * and playback state.
 */
package cloud.torviria.nqbnchdy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast26565 extends AndromoActivity
    implements View.OnClickListener, EpisodeAdapter.OnEpisodeSelectedListener, EpisodeAdapter.OnEpisodeContextMenuListener
{
    /**
     * Gates the download and download-and-play entries built in onCreateEpisodeContextMenu. Being
     * static, the value is shared by every instance of this activity rather than kept per screen.
     */
    private static boolean downloadAllowed = false;

    /**
     * Shared navigator that isParentReachable asks whether up-navigation to a parent screen is
     * possible for the "material" style.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Last text written to the track title view by setStatusText. It is saved under "StatusText"
     * in onSaveInstanceState and pushed back into the view in onCreate, so an error message
     * survives rotation.
     */
    private String statusText;

    /**
     * Obtained in onCreate. Every receiver below is registered through it in onStart and
     * unregistered in onStop, so the broadcasts only reach this activity while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop sets each back to null after
     * unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The most recent CacheSyncTask; each startCacheSync call replaces this reference with a new
     * task, and onStop cancels and clears it so a running loop stops checking further items.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2.
     * updateTrackInfoViews fills it and onSaveInstanceState reads its scroll offset; until the
     * dialog is first created it is null and both of them skip their work.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onCreate with default 0, reapplied by updateTrackInfoViews,
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog. showTrackInfo fills them, updateTrackInfoViews shows each
     * non-empty one, and all are saved and restored as strings so a recreated activity can refill
     * the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to query, cleared when the fetch ends or is cancelled, and saved as a parcelable; a
     * restored non-null value makes onCreate treat a fetch as interrupted.
     */
    AudioItem pendingTrack;

    /**
     * -1 marks "not yet set"; onCreate replaces it with the default color, and the share paths
     * pass it to ResourceHelper.getLabel for their fallback text.
     */
    int toolbarColor = -1;
    /**
     * The running info task, if any. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption and clear the reference.
     */
    TrackInfoTask currentInfoTask;

    /**
     * Uri compared against by differsFromLastFailedUri: a live stream with this exact uri is shown
     * with empty stream info instead of being queried. Being volatile, a write from any thread is
     * seen by the next read on another.
     */
    volatile String lastFailedUri;

    /**
     * True when the track arrays describe a playlist that must be expanded; then the playlist
     * arrives by broadcast from the playlist manager instead of being built in onCreate. It is
     * saved across recreation because onCreate does not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and the audio service are available;
     * setupEpisodeList and the player connection consume it and reset it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity hands over a non-configuration instance for a configuration change,
     * and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to read and restore the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only while needsRefresh is true. startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view; when it is null they can only record
     * the wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it sees this flag. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved so a recreated activity rebuilds the same menu.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is open. Both of that dialog's dismiss paths clear it;
     * onPrepareDialog only refills the views while it is set, and onCreate asks for a fresh
     * playlist load (max age 0) when it was saved as true.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this list shows. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and by the audio service's own instance when the service already holds
     * the same playlist on connect.
     */
    private Playlist playlist;

    private AudioCacheApi playlistCache;

    /**
     * Yields "podcast_event": the literal is lowercased at run time and the suffix appended.
     */
    private static final String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: no player controls, no now-playing text, cache
     * enabled, and no automatic playlist start.
     */
    private static boolean hasPlayerControls()
    {
        return false;
    }

    private static boolean showsNowPlayingText()
    {
        return false;
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    private static boolean isPlaylistAutoStart()
    {
        return false;
    }

    /**
     * Repeat mode applied to each playlist delivered by the manager's LOADED and EXPANDED
     * broadcasts.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Keeps the last real swatch color; onToolbarSwatchReady ignores -1 so an absent swatch does
     * not overwrite an earlier one.
     */
    private int toolbarSwatch;

    /**
     * Wraps the play intent from buildPlayIntent in a service PendingIntent. Android treats two
     * PendingIntents as the same when their intents match ignoring extras and the request codes
     * are equal, and with flags 0 it then hands back the existing one unchanged; passing a
     * distinct requestCode per call keeps each track's extras.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the AudioService PLAY intent for one track. It carries the track index, player type
     * 2, the playlist id when a playlist is given, the manager prefix, the title only when
     * non-empty, and a nested PendingIntent that asks the playlist manager to load the playlist
     * JSON; that nested one takes its request code from IdGenerator.nextId.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYLIST_MANAGER_PREFIX", Podcast26565_PlaylistManager.getPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("cloud.torviria.nqbnchdy.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast26565_PlaylistManager.createLoadIntent(context, "Podcast26565_playlist.json");
        PendingIntent pIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYLIST_LOAD_INTENT", pIntent);

        return intent;
    }

    /**
     * Builds the share text for one item. With a title, the album, artist and date that are
     * present are put in parentheses after it, then a space and the uri. Example: title "Ep 1",
     * album "A", artist "B", no date gives "Ep 1 (A, B) <uri>". Without a title only the uri is
     * used, and a null item or empty uri leaves an empty string. The result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parenthesis is only opened when at least one of the three parts exists, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasDate)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }

                        if (hasDate)
                        {
                            // DateParser turns the stored date string into a Date, and DateUtils
                            // renders its millisecond time as an abbreviated, date-only string for
                            // the device locale.
                            trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasDate)
                        {
                            trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        trackTitle += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    trackTitle += ")";
                }

                if (trackTitle.length() > 0)
                {
                    trackTitle += " ";
                }

                // The title part and the uri are joined by the single space added just above.
                nowPlaying = trackTitle + item.uri;
            }
            else
            {
                // No title: only the uri is used, and only when it is non-empty; otherwise
                // nowPlaying stays "".
                String path = item.uri;

                if (path != null && path.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26565_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Decides whether up-navigation is offered, by asking the shared parentNavigator about this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 stands for "no swatch", so only real colors are stored.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Ignore.
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores saved UI state, and then picks how the playlist is obtained. The
     * playlist is built inline, requested from the manager with a max age, or left to a load that
     * is already running, whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26565_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, which lets it skip a full relayout
        // of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the -1 "unset" marker with the default color.
        if (toolbarColor == -1)
        {
            toolbarColor = ResourceHelper.getDefaultColor(this);
        }

        // Records whether a track info fetch was running when the old instance was destroyed;
        // together with showingTrackInfo it forces a fresh playlist load further down.
        boolean infoFetchWasPending = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");

            // Restoring pendingTrack lets onPrepareDialog(3) start the fetch again when the
            // activity restores its managed progress dialog.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                infoFetchWasPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Writes the restored status back into the title view, which starts empty after
            // recreation.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Index to play once the service connects; -1, the default when the extra is absent,
            // means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this instance must start obtaining
        // the playlist itself. Otherwise a job is already running and its broadcast will deliver
        // the playlist to PlaylistManagerReceiver.
        if (!Podcast26565_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26565_track_types, R.array.Podcast26565_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                long maxAge;

                // A max age of 0 is sent when the info dialog was open or a fetch was running.
                // Otherwise 86400000 ms, which is 24 hours, is sent as the age limit for the saved
                // playlist file.
                if (showingTrackInfo || infoFetchWasPending)
                {
                    maxAge = 0L;
                }
                else
                {
                    maxAge = 86400000L;
                }

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Non-expandable playlist: built from the four resource arrays with the same id
                // and settings that expandPlaylist uses, so both paths describe one playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast26565/podcast_playlist_1";
                builder = builder.addTracks(this, R.array.Podcast26565_track_files,
                    R.array.Podcast26565_track_titles, R.array.Podcast26565_track_descriptions,
                    R.array.Podcast26565_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "cloud.torviria.nqbnchdy.Podcast26565_Episode";
                playlist = builder.build();

                // No broadcast will follow on this path, so the adapter is attached right away.
                setupEpisodeList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation the values restored
            // above stand.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26565_track_types, R.array.Podcast26565_track_files);
            }

            // An expansion in progress shows the spinner; if the menu does not exist yet, the
            // request is deferred through startProgressWhenReady.
            if (Podcast26565_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Records the current rotation of the default display.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Saves the scroll position and player state to preferences while the activity is still
     * visible, so a later setupEpisodeList can scroll back even if the process is killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state; read-only or removed
     * media fail this check.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 on, writing system settings such as the ringtone needs the user-granted
     * WRITE_SETTINGS access that Settings.System.canWrite reports; on older releases the check is
     * skipped and true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio, so a call ringtone makes no sense
     * there. A missing TelephonyManager is treated as having telephony, which does not block the
     * ringtone choice.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * True only when the audio service is bound, a playlist is loaded, and the service's playlist
     * is this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false for a missing service or an empty name; otherwise asks the cache service for
     * the full path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        // Read once: the cache sync task calls this off the main thread while onStop may clear it.
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFullPath(fileName)).exists();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and then serves any
     * pending autoplay. Autoplay needs both a playlist and a bound service; without them the
     * request stays, and the player connection serves it on connect.
     */
    private void setupEpisodeList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // First call: the activity serves as context, selection listener and context-menu
            // listener, and the adapter gets the current playlist, the cache (possibly still null)
            // and the row layout.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast26565));
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                // A null cache is not pushed into an existing adapter; onStop and the cache
                // disconnect clear it explicitly instead.
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist, so a track that is already playing or paused here is not restarted.
                // autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no requested index and no pending flag there is nothing to start, and the
                // pending flag is left as it is.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode given to every playlist this activity builds or adopts; here it resolves to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playOrder == null)
        {
            playOrder = playlist != null ? playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() :
                Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given age limit. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.action.LOAD", null, this,
            Podcast26565_PlaylistManager.class);
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME", "Podcast26565_playlist.json");
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to its JSON file. The intent carries only the
     * file name, so the playlist is handed over through setCurrentPlaylist first; reversing the
     * two calls could let the service save an older playlist.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.action.SAVE", null, this,
            Podcast26565_PlaylistManager.class);
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME", "Podcast26565_playlist.json");
        Podcast26565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item does not exist yet, startProgressWhenReady stays true so onCreateOptionsMenu
     * starts the spinner when the menu is built.
     */
    private void startRefreshSpinner()
    {
        boolean spinLater;

        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view is what shows the spinner.
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinLater = false;
        }
        else
        {
            spinLater = true;
        }

        startProgressWhenReady = spinLater;
    }

    /**
     * Also clears the deferred flag, so a menu built later does not restart a spinner that was
     * already stopped.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Starts a new reconciliation pass. AsyncTask.execute runs tasks one after another on a single
     * background thread on current Android, so repeated calls queue rather than overlap.
     */
    private void startCacheSync()
    {
        cacheTask = new CacheSyncTask();

        if (cacheTask != null)
        {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Returning from the stopped state refreshes an expandable playlist: status EXPANDED runs the
     * expansion again and returns, while SAVED reloads the file with a 24-hour age limit. Any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resetInterstitial();

            PlaylistStatus status = Podcast26565_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the layout for this screen through the superclass's content-view hook.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the progress dialog shown
     * while info is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Both the OK button and cancelling clear showingTrackInfo, so a dismissed dialog
                // is not refilled or reopened after recreation.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
                { showingTrackInfo = false; }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }}).create();
            }

            case 3: // getting track info
            {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and drops the request state.
                // removeDialog discards the managed instance, so the next showDialog(3) builds it
                // again and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog)
                {
                    if (currentInfoTask != null)
                    {
                        currentInfoTask.cancel(true);
                        currentInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }});

                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs on every showDialog call, so each showDialog(3) starts one fetch
        // for the current pendingTrack.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3: // getting track info
            {
                // Picks how to read the track info. A live stream is queried remotely unless its
                // uri is the last one that failed. An asset is read through a file descriptor, and
                // anything else is read as a stream. Every path ends by removing this progress
                // dialog.
                final AudioItem item = pendingTrack;

                if (item != null)
                {
                    if (item.type.isLiveStream()) // live stream?
                    {
                        if (differsFromLastFailedUri(item.uri)) // not the last source that failed?
                        {
                            pendingTrack = item;

                            // The listener receives the remote query's result; currentInfoTask is
                            // stored so cancellation and onDestroy can reach the task.
                            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoFetchListener(this, item));
                            currentInfoTask = task;

                            task.execute(item.uri);
                        }
                        else // last source that failed
                        {
                            showTrackInfo(item, StreamInfo.none());
                        }
                    }
                    else // not a live stream
                    {
                        pendingTrack = item;

                        final TrackMetadataListener callback = new TrackInfoLoadedCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentInfoTask = task;

                            try
                            {
                                String filename = item.uri;
                                // An asset folder is prefixed when set: folder "audio" and uri
                                // "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder opens the
                                // uri as it is.
                                String folder = playlist.assetFolder;

                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                currentInfoTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;

            case 2: // track info
            {
                // Refills the info views whenever the dialog is shown again, provided it is meant
                // to be open and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    updateTrackInfoViews();
                }
            }
            break;
        }
    }

    /**
     * Returns false for a null uri or the uri stored in lastFailedUri. Such a live stream shows
     * empty info instead of being queried.
     */
    private boolean differsFromLastFailedUri(String uri)
    {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Delivers fetched stream info. The request fields are cleared at once on the calling thread,
     * while all UI work is posted to the handler, which belongs to the main thread. Example: item
     * title "Ep" and song title "Song" give the title "Ep", two line breaks, then "Song".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        currentInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable() { public void run()
            {
                removeDialog(3);

                // StreamInfo.none() is a shared marker compared by identity; it and null both mean
                // there is no stream info, giving the bare item title and an empty status section.
                if (info != null && info != StreamInfo.none())
                {
                    String lineBreak = System.getProperty("line.separator");
                    trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineBreak + lineBreak + info.getSongTitle()) : item.title;

                    // Any nonzero streamStatus counts as online. The listener counts and the
                    // bitrate are formatted into separate lines of the status section.
                    trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                        getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are emptied, so updateTrackInfoViews hides those sections
                // for stream info.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // New content starts at the top, and the flag is set before showDialog(2) so
                // onPrepareDialog fills the views.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                differsFromLastFailedUri(item.uri);
            }});
        }
    }

    /**
     * Clears the request state, as showTrackInfo does.
     */
    void clearInfoRequest()
    {
        currentInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Puts the next info dialog at the top of its content.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the trackInfo* fields. Each optional field hides its
     * heading, line and text together when empty, so the dialog never shows a blank section. The
     * title falls back to track_has_no_title. Does nothing before the dialog's view exists.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView == null)
        {
            return;
        }

        TextView titleText = trackInfoView.findViewById(R.id.title_text);

        if (titleText != null)
        {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null)
            {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null)
            {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (albumHeading != null)
            {
                albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null)
            {
                albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null)
            {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (albumHeading != null)
            {
                albumHeading.setVisibility(View.GONE);
            }

            if (albumLine != null)
            {
                albumLine.setVisibility(View.GONE);
            }

            if (albumText != null)
            {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (yearHeading != null)
            {
                yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null)
            {
                yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null)
            {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (yearHeading != null)
            {
                yearHeading.setVisibility(View.GONE);
            }

            if (yearLine != null)
            {
                yearLine.setVisibility(View.GONE);
            }

            if (yearText != null)
            {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if (shoutcastHeading != null)
            {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null)
            {
                shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null)
            {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (shoutcastHeading != null)
            {
                shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastLine != null)
            {
                shoutcastLine.setVisibility(View.GONE);
            }

            if (shoutcastText != null)
            {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (descriptionHeading != null)
            {
                descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null)
            {
                descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null)
            {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // The saved offset is applied only when the description section is visible, since
                // the description is the text long enough to scroll.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					// Posted so the scroll runs after the view has laid out the new text;
					// scrolling before layout would have no content height to move within.
					scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
				}
            }
        }
        else
        {
            if (descriptionHeading != null)
            {
                descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionLine != null)
            {
                descriptionLine.setVisibility(View.GONE);
            }

            if (descriptionText != null)
            {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels any running info fetch so its callback does not reach a destroyed activity, and
     * drops the request and the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves dialog and menu state for recreation. The scroll offset is read from the live
     * ScrollView only while the dialog is open; otherwise no offset is written, and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a real request is stored; a missing key restores as null, which onCreate reads as
        // "no fetch was running".
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the menu. The share item is forced into the action bar when sharing is enabled and
     * removed otherwise. The refresh item is kept only while needsRefresh is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Clearing the reference makes the spinner methods skip the removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The "go to current track" item is visible only when the bound service is playing this
     * playlist and a current index exists; supportInvalidateOptionsMenu calls after connecting and
     * loading re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null)
        {
            boolean visible = false;

            if (playlist != null && audioService != null)
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();

                if (playingThis && playingIndex != -1)
                {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Retries the content ad when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the player buttons by id. Play attaches this playlist to the service before sending
     * PLAY, so the index refers to it (0 when there is no playlist). Prev and next go through the
     * service only when it is playing this playlist; otherwise they just move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with OFF assumed when no
            // playlist exists; each step persists the mode and shows a toast.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, whichever exist, and stores the
     * enum's name under "REPEAT_MODE". commit writes synchronously, so the value is on disk before
     * this returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("cloud.torviria.nqbnchdy.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message, as the menu paths pass, shows no toast.
        if (message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The item id carries the track index, because onCreateEpisodeContextMenu adds each entry with
     * the row position as its id, while the group id selects the action. Group 6 opens the info
     * dialog. Unknown groups, and an id of -1, fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();

            if (groupId != 6)
            {
                switch (groupId)
                {
                    case 1: // set ringtone
                    {
                        // Each sound type is offered only when its flag allows it. Without
                        // system-settings write access the user is first sent through the
                        // write-settings flow, which resumes the request from onActivityResult.
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestRingtoneSet(1, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }

                        break;
                    }

                    case 2: // set notification sound
                    {
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestRingtoneSet(2, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }

                        break;
                    }

                    case 3: // set alarm sound
                    {
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestRingtoneSet(3, trackIndex);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }

                        break;
                    }

                    case 4: // share
                    {
                        if (shareAllowed)
                        {
                            Intent shareIntent = null;

                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(trackIndex);

                                if (selectedItem != null)
                                {
                                    // Share text for the tapped episode is sent as plain text
                                    // through the system chooser; a missing item or playlist only
                                    // shows a toast.
                                    String nowPlaying = buildNowPlayingText(selectedItem);

                                    if (nowPlaying.length() == 0)
                                    {
                                        nowPlaying = getString(R.string.listening_to,
                                            ResourceHelper.getLabel(this, toolbarColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                            }
                        }

                        break;
                    }

                    case 11: // download and play
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);

                            // Only remote, non-live items can be downloaded; live streams and
                            // local files are ignored.
                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                            {
                                int pendingId = IdGenerator.nextId();

                                // The PendingIntent plays this exact track once its download
                                // completes. A fresh id from IdGenerator keeps it apart from
                                // earlier pending play intents.
                                PendingIntent pintent = buildPendingPlayIntent(this, playlist, trackIndex, selectedItem.title, pendingId);

                                if (pintent != null)
                                {
                                    // With a bound cache service the download is started directly;
                                    // otherwise an explicit DOWNLOAD intent starts the service
                                    // with the same uri and autoplay data.
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(selectedItem.uri, false, true, pintent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", true);
                                        intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY_INTENT", pintent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    case 12: // download
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);

                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                            {
                                // Same split as download-and-play, but with autoplay off and no
                                // play intent.
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.download(selectedItem.uri, false);
                                }
                            }
                        }

                        break;
                    }

                    case 13: // cancel download
                    {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);

                            if (selectedItem != null)
                            {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }

                        break;
                    }

                    case 14: // stream
                    case 15: // play
                    {
                        // Stream and play share one path; whether the track streams or plays a
                        // cached file is left to the service.
                        playTrackAt(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 16: // pause
                    {
                        // Pause and stop act only on the track the service is currently on in this
                        // playlist, and mark the playlist active first.
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }

                        break;
                    }

                    case 17: // stop
                    {
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }

                        break;
                    }

                    case 18: // rewind
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean movedPlayhead = false;

                            // For the current track, the player seeks to 0 and the stored progress
                            // is zeroed. For any other track only the stored progress is zeroed,
                            // which playTrackAt later sends as SEEK_TO, so playback starts from
                            // the beginning.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 2;
                                audioService.setPlaylistActive(true);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }

                                movedPlayhead = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                movedPlayhead = true;
                            }

                            if (movedPlayhead)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    case 19: // delete
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);

                            if (selectedItem != null)
                            {
                                // Delete goes through the bound service when present, or else an
                                // explicit DELETE intent starts it.
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.deleteFile(selectedItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if (playlist != null) // get info
            {
                AudioItem selectedItem = playlist.getItem(trackIndex);

                if (selectedItem != null)
                {
                    pendingTrack = selectedItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once storage write
     * permission is held. The request is stored in the pending fields so the permission callbacks
     * can resume it. The same code doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, an explanation dialog comes first;
            // only its positive button asks for the permission, using the pending code stored
            // above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Podcast26565.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }

                        return;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    listener,
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission already held: the sound is set right away and the pending request is
            // cleared.
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains that system-settings write access is needed and, on OK, opens the system screen for
     * this app's package with request code 50. onActivityResult checks access again on return;
     * refusing or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final String ACTION_REQUEST_WRITE_SETTINGS
                            = "android.settings.action.MANAGE_WRITE_SETTINGS";

                        Intent intent = new Intent(ACTION_REQUEST_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:cloud.torviria.nqbnchdy"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            listener,
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons; its which argument tells positive from negative, and the
     * cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item, and for call
     * ringtones a phone radio; the first failure shows a toast and returns. Otherwise
     * SetRingtoneService gets the item, the asset folder and the type, and its outcome arrives as
     * a broadcast.
     */
    private void setAsRingtoneOfType(int trackIndex, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("cloud.torviria.nqbnchdy.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("cloud.torviria.nqbnchdy.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
            .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three types handled.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    /**
     * Request codes 1 to 3 match those used by requestRingtoneSet. An empty grantResults array, as
     * when the request is interrupted, counts as denial. The pending request is cleared afterward
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's player state name and current index. commit writes synchronously because this
     * runs from onPause.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Binds both services and registers the receivers. The "requested" flags stop a second
     * bindService call in the gap before a connection callback arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBindRequested)
        {
            playerBindRequested = true;

            Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this activity is bound.
            Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.useCacheFile("audio_cache.dat");
            cacheService.mergeCache("Podcast26565_cache.dat");
        }

        // Cache broadcasts cover download, status, deletion, cache-file load, cancel and error
        // events; AudioCacheServiceReceiver handles them.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.nqbnchdy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.nqbnchdy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for load, save, expand and errors arrive here;
        // PlaylistManagerReceiver adopts the delivered playlist.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration-change handover is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, and unbinds both services. The adapter's cache is cleared before the service
     * reference is dropped, so no row keeps using a cache this activity no longer holds. Cached
     * views are forgotten so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
           if (!Podcast26565_PlaylistManager.isSavingOrExpanding(this))
           {
               savePlaylistFile();
           }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that was requested but not yet connected is also released, since bindService
        // had already registered the connection.
        if (playerBound || playerBindRequested)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCache(null);
        }

        // The cache is asked to save before unbinding, while cacheService still holds the bound
        // instance.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Code 50 comes back from the write-settings screen. Access is checked again with
     * canWriteSettings instead of trusting resultCode; if it was granted, the stored ringtone
     * request continues, and if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the manager an empty playlist with the same id and settings as the inline build, plus
     * the resource array ids and the file name, and asks it to save after expanding. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast26565_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast26565/podcast_playlist_1";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "cloud.torviria.nqbnchdy.Podcast26565_Episode";

        Playlist emptyPlaylist = builder.build();
        Podcast26565_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26565_track_files);
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26565_track_titles);
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26565_track_descriptions);
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26565_track_types);
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME", "Podcast26565_playlist.json");
        intent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Opens the episode screen for a tapped row; negative positions are ignored. The playlist is
     * handed over through the manager's shared slot, CLEAR_TOP reuses an existing episode screen,
     * and the intent starts after any interstitial ad.
     */
    @Override
    public final void onEpisodeSelected(final int position)
    {
        if (position < 0)
        {
            return;
        }

        final Intent intent = new Intent(this, Podcast26565_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast26565_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentRunnable(this, intent));
    }

    /**
     * False without a cache service; otherwise true unless the item is queued, downloading,
     * downloaded or playing. Example: NONE, STOPPED, PAUSED and STREAMING all return true.
     */
    private boolean isDownloadable(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = cacheService.getStatus(uri);

        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Like isDownloadable but excludes STREAMING instead of QUEUED, so a queued item can still be
     * streamed.
     */
    private boolean isStreamable(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = cacheService.getStatus(uri);

        return state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri)
    {
        return cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Builds the row's context menu; group ids match the switch in onContextItemSelected and every
     * item id is the row position. Remote items not yet cached get download, cancel, stream and
     * playback entries. Local or cached items get play, pause, stop, rewind and delete. Without a
     * cache service only the header and share remain.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int childPosition)
    {
        if (playlist != null && playlist.isValidIndex(childPosition))
        {
            AudioItem item = playlist.getItem(childPosition);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
                if (item != null && item.isRemote() && !item.isDownloaded() && !cacheService.hasFile(item.uri))
                {
                    if (downloadAllowed)
                    {
                        if (isDownloadable(item.uri))
                        {
                            // Download-and-play is hidden while the item is streaming, since it is
                            // already playing from the network.
                            if (cacheService.getStatus(item.uri) !=
                                CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, childPosition, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, childPosition, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    if (isDownloading(item.uri))
                    {
                        menu.add(13, childPosition, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    if (isStreamable(item.uri))
                    {
                        menu.add(14, childPosition,  0,
                            R.string.audio_context_menu_stream);
                    }

                    // Playback entries depend on the service currently being on this row in this
                    // playlist.
                    boolean trackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(childPosition);

                    if (trackPlaying && audioService.isPlaying())
                    {
                        menu.add(16, childPosition, 0,
                            R.string.audio_context_menu_pause);
                    }

                    if (trackPlaying && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, childPosition, 0,
                            R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, childPosition, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, childPosition, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean trackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(childPosition);

                    // Cached and local rows read the playlist's own player state, which syncTracks
                    // copies from the service.
                    AudioService.PlayerState playerState = playlist.playerState;

                    if (!trackPlaying || playerState != AudioService.PlayerState.Playing)
                    {
                        menu.add(15, childPosition, 0,
                            R.string.audio_context_menu_play);
                    }

                    if (trackPlaying)
                    {
                        if (playerState == AudioService.PlayerState.Playing ||
                            playerState == AudioService.PlayerState.Preparing)
                        {
                            menu.add(16, childPosition, 0,
                                R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped)
                        {
                            menu.add(17, childPosition, 0,
                                R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, childPosition, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, childPosition, 0,
                            R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.hasFile(item.uri))
                    {
                        menu.add(19, childPosition, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row when allowed, whether or not a cache service
            // exists.
            if (shareAllowed)
            {
                menu.add(4, childPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the options menu. Cases that leave handled false, such as the shuffle items, are
     * passed to the superclass afterward.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Opens the episode screen at the track the service is currently playing from this
                // playlist; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingIndex = playlist.getCurrentIndex();

                    if (playingThis && playingIndex != -1)
                    {
                        final Intent intent = new Intent(this, Podcast26565_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingIndex);
                        Podcast26565_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        handled = true;

                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.preferences:
            {
                final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // Refresh saves the scroll position first, so the rebuilt list can return to the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            }

            case R.id.share:
            {
                String nowPlaying = "";

                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, then appends the current item's uri after a space. Without a
                // service track, the playlist's current item is formatted instead.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing else is known, the app's label is used.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getLabel(this, toolbarColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                break;
            }

            case R.id.repeat_mode_off:
            {
                // Menu repeat choices pass a null message, so setRepeatMode shows no toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and looks the view up only when no
     * reference is cached; onStop and playTrackAt drop the reference.
     */
    private void setStatusText(final String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and keeps it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private Toast toast = null;

    /**
     * Set by the service connections and null whenever the matching service is not bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Track index requested by the "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Makes a track current and tells the service to play it. The item is read from the adapter,
     * so nothing plays before setupEpisodeList attached one. The service gets this playlist and is
     * marked active before the PLAY intent, which carries the index and, when the cache has one,
     * the saved position as SEEK_TO.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

        AudioItem item;

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", index);

            if (cacheService != null)
            {
                int startPosition = cacheService.getProgress(item.uri);

                // getProgress values of 0 or more are sent; negative values leave the seek extra
                // out.
                if (startPosition >= 0)
                {
                    intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", startPosition);
                }
            }

            startService(intent);
            titleView = null;

            // If the service is not bound, the same PLAY intent is used to bind it again.
            if (!playerBound)
            {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the service's current track when a fresh playlist replaces the old one. If the service
     * holds a different playlist id, nothing is attached. Otherwise the current index is found
     * again, first by item and then by uri. Example: a new episode is prepended, so the item at
     * index 3 is found at index 4.
     */
    private void syncTracks(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.ensureInitialized();

                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int newIndex = serviceList.getCurrentIndex();

                    // The service list's own index is kept only if it still points to the item the
                    // service is playing.
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            newIndex = newPlaylist.indexOfItem(item);

                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes the service's player state, so the menus read the right
                // state from it.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private int lastTrackFlagsA = ~(1 << 29);
    private int lastTrackFlagsB = ~(1 << 29);

    /**
     * Replaced in onStart with the default play mode from preferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Bound is set by the connection callback; requested is set when bindService is called, and
     * onStop clears both.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;

    /**
     * Gate the ringtone, notification, alarm and share context entries and the share menu item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;

    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation, or -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * When the player connects, a service already holding this same non-empty playlist has its
     * instance adopted, so the list shows live state. An empty service playlist is replaced by
     * this one. The cache sync then runs and any pending autoplay starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            playerBound = true;

            hasPlayerControls();

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(isCacheEnabled());
                        isCacheEnabled();

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(isCacheEnabled());
                }

                isCacheEnabled();
                startCacheSync();

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Autoplay is served here once, then both autoplay markers are cleared so
                    // setupEpisodeList does not start it a second time.
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Re-runs onPrepareOptionsMenu so the "go to current track" item reflects the
            // now-bound service.
            supportInvalidateOptionsMenu();
        }

        // Called when the service's process is lost; audioService keeps its last reference until
        // onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            playerBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * On connect the cache selects the shared cache file and merges in this podcast's own file,
     * then the adapter receives it and a sync pass runs. On disconnect the adapter's cache is
     * cleared so rows stop querying it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.useCacheFile("audio_cache.dat");
            cacheService.mergeCache("Podcast26565_cache.dat");

            isCacheEnabled();

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                // Marks the playlist active in the player once the cache exists, but only if the
                // player is on this playlist.
                audioService.setPlaylistActive(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }

            // Update playlist with cache status here.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistCache = null;

            isCacheEnabled();

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the current time text on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                    View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable positionUpdater = new Runnable()
    {
        // Unless the service is playing, the runnable is not reposted, so updates stop on pause or
        // stop.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatMillis(position));
                    }
                    else
                    {
                        // A position of -1 is written to the seek bar as it is, and "0:00" is
                        // shown instead of a formatted time.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast26565.this.positionUpdater, 1000L);
                    }

                    return;
                }

                hasPlayerControls();
            }
        }
    };

    /**
     * STATUS_CHANGE redraws the list. DELETED toasts only for uris in this playlist. LOADED reruns
     * the sync for the two cache files this screen uses, and ERROR toasts any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();

            String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                    {
                        Toast.makeText(Podcast26565.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast26565_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast26565.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with playback. Finished entries whose
     * file is gone lose the finished mark, and downloaded-but-unfinished entries become finished
     * or revert to NONE. Queued remote downloads restart when downloading is permitted, and
     * PLAYING or STREAMING marks move to the service's current item. Example: a finished item
     * whose file was deleted gets setFinished(false) and the list redraws.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            // onStop and onDestroy clear these fields on the main thread while this loop runs.
            final AudioCacheService cacheService = Podcast26565.this.cacheService;
            final AudioService audioService = Podcast26565.this.audioService;
            boolean updateUI = false;

            if (playlist != null && cacheService != null)
            {
                boolean filesAccessible = NetworkUtil.canAccessFiles();
                boolean downloadPermitted = NetworkUtil.canDownload();

                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in as the
                    // current item for the comparisons below.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() :
                        AudioItem.empty();

                    int len = playlist.size();

                    // isCancelled is checked for each item, so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; index < len && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(currentItem);

                            if (cacheService.containsFile(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.finished)
                                {
                                    // Unreadable storage is treated like a missing file, so a
                                    // finished mark is dropped until a later pass can see the
                                    // file.
                                    if (!(filesAccessible && cachedFileExists(cacheItem.fileName)))
                                    {
                                        cacheService.setFinished(uri, false);
                                        updateUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (filesAccessible && cachedFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setFinished(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadPermitted && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !itemIsPlaying))
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            if (playingThisPlaylist && itemIsPlaying)
                            {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused, for example stopped: this item's
                                    // state is left as it is.
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setState(uri, newState);
                                updateUI = true;
                            }
                        }
                    }
                }
                else // audioService == null
                {
                    int len = playlist.size();

                    for (int index = 0; index < len && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.containsFile(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.finished)
                                {
                                    if (filesAccessible && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    cacheService.setFinished(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (filesAccessible && cachedFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setFinished(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateUI = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            return updateUI;
        }

        /**
         * Redraws only if the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updateUI = (Boolean) result;

            if (!isCancelled() && updateUI && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar when one exists, and ERROR puts the message
     * into the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("cloud.torviria.nqbnchdy.extra.STATE");
                intent.getIntExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                    return;
                }

                hasPlayerControls();
            }
            else if ("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
            }
            else if ("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("cloud.torviria.nqbnchdy.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two outcome broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("cloud.torviria.nqbnchdy.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Adopts playlists the manager delivers. LOADED and EXPANDED both apply the default repeat and
     * shuffle, sync with the service and rebuild the list; only LOADED saves the file, because the
     * expand request already asks the manager to save. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service has finished loading a playlist
                boolean isInPlayback = true;

                // Decided before the swap: no service means false, a service on another playlist
                // means false, and a service with no playlist counts as in playback.
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isInPlayback = false;
                }

                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaybackOrder();
                final Playlist newPlaylist = Podcast26565_PlaylistManager.
                    getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playOrder;

                    syncTracks(playlist);

                    setupEpisodeList();
                    savePlaylistFile();

                    if (isInPlayback)
                    {
                        // Attached again after syncTracks, so the service ends up holding this
                        // exact instance.
                        audioService.setPlaylist(playlist); // attach client's playlist to service
                        audioService.playerType = 2;
                    }

                    isPlaylistAutoStart();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service has finished expanding a playlist
                boolean isInPlayback = true;

                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isInPlayback = false;
                }

                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaybackOrder();
                final Playlist newPlaylist = Podcast26565_PlaylistManager.
                    getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playOrder;

                    syncTracks(playlist);

                    setupEpisodeList();

                    if (isInPlayback)
                    {
                        audioService.setPlaylist(playlist); // attach client's playlist to service
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Stopped whether or not a playlist came back, so the spinner does not keep
                // turning.
                stopRefreshSpinner();
            }
            else if ("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // the service has finished saving a playlist
            }
            else if ("cloud.torviria.nqbnchdy.Podcast26565.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);

                    switch (state)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
}
