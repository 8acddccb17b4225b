/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * keeps the active playlist in a static field shared by every instance and by static callers. Each
 * job moves a status that is persisted to SharedPreferences, so other components can query it
 * through readStatus and the is… helpers. Each job ends with a local broadcast naming its outcome.
 * A CANCEL intent is caught in onStartCommand on the main thread. It flags the running file job or
 * builder, and the worker's later checks then drop the result and report a cancelled status.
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

public class Podcast26562_PlaylistManager extends IntentService {
	/**
	 * Names the SharedPreferences file that holds the persisted status under the key STATUS, and
	 * is also the base of the action and broadcast names.
	 */
	private static final String PREFS = "cloud.torviria.nqbnchdy.Podcast26562.PlaylistManager";
	private static final String PREFIX = PREFS + '.';
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "cloud.torviria.nqbnchdy.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	/**
	 * Static so the playlist outlives each service instance, since IntentService stops itself once
	 * its queue is empty; it is replaced after a successful load or expand and is read by the
	 * EXPAND and SAVE jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The reader or writer of the current file job, replaced by each load or save; onStartCommand
	 * and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistIo;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding; it is never reset within an instance.
	 */
	private volatile boolean cancelled;
	
	public Podcast26562_PlaylistManager() {
		super("Podcast26562_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast26562_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null on a cancelled or failed read without changing the status; a stale, missing or
	 * unreadable file sets STALE, NOT_FOUND or ERROR_LOADING instead. AudioService learns of a
	 * good playlist before onHandleIntent stores it as current.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistIo = new Playlist.PlaylistFile();
		
		if (playlistIo != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistIo.read(this, playlistFilename);
				
				if (playlistIo.isCancelled() || playlistIo.isFailed()) {
					return playlist;
				}
				
				// For example, lastModified 1,000 and loadTime 6,000 give an age of 5,000 ms,
				// which is STALE when maxAgeMillisecs is 3,000; a lastModified after loadTime
				// gives a negative age.
				long ageMillisecs = loadTime - playlistIo.lastModified;
				
				// A positive maximum age rejects playlists that are too old or dated in the future
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistIo.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * saveError stays true unless the write succeeds, so a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saveError = true;
		
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistIo = new Playlist.PlaylistFile(playlist);
			
			if (playlistIo != null) {
				try {
					playlistIo.write(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
					saveError = false;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Every status change is persisted as well, so readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference("STATUS", status);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the worker moves on to its next
	 * step.
	 */
	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Carries the current status name so receivers can tell which job failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);	
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every job reports through this manager, so it must exist before onHandleIntent runs;
		// local broadcasts stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Nothing is cancelled while the status is SAVING, so only a pending or running load is
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
	 * SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the maximum age defaults to 86,400,000 ms, which is 24 hours;
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// This check runs after the read, so a CANCEL that arrives during loading turns
				// even a good playlist into CANCELLED_LOADING and leaves currentPlaylist
				// unchanged.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
					    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    // Stored before the broadcast so that receivers calling getCurrentPlaylist
					    // see the new playlist.
					    currentPlaylist = playlist;
					    
					    loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
				    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Receivers read this status to learn why nothing was loaded, such as STALE or
				    // NOT_FOUND.
				    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String oldId = null;
				
				if (oldPlaylist != null) {
					oldId = oldPlaylist.id;
					// Each id must name a string array resource; the four arrays go together into
					// addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (!cancelled) {
						if (oldPlaylist != null) {
							final Resources res = getResources();
							
							if (res != null) {
								// Keeps the old id and title, and the lines below copy its other
								// metadata, so only the track list comes from the resource arrays.
								expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = oldPlaylist.description;
									expander.artwork = oldPlaylist.artwork;
									expander.author = oldPlaylist.author;
									expander.copyright = oldPlaylist.copyright;
									expander.detailActivityClass = oldPlaylist.ownerClassName;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					
					// Catches a CANCEL that arrived while tracks were being added, discarding the
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
						    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    
						    currentPlaylist = expandedPlaylist;
						    
						    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving comes after the expanded broadcast, so the persisted status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so a CANCEL takes effect while a job
	 * is still running instead of waiting behind it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    	    final String action = intent.getAction();
    	    
    	    if (ACTION_CANCEL.equals(action)) {
    	    	cancelled = true;
    	    	if (playlistIo != null) {
    	    		playlistIo.state = Playlist.PlaylistFile.State.CANCELLED;
    	    	}
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}
    	    	// Stopping the service leads to onDestroy, which cancels any file job or expansion
    	    	// still pending or running.
    	    	stopSelf();
    	    }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * These helpers read the persisted status rather than the field, so any component can call
	 * them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
