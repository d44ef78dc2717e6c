/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by an action string built from getActionPrefix(). Every step records a
 * PlaylistStatus in a volatile field and, through setStatus, in a private SharedPreferences entry,
 * so the static getStatus, isLoading, isSaving and isExpanding can read the latest state without a
 * service instance. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. A loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests take as input. CANCEL is acted on in onStartCommand, on the main thread, by
 * flagging the cancelled field, the loader and the expander that the worker checks.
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

public class Audio364441_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy and
	 * sendErrorBroadcast read it while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set to true by a CANCEL intent and never cleared, so every later request handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy, running on the main
	 * thread, can mark the current job cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a service instance; EXPAND and SAVE read it, and only a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio364441_PlaylistManager() {
		super("Audio364441_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD request for this service; its max age of 0 turns off the age check
	 * in loadPlaylist, whereas a LOAD intent without that extra gets a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio364441_PlaylistManager.class);
		loadIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return loadIntent;
	}

	// load a saved playlist

	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {

		// Returns null when the loader is cancelled or fails, the file is missing or unreadable,
		// or the saved timestamp is too old; every null case except cancellation leaves a status
		// that onHandleIntent reports.
		Playlist playlist = null;
		PlaylistStatus newStatus;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The clock is read before loading, so time spent inside load does not count toward
			// the playlist's age.
			final long nowMS = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example: with maxAgeMS 86,400,000 and a timestamp 90,000,000 ms before nowMS, diffMS
			// exceeds the limit and the playlist is STALE; a negative diffMS, a timestamp in the
			// future, is stale too, and a maxAgeMS of 0 or less skips the check.
			final long diffMS = nowMS - loader.timestamp;
			if (maxAgeMS > 0L && (diffMS < 0L || diffMS > maxAgeMS)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);

			// FRESH is committed before AudioService is told, so a status read from inside
			// onPlaylistLoaded already sees it.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		} catch (FileNotFoundException exception) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException exception) {
			exception.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only through an exception; a cancelled loader returns earlier without changing
		// the status, a failed one after setting ERROR_LOADING.
		setStatus(newStatus);
		return playlist;
	}

	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("com.velvodex.seventeen.Audio364441.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.velvodex.seventeen.Audio364441.PlaylistManager.";
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see an expansion as
	 * busy for both.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// save the passed on playlist

	private void savePlaylist(final Playlist playlist, final String filename) {

		// Needs a non-null playlist and a non-empty filename; if either is missing, or save throws
		// IOException, the status ends as ERROR_SAVING and an error broadcast carries the filename
		// when it is non-null.
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Stored in the shared field, so a CANCEL arriving in onStartCommand marks this
				// save job's loader as cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(Audio364441_PlaylistManager
							.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", filename);
					// broadcaster is set in onCreate, which runs before any intent reaches the
					// worker thread.
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field is written first, then the enum name is persisted with commit(), which writes
	 * synchronously, so a getStatus call made after setStatus returns reads the new value.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.velvodex.seventeen.Audio364441.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
					.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Lets other classes install the playlist that the next EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// send an error status update to any listening components

	private void sendErrorBroadcast(final String filename,
			final String playlistId) {

		// The STATUS extra is taken from the field, so callers set the status before calling;
		// filename and playlistId are added only when non-null.
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress can
		// finish; a loading loader, or an expander that is pending or running, is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// A missing or empty filename goes straight to ERROR_LOADING without creating a
			// loader.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.velvodex.seventeen.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent carries no max age.
				final long maxAgeMS = intent.getLongExtra(
						"com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Any cancel flag, whether the service's, the loader's or the one on an
					// expander left from an earlier EXPAND, ends in CANCELLED_LOADING, which
					// replaces whatever status loadPlaylist set.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										final Intent loadedIntent = new Intent();
										loadedIntent.setAction(getActionPrefix()
												+ "broadcast.PLAYLIST_LOADED");
										loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// currentPlaylist changes only on success, so a failed
										// load leaves the previous playlist for later EXPAND or
										// SAVE requests.
										currentPlaylist = playlist;
										loadedIntent.putExtra(
												"com.velvodex.seventeen.PlaylistManager.extra.FILENAME",
												filename);
										loadedIntent.putExtra(
												"com.velvodex.seventeen.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
										broadcaster.sendBroadcast(loadedIntent);
									}
									return;
								}
								// The status is the one loadPlaylist left: NOT_FOUND, STALE or
								// ERROR_LOADING.
								final Intent notLoadedIntent = new Intent();
								notLoadedIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
								notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								notLoadedIntent.putExtra(
										"com.velvodex.seventeen.PlaylistManager.extra.STATUS",
										status.name());
								notLoadedIntent.putExtra(
										"com.velvodex.seventeen.PlaylistManager.extra.FILENAME",
										filename);
								broadcaster.sendBroadcast(notLoadedIntent);
								return;
							}
						}
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			// Rebuilds the current playlist from four string-array resources whose ids come in the
			// extras; an id left at 0 makes getStringArray throw Resources.NotFoundException.
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(
							"com.velvodex.seventeen.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.velvodex.seventeen.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.velvodex.seventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.velvodex.seventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.velvodex.seventeen.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.velvodex.seventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,
								originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.name);
							if (expander != null) {
								final String[] filenames = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the id, name and playback settings
								// of the original, so only its tracks differ.
								expander.shuffle = originalPlaylist.shuffle;
								expander.autoPlay = originalPlaylist.autoPlay;
								expander.repeat = originalPlaylist.repeat;
								expander.startIndex = originalPlaylist.startIndex;
								expandedPlaylist = expander.addTracks(filenames,
										titles, descriptions, trackTypes)
										.build();
							}
						}

					}

					// The cancel check comes first, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, and currentPlaylist
						// switches to the expanded one only afterwards.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									"com.velvodex.seventeen.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners hear of the
						// expansion before SAVED or ERROR_SAVING is set.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					}
				} else {
					// With no current playlist both filename and id are null, so the error
					// broadcast carries only the STATUS extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.velvodex.seventeen.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
		// so CANCEL can reach a job already running; the CANCEL intent is still queued, and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
