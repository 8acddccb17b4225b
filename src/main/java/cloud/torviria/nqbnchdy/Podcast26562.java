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
import android.support.v4.content.ContextCompat;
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

import cloud.torviria.nqbnchdy.Playlist.RepeatMode;
import cloud.torviria.nqbnchdy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Podcast26562 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.OnEpisodeSelectedListener,
		EpisodeAdapter.OnEpisodeContextMenuListener
{
	/**
	 * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them
	 * in; preparing DIALOG_GETTING_TRACK_INFO is what starts the track-info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it so that it
	 * can continue a ringtone request that was waiting for that grant.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ringtone kinds. Each value is also used as the runtime-permission request code, so
	 * requestSaveToStorage and onRequestPermissionsResult switch on the same numbers.
	 */
	private static final int SET_RINGTONE_MENU_CODE = 1;
	private static final int SET_NOTIFICATION_MENU_CODE = 2;
	private static final int SET_ALARM_MENU_CODE = 3;

	/**
	 * Context-menu group ids. onCreateEpisodeContextMenu adds each entry with the category as
	 * group id and the track index as item id, and onContextItemSelected reads them back the same
	 * way.
	 */
	private static final int MENU_CATEGORY_SET_AS_RINGTONE = 1;
	private static final int MENU_CATEGORY_SET_AS_NOTIFICATION = 2;
	private static final int MENU_CATEGORY_SET_AS_ALARM = 3;
	private static final int MENU_CATEGORY_SHARE = 4;
	private static final int MENU_CATEGORY_TRACK_INFO = 6;
	private static final int MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CATEGORY_DOWNLOAD = 12;
	private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CATEGORY_STREAM = 14;
	private static final int MENU_CATEGORY_PLAY = 15;
	private static final int MENU_CATEGORY_PAUSE = 16;
	private static final int MENU_CATEGORY_STOP = 17;
	private static final int MENU_CATEGORY_REWIND = 18;
	private static final int MENU_CATEGORY_DELETE_DOWNLOAD = 19;

	/**
	 * Bundle keys. onSaveInstanceState writes them and onCreate reads them back, so the track-info
	 * dialog, the status text and the refresh state survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_FAILED_URI_KEY = "LastBad7Html";
	private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	/**
	 * Key in the activity's private preferences for the first fully visible row. saveListPosition
	 * writes it and restoreListPosition reads it.
	 */
	private static final String LIST_INDEX_PREFERENCE = "listIndex";

	/**
	 * Static, so every instance of this activity shares one value. It gates the download entries
	 * in the episode context menu.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Shared helper that isParentReachable asks whether up navigation has a parent to go to.
	 */
	private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

	private LocalBroadcastManager localBroadcastManager;

	private String statusText = null;

	/**
	 * Taken from the binder in audioConnection; set to null again in onDestroy. Most commands
	 * check it for null and do nothing while the service is not bound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the moment a bind is requested until onStop unbinds, so neither onStart nor
	 * playTrack binds twice while a connection is still pending.
	 */
	private boolean audioServiceBinding = false;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * cacheBound is set when the connection arrives, and cacheStarted when onStart has started and
	 * bound the service. onStop unbinds when either is true and then resets both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds the most recent sync task. Every connection or cache load starts a new one and
	 * overwrites this reference, and onStop cancels only the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog waits, and it
	 * is saved across recreation so that onCreate knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it; the
	 * result callbacks clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose remote info query failed with code -1 or -3.
	 * differsFromLastFailedUri reads it so that stream is not queried again, and it is kept across
	 * recreation.
	 */
	volatile String lastFailedUri;
	boolean showingTrackInfo;
	/**
	 * Offset of the info dialog's scroll view. It is saved while the dialog shows and reapplied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the info dialog's sections. The fetch callbacks and showTrackInfo fill them, and
	 * onPrepareDialog shows each non-empty one.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The playlist shown in the list. A manager broadcast can replace it, and onServiceConnected
	 * swaps in the service's instance when both hold the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources describe a playlist the manager must expand. The list then
	 * arrives through the manager's broadcasts, and onStop saves it.
	 */
	private boolean playlistExpandable;
	private boolean startPlaybackPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset on every onPause.
	 */
	private boolean configRetained;
	protected RecyclerView episodeList;
	protected LinearLayoutManager listLayoutManager;
	private AudioCacheApi playlistCache;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private boolean audioServiceConnected = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private boolean blinkVisible = false;
	/**
	 * Track index from the launching intent, to be played once both the playlist and the service
	 * exist. -1 means none, and it returns to -1 after use so playback starts only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is true for expandable playlists
	 * and survives recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private PlayerMode defaultPlayMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * The ringtone request waiting for a permission answer, together with the item index below; -1
	 * means none. Both values are reset together on every denial, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	int themeColor = -1;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	private int displayRotation = -1;
	/**
	 * Created while the activity is being constructed, so it posts to the main thread. The fetch
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Wraps createPlayIntent in a service PendingIntent. Pending intents that differ only in their
	 * extras count as the same one, so callers pass a distinct reqCode to keep an earlier pending
	 * play request from being replaced.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
			int reqCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, reqCode, intent, 0);
	}

	/**
	 * Builds a PLAY command for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist, the title when it is non-empty, and the manager prefix.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYLIST_MANAGER_PREFIX", Podcast26562_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("cloud.torviria.nqbnchdy.extra.TITLE", title);
		}
		// Adds a pending intent that asks the playlist manager to load the saved playlist file. A
		// fresh IdGenerator id keeps each such pending intent distinct.
		Intent loadIntent = Podcast26562_PlaylistManager.createLoadIntent(context, "Podcast26562_playlist.json");
		intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Runs when the playback service binds and decides which playlist instance both sides use from
	 * then on.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
			audioServiceConnected = true;
			// If the service's playlist is null or empty, this playlist is handed over. If the
			// service already holds the same playlist, the service's instance is adopted so both
			// share one current index and state. A different non-empty playlist in the service is
			// left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					// The adapter must show the adopted instance; otherwise it would keep drawing
					// the old object's current index.
					EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// The player state is now known, so the cache states are checked against it again.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				// A launch-time autoPlayTrack takes precedence over startPlaybackPending. Both are
				// cleared, so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// The visibility of goto_current_track depends on audioService, so the options menu is
			// rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceConnected = false;
		}
	};

	/**
	 * Runs when the cache service binds and attaches it to the list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and merges this screen's own cache file into it before
			// the adapter and the sync task read any entry.
			cacheService.useCacheFile("audio_cache.dat");
			cacheService.mergeCache("Podcast26562_cache.dat");
			// The playlist is re-activated in the service only when the service is already playing
			// this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setPlaylistActive(true);
			}
			EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// When the cache service goes away, its cache is dropped and the adapter is detached,
			// so the list stops reading entries from it.
			cacheBound = false;
			playlistCache = null;
			EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Each tick applies blinkVisible to the time label and then flips it, so the label alternates
	 * between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position to the seek bar and the time label, then posts itself again
	 * after 1000 ms while the service reports playing. Once playback stops, the loop ends until
	 * the runnable is posted again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 is still passed to the seek bar, but the label shows 0:00
					// instead of formatting -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							// The time label is looked up the first time it is needed and kept in
							// the field.
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(FormatUtils.formatMillis(position));
						}
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
						{
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast26562.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Formats an item for sharing: the title, then artist, album and an abbreviated date in
	 * parentheses, then the uri, all wrapped in the listening_to string. Title "Ep 1" with artist
	 * "Ann" and a year gives "Ep 1 (Ann, <date>) <uri>". An item with no title gives just its uri,
	 * and a null item, or one with neither title nor uri, wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					// The first part present follows "(" directly and later parts get ", ". With
					// only an album and a year the result is "(Album, <date>)".
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							// The year string goes through DateParser before formatting, so its
							// format must be one that DateParser accepts.
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0)
				{
					title += " ";
				}
				// The uri follows the title after a space, so shared text always carries the link.
				nowPlayingText = title + item.uri;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * A background pass over every playlist item that puts its cache entry in line with the files
	 * on disk and, when the service is bound, with the player's state. It returns whether any
	 * entry changed so that onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// onStop and onDestroy clear these fields on the main thread while this loop runs.
			final AudioCacheService cacheService = Podcast26562.this.cacheService;
			final AudioService audioService = Podcast26562.this.audioService;
			boolean uiRefreshNeeded = false;
			// Without a playlist or a cache service the pass does nothing and reports no change.
			if (playlist != null && cacheService != null)
			{
				// File checks only count when NetworkUtil.canAccessFiles() is true; otherwise
				// every finished or DOWNLOADED entry is demoted. Queued downloads resume only when
				// NetworkUtil.canDownload() is true.
				final boolean keepCached = NetworkUtil.canAccessFiles();
				final boolean resumeQueued = NetworkUtil.canDownload();
				if (audioService != null)
				{
					// The current item is fetched only when the service plays this playlist;
					// otherwise each item is compared with AudioItem.empty().
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					if (isPlayingPlaylist)
					{
						currentItem = audioService.getCurrentItem();
					}
					int count = playlist.size();
					for (int i = 0; i < count; ++i)
					{
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// loop between items.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							final String fromUri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);
							// Audio cache items
							if (cacheService.containsFile(fromUri))
							{
								final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.finished)
								{
									// A finished entry whose file name is empty, or whose file no
									// longer exists under the cache path, is marked unfinished.
									if (!(keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getFullPath(cacheItem.fileName)).exists()))
									{
										cacheService.setFinished(fromUri, false);
										uiRefreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unfinished DOWNLOADED entry is marked finished when its
									// file exists and reset to NONE when it does not. Either way
									// the list needs redrawing.
									if (keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getFullPath(cacheItem.fileName)).exists())
									{
										cacheService.setFinished(fromUri, true);
									}
									else
									{
										cacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									uiRefreshNeeded = true;
								}
								// Queued entries are sent to download again only for remote items
								// that are not live streams.
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false);
									}
								}
								// Audio cache items in a bad state
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING state on an entry that is not the
									// service's current track of this playlist is reset to
									// STOPPED.
									if (!isPlayingPlaylist || !isCurrentTrack)
									{
										cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										uiRefreshNeeded = true;
									}
								}
							}
							// Audio service items
							if (isPlayingPlaylist && isCurrentTrack)
							{
								// For the current track the state comes from the service:
								// STREAMING or PLAYING while it plays, PAUSED while it is paused.
								// Other service states leave the entry as it is.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									}
									uiRefreshNeeded = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									uiRefreshNeeded = true;
								}
							}
						}
					}
				}
				// Audio cache items while the service isn't available.
				else
				{
					// Without the service only the file checks run; play states are left as they
					// are.
					int count = playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							final String fromUri = item.uri;
							if (cacheService.containsFile(fromUri))
							{
								final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.finished)
								{
									if (!(keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getFullPath(cacheItem.fileName)).exists()))
									{
										cacheService.setFinished(fromUri, false);
										uiRefreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCached && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getFullPath(cacheItem.fileName)).exists())
									{
										cacheService.setFinished(fromUri, true);
									}
									else
									{
										cacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									uiRefreshNeeded = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			// Autoboxed to a Boolean, which onPostExecute unboxes.
			return uiRefreshNeeded;
		}

		@Override
		protected final void onPostExecute(Object refresh)
		{
			// The list is redrawn only when at least one entry changed.
			if (!this.isCancelled() && (Boolean) refresh)
			{
				if (episodeList != null)
				{
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkColor)
	{
		// A vibrant colour of -1 leaves toolbarColor as it is.
		if (vibrantColor != -1)
		{
			this.toolbarColor = vibrantColor;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26562_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Options that set optionHandled return true; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean optionHandled = false;
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				optionHandled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// The episode screen opens only while the service plays this playlist and the
				// playlist has a current index, the same test onPrepareOptionsMenu uses. The
				// manager's current playlist is set to this one before the screen starts.
				if (playlist != null && audioService != null)
				{
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playlistIsPlaying && currentTrack != -1)
					{
						intent = new Intent(this, Podcast26562_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast26562_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);

						optionHandled = true;
					}
				}
				// Any failure of that test shows no_current_track, and the option still counts as
				// handled.
				if (!optionHandled)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					optionHandled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat options take effect only with a playlist. They pass no toast message,
				// so setRepeatMode shows nothing.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					optionHandled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					optionHandled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					optionHandled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.stop:
			{
				// Stop goes to the service as a start command carrying its stop action. The option
				// counts as handled even when no service is bound.
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				optionHandled = true;
				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position, then re-expands the playlist from the resource
				// arrays; expandPlaylist also starts the refresh animation.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				optionHandled = true;
				break;
			}

			case R.id.share:
			{
				// The share text prefers the service's now-playing text wrapped in listening_to,
				// followed by the current item's uri. Text equal to no_track is dropped, leaving
				// only the uri.
				String nowPlayingText = "";
				boolean hasText = false;
				if (audioService != null && audioService.hasCurrentTrack())
				{
					nowPlayingText = audioService.getNowPlayingText();
					hasText = (nowPlayingText != null && nowPlayingText.length() > 0);
					if (hasText && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else
					{
						nowPlayingText = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}
				}
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, ResourceHelper.getLabel(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				optionHandled = true;
				break;
			}
		}
		return optionHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its name under
	 * REPEAT_MODE in the SoundBoardActivity preferences. commit writes synchronously.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("cloud.torviria.nqbnchdy.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// One Toast is kept and reused, so quick taps replace its text instead of queueing
				// new toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Marks trackIndex as current in the playlist, takes the item from the adapter, and starts
	 * playback only when both the item and the service exist.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		final EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null)
		{
			// The playlist is handed to the service before the PLAY command, so the index in the
			// command refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null)
			{
				// A non-negative progress saved by the cache for this uri becomes SEEK_TO, so
				// playback resumes where it stopped.
				final int seekToPosition = cacheService.getProgress(item.uri);
				if (seekToPosition >= 0)
				{
					intent.putExtra("cloud.torviria.nqbnchdy.extra.SEEK_TO", seekToPosition);
				}
			}
			startService(intent);
			// Cleared so that setStatusText looks the title view up again.
			trackTitleView = null;
			// If the connection has dropped while the service reference is still held, the same
			// PLAY intent is used to bind again.
			if (!audioServiceConnected)
			{
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Handles cache broadcasts: status changes and loads of this screen's cache files redraw the
	 * list, deleting a file that belongs to this playlist shows a toast, and errors with a message
	 * show that message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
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
				final String fromUri = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						final int deletedIndex = playlist.indexOfUri(fromUri);
						if (deletedIndex != -1)
						{
							Toast.makeText(Podcast26562.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.FILENAME");
				// Only loads of the two cache files this screen uses start a new sync pass.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast26562_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = episodeList.getAdapter();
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
				final String message = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast26562.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts, but only while the service plays this playlist: state changes
	 * redraw the list, position changes move the seek bar and time label, and errors become the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored here, so they cannot change this list
			// or the seek bar.
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("cloud.torviria.nqbnchdy.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("cloud.torviria.nqbnchdy.extra.STATE");
				intent.getIntExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("cloud.torviria.nqbnchdy.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					final int position = intent.getIntExtra("cloud.torviria.nqbnchdy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(FormatUtils.formatMillis(position));
					}
				}
			}
			else if ("cloud.torviria.nqbnchdy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("cloud.torviria.nqbnchdy.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("cloud.torviria.nqbnchdy.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("cloud.torviria.nqbnchdy.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("cloud.torviria.nqbnchdy.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the local one with
	 * repeat OFF and the order from getPlaylistOrder; it is then reconciled with the service,
	 * shown, and switched into the service when the service played the old list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, because isSamePlaylist must compare
				// against the old one. A service with no playlist at all counts as playing it.
				boolean wasPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist loadedPlaylist = Podcast26562_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist();
					refreshAdapter();
					// Only the load branch saves at once; expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();
					// A service that played the old list, or had no list at all, is switched to
					// the new instance.
					if (wasPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no playlist was loaded, the list is expanded from
				// the resource arrays instead.
				expandPlaylist();
			}
			else if ("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean wasPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist expandedPlaylist = Podcast26562_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist();
					refreshAdapter();
					if (wasPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The refresh animation stops after every expanded broadcast, even when no
				// playlist came with it.
				stopRefreshAnimation();
			}
			else if ("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusValue = intent.getStringExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}

		/**
		 * Passes the new playlist to the service while keeping playback coherent. If the service's
		 * playlist has different content but is the same playlist, the current index is worked out
		 * again and the player state copied; a different playlist stops here and the service is
		 * left untouched. With no service playlist, the new one is simply set.
		 */
		private void applyPlaylist()
		{
			if (audioService != null && playlist != null)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null)
				{
					Playlist.ensureInitialized();
					if (!currentPlaylist.matches(playlist))
					{
						if (!currentPlaylist.isSamePlaylist(playlist))
						{
							return;
						}
						int currentTrack = currentPlaylist.getCurrentIndex();
						// The old list's index is trusted only when its item is the service's
						// current item. Otherwise the service's current item is looked up in the
						// new list, first as an item and then by uri; index 3 pointing at an item
						// the service is not playing leads to that search.
						if (currentTrack == -1 ||
								!AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
						{
							AudioItem audioServiceTrack = audioService.getCurrentItem();
							if (audioServiceTrack != null)
							{
								currentTrack = playlist.indexOfItem(audioServiceTrack);
								if (currentTrack == -1)
								{
									currentTrack = playlist.indexOfUri(audioServiceTrack.uri);
								}
							}
							else
							{
								currentTrack = -1;
							}
						}
						// Only a valid index is copied, so a search that finds nothing (-1) leaves
						// the new list's own current index.
						if (playlist.isValidIndex(currentTrack))
						{
							playlist.setCurrentIndex(currentTrack);
						}
					}
					// The player state is copied whenever the service has a playlist, which the
					// context menu later reads from the playlist.
					playlist.playerState = audioService.getPlayerState();
				}
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores the track-info and refresh state, then obtains the playlist. When
	 * the manager is idle, an expandable playlist is loaded from the saved file and a fixed one is
	 * built from the resource arrays. When the manager is busy, its broadcasts deliver the
	 * playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26562_activity_title);

		episodeList = findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(listLayoutManager);

		// themeColor starts at -1, so this always fills in the default colour.
		if (themeColor == -1)
		{
			themeColor = ResourceHelper.getDefaultColor(this);
		}

		// True when the track-info dialog or its fetch was in progress before recreation. It
		// changes the age passed to loadSavedPlaylist.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			wasShowingTrackInfo = showingTrackInfo;
			lastFailedUri = savedInstanceState.getString(LAST_FAILED_URI_KEY);
			trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
			if (trackInfoItem != null)
			{
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				// Restored status text is shown in the title view again.
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// Track index to play automatically; -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		startPlaybackPending = false;

		if (!Podcast26562_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast26562_track_types, R.array.Podcast26562_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 hours is 86,400,000 ms; an age of 0 is passed instead when track info was in
				// progress.
				loadSavedPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 24 * DateUtils.HOUR_IN_MILLIS : 0L);
			}
			else
			{
				final Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				// The same id that expandPlaylist gives its builder.
				playlistBuilder.id = "Podcast26562/podcast_playlist_0";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
						R.array.Podcast26562_track_files, R.array.Podcast26562_track_titles,
						R.array.Podcast26562_track_descriptions, R.array.Podcast26562_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = getPlaylistOrder();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.detailActivityClass = "cloud.torviria.nqbnchdy.Podcast26562_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh start works them out
			// again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast26562_track_types, R.array.Podcast26562_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh animation right away.
			if (Podcast26562_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Setting volume control stream to STREAM_MUSIC so that the user can adjust the playback 
		// audio level using the hardware controls whether or not anything is currently playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is loaded into contentAdLayout of the audio_main layout.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at creation is recorded.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestart()
	{
		// Back from stopped, an expandable playlist is refreshed according to the manager's stored
		// status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
		// status does nothing.
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.resetInterstitial();

			final PlaylistStatus status = Podcast26562_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadSavedPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
		}
		savedInstanceState.putString(LAST_FAILED_URI_KEY, lastFailedUri);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds each managed dialog when it is first needed; showDialog then calls onPrepareDialog to
	 * fill in its contents.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both the OK button and cancelling clear showingTrackInfo, so the dialog is not
				// brought back after recreation.
				dialog = (new AlertDialog.Builder(this)).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, forgets the item and removes
				// the dialog, so the next showDialog builds and prepares a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For the info dialog, each of artist, album, year, shoutcast and description is shown with
	 * its heading and divider only when its text is non-empty, and hidden with GONE otherwise. For
	 * the progress dialog, preparation starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					final String title;
					// An empty or missing title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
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
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description's
							// height is known and the saved offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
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
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams are queried remotely unless their URI equals lastFailedUri. In that
				// case the dialog opens at once with StreamInfo.none().
				if (item.type.isLiveStream())
				{
					if (differsFromLastFailedUri(item.uri))
					{
						// The remote callback turns both success and failure into an info dialog;
						// a failure shows StreamInfo.none().
						RemoteInfoTask.InfoListener callback = new RemoteInfoTask.InfoListener()
						{
							@Override
							public void onInfoReceived(final StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onFailure(String html, int errorCode)
							{
								// Only codes -1 and -3 (a page in the wrong format) remember
								// the stream's uri, so it is not queried again.
								if (errorCode == -1 || errorCode == -3)
								{
									lastFailedUri = item.uri;
								}
								showTrackInfo(item, StreamInfo.none());
							}
						};
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						// The task is stored so that cancelling the progress dialog can stop it.
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.none());
					}
				}
				else
				{
					// Other items are read for tags: assets through a file descriptor, everything
					// else by uri.
					TrackMetadataListener callback = new TrackMetadataListener()
					{
						@Override
						public void onMetadataLoaded(final TrackMetadata meta)
						{
							// Cleared before posting, so cancelling the progress dialog after this
							// point finds no task to stop.
							trackInfoTask = null;
							trackInfoItem = null;
							// The file's tags fill artist, album and year. Without tags those
							// sections stay empty.
							handler.post(new Runnable()
							{
								// The posted step swaps the progress dialog for the info dialog
								// and fills it from the item and its tags.
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoArtist = meta != null ? meta.artist : "";
									trackInfoAlbum = meta != null ? meta.album : "";
									trackInfoYear = meta != null ? meta.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String fromUri = item.uri;
							// Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
							// folder uses the uri alone.
							String assetFolder = playlist.assetFolder;
							String assetPath = (assetFolder != null &&
									!"".equals(assetFolder) ? assetFolder + "/" + fromUri : fromUri);
							final AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the info dialog still appears, with
							// title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no item to fetch, the progress dialog just removes itself.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTask = null;
					}
				});
			}
		}
	}

	/**
	 * True for a non-null uri other than lastFailedUri, so a null uri is never queried.
	 */
	private boolean differsFromLastFailedUri(String uri)
	{
		return uri != null && !uri.equals(lastFailedUri);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only while the service plays this playlist and the
		// playlist has a current index.
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null)
		{
			boolean hasCurrentTrack = false;
			if (playlist != null && audioService != null)
			{
				final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				if (playlistIsPlaying && currentTrack != -1)
				{
					hasCurrentTrack = true;
				}
			}
			gotoCurrent.setVisible(hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onEpisodeSelected(int itemIndex)
	{
		// Negative indexes are ignored.
		if (itemIndex < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast26562_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		// The manager's current playlist is set before the episode screen starts, and the start is
		// passed as an IntentRunnable to AdLoader.showInterstitial.
		Podcast26562_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new IntentRunnable(this, intent));
	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView != null)
		{
			int id = clickedView.getId();
			if (id == R.id.play)
			{
				// Play hands the playlist to the service and sends its current index, or 0 when
				// there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("cloud.torviria.nqbnchdy.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, the service's previous action is sent;
				// otherwise only the local current index moves and the list is redrawn.
				boolean playlistPlaying = isPlayingPlaylist();
				if (playlistPlaying)
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same as prev: the service's next action when it plays this playlist, otherwise a
				// manual move of the local index.
				final boolean playlistPlaying = isPlayingPlaylist();
				if (playlistPlaying)
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				final ShuffleMode shuffleMode = getPlaylistOrder();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					final ShuffleMode newMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					final ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the new mode;
				// without a playlist it starts from OFF.
				final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						final String message = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, message);
						break;
					}

					case ONE_TRACK:
					{
						final String message = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, message);
						break;
					}

					case ALL_TRACKS:
					{
						final String message = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, message);
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file and to accept it only if it is no older than
	 * acceptedAge milliseconds. PlaylistManagerReceiver handles the outcome.
	 */
	private void loadSavedPlaylist(long acceptedAge)
	{
		final String playlistFilename = "Podcast26562_playlist.json";
		Intent msgIntent = new Intent("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.action.LOAD", null, this,
				Podcast26562_PlaylistManager.class);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME", playlistFilename);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptedAge);
		startService(msgIntent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, because the activity may not come back.
		saveListPosition();
		configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.canNavigateUp(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the services and registers the receivers; onStop undoes each of these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is only bound, with a START action and player type 2. It is not
		// started, so this binding alone does not keep it running after unbinding.
		if (!audioServiceConnected && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("cloud.torviria.nqbnchdy.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("cloud.torviria.nqbnchdy.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted)
		{
			// The cache service is both started and bound, so it stays alive after onStop unbinds;
			// BIND_IMPORTANT raises the priority of the binding.
			cacheStarted = true;
			Intent intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// When the cache service is still bound from before, the cache files are selected and
			// merged again.
			if (cacheService != null)
			{
				cacheService.useCacheFile("audio_cache.dat");
				cacheService.mergeCache("Podcast26562_cache.dat");
			}
		}

		// Each receiver is registered at most once per start. onStop unregisters it and sets it
		// back to null, so the null check prevents a second registration.
		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"cloud.torviria.nqbnchdy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.nqbnchdy.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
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

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("cloud.torviria.nqbnchdy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		// Order matters here: the playlist is saved before unbinding, the sync task is cancelled
		// before cacheService is cleared, and the cache save is requested while the reference is
		// still set.
		super.onStop();

		if (playlistExpandable)
		{
			// No save is started while the manager is already saving or expanding; expandPlaylist
			// asks for a save after expanding anyway.
			if (!Podcast26562_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceConnected || audioServiceBinding)
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
		}
		// The adapter is detached from the cache before the service is unbound.
		EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
		if (adapter != null)
		{
			adapter.setCache(null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is kept as an always-shown action with its icon only when shareMenuVisible is
	 * true, and removed otherwise. The refresh item is kept and remembered only when
	 * needRefreshAction is true, and a deferred animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Clears the fetch state at once, then, on the main thread, replaces the progress dialog with
	 * the info dialog.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		trackInfoItem = null;
		trackInfoTask = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String infoString = "";
					// With StreamInfo.none() no listener lines are built, and only the item title
					// is shown.
					if (info != null && info != StreamInfo.none())
					{
						// With real stream info, title "Radio" and song "Tune" become "Radio", a
						// blank line, then "Tune". The shoutcast section lists status, listeners,
						// peak, maximum and bitrate, one per line.
						final String lineSeparator =
								System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator +
									lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 shows offline; any other value shows online.
						final String onlineStatusLine = getString(
								(info.streamStatus != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline);
						final String listenersLine = getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						final String peakListenersLine = getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						final String maxListenersLine = getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						final String bitrateLine = getString(
								R.string.metadata_bitrate,
								info.bitrate);
						infoString = "" +
								onlineStatusLine + lineSeparator +
								listenersLine + lineSeparator +
								peakListenersLine + lineSeparator +
								maxListenersLine + lineSeparator +
								bitrateLine;
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = infoString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastFailedUri(item.uri);
				}
			});
		}
	}

	/**
	 * Returns SEQUENTIAL. It sets the order of the playlists built in onCreate and expandPlaylist
	 * and of those received from the manager.
	 */
	private ShuffleMode getPlaylistOrder()
	{
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private static String getAnalyticsEventName()
	{
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void restoreListPosition()
	{
		// Scrolls to the saved first-visible index, or 0 when none was saved. refreshAdapter calls
		// it after each adapter update.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
			if (listLayoutManager != null)
			{
				listLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (listLayoutManager != null)
		{
			// -1 means no row is fully visible, and 0 is stored in that case.
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_PREFERENCE, index);
					if (playlist != null)
					{
						// The playlist's player state name and current index are stored next to
						// the scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when both the service and a playlist exist and the service's playlist is the
		// same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setStatusText(String text)
	{
		// Kept so that onSaveInstanceState can save it; the title view is looked up the first time
		// it is needed.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use with the current playlist and cache, and later just swaps
	 * them in. Then it restores the scroll position and may start playback.
	 */
	private void refreshAdapter()
	{
		boolean playlistIsPlaying;

		if (episodeList == null)
		{
			return;
		}
		if (episodeList.getAdapter() == null)
		{
			episodeList.setAdapter(new EpisodeAdapter(this,
					this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast26562));
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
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
				playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// isStopped() || (isPaused() && !playlistIsPlaying): a service paused on this same
				// playlist is not restarted, but autoPlayTrack is still cleared.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistIsPlaying)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!startPlaybackPending)
			{
				// With no autoplay pending, startPlaybackPending stays as it is.
				return;
			}
			else
			{
				playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistIsPlaying)
				{
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Shows the refresh item's action view. Before the menu exists, startProgressWhenReady defers
	 * the animation to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// The menu item isn't created yet; start once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels any deferred start.
		startProgressWhenReady = false;
	}

	private void savePlaylist()
	{
		Intent msgIntent = new Intent("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.action.SAVE", null, this,
				Podcast26562_PlaylistManager.class);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME",
				"Podcast26562_playlist.json");
		// The manager's current playlist is set before the SAVE command, so the manager saves this
		// playlist.
		Podcast26562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Gives the manager a playlist built without tracks, with the id, modes and detail activity,
	 * then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING. The refresh
	 * animation runs until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast26562_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast26562/podcast_playlist_0";
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getPlaylistOrder();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.detailActivityClass = "cloud.torviria.nqbnchdy.Podcast26562_Episode";
		Podcast26562_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast26562_track_files);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast26562_track_titles);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast26562_track_descriptions);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26562_track_types);
		final String playlistFilename = "Podcast26562_playlist.json";
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.FILENAME", playlistFilename);
		msgIntent.putExtra("cloud.torviria.nqbnchdy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshAnimation();
	}

	/**
	 * Both buttons share one listener, which switches on the button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, handler).
				setNegativeButton(android.R.string.cancel, handler).
				setOnCancelListener(cancelListener).
				create();
		dialog.show();
	}

	/**
	 * Records the request first. Without the storage permission, either a rationale dialog whose
	 * OK asks the system, or a direct system request, follows; with it, the ringtone of that kind
	 * is set at once and the pending request is cleared. The ringtone kind is the permission
	 * request code.
	 */
	private void requestSaveToStorage(final int reqCode, final int itemIndex)
	{
		pendingRequestCode = reqCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int buttonId)
							{
								switch (buttonId)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(
												Podcast26562.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Cancel, or any other button, drops the pending request.
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}

							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						reqCode);
			}
		}
		else
		{
			switch (reqCode)
			{
				case SET_RINGTONE_MENU_CODE:
				{
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case SET_NOTIFICATION_MENU_CODE:
				{
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case SET_ALARM_MENU_CODE:
				{
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23 (M) writing system settings needs the user's grant; earlier versions always
		// return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package; the result
	 * arrives in onActivityResult as REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int reqCode, int itemIndex)
	{
		pendingRequestCode = reqCode;
		pendingItemIndex = itemIndex;
		final String settingsMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(settingsMessage, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				switch (buttonId)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:cloud.torviria.nqbnchdy"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}

			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// The grant is checked again instead of read from resultCode. When it is there,
				// the stored request moves on to the storage-permission step.
				boolean canWrite = canWriteSettings();
				if (canWrite)
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						requestSaveToStorage(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_MENU_CODE:
			{
				// An empty grantResults counts as denied.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SET_NOTIFICATION_MENU_CODE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SET_ALARM_MENU_CODE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid item, not a live
	 * stream, and for TYPE_RINGTONE a phone radio. The first check that fails shows its toast;
	 * otherwise SetRingtoneService gets the item, the asset folder and the type.
	 */
	private void setAsRingtone(final int itemIndex, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("cloud.torviria.nqbnchdy.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("cloud.torviria.nqbnchdy.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							ringtoneIntent.putExtra("cloud.torviria.nqbnchdy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a ringtone type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				typeNameId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeNameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				typeNameId = R.string.ringtone;
				break;
			}

			default:
			{
				// Any type other than alarm, notification or ringtone throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(typeNameId);
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int itemIndex)
	{
		// Builds the entries for one episode; each uses its category as group id and itemIndex as
		// item id. Without a bound cache service only the share entry can be added.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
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
				// Remote, unrestricted items not yet downloaded get download and stream entries.
				// Local, restricted or downloaded items get play and delete entries instead.
				if (item != null && item.isRemote() && !item.isRestricted() && !cacheService.hasFile(item.uri))
				{
					// The download entries appear only when downloadsEnabled is true and the item
					// is not queued, downloading, downloaded or playing; download-and-play is also
					// hidden while streaming.
					if (downloadsEnabled)
					{
						final CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
						final boolean canDownload = cacheService != null &&
								cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(MENU_CATEGORY_DOWNLOAD_AND_PLAY, itemIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_CATEGORY_DOWNLOAD, itemIndex, 0,
									R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only during an active download.
					final boolean isDownloading = cacheService != null &&
							cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading)
					{
						menu.add(MENU_CATEGORY_CANCEL_DOWNLOAD, itemIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					final CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
					final boolean canPlayStream = cacheService != null &&
							streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING;
					if (canPlayStream)
					{
						menu.add(MENU_CATEGORY_STREAM, itemIndex, 0,
								R.string.audio_context_menu_stream);
					}
					// Pause, stop and rewind depend on the item being the service's current track
					// in this playlist. For any other item, rewind is offered only when the cache
					// holds progress above 0.
					final boolean isCurrentIndex = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (isCurrentIndex && audioService.isPlaying())
					{
						menu.add(MENU_CATEGORY_PAUSE, itemIndex, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_CATEGORY_STOP, itemIndex, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_CATEGORY_REWIND, itemIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_CATEGORY_REWIND, itemIndex, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					final boolean isCurrentIndex = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					// Here the state comes from the playlist's playerState, which applyPlaylist
					// copies from the service.
					final AudioService.PlayerState state = playlist.playerState;
					if (!isCurrentIndex || state != AudioService.PlayerState.Playing)
					{
						menu.add(MENU_CATEGORY_PLAY, itemIndex, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentIndex)
					{
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
						{
							menu.add(MENU_CATEGORY_PAUSE, itemIndex, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop appears for any state but Stopped, so Preparing offers it too.
						if (state != AudioService.PlayerState.Stopped)
						{
							menu.add(MENU_CATEGORY_STOP, itemIndex, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_CATEGORY_REWIND, itemIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_CATEGORY_REWIND, itemIndex, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a file for the item.
					if (item != null && cacheService.hasFile(item.uri))
					{
						menu.add(MENU_CATEGORY_DELETE_DOWNLOAD, itemIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(MENU_CATEGORY_SHARE, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the menu category, as set in
		// onCreateEpisodeContextMenu.
		int itemIndex = item.getItemId();
		// An item id of -1 goes straight to the superclass.
		if (itemIndex != -1)
		{
			final int categoryId = item.getGroupId();
			Intent intent;
			switch (categoryId)
			{
				case MENU_CATEGORY_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							// Remembers the item and opens the progress dialog, whose preparation
							// starts the fetch.
							trackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case MENU_CATEGORY_SET_AS_RINGTONE:
				{
					// Ringtone requests pass write-settings first when it is not yet granted, then
					// the storage permission, and end in setAsRingtone.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSaveToStorage(SET_RINGTONE_MENU_CODE, itemIndex);
						}
						else
						{
							requestWriteSettings(SET_RINGTONE_MENU_CODE, itemIndex);
						}
					}
					break;
				}

				case MENU_CATEGORY_SET_AS_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSaveToStorage(SET_NOTIFICATION_MENU_CODE, itemIndex);
						}
						else
						{
							requestWriteSettings(SET_NOTIFICATION_MENU_CODE, itemIndex);
						}
					}
					break;
				}

				case MENU_CATEGORY_SET_AS_ALARM:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSaveToStorage(SET_ALARM_MENU_CODE, itemIndex);
						}
						else
						{
							requestWriteSettings(SET_ALARM_MENU_CODE, itemIndex);
						}
					}
					break;
				}

				case MENU_CATEGORY_SHARE:
				{
					if (shareEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemIndex);
							if (selectedItem != null)
							{
								// buildNowPlayingText wraps its result in listening_to, so the
								// fallback below only applies if that string itself comes out
								// empty.
								String nowPlayingText = buildNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to,
											ResourceHelper.getLabel(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				case MENU_CATEGORY_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.type.isLiveStream())
						{
							// A fresh request code keeps this play PendingIntent from replacing
							// one already pending for another download.
							final int reqCode = IdGenerator.nextId();
							final PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist,
									itemIndex, selectedItem.title, reqCode);
							if (autoplayIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(selectedItem.uri, false,
											true, autoplayIntent);
								}
								else
								{
									// Without a bound cache service, the same
									// download-and-autoplay request is sent as a DOWNLOAD start
									// command.
									final Intent startIntent = new Intent(
											"cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI",
											selectedItem.uri);
									startIntent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", true);
									startIntent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(startIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case MENU_CATEGORY_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.type.isLiveStream())
						{
							// A plain download, without autoplay, goes straight to the bound
							// service or else as a start command.
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false);
							}
							else
							{
								intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("cloud.torviria.nqbnchdy.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case MENU_CATEGORY_DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							// Deleting goes to the bound service, or as a DELETE start command
							// when none is bound.
							if (cacheService != null)
							{
								cacheService.deleteFile(selectedItem.uri);
							}
							else
							{
								intent = new Intent("cloud.torviria.nqbnchdy.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("cloud.torviria.nqbnchdy.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				case MENU_CATEGORY_CANCEL_DOWNLOAD:
				{
					// Cancelling needs a bound cache service; otherwise the entry does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}

				case MENU_CATEGORY_STOP:
				{
					// Stop is sent only when the item is the service's current track in this
					// playlist.
					if (audioService != null && playlist != null)
					{
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistIsPlaying && playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case MENU_CATEGORY_REWIND:
				{
					// Rewinding the current track seeks the player to 0 and resets its saved
					// progress; any other item only has its saved progress set to 0. The list is
					// redrawn only when something was rewound.
					if (audioService != null && playlist != null)
					{
						boolean rewound = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							rewound = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
							rewound = true;
						}
						if (rewound)
						{
							RecyclerView.Adapter adapter = episodeList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Play and stream both go through playTrack with the chosen index.
				case MENU_CATEGORY_PLAY:
				case MENU_CATEGORY_STREAM:
				{
					playTrack(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_CATEGORY_PAUSE:
				{
					// Pause is sent only when the item is the service's current track in this
					// playlist.
					if (audioService != null && playlist != null)
					{
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistIsPlaying && playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
