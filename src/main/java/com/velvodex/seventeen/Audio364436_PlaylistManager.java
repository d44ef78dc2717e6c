/*
 * Loads, expands and saves a Playlist, one intent at a time, on the IntentService worker thread.
 * Each outcome is sent as a local broadcast, and each phase is recorded as a PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll it through the static
 * queries. LOAD reads a named file and stores the result as the static current playlist; EXPAND
 * builds a new playlist from four string-array resources plus that playlist's settings, then may
 * chain into a save; SAVE writes the current playlist. EXPAND and SAVE read the current playlist,
 * so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, ahead of
 * the queue.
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

public class Audio364436_PlaylistManager extends IntentService
{
	// The loading/expanding/saving status is persisted in shared preferences
	// so that it can be queried while the service is running. A running
	// load/expand can be cancelled by starting the service with a CANCEL
	// action.

	private static final String ACTION_PREFIX = "com.velvodex.seventeen.";

	/**
	 * setStatus writes this file and getStatus reads it, so the status can be read from any
	 * context and outlives this service instance.
	 */
	private static final String SHARED_PREFS_NAME =
			ACTION_PREFIX + "Audio364436.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Actions that can be used with intents to communicate with this service
	static final String ACTION_LOAD =
			ACTION_PREFIX + "Audio364436.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE =
			ACTION_PREFIX + "Audio364436.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND =
			ACTION_PREFIX + "Audio364436.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL =
			ACTION_PREFIX + "Audio364436.PlaylistManager.action.CANCEL";

	// Extras for keeping track of state within the intents themselves
	static final String EXTRA_FILENAME =
			ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
	/**
	 * Only createLoadIntent sets this, always to 0, which switches the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE =
			ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carried by the LOADED, EXPANDED and ERROR broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS =
			ACTION_PREFIX + "PlaylistManager.extra.STATUS";

	static final String EXTRA_TITLES_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts that can be sent when an event happens
	static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "Audio364436.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Its EXTRA_STATUS is whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "Audio364436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "Audio364436.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "Audio364436.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent for invalid input, cancellation and failure; it carries the current status plus the
	 * filename or playlist id when known.
	 */
	static final String BROADCAST_ERROR =
			ACTION_PREFIX + "Audio364436.PlaylistManager.broadcast.ERROR";

	// Default maximum age of a loaded playlist file
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		DateUtils.DAY_IN_MILLIS;

	/**
	 * The loader, the expander and the cancel flag are volatile because onStartCommand and
	 * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL sets this; nothing here clears it, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last setStatus, so broadcasts can read the status without going to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio364436_PlaylistManager()
	{
		super("Audio364436_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Tell service to load our new filename; the playlist is loaded
		// in onHandleIntent()
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio364436_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file or an I/O error. All but a cancel set
	 * a status here; a cancel leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// The loader is stored in the field so that a CANCEL or onDestroy can flag it mid-load.
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
		{
			return playlist;
		}

		try
		{
			// The time is taken before the load, so fileAge is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long fileAge = now - loader.timestamp;

			// With a one-day limit of 86,400,000 ms and a file written 25 hours earlier, fileAge
			// is 90,000,000 and the result is STALE; a timestamp in the future also gives STALE.
			if ((maxAgeMillisecs > 0) && (fileAge < 0 ||
				fileAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the LOAD handler sends its broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of IOException.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		if (errorStatus != null)
		{
			setStatus(errorStatus);
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException for a name that is not a constant; setStatus
			// only ever stores name().
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		// This string is a prefix of every ACTION_ and BROADCAST_ constant, but not of the extras,
		// which use "PlaylistManager.extra".
		return ACTION_PREFIX + "Audio364436.PlaylistManager.";
	}

    /**
     * Static, so it survives between service instances; LOAD, EXPAND and setCurrentPlaylist write
     * it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Invalid input
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader held in the field; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, then commit writes synchronously, so a poller reading right
		// afterwards sees the new value.
		this.status = status;
		SharedPreferences settings =
			getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These queries read preferences rather than the field, so they work without a reference
		// to the service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any intent is delivered, so every later broadcast has its
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not flagged, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is set before validation so pollers see the activity at once; ERROR_LOADING
			// replaces it on a bad name.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day; 0 or less disables the age check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
				DEFAULT_MAX_AGE_MILLISECS);
			Playlist loadedPlaylist = null;

			if (filename == null || "".equals(filename))
			{
				// Invalid input
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			loadedPlaylist =
				loadPlaylist(filename, maxAgeMillisecs);

			// A cancel from the flag, the loader or the expander all end up as CANCELLED_LOADING,
			// even when loadPlaylist returned a playlist.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status sent is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			if (loadedPlaylist == null)
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
			else
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only on success.
				currentPlaylist = loadedPlaylist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
					loadedPlaylist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Snapshot of the current playlist, so later writes to the static field do not change
			// the parent mid-expansion.
			Playlist parentPlaylist = currentPlaylist;
			String parentId = null;

			if (parentPlaylist != null)
			{
				parentId = parentPlaylist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still lets the save through, and savePlaylist then reports
			// ERROR_SAVING.
			boolean saveExpandedPlaylist = !("".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Cancellation is checked both before expanding and afterwards through the expander's
			// own flag.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylist.id);
				return;
			}
			else
			{
				expandedPlaylist = expandPlaylist(parentPlaylist, filesResId,
					titlesResId, descriptionsResId, trackTypesResId);
			}

			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentId);
				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the parent playlist; the expanded one becomes current only
				// in the broadcast step below.
				AudioService.onPlaylistExpanded(parentPlaylist);

				if (expandedPlaylist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}

				if (saveExpandedPlaylist)
				{
					// The save runs after EXPANDED is broadcast and moves the status on to SAVED
					// or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// onStartCommand handles this intent
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL action stops any running load or expansion
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches a load or expansion already running on the worker.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the system to stop the service; onDestroy then flags the loader and
				// expander as well.
				stopSelf();
			}
		}

		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId,
		int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist expandedPlaylist = null;

		if (playlist == null)
		{
			return expandedPlaylist;
		}

		Resources res = getResources();

		if (res == null)
		{
			return expandedPlaylist;
		}

		// Stored in the field so that CANCEL and onDestroy can cancel it; the new playlist keeps
		// the parent's id and name.
		expander = new Playlist.PlaylistExpander(playlist.id,
			playlist.name);

		if (expander == null)
		{
			return expandedPlaylist;
		}

		String[] files = res.getStringArray(filesResId);
		String[] titles = res.getStringArray(titlesResId);
		String[] descriptions = res.getStringArray(descriptionsResId);
		String[] trackTypes = res.getStringArray(trackTypesResId);

		// Copy settings from the original playlist to the expanded playlist
		expander.shuffle = playlist.shuffle;
		expander.autoPlay = playlist.autoPlay;
		expander.repeat = playlist.repeat;
		expander.startIndex = playlist.startIndex;

		// The arrays are passed in the order files, titles, descriptions, track types.
		expandedPlaylist = expander.addTracks(files, titles, descriptions,
			trackTypes).build();

		return expandedPlaylist;
	}
}
