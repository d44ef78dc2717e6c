/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download records. onCreate either builds the
 * playlist straight from resource arrays or, for an expandable list, asks
 * Audio364448_PlaylistManager to load or expand it, and PlaylistManagerReceiver then adopts the
 * result. onStart binds both services and registers three local broadcast receivers, and onStop
 * reverses each step after saving an expandable playlist. Button and menu commands reach the
 * player as started intents built from the service's action getters. AudioServiceReceiver and
 * progressUpdater keep the seek bar, time labels, title and play/pause buttons in step with the
 * service.
 */
package com.velvodex.seventeen;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-tap and
 * row-context-menu callback, so every user command on this screen is routed through this class.
 */
public class Audio364448 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids: onContextItemSelected switches on the group, and the item id carries
     * the track's position in the playlist. onItemContextMenu adds only the track-info, ringtone,
     * notification, alarm and share groups. The ringtone, notification and alarm values also serve
     * as permission request codes, which is how onRequestPermissionsResult knows which sound type
     * to set.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_FULL_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_RESET_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE_GROUP = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult only continues a pending
     * ringtone request when it sees this code.
     */
    private static final int ACTIVITY_REQUEST_CODE_SET_RINGTONE_PERMISSION = 50;
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog fills it
     * every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_METADATA = 3;
    /**
     * The playlist id is this prefix plus "364448", built in both onCreate and expandPlaylist.
     * Both must produce the same id, or isSameAs checks against the service stop matching.
     */
    private static final String SYNTHETIC_ASSETS_FOLDER_PREFIX = "Audio364448/playlist_831026_702461_";
    private static final String RESOURCES_PREFIX = "Audio364448";
    /**
     * -1 means not yet chosen; onCreate swaps in AppDefaults.getDefaultResId, and the resulting
     * text is the fallback share message when no track text is available.
     */
    int appLabelResId = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and a style name.
     */
    private static AndromoActivity.ParentReachabilityChecker navigationHelper =
            new AndromoActivity.ParentReachabilityChecker();
    /**
     * Ringtone group and track position waiting on a permission answer; -1 in either means nothing
     * is pending, and every deny, cancel or completion path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only from playerConnection; serviceBound follows the connection callbacks, while
     * bindRequested is raised before bindService so a second onStart or playTrackAt does not bind
     * again before the callback arrives. onStop clears both flags.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Both colors start equal; applyThemeColor recomputes them, and the shuffle and repeat
     * indicators use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle; it survives recreation through the saved bundle and is
     * compared with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * The refresh menu item is only kept while needRefreshAction is true, which is the case for
     * expandable playlists; startRefreshProgress and stopRefreshProgress expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Track whose details are being looked up for the info dialog; it is parcelled into the saved
     * bundle so that a recreated activity can resume the lookup.
     */
    AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;
    /**
     * Contents of the track-info dialog, kept in fields so onPrepareDialog can fill the views
     * again after a rotation; all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URL that isDifferentFromLastBad compares against: when a stream's URL equals it,
     * onPrepareDialog skips the network lookup and shows empty stream info. Volatile makes a write
     * from any thread visible to others.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    /**
     * A Handler made with no arguments is tied to the looper of the thread creating the activity,
     * the main thread here, so runnables posted from lookup callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once the item is inflated.
     */
    private boolean startProgressWhenReady;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none; it is played
     * once the playlist and service are both available, then reset to -1.
     */
    private int autoplayTrackIndex = -1;
    private boolean autoplayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;
    private int lastRotation = -1;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Background reconciliation of cache records with the playlist; startCacheSync creates it only
     * when it is null, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    /**
     * Connection for the player service. On connect it stores the service, refreshes the controls,
     * and then reconciles playlists: an empty service receives this activity's playlist, while a
     * service already holding the same playlist has its instance adopted here so both sides share
     * one current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the steps below check
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service was already playing.
            updatePlayerControls();

            // A service that is paused on this playlist makes the time label start blinking at
            // once, as the Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist in the service yet, this activity's list is handed over with
                // offset 0 and resume-on-prepare off, so nothing starts playing until a play
                // command is sent.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                } else {
                    // Taking the service's instance keeps its current index and playback state;
                    // the adapter is pointed at the same object so its rows show that state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay waits for this callback because in onCreate the service is not bound
                // yet; an explicit index wins over autoplayPending, which plays from the first
                // track.
                if (autoplayTrackIndex >= 0) {
                    playTrackAt(autoplayTrackIndex);
                    autoplayTrackIndex = -1;
                    autoplayPending = false;
                } else if (autoplayPending) {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }

            // Indicators are refreshed after the service is known, since getPlaylistMode and
            // getRepeatMode may fall back to the service when no preferences are available.
            updateShuffleIndicator(Audio364448.this.getPlaylistMode());
            updateRepeatIndicator(Audio364448.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; once connected it prepares the cache files and tries to
     * start the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload(RESOURCES_PREFIX + "_cache.dat");
            // startCacheSync needs both cacheService and playlist, so it is called both here and
            // from initializePlaylistView; whichever of the two happens second actually creates
            // the task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound keeps onStop from unbinding a connection that is already gone.
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, so BlinkController's
     * repeated runs make it blink while playback is paused; stopBlinking leaves the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, shows it on the seek bar and time label, and posts itself again
     * one second later only while the service is playing. The chain ends once playback stops or
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of formatting -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        String positionText = "0:00";
                        setCurrentTimeText(positionText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are registered and unregistered through this one manager in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364448_activity_title);

        // The player controls come from a ViewStub; NO_ID as the inflated id keeps the id declared
        // in the music_controls layout. If inflation yields no view, the stub is hidden so it
        // takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons are looked up once just to attach this activity as
        // their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout of the whole list when only row contents
        // change, which happens on every notifyDataSetChanged from playback and cache updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppDefaults.getDefaultResId(this);
        }

        // Records whether a track-info lookup was under way before recreation, which shortens the
        // allowed age of a loaded playlist below.
        boolean loadingTrackInfo = false;
        if (savedInstanceState != null) {
            // The bundle keys here must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                loadingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown straight away, before the player service reconnects
                // and sends fresh state.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is the position to play once ready; -1 when the extra is missing.
            autoplayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoplayPending = false;

        // When the playlist manager is idle, the playlist is set up now; when it is already
        // loading or expanding, its broadcast will deliver the playlist, so only the menu flags
        // and spinner are restored.
        if (!Audio364448_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio364448_track_types, R.array.Audio364448_track_files);
            // Expandable lists are loaded from the saved JSON file; the reply arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
            // playlist instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, but 0 is passed while track info is shown or loading.
                long maxAge = showingTrackInfo || loadingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once; no manager service is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = SYNTHETIC_ASSETS_FOLDER_PREFIX + "364448";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio364448_track_files, R.array.Audio364448_track_titles,
                        R.array.Audio364448_track_descriptions, R.array.Audio364448_track_types);
                expander.kind = Playlist.PlaylistKind.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                initializePlaylistView();
            }
        } else {
            // Without a saved bundle, the flags were not restored above, so expandability is
            // worked out again to decide whether the refresh action appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio364448_track_types, R.array.Audio364448_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio364448_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The rotation at creation time is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static checker with the "material" style
        // name.
        return navigationHelper.check(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // When the delayed ad load fires, the banner is loaded into the same content ad layout
        // that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364448_activity_title);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is raised before binding so a repeated onStart while the bind is still
        // pending does not bind a second time; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.velvodex.seventeen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bind the cache service, which reports on the tracks kept on the device
        if (!cacheBound) {
            // bindService returns whether the bind was started, so a failed bind leaves cacheBound
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent("com.velvodex.seventeen.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.velvodex.seventeen.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.velvodex.seventeen.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.velvodex.seventeen.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.velvodex.seventeen.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Receives the result broadcasts of SetRingtoneService, which setAsRingtoneOrSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvodex.seventeen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the playlist manager's load, save, expand and error results, which drive how
        // this activity adopts a new playlist.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the seek bar and buttons up to date even before the service reconnects; without a
        // service they show the stopped state.
        updatePlayerControls();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the pending ringtone request continues only if
        // the permission is now granted and both pending values are set; a refusal drops the
        // request.
        if (requestCode == ACTIVITY_REQUEST_CODE_SET_RINGTONE_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded list is expanded again,
        // and a saved one is reloaded within 24 hours.
        if (playlistExpandable) {
            AdManager.reset();

            // Depending on what the manager last did, the playlist is expanded again or the saved
            // copy is reloaded; any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio364448_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first visible row and playlist state whenever the activity leaves the
        // foreground.
        savePlaybackState();

        configChanging = false;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is parcelled only while a lookup is pending, so onCreate sees null and does not
        // resume a lookup that had already finished.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the stored trackInfoScrollY value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding, in which case the manager itself writes the file.
        if (playlistExpandable) {
            if (!Audio364448_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling and clearing the task lets startCacheSync run a fresh sync on the next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set also withdraws a bind whose connection callback
        // never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // Dropping the cached title view makes the next updatePlayerControls rewrite the title
        // from the service; seekBar is also nulled so progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady, so no pending start
        // survives into the next session.
        stopRefreshProgress();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action stays on the toolbar with its own icon;
        // otherwise the item is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists; a spinner requested earlier,
        // while the menu did not exist yet, is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL counts as on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem enabledItem = shuffleSubMenu.findItem(shuffleItemId);
                if (enabledItem != null) {
                    enabledItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed in the switch check the off entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem enabledItem = repeatSubMenu.findItem(repeatItemId);
                if (enabledItem != null) {
                    enabledItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first, then asks the manager to rebuild the playlist from
            // its sources; the spinner runs until the expansion result arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // the shuffle items are still passed on to the parent menu handling
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a playlist exists; otherwise the item is
            // passed on to the parent menu handling.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text when it holds a track, with a
            // web link's URL appended after a space; with no track in the service, the playlist's
            // current item is described by buildNowPlayingText. For example, now playing "Song"
            // from a web link at U gives listening_to("Song") followed by " U".
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                // When nothing could be described, the share text falls back to listening_to with
                // the app's label.
                String extra = shareText.length() == 0
                        ? getString(R.string.listening_to, AppDefaults.getText(this, appLabelResId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(shareIntent);
                break;
            // Stop goes through the service's own stop action as a started service intent, as the
            // stop button does.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        // Unhandled items go to the parent handler; its result is returned as is.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Every item this activity adds uses the track position as its id, so an item with NO_ID
        // is left to the parent handler.
        if (menuId != View.NO_ID) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the track and shows the loading dialog; onPrepareDialog for that dialog
                // then starts the actual metadata lookup.
                case CONTEXT_MENU_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_LOADING_METADATA);
                        }
                    }
                    break;
                // Setting a ringtone needs the write-settings permission first; without it the
                // user is sent to the system screen, and the request resumes in onActivityResult.
                case CONTEXT_MENU_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE_GROUP, menuId);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_MENU_RINGTONE_GROUP, menuId);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_GROUP, menuId);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_MENU_NOTIFICATION_GROUP, menuId);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM_GROUP, menuId);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_MENU_ALARM_GROUP, menuId);
                        }
                        return true;
                    }
                    break;
                // Shares one track's description, or shows a toast naming why no item could be
                // shared.
                case CONTEXT_MENU_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;
                        int stringId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                String extra = shareText.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppDefaults.getText(this, appLabelResId))
                                        : shareText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extra);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            stringId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        } else {
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Downloads a non-stream web track and plays it when the download completes. The
                // play intent carries the track index, playlist id, manager prefix, optional title
                // and a nested PendingIntent that reloads the saved playlist file, so the service
                // can act without this activity. Request codes come from IdGenerator.next();
                // PendingIntents that differ only in extras are matched by request code, so
                // different codes keep them apart.
                case CONTEXT_MENU_PLAY_FROM_CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.velvodex.seventeen.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio364448_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.velvodex.seventeen.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio364448_PlaylistManager.createLoadIntent(this,
                                    "Audio364448_playlist.json");
                            playIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent receiverIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);

                            if (receiverIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay flag and the PendingIntent starts the
                                // cache service to do the same.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, receiverIntent);
                                } else {
                                    Intent intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT", receiverIntent);

                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(Audio364448.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Same download path without autoplay; live streams and non-downloadable items are
                // ignored.
                case CONTEXT_MENU_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD", null,
                                        Audio364448.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Both play groups start the tapped track from the beginning through playTrackAt.
                case CONTEXT_MENU_PLAY_GROUP:
                case CONTEXT_MENU_PLAY_FULL_GROUP:
                    playTrackAt(menuId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause acts only when the tapped row is the current track of the playlist the
                // service is playing; any other row consumes the item and does nothing.
                case CONTEXT_MENU_PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            sameTrack = playlist.isCurrentIndex(menuId);
                        }
                        if (sameTrack) {
                            audioService.startOffset = 0;
                            audioService.setResumeOnPrepare(false);
                        } else {
                            return true;
                        }
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case CONTEXT_MENU_STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            sameTrack = playlist.isCurrentIndex(menuId);
                        }
                        if (sameTrack) {
                            audioService.startOffset = 0;
                            audioService.setResumeOnPrepare(false);
                        } else {
                            return true;
                        }
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // For the current track the service seeks to 0 and the cache progress is zeroed;
                // for any other row only the cache progress is zeroed, which needs a bound cache
                // service. The list is redrawn when something changed.
                case CONTEXT_MENU_RESET_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            sameTrack = playlist.isCurrentIndex(menuId);
                        }
                        boolean reset = false;
                        if (sameTrack) {
                            audioService.startOffset = 0;
                            audioService.setResumeOnPrepare(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(menuId);
                                cacheService.updateProgress(uri, 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(menuId);
                            cacheService.updateProgress(uri, 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy directly or through a DELETE intent to the cache service
                // when it is not bound.
                case CONTEXT_MENU_DELETE_FROM_CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.velvodex.seventeen.AudioCache.action.DELETE", null,
                                        Audio364448.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups that reach this point report the item as handled, even when their conditions
            // stopped them from acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int vId = v.getId();
        // Play hands this activity's playlist to the service and starts its current index, or
        // track 0 when there is no playlist.
        if (vId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            // When the service plays this playlist, previous and next are service commands;
            // otherwise only the playlist's selection moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new
            // mode with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vId == R.id.indicator_repeat) {

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as the -1 that RecyclerView reports for a row no longer in the
        // adapter, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            // Menu items use the row position as their id so onContextItemSelected can fetch the
            // same track; the ringtone entry is also gated on hasPhoneService.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP,
                            position, 0, R.string.audio_context_menu_track_info);

                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {

                    if (hasPhoneService()) {
                        contextMenu.add(
                                CONTEXT_MENU_RINGTONE_GROUP,
                                position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    contextMenu.add(
                            CONTEXT_MENU_NOTIFICATION_GROUP,
                            position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(
                            CONTEXT_MENU_ALARM_GROUP,
                            position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(
                            CONTEXT_MENU_SHARE_GROUP,
                            position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing the dialog and cancelling it clear
                                // showingTrackInfo, so a later recreation does not show the dialog
                                // again.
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

            case DIALOG_LOADING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the lookup task and removes the dialog, so
                // the next showDialog builds a fresh one; this only happens when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_METADATA);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, stream info, description) shows its
            // heading, divider and text only when the field is non-empty and hides all three
            // otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById((R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is restored after a post so it applies once the
                        // description has been laid out and the scroll view knows its height.
                        ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            final ScrollView finalScrollView = scroll;

                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING_METADATA) {
            // Starts the lookup that fills the info fields. Live streams use TrackInfoLoader
            // unless their URL equals lastBadHtml, in which case empty stream info is shown at
            // once. Other tracks use AssetMetadataTask for bundled assets and RemoteMetadataTask
            // for anything else.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();

                if (isStream) {
                    if (isDifferentFromLastBad(item.url)) {
                        pendingTrackItem = item;
                        TrackInfoLoader task = new TrackInfoLoader(new Audio364448$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio364448$17 listener = new Audio364448$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            // Asset paths are relative to the playlist folder: folder "f" and url
                            // "a.mp3" open "f/a.mp3", while a null or empty folder opens "a.mp3"
                            // as is.
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio364448$18(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without a pending item, such as after a restore that happened once the lookup
                // had finished, the dialog is removed on the next main-thread turn and the failure
                // is reported.
                if (handler != null) {
                    handler.post(new Audio364448$19(this));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so it cannot post results into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int color) {
        // -1 means no swatch color; the music controls' background then keeps its current color,
        // but the icons and text are still re-tinted.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(color);
    }

    private static String getAnalyticsEventName() {
        // Lowercasing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyThemeColor(int selectedColor) {
        // -1 means no color was given, so the toolbar theme decides
        if (selectedColor == -1) {
            // When the toolbar theme cannot be resolved (id 0), activeColor keeps its previous
            // value.
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio364448.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(Audio364448.this, toolbarTheme));
                activeColor = selectedColor;
            }
        } else {
            activeColor = selectedColor;
        }

        // Shuffle and repeat use the theme's secondary text color derived from activeColor, so
        // their off state looks dimmer than the transport buttons.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(Audio364448.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveStyle(Audio364448.this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON, accepting a copy no older than
     * maxAgeMillis; the outcome comes back as a local broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.velvodex.seventeen.Audio364448.PlaylistManager.action.LOAD", null, this,
                Audio364448_PlaylistManager.class);

        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364448_playlist.json");
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the lookup state at once, then posts to the main thread to remove the loading dialog,
     * fill the info fields and show the info dialog. Artist, album and year are cleared because
     * this path only has stream data, and the scroll offset is reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_METADATA);

                    String shoutcastText = "";

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no stream data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the dialog title has the item title and song title
                        // separated by a blank line; for example "Radio" and "Tune" give "Radio",
                        // an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status is shown as online.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Seeds the manager with an empty playlist named exactly as in onCreate, then sends EXPAND
     * with the four resource array ids and the file name. SAVE_AFTER_EXPANDING asks the manager to
     * write the result, and the refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.velvodex.seventeen.Audio364448.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio364448_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = SYNTHETIC_ASSETS_FOLDER_PREFIX + "364448";
        playlistExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio364448_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364448_track_files);
        expandIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364448_track_titles);
        expandIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364448_track_descriptions);
        expandIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364448_track_types);
        expandIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364448_playlist.json");
        expandIntent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshProgress();

    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, starts the cache
     * sync, and scrolls to the row saved by savePlaybackState. An autoplay request starts only
     * when the service is stopped, or paused on a different playlist, so it never interrupts music
     * already playing.
     */
    private void initializePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio364448);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The autoplay index is used up whether or not it played, so a later playlist update
            // does not replay it.
            if (autoplayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoplayTrackIndex);
                }
                autoplayTrackIndex = -1;
            } else if (autoplayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }

            autoplayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode is stored by enum name in the app preferences and defaults to SEQUENTIAL;
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant. The playlist and service fallbacks apply only when no preferences object is
        // returned.
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it, then on the service playlist, which is
     * shuffled separately only when there is no local playlist or sharesOrder reports that the two
     * do not share an order. The choice is written with commit, which returns only after the
     * write.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            final int tintColor;

            // SEQUENTIAL, and by default any other mode, resets the icon and uses the dim tint;
            // SHUFFLE keeps the icon and uses the active tint.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    Resources resources = getResources();
                    Drawable icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(icon);
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored the same way as the shuffle mode, defaulting to OFF, with the same valueOf
        // behaviour for unknown names.
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the new mode directly and the local playlist is updated too, so the
     * next track choice follows it even before playlists are reconciled.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int tintColor;
            Resources resources = getResources();
            Drawable icon;
            // OFF and ALL_TRACKS share one icon and differ only in tint; ONE_TRACK switches to the
            // repeat-one icon.
            switch (repeatMode) {
                default:
                case OFF:
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(icon);
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio364448.this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, while the list position and
     * player state go to the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.velvodex.seventeen.AudioActivity", Context.MODE_PRIVATE);
    }

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;
                // Artist, album and year are joined in that order inside brackets. Example:
                // "Song", artist "A", year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleAndArtist = title + " (";
                    if (hasArtist) {
                        titleAndArtist += artist;
                        if (hasAlbum) {
                            titleAndArtist += ", " + album;
                        }
                        if (hasYear) {
                            titleAndArtist += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleAndArtist += album;
                        if (hasYear) {
                            titleAndArtist += ", " + year;
                        }
                    } else if (hasYear) {
                        titleAndArtist += year;
                    }
                    title = titleAndArtist + ")";
                }

                // Web links get their URL after the title and a space. A track with no title is
                // described by its URL alone, and a non-empty result is wrapped in listening_to.
                // For example title "Song", no extras, web link at U gives listening_to("Song U").
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    nowPlayingText = title + item.url;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist is the same playlist as this activity's by
        // isSameAs; most control updates and every AudioServiceReceiver action depend on this.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the track, looks it up through the adapter, then gives the service this playlist and
     * a play intent for that position. Without a bound service nothing is played, although the
     * playlist's current index has already moved. The cached title view is dropped so
     * updatePlayerControls rewrites the title.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind, and
                // onServiceConnected refreshes the controls when it arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused so a quick series of mode changes replaces the text instead
            // of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the chosen track as a ringtone, notification or alarm sound once storage writing is
     * allowed. The pending values are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, where requestCode, the menu group, selects the sound type. With
     * the permission already granted the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int menuId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuId;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(
                this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, an explanation dialog runs first; OK requests the
            // permission, while Cancel or dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(
                                                Audio364448.this,
                                                new String[]{permission}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showPermissionDialog(message, clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE_GROUP:
                    setAsRingtoneOrSound(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP:
                    setAsRingtoneOrSound(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_GROUP:
                    setAsRingtoneOrSound(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package; the answer returns through onActivityResult with the write-settings request code.
     */
    private void requestWriteSettingsAndSet(int requestCode, int menuId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.velvodex.seventeen");
                        intent.setData(uri);
                        startActivityForResult(intent,
                                ACTIVITY_REQUEST_CODE_SET_RINGTONE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSystemSettings () {
        boolean canWrite = true;
        // Below Android M the system-settings write check does not exist, so the permission is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The sound type comes from the request code, and the track from pendingTrackIndex stored
        // before the request; the pending values are cleared afterwards in every case, including
        // codes passed to the parent.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            case CONTEXT_MENU_ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the first fully visible row, the playlist state name and the current index in the
     * activity's preferences; initializePlaylistView later scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and the top of the list is saved instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call, since onStop nulls it. When the service plays
     * this playlist, the bar is enabled with the track duration as maximum, the position and total
     * time are shown, and progress updates start if it is playing. Otherwise everything shows the
     * stopped state and the rows are redrawn.
     */
    private void updatePlayerControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);

                    // The title is taken from the service only when no title view is cached or the
                    // current text is empty or the placeholder, so a restored or error title is
                    // not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String statusText = audioService.getNowPlayingText();
                        setTrackTitle(statusText);
                    }

                    int seekPosition = audioService.getPosition();
                    String positionText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String totalTimeText = TimeFormatter.format(totalTime);
                        setTotalTimeText(totalTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags move playback; programmatic setProgress calls from the updater
                // arrive with fromUser false and are ignored here.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        String positionText = TimeFormatter.format(progress);
                                        setCurrentTimeText(positionText);
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // playlist.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so that has to be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.velvodex.seventeen.Audio364448.PlaylistManager.action.SAVE", null, this,
                Audio364448_PlaylistManager.class);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364448_playlist.json");
        Audio364448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so a stream without a URL falls back to empty stream
        // info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Called from the cache sync's background thread; an empty or null file name, or an
        // unbound cache service, counts as no file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Keeps the current track of the service's playlist when a new copy of the same playlist arrives
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.sync() runs first. When the service's playlist no longer matches the local one
        // but is the same playlist as the new copy, the current index is carried over: the service
        // playlist's own index is kept if it still points at the service's current item, otherwise
        // that item is looked up in the new copy by item and then by URL. A service playlist that
        // is a different playlist leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's playback state before replacing the service's
                // playlist, so rows show the right play or pause state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Adopts playlists delivered by the manager and turns its other results into follow-up
     * actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new copy is worked out before the local
                // playlist is replaced: true when the service has no playlist or holds the same
                // one as the old local copy.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio364448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored repeat and shuffle choices overwrite whatever the loaded file
                    // held.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    initializePlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                }
            } else if ("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio364448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case, nothing is saved here, since the EXPAND request
                    // asked the manager to save after expanding; the spinner stops once the new
                    // list is in place.
                    syncServicePlaylist(playlist);

                    initializePlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                stopRefreshProgress();

            } else if ("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvodex.seventeen.Audio364448.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds a PlaylistStatus name, and only an expansion error needs
                // a reaction here: stopping the spinner.
                String status = intent.getStringExtra("com.velvodex.seventeen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before the menu exists, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE turns ringtone features off.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused with a message
     * naming the sound type, and ringtones also need phone service. The accepted item, its
     * playlist folder and the type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message =
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    void stopBlinking() {
        // Without a known time label there is nothing to make visible, so the timer is not stopped
        // either.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the lookup before its result is shown, as showTrackInfo does: the task is done and the
     * new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track-info dialog built for an earlier track, so showDialog(2) builds its views
     * again and onPrepareDialog fills them from the new fields.
     */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Reconciles the cache records with the playlist once both the cache service and the playlist
     * are there.
     */
    private void startCacheSync() {
        // Only onStop clears cacheSyncTask, so at most one sync runs per start of the activity,
        // started by whichever of the cache connection and the playlist setup comes second.
        if (cacheService != null && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change while keeping the parent's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even when the view cannot be found, so the saved instance state and
        // the placeholder checks still see it.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Runs the per-track cache reconciliation off the main thread and, when any record changed,
     * redraws the list on the main thread. It reads the activity's playlist and services from the
     * background thread through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio364448 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autodownload = NetworkState.isAutoDownloadEnabled();

                // With the player bound, every tracked item also gets its playing state checked;
                // the current item is AudioItem.empty() when the service plays another playlist,
                // so no row matches.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentAudioItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked cached loses that flag when its file is gone, or
                                // when NetworkState.isStorageAvailable() is false, because
                                // localFileExists is forced false then.
                                if (cacheItem.cached) {
                                    boolean localFileExists = storageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!localFileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = storageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (localFileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto-download on, queued web tracks that are not live
                                // streams start downloading.
                                if (autodownload &&
                                        cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    boolean isFromWeb = item.isDownloadable() && !item.type.isLiveStream();
                                    if (isFromWeb) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlaying || !isCurrentAudioItem) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // skips the change flag for this item.
                            if (isPlaying && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file-presence checks run; play states are left
                    // as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean localFileExists = storageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!localFileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = storageAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (localFileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // A cancelled task or a sync with no changes skips the redraw.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the controls in step with service broadcasts, but ignores every broadcast while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velvodex.seventeen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvodex.seventeen.extra.STATE");
                intent.getIntExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; every state ends with a redraw of
                // the rows so the playing row updates.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While preparing, the pause button shows, blinking stops and the position
                    // resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked, but the placeholder text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time label blinking; Playing
                    // stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.velvodex.seventeen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without the extra the position falls back to 0.
                    int seekPosition = intent.getIntExtra("com.velvodex.seventeen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String positionText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velvodex.seventeen.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the placeholder; a stopped service with a real
                // title blanks it instead, matching the Stopped state handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            Audio364448.this.statusText != null &&
                            !Audio364448.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.velvodex.seventeen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvodex.seventeen.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.velvodex.seventeen.extra.ERROR_MESSAGE");
                // A service error message takes the place of the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.velvodex.seventeen.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

}
