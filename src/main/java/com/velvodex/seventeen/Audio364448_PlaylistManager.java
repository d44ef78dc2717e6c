/*
 * Runs playlist loading, expanding and saving on a background worker, handling one queued intent
 * at a time and reporting each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can query progress from
 * any ContextWrapper. A cancel intent is caught in onStartCommand on the main thread, ahead of the
 * queue, and flags the active loader and expander. The static currentPlaylist is shared by all
 * instances: loading fills it, expanding replaces it with the built playlist and saving writes it
 * out. An expand therefore needs a successful load first.
 */
package com.velvodex.seventeen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364448_PlaylistManager extends IntentService {
	static final String BROADCAST_PREFIX = getPrefix();
	private static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS";	//long
	static final String EXTRA_FILES_RES_ID =
			"com.velvodex.seventeen.PlaylistManager.extra.FILES_RES_ID";			//int - string-array
	static final String EXTRA_TITLES_RES_ID =
			"com.velvodex.seventeen.PlaylistManager.extra.TITLES_RES_ID";		//int - string-array
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.velvodex.seventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	//int - string-array
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.velvodex.seventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID";	//int - string-array
	static final String EXTRA_FILENAME =
			"com.velvodex.seventeen.PlaylistManager.extra.FILENAME";				//String
	static final String EXTRA_PLAYLIST_ID =
			"com.velvodex.seventeen.PlaylistManager.extra.PLAYLIST_ID";			//String
	static final String EXTRA_STATUS =
			"com.velvodex.seventeen.PlaylistManager.extra.STATUS";				//String - PlaylistStatus name
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.velvodex.seventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	//boolean
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager localBroadcastManager;
	
	//Current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and read by onStartCommand and onDestroy, which cancel
	 * whatever operation it belongs to.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getPrefix() {
		return "com.velvodex.seventeen.Audio364448.PlaylistManager.";
	}
	
	public Audio364448_PlaylistManager() {
		super("Audio364448_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which tests only ages above 0. A
	 * load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio364448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		//Cancel loading and expanding
		//Saving: let the thread run as long as possible
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null &&
					(playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This handles cancellation differently than other methods. It needs
	 * to act immediately, rather than waiting its turn in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so the flags take effect while the worker is still
		// busy. The cancel intent is still passed on and reaches onHandleIntent, which ignores it.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding reports the load while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME); //Nullable
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null filename gives an error broadcast with no filename extra.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING, or it leaves LOADING when cancelled.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				//Not broadcast as loaded if the service, the loader or the
				//expander was cancelled
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					if(playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so that receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status so receivers can tell a STALE file from a missing or
					// unreadable one.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist partway through.
				final Playlist playlist = currentPlaylist;
				//Nothing to expand if no playlist has been loaded
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// Callers must supply all four string-array ids. A missing extra gives 0, which is
				// not a resource id.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME); //Nullable
				// Saving needs the flag and a filename that is not empty. A null filename passes
				// this test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean mustSaveAfterExpanding = !("".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null) {
					Resources resources = this.getResources();
					if(resources != null) {
						// The expander starts from the loaded playlist's id, name and playback
						// settings, adds one track per entry of the four parallel arrays, and
						// builds the new playlist.
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if(playlistExpander != null) {
							String[] fileNames = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResourceId);
							playlistExpander.shuffle = playlist.shuffle;
							playlistExpander.autoPlay = playlist.autoPlay;
							playlistExpander.repeat = playlist.repeat;
							playlistExpander.startIndex = playlist.startIndex;
							newPlaylist =
								playlistExpander.addTracks(fileNames,
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result, so an expansion cancelled midway is reported as
				// cancelled even if build returned a playlist.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if(newPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist takes the place of the loaded one before receivers
						// are told.
						currentPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					
					// Runs after the expanded broadcast. savePlaylist then moves the status on to
					// SAVING and SAVED, or to ERROR_SAVING.
					if(mustSaveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null on failure, cancellation, staleness or a missing file, and returns the playlist
	 * only with status FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) return playlist;

		try {
			// Taken before load so the time spent loading does not count towards the file's age.
			long timeBeforeLoading = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if(playlistLoader.hasFailed() || playlistLoader.isCancelled()) {
				if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			//Too old: report it as stale
			long age = timeBeforeLoading - playlistLoader.timestamp;
			// With a one-day maximum of 86400000 and a timestamp two days old, the age is
			// 172800000, which exceeds the maximum, so the result is STALE. A timestamp later than
			// now gives a negative age and is also STALE.
			if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		try {
			// The save's loader replaces the field, but onDestroy skips cancelling it while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			}
			else {
				return;
			}
			
			// Sent only if save returned without throwing.
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(playlistSavedIntent);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Persisted with the synchronous commit so getStatus, called from another component, sees the
	 * new value straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs =
			getSharedPreferences("com.velvodex.seventeen.Audio364448.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until the service has written a status at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences("com.velvodex.seventeen.Audio364448.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status, so they work without a reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
