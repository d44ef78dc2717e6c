/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the loaded playlist with tracks taken from string-array resources, and saving it. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can query it through readStatus, isLoading, isSaving and isExpanding. Results go out
 * as local broadcasts, and the current playlist is kept in a static field that expand and save
 * read, so they need a playlist loaded or set earlier. A cancel intent is acted on in
 * onStartCommand by setting a flag and cancelling the loader and expander, which the worker checks
 * after each step.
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

public class Audio364443_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * BROADCAST_PREFIX is built by a method call, so it is not a compile-time constant. The
	 * BROADCAST_* fields must stay declared below it, or they would be initialised while it is
	 * still null.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	static final String EXTRA_PREFIX = "com.velvodex.seventeen.PlaylistManager";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.velvodex.seventeen.Audio364443.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives one intent and one service instance; load and expand replace it,
	 * expand and save read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a cancel intent and read by the worker; it is never reset, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Kept in fields, not locals, so that onDestroy and onStartCommand can reach the loader or
	 * expander in use; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadCastManager;
	
	public Audio364443_PlaylistManager()
	{
		super("Audio364443_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364443_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the age check in loadPlaylist, which only applies when
		// maxAgeMillis is greater than zero; without this extra, onHandleIntent defaults to one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading succeeded and passed the age check; otherwise it
	 * returns null and the status says why (STALE, NOT_FOUND or ERROR_LOADING), except that a
	 * cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The age is measured from the time just before the load started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					long loadedAge = now - loader.timestamp;
					
					// Return null (as "too old") if the data were loaded prior to the limiting time
					if ((maxAgeMillis > 0) && ((loadedAge < 0) || (loadedAge > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the playlist here, before the caller sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Prefix shared by the intent actions of this service
	public static String getActionPrefix()
	{
		return "com.velvodex.seventeen.Audio364443.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * A missing key gives UNKNOWN; stored values come from setStatus via name(), so valueOf maps
	 * them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREF_STATUS)))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * methods return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or null filename or a null playlist fails at once with ERROR_SAVING and an
		// error broadcast, without touching any file.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the saving loader in the shared field lets a cancel intent reach it;
			// onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadCastManager.sendBroadcast(intent);
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status, which tells receivers which phase failed; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadCastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent call, so the broadcast manager is always set
		// when results are sent.
		broadCastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled while the status is SAVING; any pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && ((loader.isLoading()) || (loader.isSaving())))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist loadedPlaylist = null;
			
			final String action = intent.getAction();
			
			String filename = "";
			long maxAgeMillis = 0;
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built without this extra use one day as the maximum age.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Check for cancellation
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as STALE or NOT_FOUND.
						if ((loadedPlaylist == null))
						{
							Intent broadCastIntent = new Intent();
							
							broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadCastIntent.putExtra(EXTRA_STATUS, status.name());
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadCastManager.sendBroadcast(broadCastIntent);
						}
						else
						{
							if (loadedPlaylist != null)
							{
								Intent broadCastIntent = new Intent();

								broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static field is set before the broadcast, so receivers
								// calling getLoadedPlaylist see the new playlist.
								Audio364443_PlaylistManager.loadedPlaylist = loadedPlaylist;

								broadCastIntent.putExtra(EXTRA_FILENAME, filename);
								broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadCastManager.sendBroadcast(broadCastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				loadedPlaylist = Audio364443_PlaylistManager.loadedPlaylist;
				
				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;
					
					boolean saveAfterExpanding = false;
					// A missing extra gives 0, which is not a valid resource id, so all four ids
					// have to be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename also passes this test; saving after expanding then ends in
					// ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before expansion started stops here without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources resources = getResources();
							
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.name);
								
								if (expander != null)
								{
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expanded playlist keeps the playback settings of the
									// loaded one.
									expander.shuffle = loadedPlaylist.shuffle;
									expander.autoPlay = loadedPlaylist.autoPlay;
									expander.repeat = loadedPlaylist.repeat;
									expander.startIndex = loadedPlaylist.startIndex;
									
									// The four arrays are handed to addTracks together.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Check for cancellation
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist as it was before expansion; the
							// static field is replaced with the expanded one just after.
							AudioService.onPlaylistExpanded(loadedPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent broadCastIntent = new Intent();

								broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio364443_PlaylistManager.loadedPlaylist = expandedPlaylist;
								
								broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadCastManager.sendBroadcast(broadCastIntent);
							}
							
							// Saving runs in the same intent after the expanded broadcast, so the
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio364443_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
