/*
 * Runs playlist jobs on IntentService's single worker thread: loading a playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each job records
 * its progress as a PlaylistStatus, both in a field and in SharedPreferences. That lets the static
 * readStatus, isLoading and isSaving helpers report progress to other components without a service
 * instance. Results go out as local broadcasts. The loaded or expanded playlist is kept in a
 * static field, which the expand and save jobs read. A cancel request is handled in onStartCommand
 * on the main thread, where it flags the current loader and expander; onHandleIntent ignores it
 * when it is later dequeued.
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

public class Audio364450_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, which is why the field is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand jobs check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. The load job sets it, the expand job
	 * replaces it with the expanded playlist, and setCurrentPlaylist lets other code replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	// parameters
	private static final String APP_PACKAGE_NAME = "com.velvodex.seventeen";
	private static final String PREFS_IDENTIFIER = "Audio364450.PlaylistManager";
	private static final String PREFS_NAME = APP_PACKAGE_NAME + "." + PREFS_IDENTIFIER;
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String CLASS_NAME = "Audio364450_PlaylistManager";
	private static final String ACTION_PREFIX = APP_PACKAGE_NAME + "." + PREFS_IDENTIFIER + ".";
	
	// actions
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = APP_PACKAGE_NAME + ".PlaylistManager.extra.";
	
	// parameters
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Zero or less turns off the age check in loadPlaylist; when the extra is absent, the load job
	 * uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// broadcast actions
	private static final String BROADCAST_EVENT_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_EVENT_ERROR = BROADCAST_EVENT_PREFIX + "ERROR";
	private static final String BROADCAST_EVENT_PLAYLIST_EXPANDED = BROADCAST_EVENT_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_EVENT_PLAYLIST_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_EVENT_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EVENT_PLAYLIST_SAVED = BROADCAST_EVENT_PREFIX + "PLAYLIST_SAVED";
	
	public Audio364450_PlaylistManager() {
		
		super(CLASS_NAME);
			
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the file is fresh enough. Each failure
	 * leaves a status such as ERROR_LOADING, STALE or NOT_FOUND for the not-loaded broadcast. A
	 * cancelled load leaves LOADING in place, and onHandleIntent then replaces it with
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAge) {
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			
			// Taken before the load, so the time spent reading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			
			loader.load(this,filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			
			// Example: with a maxAge of one day (86,400,000 ms) and a timestamp 30 hours old, age
			// is 108,000,000, which is over the limit, so the result is STALE. A timestamp later
			// than now gives a negative age and is also treated as stale.
			long age = now - loader.timestamp;
			if (maxAge > 0) {
				if ((age < 0) || (age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the loaded broadcast goes out; currentPlaylist itself is
			// set later by onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
		
	}
	
	/**
	 * Null or empty input, or an IOException while writing, ends in ERROR_SAVING and an error
	 * broadcast; only a successful write sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist,String filename) {

		if ((playlist != null) && (filename != null) && !filename.equals("")) {

			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onStartCommand and onDestroy can see it while the save
			// runs.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) return;
			
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_EVENT_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	
	}
	
	// stores the status both in memory and in the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		
		// The field feeds this instance's broadcasts, while the preference is what the static
		// readers see.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Carries the current status so receivers can tell which stage failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename,String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EVENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
		
	}
	
	// static methods
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 disables the staleness check, so a load started with this intent accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context,String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364450_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the persisted status from any context, with no running service needed, and falls back
	 * to UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// overriddden methods

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish, while a running load is marked cancelled through
		// its state field.
		if ((status != PlaylistStatus.SAVING) && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Runs on the worker thread one intent at a time, so the load, expand and save jobs never
	 * overlap one another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
			
			if ((filename == null) || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename,maxAge);
			
			// Checked after loading because a cancel from onStartCommand can arrive while
			// loadPlaylist runs.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			
			// The not-loaded broadcast carries whatever status loadPlaylist left, such as STALE or
			// NOT_FOUND.
			if (loadedPlaylist == null) {
				Intent sintent = new Intent();
				sintent.setAction(BROADCAST_EVENT_PLAYLIST_NOT_LOADED);
				sintent.addCategory(Intent.CATEGORY_DEFAULT);
				sintent.putExtra(EXTRA_STATUS, status.name());
				sintent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(sintent);
			} else {
				if (loadedPlaylist != null) {
					Intent sintent = new Intent();
					sintent.setAction(BROADCAST_EVENT_PLAYLIST_LOADED);
					sintent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					sintent.putExtra(EXTRA_FILENAME,filename);
					sintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(sintent);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on whatever playlist the last load or setCurrentPlaylist left; with
			// none, there is nothing to expand.
			Playlist nonExpandedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;

			if (nonExpandedPlaylist == null) {
				// cannot continue
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			
			// Kept so that the cancel and error broadcasts below still name the playlist.
			String currentPlaylistId = nonExpandedPlaylist.id;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs both the flag and a filename that is not empty. A missing filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,nonExpandedPlaylist.id);
				return;
			} else if (nonExpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so that a cancel from onStartCommand can reach it during
					// addTracks and build.
					expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id,nonExpandedPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The original playlist's playback settings are handed to the expander.
						expander.shuffle = nonExpandedPlaylist.shuffle;
						expander.autoPlay = nonExpandedPlaylist.autoPlay;
						expander.repeat = nonExpandedPlaylist.repeat;
						expander.startIndex = nonExpandedPlaylist.startIndex;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during addTracks or build takes precedence over any result they produced.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,currentPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(nonExpandedPlaylist);
				if (expandedPlaylist != null) {
					Intent sintent = new Intent();
					sintent.setAction(BROADCAST_EVENT_PLAYLIST_EXPANDED);
					sintent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after AudioService has been notified with
					// the original playlist.
					currentPlaylist = expandedPlaylist;
					sintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(sintent);
				}
				// The save sets its own status and sends its own broadcast, so this job ends with
				// SAVED or ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist,filename);
					// and then nothing else will happen
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,currentPlaylistId);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist,filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that is
		// already running instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
			
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// is handled.
		return super.onStartCommand(intent,flags,startId);
		
	}
	
}
