/*
 * Drives one audio section screen: it gets the section's playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService and a bound AudioCacheService. The playlist is
 * built at once from resource arrays in onCreate, or it arrives later from
 * Audio364443_PlaylistManager as a broadcast handled by PlaylistManagerReceiver. Both paths end in
 * refreshPlaylistAdapter, which also starts CacheSyncTask and any requested autoplay. Playback
 * state reaches the controls through AudioServiceReceiver and updatePlaybackUi, and most commands
 * go to the service as startService intents that carry the service's own action strings. onStart
 * binds and registers the receivers, and onStop saves the playlist, unbinds and unregisters.
 * Ringtone, notification and alarm requests pass through a WRITE_SETTINGS step and then a storage
 * permission step, tracked in pendingPermissionType and pendingTrackIndex.
 */
package com.velvodex.seventeen;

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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the listener for the control buttons and for the list adapter's row clicks and
 * row context menus, so every input on the screen lands in this class.
 */
public class Audio364443 extends AndromoActivity
                      implements   View.OnClickListener
                                 , PlaylistAdapter.ItemClickListener
                                 , PlaylistAdapter.ContextMenuListener

{
	
	/**
	 * Static, so all instances share it, and it is copied into the five menu flags only at
	 * construction.
	 */
	private static boolean enabled = true;
	/**
	 * The checker keeps no fields, so one shared instance serves every screen.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Holds the last title colour passed to onToolbarSwatchReady other than -1. That colour
	 * becomes the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Holds the text last passed to setTrackTitle. updatePlaybackUi and the receivers compare it
	 * with the no-track string to decide whether a title may be overwritten, and it is saved in
	 * the instance state so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Assigned in onServiceConnected. Code tests this reference for null rather than reading
	 * serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return in onStart and again on connection. Cleared on disconnect and
	 * in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Assigned when the cache service connects. Until then, the null checks in this class either
	 * send the cache work as an intent to AudioCacheService or skip it.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts only: the three receivers hear only intents sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Stays set after its task finishes, so startCacheSync runs a new pass only after onStop has
	 * cancelled and cleared it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null until dialog 2 is first built.
	 */
	private View trackInfoView;
	
	// track info
	int trackInfoScrollY;
	/**
	 * These strings are what dialog 2 displays. They are saved and restored under matching bundle
	 * keys, so after recreation a rebuilt dialog can show them without a new fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Non-null while a fetch is pending or about to start. onSaveInstanceState saves it, and
	 * onCreate treats a restored item as a fetch in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
	 * Null when no fetch runs.
	 */
	MetadataTask infoTask;
	/**
	 * Restored from and saved under the same bundle key. isNewBadUrl compares URLs against it.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * True when the playlist is managed through Audio364443_PlaylistManager and a JSON file rather
	 * than built inline. It gates saving in onStop and reloading in onRestart, and it is saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start from the first track. When both are set, autoPlayTrack takes priority
	 * over it.
	 */
	private boolean pendingAutoStart;
	private boolean configRetained;
	
	/**
	 * Its adapter is created by the first refreshPlaylistAdapter call, so getAdapter returns null
	 * until a playlist has arrived.
	 */
	protected RecyclerView listView;
	/**
	 * Restores the first visible row from listIndex, and the row is saved again on every pause.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item. Expanding its action view
	 * shows the progress of a playlist expansion.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers an expansion that started before the menu existed, so the progress shows once
	 * refreshItem appears. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be shown. Its OK and cancel handlers clear it, and a restored
	 * true value makes onCreate load an expandable playlist with maximum age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * instance, after which both share index and order changes.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	/**
	 * Looked up again in updatePlaybackUi and dropped in onStop. The receivers check it for null,
	 * so they skip seek bar work while it is dropped.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Also acts as a flag: playTrackAt and onStop null it, so the next updatePlaybackUi rewrites
	 * the title from the service.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means unset. onCreate fills it once, and it feeds AppDefaults.getText for the share text
	 * fallback.
	 */
	int appLabelResId = -1;
	/**
	 * -1 means no request is pending. These are set before asking for a permission and cleared on
	 * every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The constructor gives both tints the same start value. applyThemeColors replaces them from
	 * the theme or a swatch in onCreate, before the service connects and the mode icons are
	 * tinted.
	 */
	private int activeTint;
	private int inactiveTint;
	
	// service binding state
	private boolean serviceBound = false;
	/**
	 * bindRequested turns true as soon as bindService is called, and serviceBound only when the
	 * connection arrives. onStart checks both, so a slow connection is not bound twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean bindRequested = false;
	
	// context menu options
	private boolean ringtoneEnabled;
	/**
	 * These flags, together with ringtoneEnabled above, each gate one row context menu entry and
	 * the matching branch of onContextItemSelected.
	 */
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	/**
	 * Gates the share item of the options menu. shareEnabled, by contrast, gates the share entry
	 * of the row context menu.
	 */
	private boolean shareOptionEnabled;
	/**
	 * The visibility the next blink applies. It starts false, so the first blink hides the time.
	 * stopBlinking shows the time again without resetting this flag.
	 */
	private boolean blinkState = false;
	
	// handlers
	private final Handler handler = new Handler();
	
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation;
	/**
	 * -1 means no autoplay. It is consumed once by whichever of onServiceConnected or
	 * refreshPlaylistAdapter first sees both playlist and service.
	 */
	private int autoPlayTrack;
	
	/**
	 * -1 in displayRotation and autoPlayTrack marks them as unset until onCreate fills them.
	 */
	public Audio364443() {
		displayRotation = -1;
		activeTint = -536870913;
		inactiveTint = -536870913;
		autoPlayTrack = -1;
		ringtoneEnabled = enabled;
		notificationEnabled = enabled;
		alarmEnabled = enabled;
		shareEnabled = enabled;
		shareOptionEnabled = enabled;
	}
	
	/**
	 * Reconciles the activity's playlist with the bound service's playlist, then starts any
	 * requested autoplay. The UI is refreshed before reconciling, so it first reflects the
	 * service's state as found.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder;
			Playlist servicePlaylist;
			PlaylistAdapter adapter;
			
			// A binder that is not a ServiceBinder makes this cast throw ClassCastException.
			serviceBinder = (ServiceBinder)binder;
			// The null checks below cover a binder whose service reference yields null.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			// Set before any of the work below. onStop then unbinds even if a later step throws.
			serviceBound = true;
			
			updatePlaybackUi();
			
			if (audioService != null) {
				// A paused track of this playlist starts the time blinking, the same cue
				// AudioServiceReceiver gives when a pause arrives while the screen is open.
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			// Without a local playlist yet, reconciliation and autoplay wait.
			// refreshPlaylistAdapter performs them when the playlist arrives.
			if (playlist != null && audioService != null) {
				
				servicePlaylist = audioService.getPlaylist();
				
				// When the service holds a different non-empty playlist, neither branch below
				// runs. The service keeps that playlist and this screen keeps its own.
				if ( (servicePlaylist != null && servicePlaylist.size() != 0) ) {
					
					// Adopting the service's instance when the two match lets both share one
					// current index and shuffle order. Clearing the start offset and resume flag
					// stops a reconnect from resuming at a stale position.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startOffset = 0;
						audioService.setResumeOnPrepare(false);
						// The adapter gets the adopted instance too, so the rows and the service
						// read one object.
						adapter = (PlaylistAdapter)listView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					
				} else {
					// A service with no playlist or an empty one is given this activity's
					// playlist.
					audioService.setPlaylist(Audio364443.this.playlist);
					audioService.startOffset = 0;
					audioService.setResumeOnPrepare(false);

				}
				
				// An explicit autoplay track takes precedence over pendingAutoStart. Both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				} else if (pendingAutoStart) {
					playTrackAt(0);
					pendingAutoStart = false;
				}
				
			}
			
			// The icons follow the saved modes, which are also what the next shuffle or repeat
			// toggle reads, so icon and toggle never disagree.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
			
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;

		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder;
			
			serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			// Set here as well as from bindService's return in onStart.
			cacheBound = true;
			// One cache file is shared across sections and the other belongs to this section.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Audio364443_cache.dat");
			// The sync also needs a playlist. When the playlist has not arrived yet,
			// refreshPlaylistAdapter starts the sync later.
			startCacheSync();

		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;

		}
		
	};
	
	/**
	 * Each run flips the current-time text between visible and hidden. It is started while paused
	 * and stopped by stopBlinking.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		
		@Override
		public final void run() {
			// Before the time view is found, a blink neither changes anything on screen nor flips
			// the state.
			if (currentTimeView != null) {
				currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE );
				blinkState = !blinkState;
			}

		}
		
	});
	
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops after a
	 * pause or stop. A position of -1 means none is available.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			int time;
			
			if (audioService != null) {
				
				if (progressBar != null) {
					time = audioService.getPosition();
					
					if (time != -1) {
						progressBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						progressBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
					
					// Tested after the update, so the final position before a pause is still
					// drawn. updatePlaybackUi posts the loop again when playback resumes.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					
				}
				
			}

		}
		
	};
	
	/**
	 * Example: title "Intro", artist "X", year "2001", no album gives "Intro (X, 2001)". A web
	 * link then appends a space and the URL. With no title the URL is used alone. A null item,
	 * or one with neither, gives "".
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		String album = "";
		String artist = "";
		String year = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		
		if (item != null) {
			// The title decides the format. The URL alone is used only when the title is null or
			// empty.
			if (item.title != null && item.title.length() > 0) {
				
				album = item.album;
				artist = item.artist;
				year = item.year;
				
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				
				// Details appear in brackets only when at least one is non-empty, always in the
				// order album, artist, year. Example: album "Live", year "1999" and no artist give
				// "Intro (Live, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					
					text += item.title + " (";
					
					if (hasAlbum) {
						
						text += album;
						
						if (hasArtist) {
							text += ", " + artist;
						}
						
						if (hasYear) {
							text += ", " + year;
						}
						
					} else if (hasArtist) {
						
						text += artist;
						
						if (hasYear) {
							text += ", " + year;
						}
						
					} else if (hasYear) {
						text += year;
					}
					
					text += ")";
					
				} else {
					// With a title but no details, the title stands alone, as in "Intro".
					text = item.title;
				}
				
				// Example: "Intro" for a web link becomes "Intro", a space, then the URL.
				if (item.isWebLink()) {
					
					if (text.length() > 0) {
						text += " ";
					}
					
					text += item.url;
				}
				
			} else {
				
				if (item.url != null && item.url.length() > 0) {
					text = item.url;
				}
				
			}
			
		}
		
		// Only non-empty text is wrapped in listening_to, so callers can test for an empty result
		// and apply their own fallback.
		return text.length() == 0 ? text : getString(R.string.listening_to, text);
	}
	
	/**
	 * The pending fields are stored first because the permission answer arrives later in a
	 * callback. The request code equals permissionType, so onRequestPermissionsResult can map it
	 * back to a ringtone type.
	 */
	private void setRingtoneWithPermission(int permissionType, int position) {
		
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;
		
		// Storage access is checked here, after WRITE_SETTINGS. Both callers reach this only once
		// canWriteSettings holds.
		if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
		!= PackageManager.PERMISSION_GRANTED) {
			
			// True when the user refused before without choosing not to be asked again, so the
			// explanation dialog shows only in that case.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			"android.permission.WRITE_EXTERNAL_STORAGE")) {
				
				// The explanation comes first. Only its positive button goes on to the system
				// prompt.
				showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						
						
						// The negative and default branches drop the pending request. The positive
						// branch keeps it for onRequestPermissionsResult.
						switch (which) {
						
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from the field. It still equals
							// permissionType, because only the other branches clear it.
							ActivityCompat.requestPermissions(Audio364443.this,
							new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
							pendingPermissionType);
							break;
						
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						
						}
						
						
					}
					
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						
						
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						
						
					}
					
				});
				
			} else {
				
				// The system prompt shows directly, and its answer reaches
				// onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this,
				new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				permissionType);
				
			}
			
		} else {
			
			// permission request codes 1, 2, 3 map to ringtone types 1, 2, 4
			switch (permissionType) {
			
			case 1:
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case 3:
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			
			// An unknown code starts nothing, but the pending state below is still cleared.
			default:
				break;
			
			}
			
			// The pending state is cleared after a direct start so a later activity result cannot
			// replay it.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
			
		}
		
	}
	
	/**
	 * Asks the manager service to load the JSON file. timeout is a maximum age in milliseconds,
	 * and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timeout) {
		Intent intent;
		
		// The action and extra strings must match the ones Audio364443_PlaylistManager handles.
		// The answer comes back as a broadcast that only PlaylistManagerReceiver, registered in
		// onStart, hears.
		intent = new Intent("com.velvodex.seventeen.Audio364443.PlaylistManager.action.LOAD", null,
		            this, Audio364443_PlaylistManager.class);
			// The same file name is used by expandPlaylist, savePlaylist and the download path, so
			// every request reads or writes one JSON file for this section.
			intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364443_playlist.json");
			// Passed as a long. The callers pass DateUtils.DAY_IN_MILLIS or 0.
			intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);

	}
	
	/**
	 * The task fields are cleared first so the progress dialog's cancel handler finds nothing to
	 * cancel. The rest is posted to the handler, which runs on the thread that built the activity.
	 * onPrepareDialog for id 2 renders from the fields set here.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Posting lets a fetch callback on any thread reach the dialog code, which then runs
			// on the handler's thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					String lineSeparator;
					
					// Removing dialog 3 rather than dismissing it discards the dialog, so the next
					// showDialog(3) builds it again.
					removeDialog(3);
					
					// Compared by identity with ShoutcastInfo.empty(), so only that instance counts as
					// having no metadata.
					if (info != null && info != ShoutcastInfo.empty()) {
						
						// The platform line separator joins the lines of both the title and the
						// station text.
						lineSeparator = System.getProperty("line.separator");
						
						// When a song title is present, the result is the item title, a blank
						// line, then the song title.
						trackInfoTitle = info.getSongTitle().length() > 0
			             ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
			             : item.title;
			             
						// Five lines joined by the system line separator: online status, current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(
							info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline
						)
						+ lineSeparator +
						getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)
						+ lineSeparator +
						getString(
							R.string.metadata_peak_listeners,
							info.peakListeners)
						+ lineSeparator +
						getString(
							R.string.metadata_max_listeners,
							info.maxListeners)
						+ lineSeparator +
						getString(
							R.string.metadata_bitrate,
							info.bitrate)
						;
						
					} else {
						
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						
					}
					
					// Artist, album and year are always cleared here, so the dialog hides those
					// rows for track info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					// The description comes from the playlist item, never from the fetched info.
					trackInfoDescription = item.description;
					
					// Each new dialog starts at the top. Only a restore after recreation brings
					// back a saved scroll position.
					trackInfoScrollY = 0;
					
					// Set before showDialog so that onPrepareDialog fills the view. It also makes
					// onSaveInstanceState record the scroll position.
					showingTrackInfo = true;
					
					// onPrepareDialog runs on every showDialog, so a dialog built earlier still
					// shows the fields set above.
					showDialog(2);
					
					isNewBadUrl(item.url);

				}
				
			});
			
		}
		
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the active tint. Every other mode resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btnShuffle;
		int color;
		
		btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			
			switch (mode) {
			
			case SHUFFLE:
				color = activeTint;
				break;
			
			case SEQUENTIAL:
				btnShuffle.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveTint;
				break;
			
			default:
				btnShuffle.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			
			}
			
			btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			
		}

	}
	
	/**
	 * Applies the mode to both the local playlist and the service's playlist. The service's copy
	 * is reshuffled only if it does not already share the local order, so two views of one
	 * playlist end up in the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEd;
		Playlist servicePlaylist;
		
		if (this.playlist != null) {
			// The local playlist is changed first, so sharesOrder below compares against its new
			// order.
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist, the service's playlist is always reshuffled.
				if (this.playlist != null ? !servicePlaylist.sharesOrder(this.playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		prefs = getPrefs();
		if (prefs != null) {
			prefsEd = prefs.edit();
			if (prefsEd != null) {
				// The key must match the one getSavedShuffleMode reads. commit writes
				// synchronously, so the next read sees the new mode.
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				prefsEd.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}
	
	/**
	 * ONE_TRACK gets the repeat-one drawable and every other mode gets the plain repeat drawable.
	 * OFF and unknown modes take the inactive tint, while ONE_TRACK and ALL_TRACKS take the active
	 * one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imgRepeat;
		int color;

		imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {

			switch (mode) {

				case ONE_TRACK:
					imgRepeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;

				case ALL_TRACKS:
					imgRepeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;

				case OFF:
					imgRepeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;

				default:
					imgRepeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;

			}

			imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}

	}
	
	/**
	 * The service is updated before the local playlist, and the mode is persisted under
	 * REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEd;
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		prefs = getPrefs();
		if (prefs != null) {
			prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. Back or
	 * a touch outside the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
	DialogInterface.OnClickListener clickListener,
	DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder;
		
		builder = new android.support.v7.app.AlertDialog.Builder(Audio364443.this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();

	}
	
	/**
	 * Play and pause are mutually exclusive. Playing counts only for this playlist, so while the
	 * service plays another section the play button shows.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying;
		
		isPlaying = playing && isCurrentPlaylistPlaying();
		
		// set up button visibility
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * False without a cache service or with a null or empty file name.
	 */
	private boolean cacheFileExists(String fileName) {
		// Checks storage on each call. CacheSyncTask calls it once per tracked cached or
		// downloaded row, from its worker thread.
		return cacheService != null && fileName != null && fileName.length() > 0
		&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		// A null lastFailedUrl makes every non-null url count as new.
		return url != null && !url.equals(lastFailedUrl);
	}
	
	/**
	 * WRITE_SETTINGS cannot be asked for through requestPermissions. The user is sent to the
	 * system settings screen, and the answer comes back to onActivityResult under request code 50.
	 */
	private void requestSettingsPermission(int ringtoneType, int position) {
		
		// The group code 1 to 3 is stored, not a ringtone type, so onActivityResult can hand it
		// straight to setRingtoneWithPermission.
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent intent;
				
				switch (which) {
				
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens this app's own settings page rather than the list of
					// all apps.
					intent.setData(
						Uri.parse("package:com.velvodex.seventeen"));
					// The settings screen's result code is not used. onActivityResult asks
					// canWriteSettings instead.
					startActivityForResult(intent, 50);
					break;
				
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				
				}
				
			}
			
		},
		new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				
				
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				
				
			}
			
		});
		
	}
	
	/**
	 * Makes target the service's playlist while keeping the service's place in it. If the service
	 * already holds an equal playlist, only the state is copied. If the service's playlist matches
	 * but is not equal, the current index is carried over. A playlist that does not match is left
	 * alone and never handed to the service.
	 */
	private void mergeWithServicePlaylist(Playlist target) {
		Playlist current;
		int index = -1;
		AudioItem item;
		
		if (audioService != null && target != null) {
			
			current = audioService.getPlaylist();
			if (current != null) {
				
				Playlist.sync();
				
				// Both callers pass the playlist field itself, so this comparison is in effect
				// against target.
				if (!current.matches(playlist)) {
					if (current.isSameAs(target)) {
						index = current.getCurrentIndex();
						// The service's own index is trusted only when it points at the item the
						// service is actually playing. Otherwise the playing item is looked up in
						// target, first as an item and then by URL.
						if ((index == -1)
						|| !AudioItem.areSame(
							current.getItem(index), audioService.getCurrentItem())) {
							item = audioService.getCurrentItem();
							if (item != null) {
								index = target.indexOf(item);
								if (index == -1) {
									// Example: the playing item is not found in target as an
									// object, but an item with the same URL sits at index 4, so
									// index becomes 4 and target's current index is moved there.
									index = target.indexOfUri(item.url);
								}
							} else {
								index = -1;
							}
						}
						// An index that was not found (-1) leaves target's own current index
						// unchanged.
						if (target.isValidIndex(index)) {
							target.setCurrentIndex(index);
						}
						
					} else {
						return;
					}
				}
				// Runs for the equal case as well as the matched case, so target always reports
				// the service's playback state.
				target.state = audioService.getState();
				
			}
			
			// Also reached when the service had no playlist at all. In that case target is handed
			// over with no state copied.
			audioService.setPlaylist(target);
			audioService.startOffset = 0;
			
		}
		
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the last one. Null or empty text
	 * is ignored.
	 */
	private void showToast(String text) {
		
		if (text != null && text.length() > 0) {
			
			if (toast == null) {
				// Created with empty text and filled just below, so the first call and later calls
				// take the same path.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
			
		}

	}
	
	private void setTotalTimeText(String text) {
		// Found once and then kept. onStop does not drop it, unlike titleView and progressBar.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}
	
	/**
	 * -1 means no swatch colour, so the toolbar theme's text colour is used. If that theme
	 * attribute does not resolve, the previous active tint is kept. The inactive tint equals the
	 * active one unless the theme supplies a secondary colour.
	 */
	private void applyThemeColors(int swatchAccent) {
		int currentTheme;
		
		if (swatchAccent == -1) {
			// use the toolbar theme's color
			currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, currentTheme));
			}
		} else {
			// use the one we just got
			activeTint = swatchAccent;
		}
		inactiveTint = activeTint;
		currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.resolveStyle(this, currentTheme), activeTint);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		// These locals shadow the cached fields, so this lookup does not fill titleView or
		// currentTimeView.
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeTint);
		}
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
		// later pick a tint from the mode.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
		
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and telephony present for type 1. Only then is the work handed to
	 * SetRingtoneService. Each failure shows its own toast.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		Intent intent;
		AudioItem item = null;
		
		// External storage is checked first. Its failure message names the chosen type through
		// getMediaTypeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					// An invalid position leaves item null, which leads to the could-not-get-item
					// toast below.
					item = playlist.getItem(position);
				}
				if (item != null) {
					
					// check if this is a live stream
					
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
							getMediaTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					
					// check if this is a telephony device
					
					if (!hasTelephony()) {
						// Notification and alarm sounds are still allowed on devices without a
						// phone radio. Only the ringtone type needs telephony.
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
							return;
						}
					}
					
					// SetRingtoneService does the work. It answers with RINGTONE_SET or ERROR,
					// which SetRingtoneReceiver listens for.
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velvodex.seventeen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
		}
		
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
		
	}
	
	/**
	 * The local current index is set first so the playlist handed to the service already points at
	 * the chosen track. The item is taken from the adapter, so without an adapter nothing plays.
	 */
	private void playTrackAt(int position) {
		final PlaylistAdapter adapter;
		AudioItem audioItem = null;
		Intent intent;
		int trackIndex;
		
		if (playlist != null) {
			// Set even when no item is found below, so the local cursor moves though nothing
			// plays.
			playlist.setCurrentIndex(position);
		}
		
		adapter = (PlaylistAdapter)listView.getAdapter();
		audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null) {

			// Without a connected service, only the local index changes: nothing is started and no
			// bind is made.
			if (audioService != null) {
				// The service always gets this screen's playlist, replacing whatever section it
				// was playing.
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				audioService.setResumeOnPrepare(false);
				
				trackIndex = position;
				// Both the action and the target class come from the service instance, so the
				// intent reaches the class that is actually bound.
				intent = new Intent(audioService.getPlayAction(), null, 
					Audio364443.this, audioService.getClass());
				intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached title view makes updatePlaybackUi replace the title with the
				// service's now-playing text.
				titleView = null;

				// When the service is not yet bound, the bind uses the same play intent, and
				// onServiceConnected refreshes the UI later.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}

			}

		}

	}
	
	/**
	 * Always returns "audio_event". Callers here discard the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Accepts only ringtone types 1, 2 and 4 and throws on anything else. Callers must pass a
	 * type, never permission code 3.
	 */
	private String getMediaTypeName(int type) {
		int stringId;
		
		switch (type) {
		
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		
		}
		
		return getString(stringId);
	}
	
	/**
	 * statusText is kept even when the view is missing, so it survives through
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
		
	}
	
	/**
	 * Registers a template with the saved modes as the manager's current playlist, then asks the
	 * manager to fill it from the resource arrays and save it. The result comes back as
	 * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander expander;
		
		intent = new Intent("com.velvodex.seventeen.Audio364443.PlaylistManager.action.EXPAND", null,
		            getApplicationContext(), Audio364443_PlaylistManager.class);
		
		expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio364443/playlist_831026_702461_364443";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		// The saved modes go into the template, so the expanded playlist starts in the user's last
		// shuffle and repeat choices.
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager's static slot holds this template until the service answers.
		// PlaylistManagerReceiver then reads the result back with getLoadedPlaylist when
		// PLAYLIST_EXPANDED arrives.
		Audio364443_PlaylistManager.setLoadedPlaylist(expander.build());
		
		// Each extra carries an array resource id rather than the array itself. These are the same
		// four arrays that onCreate passes to fromResources.
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio364443_track_files);
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio364443_track_titles);
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio364443_track_descriptions);
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio364443_track_types);
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME",
		"Audio364443_playlist.json");
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		true);
		startService(intent);
		
		// The progress ends in PlaylistManagerReceiver, on PLAYLIST_EXPANDED or on
		// ERROR_EXPANDING.
		expandRefreshAction();
	}
	
	/**
	 * The adapter is created once and afterwards only given the new playlist. Autoplay starts only
	 * if the service is stopped, or paused on a different playlist, so a paused track of this
	 * playlist is never restarted.
	 */
	private void refreshPlaylistAdapter() {
		SharedPreferences prefs;
		int index;
		PlaylistAdapter adapter;
		
		if (listView == null) {
			// If the list has not been found yet, nothing is done: no cache sync and no autoplay.
			return;
		}
		
		if (listView.getAdapter() == null) {
			
			listView.setAdapter(
				new PlaylistAdapter(Audio364443.this,
					this, Audio364443.this,
					playlist, 
					R.layout.audio_list_row_audio364443
				));
			
		} else {
			
			adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
			
		}
		
		// Every playlist change tries a cache sync, but one runs only while cacheSyncTask is null.
		startCacheSync();
		
		// listIndex lives in getPreferences, which is per activity, unlike the shuffle and repeat
		// modes in getPrefs.
		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Saved by savePlaybackState on each pause. When it was never saved, the default 0
			// shows the top row.
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (playlist != null && audioService != null) {
			
			if (autoPlayTrack >= 0) {
				boolean isCurrentTrackPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !isCurrentTrackPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared whether or not playback started, so a request from the intent is tried
				// only once.
				autoPlayTrack = -1;
			} else if (pendingAutoStart) {
				boolean isCurrentTrackPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !isCurrentTrackPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With no autoplay requested, pendingAutoStart is left untouched.
				return;
			}
			
			// Reached after either autoplay branch, so a start-from-first request is also spent
			// when an explicit track was handled.
			pendingAutoStart = false;
		}
		
	}
	
	/**
	 * Shuffle and repeat modes are stored in this named file, and the file name does not include
	 * this section's name. List position is stored separately.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.velvodex.seventeen.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns OFF when nothing is stored. valueOf throws on a name that is not a RepeatMode
	 * constant, so the fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs;
		String modeName;
		Playlist.RepeatMode mode = null;
		
		prefs = getPrefs();
		if (prefs != null) {
			modeName = prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				// default to current playlist mode
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				// default to current playback mode
				mode = audioService.getRepeatMode();
			} else {
				// default to OFF
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Returns SEQUENTIAL when nothing is stored. As with repeat mode, valueOf throws on an unknown
	 * name, so the fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs;
		String modeName;
		Playlist.ShuffleMode mode = null;
		
		prefs = getPrefs();
		if (prefs != null) {
			modeName = prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				// default to current playlist mode
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				// default to current playback mode
				mode = audioService.getShuffleMode();
			} else {
				// default to SEQUENTIAL
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * A first position of -1, when no row is fully visible, is stored as 0. Player state and track
	 * are written only when a playlist exists.
	 */
	private void savePlaybackState() {
		SharedPreferences prefs;
		int index;
		SharedPreferences.Editor prefsEd;
		
		if (layoutManager != null) {
			
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				
				prefsEd = prefs.edit();
				if (prefsEd != null) {
					
					prefsEd.putInt("listIndex", index);
					
					if (playlist != null) {
						prefsEd.putString("playerState", playlist.state.name());
						prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit blocks until the values are written, so they are stored by the time
					// onPause returns.
					prefsEd.commit();
				}
				
			}
			
		}
		
	}
	
	/**
	 * This checks only that the playlists match, not whether audio is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
		&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Below API 23, WRITE_SETTINGS is granted at install time.
	 */
	private boolean canWriteSettings() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means the device has
	 * no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm;
		
		tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu applies it
	 * once refreshItem is found.
	 */
	private void expandRefreshAction() {
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
		
	}
	
	private void collapseRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop drops the reference. Controls
	 * are enabled only while the service's playlist matches this one.
	 */
	private void updatePlaybackUi() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				
				progressBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					// The maximum is the duration, so the position maps straight to progress.
					// Example: duration 200000 and position 50000 put the thumb a quarter of the
					// way along.
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status exists,
					// or it still shows the no-track text. A custom message such as an error stays
					// visible.
					if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int time = audioService.getPosition();
					if (time != -1) {
						progressBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					time = audioService.getDuration();
					if (time != -1) {
						setTotalTimeText(TimeFormatter.format(time));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					
				} else {
					progressBar.setProgress(0);
				}

				// The listener is replaced on every call. It seeks only on user drags and only
				// while the playlists match.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser) {

							if (audioService != null) {

								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								// The time text follows the drag even when no seek is sent because
								// the playlists stopped matching.
								setCurrentTimeText(TimeFormatter.format(progress));

							}

						}

					}

				});

				updatePlayButtons(audioService.isPlaying());
				
			} else {
				
				// In the idle state the time is forced visible and the list is redrawn, so no row
				// keeps a playing indicator.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			}
			
		}
		
	}
	
	/**
	 * The playlist is registered with the manager before the save request, because the manager
	 * saves its current playlist.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.velvodex.seventeen.Audio364443.PlaylistManager.action.SAVE", null,
		Audio364443.this, Audio364443_PlaylistManager.class);
		intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364443_playlist.json");
		Audio364443_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);

	}
	
	/**
	 * Forces the time text visible so a stop in the middle of a blink cannot leave it hidden. Does
	 * nothing before the view has been found.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Ends the lookup before its result is shown, as showTrackInfo does: the task is done and the
	 * new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		infoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Drops a track-info dialog built for an earlier track, so showDialog(2) builds its views
	 * again and onPrepareDialog fills them from the new fields.
	 */
	void updateTrackInfoViews() {
		removeDialog(2);
	}
	
	/**
	 * Reconciles the cache records with the playlist once both the cache service and the playlist
	 * are there.
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	@Override
	public void onTrackSelected(int position) {
		
		// Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		
		Audio364443.getEventName();
		getActivityTitleForAnalytics();

	}
	
	/**
	 * Group ids encode the action and item ids encode the track position, and
	 * onContextItemSelected depends on both. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		
		// An invalid position adds no items and sets no header.
		if (playlist != null && playlist.isValidIndex(position)) {
			
			item = playlist.getItem(position);
			if (item != null) {
				
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists. The other entries need only the
				// position.
				menu.add(6, position, 0,
				         R.string.audio_context_menu_track_info);
					
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
				         R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
				         R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
				         R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
				         R.string.audio_context_menu_share);
			}
			
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The resource array sets the order in which ParentReachabilityChecker tries parent
		// classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The base class calls this once, from onCreate, while setting up the toolbar.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		
		// Request code 50 comes only from requestSettingsPermission. On a grant, the flow goes on
		// to the storage permission step. On a refusal, the pending request is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					// Re-enters the storage step with the stored code and row.
					// setRingtoneWithPermission then either asks for storage access or starts the
					// work at once.
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		
		default:
			break;
		
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * When the service is not on this playlist, prev and next only move the local cursor and
	 * redraw the list. Nothing starts playing.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		
		if (v != null) {
			
			switch (v.getId()) {
			
			case R.id.play:
				
				if (audioService != null) {
					// Play always moves the service onto this playlist at its current index, even
					// when another section was playing.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					
					intent = new Intent(audioService.getPlayAction(), null, 
						Audio364443.this, audioService.getClass());
					// Falls back to track 0 when there is no playlist.
					intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", playlist != null
					? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					Audio364443.getEventName();
					getActivityTitleForAnalytics();
				}
				
				break;
			
			case R.id.pause:
				
				if (audioService != null) {
					
					// Pause and stop act on whatever the service plays, whichever playlist it came
					// from.
					intent = new Intent(audioService.getPauseAction(), null, 
						Audio364443.this, audioService.getClass());
					startService(intent);
					
				}
				
				break;
			
			case R.id.stop:
				
				if (audioService != null) {
					
					intent = new Intent(audioService.getStopAction(), null, 
						Audio364443.this, audioService.getClass());
					startService(intent);
					
				}
				
				break;
				
			case R.id.prev:
				
				if (isCurrentPlaylistPlaying()) {
					
					intent = new Intent(audioService.getPreviousAction(),
						null, Audio364443.this, audioService.getClass());
					startService(intent);
					
				} else {
					
					if (playlist != null) {
						// Only the playlist's cursor moves. The redraw shows the new current row
						// without starting playback.
						playlist.previous();
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
				}
				
				break;
				
			case R.id.next:
				
				if (isCurrentPlaylistPlaying()) {
					
					intent = new Intent(audioService.getNextAction(),
						null, Audio364443.this, audioService.getClass());
					startService(intent);
					
				} else {
					
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
							Audio364443.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					
				}
				
				break;
			
			case R.id.indicator_shuffle:
				
				// Toggles the shuffle mode based on the saved mode, not the playlist's field, so
				// the icon and stored value stay in step.
				switch (getSavedShuffleMode()) {
				
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
					break;
				
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
					break;
				
				}
				
				break;
			
			case R.id.indicator_repeat:
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (getSavedRepeatMode()) {
				
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
					break;
				
				default:
					break;
				
				}
				
				break;
			
			default:
				break;
			
			}
			
		}

	}

	/**
	 * The menu item id carries the track position and the group id carries the action, as set up
	 * in onItemContextMenu. Every group handled here returns true, including those that break out
	 * early. Only id -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		AudioItem audioItem = null;
		int trackIndex;
		
		trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					// Groups 1 to 3 pass permission codes 1 to 3, not ringtone types.
					// setRingtoneWithPermission turns them into types 1, 2 and 4.
					setRingtoneWithPermission(1, trackIndex);
				} else {
					// WRITE_SETTINGS comes first. Once it is granted, onActivityResult continues
					// with the storage permission step using the pending fields.
					requestSettingsPermission(1, trackIndex);
				}
				// Returns true even while permission dialogs are still open. The outcome arrives
				// later through the permission callbacks.
				return true;
			}
			break;
		
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
						2, trackIndex);
				} else {
					requestSettingsPermission(
						2, trackIndex);
				}
				return true;
			}
			break;
		
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
						3, trackIndex);
				} else {
					requestSettingsPermission(
						3, trackIndex);
				}
				return true;
			}
			break;
		
		case 4:
			if (shareEnabled) {
				// Example: an item titled "Intro" with no details shares listening_to filled with
				// "Intro". An item with neither a title nor a URL shares the app label instead.
				int stringId = 0;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String text = buildTrackText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
							AppDefaults.getText(this, appLabelResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						stringId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
					}
				} else {
					stringId = R.string.error_no_playlist;
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}
			break;
		
		// Group 6 shows dialog 3, and onPrepareDialog starts the fetch from pendingTrackItem. The
		// group ends at the final return true.
		case 6:
			if (playlist != null) {

				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {

					audioItem.type.isLiveStream();
					// pendingTrackItem must be set before showDialog, because onPrepareDialog for
					// id 3 reads it to pick and start the loader.
					pendingTrackItem = audioItem;
					showDialog(3);

				}

			}
			break;
		
		case 14:
		case 15:
			// Groups 14 and 15 both play the chosen row.
			playTrackAt(trackIndex);
			Audio364443.getEventName();
			getActivityTitleForAnalytics();
			break;
			
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				// Only downloadable items that are not live streams are queued. Anything else
				// falls through to the final return true.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					PendingIntent pendingIntent = null;
					Intent loadIntent;
					int requestCode = IdGenerator.next();
					Playlist current = playlist;
					String url = audioItem.url;
					String title = audioItem.title;


					// The intent names AudioService directly rather than using audioService, so it
					// can be built when no service is bound.
					intent = new Intent("com.velvodex.seventeen.audio.action.PLAY", null,
					this, AudioService.class);
					intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
					if (current != null) {
						intent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_ID", current.id);
					}
					intent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_MANAGER_PREFIX",
					Audio364443_PlaylistManager.getActionPrefix());
					// A null or empty title is left out of the intent.
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.velvodex.seventeen.extra.TITLE", title);
					}
					loadIntent = Audio364443_PlaylistManager.createLoadIntent(
						this, "Audio364443_playlist.json");
					// The service also gets an intent that reloads this section's JSON playlist,
					// so it can rebuild the playlist named by PLAYLIST_ID when it starts after the
					// download.
					intent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this,
					IdGenerator.next(),
					loadIntent, 0));
					// With flags 0, an existing PendingIntent with an equal Intent is returned
					// with its old extras, and extras do not count toward equality. A fresh
					// request code per download keeps each track's extras.
					pendingIntent = PendingIntent.getService(
						this, requestCode, intent, 0);
					if (pendingIntent != null) {
						if (cacheService != null) {
							// A bound cache service starts the download itself. Otherwise an
							// intent starts the cache service with the same URL and the same play
							// intent.
							cacheService.startDownload(url, false, true, pendingIntent);
						} else {
							intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", url);
							intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", true);
							intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT",
							pendingIntent);
							startService(intent);
						}
						Audio364443.getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
			
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						// The fallback matches group 11's, but with AUTOPLAY false and no play
						// intent.
						cacheService.downloadFile(audioItem.url);
					} else {
						intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}
			}
			break;
			
		case 13:
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Cancelling needs a bound cache service. Unlike download and delete, there is
					// no intent fallback.
					cacheService.cancelDownload(audioItem.url);
				} else {
					break;
				}
				return true;
			}
			break;
			
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.url);
					} else {
						intent = new Intent("com.velvodex.seventeen.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
					return true;
				}
			}
			break;
			
		case 16:
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrentTrackPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service is playing. Any other row is ignored.
					if (isCurrentTrackPlaylist && playlist.isCurrentIndex(trackIndex)) {
						// Groups 16, 17 and 18 pause, stop and restart. Each acts on the service
						// only for the current row of the playlist the service is playing.
						audioService.startOffset = 0;
						audioService.setResumeOnPrepare(false);
						intent = new Intent(audioService.getPauseAction(), null, 
							Audio364443.this, audioService.getClass());
						startService(intent);
						return true;
					} else {
						break;
					}
				}
			}
			break;
			
		case 17:
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrentTrackPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentTrackPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startOffset = 0;
						audioService.setResumeOnPrepare(false);
						intent = new Intent(audioService.getStopAction(), null, 
							Audio364443.this, audioService.getClass());
						startService(intent);
						return true;
					} else {
						break;
					}
				}
			}
			break;
			
		case 18:
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrentTrackPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentTrackPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startOffset = 0;
						audioService.setResumeOnPrepare(false);
						// restart this track from the beginning
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(
								playlist.getUri(trackIndex), 0);
						}
						isCurrentTrackPlaylist = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(
							playlist.getUri(trackIndex), 0);
						isCurrentTrackPlaylist = true;
					} else {
						isCurrentTrackPlaylist = false;
					}
					if (isCurrentTrackPlaylist) {
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
		
		default:
			return super.onContextItemSelected(item);
		
		}

		return true;
	}

	/**
	 * The music controls stub is inflated before any button lookup. Passing View.NO_ID to
	 * setInflatedId leaves the inflated root with the id from its own layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Display display;
		boolean gettingTrackInfo;
		LinearLayout linearLayout;
		
		// The base onCreate sets the layout and toolbar, so the lookups below find their views.
		super.onCreate(savedInstanceState);
		
		// local broadcast manager for service broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio364443_activity_title);
		
		// inflate the music controls
		{
			ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
			if (viewStub != null) {
				viewStub.setLayoutResource(R.layout.music_controls);
				viewStub.setInflatedId(View.NO_ID);
				if (viewStub.inflate() == null) {
					// If no view comes back, the stub is hidden. The button lookups below are all
					// null-checked for that case.
					viewStub.setVisibility(View.GONE);
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// Every control shares this listener, and onClick switches on the view id.
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// set up next & prev track buttons
		{
			ImageButton stepButton = (ImageButton)findViewById(R.id.prev);
			if (stepButton != null) {
				stepButton.setOnClickListener(this);
			}
		}
		
		{
			ImageButton stepButton = (ImageButton)findViewById(R.id.next);
			if (stepButton != null) {
				stepButton.setOnClickListener(this);
			}
		}
		
		{
			ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
			}
		}
		
		{
			ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
			if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
			}
		}
		
		// The list view is assumed present. Later code calls listView.getAdapter without a null
		// check.
		listView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		listView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// LinearLayoutManager provides findFirstCompletelyVisibleItemPosition, which
		// savePlaybackState uses to store listIndex.
		listView.setLayoutManager(layoutManager);
		
		if (appLabelResId == -1) {
			// Takes the manifest label resource. When that is 0, AppDefaults.getText loads the
			// label itself.
			appLabelResId = AppDefaults.getDefaultResId(this);
		}

		// These keys must match onSaveInstanceState exactly. A fetch in progress is recorded as a
		// saved pending item.
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			// A shown dialog counts as getting info too, so in both cases the playlist loads with
			// maximum age 0 below.
			gettingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the last title before any service state arrives. updatePlaybackUi may
				// replace it later.
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
				
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");

		} else {
			
			gettingTrackInfo = false;

		}
		
		// get extras from Intent if there are any
		
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is consumed here. The fromNotification value is read and
			// discarded.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoStart = false;
		
		// load playlist
		
		if (!Audio364443_PlaylistManager.isLoading(this)) {
			
			// The type and file arrays decide between a playlist managed through a JSON file and
			// one built here at once.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio364443_track_types, R.array.Audio364443_track_files);
			
			if (playlistExpandable) {
				
				// The refresh item appears only for playlists that can be expanded again.
				needRefreshAction = true;
				
				// A fresh open accepts a saved playlist up to one day old. Restoring the
				// track-info state passes a maximum age of 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo
				             ? DateUtils.DAY_IN_MILLIS
				             : 0L);
	
			} else {
				
				Playlist.PlaylistExpander playlistExpander;
				
				playlistExpander = new Playlist.PlaylistExpander(this);
				// This name must match the one in expandPlaylist so both paths build the same
				// playlist.
				playlistExpander.name = "Audio364443/playlist_831026_702461_364443";
				playlistExpander = playlistExpander.fromResources(this,
					R.array.Audio364443_track_files,
					R.array.Audio364443_track_titles,
					R.array.Audio364443_track_descriptions,
					R.array.Audio364443_track_types);
				playlistExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				// Built synchronously, so the list fills during onCreate and no manager broadcast
				// follows on this path.
				refreshPlaylistAdapter();
				
			}
			
		} else {
			
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio364443_track_types, R.array.Audio364443_track_files);
				// On a fresh start during a load, the refresh item follows expandability. After
				// recreation, the restored flags stand.
				needRefreshAction = playlistExpandable;
			}
			if (Audio364443_PlaylistManager.isExpanding(this)) {
				// Shows the progress again for an expansion that is still running.
				expandRefreshAction();
			}
			
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// set up ads
		linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The banner is loaded here and again in onDelayedAdLoad after the first layout.
		AdManager.loadBanner(this, linearLayout);
		
		// set up display
		display = ((WindowManager)getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 means no swatch yet, so the controls take the toolbar theme's colours.
		// onToolbarSwatchReady repeats this from onPostCreate.
		applyThemeColors(-1);
		
	}
	
	/**
	 * Id 3 is the indeterminate progress shown while fetching, and cancelling it cancels the fetch
	 * task. Id 2 inflates a new trackInfoView, which onPrepareDialog and onSaveInstanceState read
	 * later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		android.support.v7.app.AlertDialog.Builder alertBuilder;
		
		switch (id) {
		
		case 3:
			
			// Indeterminate: nothing here ever sets a progress value on it, only the message.
			dialog = new ProgressDialog(Audio364443.this);
			((ProgressDialog)dialog).setMessage(
				getString(R.string.getting_track_info));
			
			((ProgressDialog)dialog).setIndeterminate(true);
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					
					
					// Only a fetch that is still running is cancelled. A finished one has already
					// cleared infoTask.
					if (infoTask != null) {
						
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						
						removeDialog(3);
						
					}
					
					
				}
				
			});
			
			break;
		
		case 2:
			
			inflater = LayoutInflater.from(Audio364443.this);
			
				// Inflated without a parent. The dialog supplies the layout parameters once the
				// view is set as its content.
				trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			
			alertBuilder = new android.support.v7.app.AlertDialog.Builder(Audio364443.this);
			dialog = alertBuilder.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						
						// OK and cancel both clear the flag, so a recreation afterwards does not
						// show the dialog again.
						showingTrackInfo = false;
						
						
					}
					
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						
						
						showingTrackInfo = false;
						
						
					}
					
				})
				.create();
			
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With the option on, the share item is kept and forced onto the toolbar with its icon.
		// Otherwise it is removed.
		if (shareOptionEnabled) {
			
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (item != null) {
				
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				item.setIcon(R.drawable.ic_share_black_24dp);
				
			}
			
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshItem is kept only for expandable playlists, and a deferred progress start is
		// applied here.
		if (!needRefreshAction) {
			// Dropping the reference makes expandRefreshAction record a request instead of
			// expanding a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		}
		
		// Passes always as false, so the base returns false and hides the menu if removing items
		// left it empty.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout linearLayout;

		linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, linearLayout);

	}
	
	/**
	 * Only the fetch task and references are dropped here. The service binding is released in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		
		if (infoTask != null) {
			// Cancels a fetch that is still running, so its result is not delivered to this
			// destroyed instance.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items set handled to false after acting, so super still receives them. The
	 * repeat items count as unhandled when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		String toastMessage, shareMessage;
		Intent intent;
		AudioItem audioItem;

		switch (item.getItemId()) {
		
		case R.id.goto_current_track:
			
			// This item only reports that there is no current track.
			toastMessage = getString(R.string.no_current_track);
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

			break;
		
		case R.id.repeat_mode_all:
			
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		
		case R.id.repeat_mode_off:
			
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		
		case R.id.repeat_mode_single:
			
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		
		case R.id.share:
			
			// The service's now-playing text is preferred even when it belongs to another
			// playlist. Next comes the local current item, and finally the app label.
			shareMessage = "";
			if (audioService != null
			&& audioService.hasTrack()) {
				toastMessage = audioService.getNowPlayingText();
				if (toastMessage != null && toastMessage.length() > 0
				&& !toastMessage.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, toastMessage);
				}
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebLink()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				audioItem = playlist.getCurrentItem();
				shareMessage = buildTrackText(audioItem);
			}
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to,
				AppDefaults.getText(this, appLabelResId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
			break;
		
		case R.id.shuffle_mode_off:
			
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		
		case R.id.shuffle_mode_on:
			
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		
		case R.id.stop:
			
			if (audioService != null) {
					
					intent = new Intent(audioService.getStopAction(), null, 
						Audio364443.this, audioService.getClass());
					startService(intent);
					
				}
			break;
			
		case R.id.refresh:
			
			// The list position is saved before the playlist is replaced by the expansion.
			savePlaybackState();
			
			expandPlaylist();
			
			Audio364443.getEventName();
			getActivityTitleForAnalytics();
			
			break;
		
		default:
			
			handled = false;
			break;
		
		}

		// Handled items skip super. An unhandled item counts as handled only if super takes it.
		if (handled) {
			
		} else if (super.onOptionsItemSelected(item)) {
			handled = true;
		}

		return handled;
	}

	/**
	 * The list position is saved on every pause, and configRetained is cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		configRetained = false;

	}
	
	/**
	 * Id 3 starts the metadata fetch for pendingTrackItem. Live streams use the URL loader unless
	 * the URL equals lastFailedUrl, in which case empty info is shown at once.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		
		case 3: {
			
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				
				if (audioItem.type.isLiveStream()) {
					
					if (isNewBadUrl(audioItem.url)) {
						
						// Set again to the same item. It stays until showTrackInfo or a cancel
						// clears it.
						pendingTrackItem = audioItem;
						Audio364443$16 infoHandler = new Audio364443$16(this, audioItem);
						TrackInfoLoader loader = new TrackInfoLoader(infoHandler);
						infoTask = loader;
						// Stored before execute, so the progress dialog's cancel can reach the
						// task from the start.
						loader.execute(new String[] { audioItem.url });
						
					} else {
						
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						
					}
					
				} else {
					
					pendingTrackItem = audioItem;
					Audio364443$17 infoHandler = new Audio364443$17(this, audioItem);
					// Asset tracks are opened through an asset descriptor, prefixed with the
					// playlist folder when one is set. An IOException clears the task state before
					// posting the fallback.
					if (audioItem.isAsset()) {
						
						AssetMetadataTask fileLoader = new AssetMetadataTask(infoHandler);
						infoTask = fileLoader;
						try {
							String asset = audioItem.url;
							// Example: folder "audio" and url "intro.mp3" open the asset
							// "audio/intro.mp3". A null or empty folder uses the url as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								asset = folder + "/" + asset;
							}
							// openFd throws for an asset stored compressed, and that reaches the
							// catch like any other IOException.
							AssetFileDescriptor assetFd = getAssets().openFd(asset);
							fileLoader.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							
							e.printStackTrace();
							
							infoTask = null;
							pendingTrackItem = null;
							
							if (handler != null) {
								handler.post(new Audio364443$18(this, audioItem));
							}
						}
						
					} else {
						
						RemoteMetadataTask streamLoader = new RemoteMetadataTask(infoHandler);
						infoTask = streamLoader;
						streamLoader.execute(new String[] { audioItem.url });
						
					}
					
				}
				
			} else {
				
				// With no pending item, for example after a restore without one, a callback is
				// posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Audio364443$19(this));
				}
				
			}
			
			break;
		}
		
		case 2:
			
			// Nothing is filled while track info is not meant to show, or before onCreateDialog
			// has built the view.
			if (showingTrackInfo && trackInfoView != null) {
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, line and text are shown or hidden together, and only a
				// non-empty value shows them.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// Non-empty only for live stream info filled in by showTrackInfo or restored from
				// the saved state.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll is applied only inside the description section, so a
                        // dialog without a description stays at the top.
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout. ScrollView clamps scrollTo
                            // to its content size, which is zero before layout.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
			}
			
			break;
		
		default:
			break;
		
		}

	}

	/**
	 * Radio checks come from the saved modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS
	 * checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem;
		SubMenu submenu;
		Playlist.ShuffleMode shuffleMode;
		MenuItem modeItem;
		Playlist.RepeatMode repeatMode;
		int radioButtonId;
		
		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				shuffleMode = getSavedShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				radioButtonId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
				             ? R.id.shuffle_mode_off
				             : R.id.shuffle_mode_on;
				modeItem = submenu.findItem(radioButtonId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				repeatMode = getSavedRepeatMode();
				radioButtonId = R.id.repeat_mode_off;
				switch (repeatMode) {
				
				case ONE_TRACK:
					radioButtonId = R.id.repeat_mode_single;
					break;
				
				case ALL_TRACKS:
					radioButtonId = R.id.repeat_mode_all;
					break;
				
				default:
					break;
				
				}
				modeItem = submenu.findItem(radioButtonId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4. The pending fields are cleared on every
	 * path, including denial and codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int ringtoneType;
		int position;

		switch (requestCode) {
		
		case 3:
			ringtoneType = RingtoneManager.TYPE_ALARM;
			// An empty grantResults, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The row comes from the field stored before the request, because this callback
				// carries only the code.
				position = pendingTrackIndex;
				startSetRingtone(position, ringtoneType);
			}
			break;
		
		case 2:
			ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				position = pendingTrackIndex;
				startSetRingtone(position, ringtoneType);
			}
			break;
		
		case 1:
			ringtoneType = RingtoneManager.TYPE_RINGTONE;
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				position = pendingTrackIndex;
				startSetRingtone(position, ringtoneType);
			}
			break;
		
		default:
			super.onRequestPermissionsResult(
				requestCode, permissions, grantResults);
			break;
		
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * An expanded playlist is expanded again and a saved one is reloaded with a one-day maximum
	 * age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// A playlist built inline in onCreate needs nothing on restart.
		if (playlistExpandable) {
			
			AdManager.reset();
			
			// expand or reload the playlist depending on its status
			
			PlaylistStatus status
			             = Audio364443_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
				
			} else {
				
				if (status == PlaylistStatus.SAVED) {
					
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
					
				}
				
			}
			
		}
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
	}

	/**
	 * Called between onStop and onDestroy only for a configuration change. onPause clears the
	 * flag, so it is true only from here until the next pause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// this indicates that the activity will be recreated immediately
		configRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
		
	}
	
	/**
	 * The pending item is stored only when a fetch is running. The scroll offset is read from the
	 * live view only while the dialog is shown, otherwise onCreate reads the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		View view;
		
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable(
				"GettingTrackInfo", pendingTrackItem);
		}
		
		// Saved even when null, and it then restores as null.
		outState.putString("LastBad7Html", lastFailedUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// get scrollY from scrollview
		
		if (showingTrackInfo && trackInfoView != null) {
			
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
			
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString(
			"TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean(
			"StartProgressWhenActionReady", startProgressWhenReady);
		
		outState.putBoolean(
			"NeedRefreshAction", needRefreshAction);
			
		outState.putBoolean(
			"PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds only when neither bound nor a bind is pending. BIND_AUTO_CREATE creates the service
	 * even if nothing plays. Each receiver is guarded by a null check so repeated starts never
	 * register it twice.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		IntentFilter filter;
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind any running playback service
		if (!serviceBound && !bindRequested) {
			final Intent startIntent;
			bindRequested = true;
			// The START action and BIND_AUTO_CREATE create the service if needed. Binding alone
			// does not deliver this intent to onStartCommand.
			startIntent = new Intent("com.velvodex.seventeen.audio.action.START",
				null, this, AudioService.class);
			startIntent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// bind the cache service, which reports on the tracks kept on the device
		if (!cacheBound) {
			// The return of bindService is kept, so a failed bind leaves cacheBound false and the
			// next onStart tries again.
			cacheBound = bindService(new Intent("com.velvodex.seventeen.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// register broadcast receiver to handle playback service broadcasts
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
				"com.velvodex.seventeen.broadcast.STATE_CHANGED");
			filter.addAction("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvodex.seventeen.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvodex.seventeen.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvodex.seventeen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// register broadcast receiver to handle ringtone setting results
		if (ringtoneReceiver == null) {
			filter = new IntentFilter(
				"com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvodex.seventeen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// register broadcast receiver to handle playlist loaded/expanded
		if (playlistReceiver == null) {
			filter = new IntentFilter(
				  "com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection arrives. onServiceConnected refreshes the controls again once
		// it does.
		updatePlaybackUi();
		
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding. After unbinding,
	 * cached views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// save playlist

		if (playlistExpandable

		// check for playlist manager busy state
		         && !Audio364443_PlaylistManager.isSaving(this)) {
			// Saving here keeps the manager's JSON file in step with this playlist when the screen
			// is left.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			// Cancelled before the unbind below, and cleared so the next start can run a new sync.
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// bindRequested is cleared together with serviceBound so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		progressBar = null;
		collapseRefreshAction();
		
	}
	
	/**
	 * -1 in either argument means no colour. The background changes only with a title colour, and
	 * an accent of -1 falls back to the theme inside applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		LinearLayout layout;
		
		if (titleColor != -1) {
			toolbarColor = titleColor;
			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Ignores every broadcast while the service plays another playlist, so this screen never shows
	 * another section's progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String state;
			String text;
			int position;
			AudioService.PlaybackState playbackState;
			
			action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			// A pause blinks the time, while playing and preparing stop the blink and show the
			// pause button.
			if ("com.velvodex.seventeen.broadcast.STATE_CHANGED".equals(action)) {
				
				state = intent.getStringExtra("com.velvodex.seventeen.extra.STATE");
				intent.getIntExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
				
				// valueOf throws on a null or unknown state string, so the service must send a
				// PlaybackState constant name.
				playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Paused:
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					// updatePlaybackUi also posts the progress loop again, which ended when
					// playback paused.
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Preparing:
					
					if (audioService != null) {
						// Preparing shows the new track's title at once and zeroes the time before
						// a duration is known.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					
					break;
				case Stopped:
					
					if (progressBar == null) {
						progressBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					
					updatePlayButtons(false);
					stopBlinking();
					
					// On stop, a custom status such as an error message is blanked, while the
					// no-track text stays.
					if (statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				default:
					break;
				}
				
				// The list is redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.velvodex.seventeen.broadcast.POSITION_CHANGED".equals(action)) {
				
				// Applied only while the seek bar is cached, that is between updatePlaybackUi and
				// onStop.
				if (progressBar != null) {
					position = intent.getIntExtra("com.velvodex.seventeen.extra.SEEK_POSITION", 0);
					
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					
				}

			} else if ("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				text = intent.getStringExtra("com.velvodex.seventeen.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no-track text. While stopped, a non-empty text is
				// blanked unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					
					text = getString(R.string.no_track);
					
				} else if (audioService != null) {
					
					if ((audioService.getState() == AudioService.PlaybackState.Stopped)
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
						
						text = "";
						
					}
					
				}
				
				setTrackTitle(text);
				
			} else if ("com.velvodex.seventeen.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.velvodex.seventeen.broadcast.ERROR".equals(action)) {
				
				text = intent.getStringExtra("com.velvodex.seventeen.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
				
			}
			
		}
		
	}
	
	/**
	 * Handles playlist manager results. Whether the service was on the old playlist is worked out
	 * before the field is replaced, so the new playlist goes to the service only if the service
	 * had none or matched the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean isCurrentTrackPlaylist;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			Playlist newPlaylist;
			String value;
			PlaylistStatus status;

			action = intent.getAction();

			if ("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This must run before the playlist field is reassigned below, because it compares
				// the service's playlist with the playlist being replaced.
				isCurrentTrackPlaylist = audioService != null
				&& (audioService.getPlaylist() == null
				||  audioService.getPlaylist().isSameAs(playlist));

				// restore shuffle mode
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();

				// Reads the manager's static slot. When it is null, the screen keeps its current
				// playlist and nothing else here runs.
				newPlaylist = Audio364443_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// The saved shuffle and repeat modes override whatever modes the loaded file
					// carried, so the user's last choice wins.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// restore position
					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// write playlist to file
					savePlaylist();

					// change audio service's playlist, too
					if (isCurrentTrackPlaylist) {
						// audioService is non-null here, because isCurrentTrackPlaylist required
						// it.
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					// Refreshed after the service may have switched playlists, so the controls
					// reflect the new match.
					updatePlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}

			} else if ("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The same steps as a load, but without savePlaylist, because the expand request
				// already asked the manager to save after expanding.
				isCurrentTrackPlaylist = audioService != null
				&& (audioService.getPlaylist() == null
				||  audioService.getPlaylist().isSameAs(playlist));

				// restore shuffle mode
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio364443_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// restore position
					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// change audio service's playlist, too
					if (isCurrentTrackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				// Expansion has finished, so the refresh progress ends whether or not a playlist
				// came back.
				collapseRefreshAction();
			} else if ("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// intentionally empty
			} else if ("com.velvodex.seventeen.Audio364443.PlaylistManager.broadcast.ERROR".equals(action)) {
				value = intent.getStringExtra("com.velvodex.seventeen.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					status = PlaylistStatus.valueOf(value);
					// Only an expansion error ends the refresh progress. Saving and loading errors
					// change nothing here.
					switch (status) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}

		}

	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvodex.seventeen.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				
			
		}
		
	}
	
	/**
	 * The activity field must be set before execute. This walks the playlist off the main thread,
	 * reconciling cache records with the files on storage and with what the service plays.
	 * Cancellation is checked on every iteration.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio364443 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			int size;
			String url;
			CacheItem cacheItem;
			CacheItem.CacheStatus status;
			boolean storageAvailable;
			boolean autodownload;
			boolean changed = false;
			AudioItem audioItem, currentAudioItem;
			boolean isCurrentItem, isCurrentPlaylist;

			if (activity.playlist != null && activity.cacheService != null) {

				// Storage and auto-download state are read once for the whole pass.
				storageAvailable = NetworkState.isStorageAvailable();
				autodownload = NetworkState.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row counts as current.
					currentAudioItem = isCurrentPlaylist
					             ? activity.audioService.getCurrentItem()
					             : AudioItem.empty();

					// The size is read once, so rows added during the pass are not visited.
					size = activity.playlist.size();

					for (   int i = 0
					;       i < size
					&& !isCancelled()
					    ; i++) {

						audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {

							url = audioItem.url;
							isCurrentItem = audioItem.isSameAs(currentAudioItem);

							// An untracked URL skips the record checks but can still be written as
							// the current row below.
							if (activity.cacheService.isTracked(url)) {

								cacheItem = activity.cacheService.getCacheItem(url);

								// A cached record loses its pin when storage is unavailable or its
								// file is gone. A file that is still present is left alone.
								if (cacheItem.cached) {

									// the cached file is no longer usable

									if (!(storageAvailable
									&& activity.cacheFileExists(cacheItem.fileName))) {

										activity.cacheService.setPinned(url, false);
										changed = true;

									}

								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									if (storageAvailable
									&& activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService
										.setPinned(url, true);
									} else {
										activity.cacheService
										.setStatus(url,
										CacheItem.CacheStatus.NONE);
									}
									changed = true;

								}

								// The status comes from the record fetched above, before the
								// updates in this iteration.
								status  = cacheItem.status;

								// With auto-download on, a QUEUED row starts downloading. A row
								// still marked PLAYING or STREAMING that the service is not
								// playing becomes STOPPED.
								if (autodownload
								&&  status == CacheItem.CacheStatus.QUEUED) {

									if (audioItem.isDownloadable()
									&& !audioItem.type.isLiveStream()) {

										activity.cacheService
										.downloadFile(audioItem.url);

									}

								} else if ((status == CacheItem.CacheStatus.PLAYING
								||         status == CacheItem.CacheStatus.STREAMING)
								&& (!isCurrentPlaylist || !isCurrentItem)) {

									activity.cacheService
									.setStatus(url,
									CacheItem.CacheStatus.STOPPED);
									changed = true;

								}

							}

							// The current row's record is then set from the live state, whether or
							// not the cache tracked it. For example, a streaming current track
							// becomes STREAMING.
							if (isCurrentPlaylist
							&& isCurrentItem) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}

								} else if (activity.audioService.isPaused()) {

									status = CacheItem.CacheStatus.PAUSED;

								} else {
									// A current track that is neither playing nor paused keeps its
									// record unchanged.
									continue;
								}

								activity.cacheService.setStatus(url, status);
								changed = true;

							}

						}

					}

				} else {

					// Without a service only the file checks run, and no playback status is
					// written.
					size = activity.playlist.size();

					for (   int i = 0
					; i < size
					&& !isCancelled()
					    ; i++) {

						audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {

							url = audioItem.url;

							if (activity.cacheService.isTracked(url)) {

								cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached) {

									if (storageAvailable
									&& activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									// Reached only when the cached file is unusable.
									activity.cacheService.setPinned(url, false);

								} else {

									// Without a service, only cached and DOWNLOADED records can
									// change. Every other record is skipped.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}

									if (storageAvailable
									&& activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService
										.setPinned(url, true);
									} else {
										activity.cacheService
										.setStatus(url,
										CacheItem.CacheStatus.NONE);
									}

								}

								// Any tracked record that gets this far has been written.
								changed = true;
							}

						}

					}

				}

			}

			// The flag tells onPostExecute whether any record was written.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed;

			changed = (Boolean)result;

			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.listView != null) {
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
}
