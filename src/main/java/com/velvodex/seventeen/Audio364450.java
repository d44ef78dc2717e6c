/*
 * Shows one playlist from resource arrays in a RecyclerView and controls its playback through a
 * bound AudioService, while a bound AudioCacheService keeps per-track cache records in step with
 * the list. When the track arrays are expandable, Audio364450_PlaylistManager loads, expands and
 * saves the playlist. Its results come back as local broadcasts to PlaylistManagerReceiver, and
 * the playlist object is handed over through the manager's static slot. Otherwise the playlist is
 * built at once from the arrays. Both service bindings and all three receivers are set up in
 * onStart and released in onStop, so audioService and audioCacheService may be null in any
 * handler. Playback changes flow back as broadcasts to AudioServiceReceiver, which updates the
 * title, seek bar and buttons only while the service plays this playlist. Context menu choices
 * start track info lookups, set a track as a system sound after the needed permissions, share it,
 * or drive cache downloads.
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

//
// Lists the tracks of a playlist and controls their playback through AudioService
//
public class Audio364450 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercases the label and appends the suffix, so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean canShare = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it the
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    //
    // Switches (feature flags)
    //
    private boolean enableRingtone = true;
    /**
     * Each sound and share flag gates two things: whether onItemContextMenu adds the entry, and
     * whether onContextItemSelected acts on it. The ringtone entry also needs telephony.
     */
    private boolean enableNotificationSound = true;
    private boolean enableAlarmSound = true;
    private boolean enableShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its share icon. When
     * false, the item is removed from the menu entirely.
     */
    private boolean showShareMenuItem = true;

    //
    // Private state
    //

    // Themes
    int appLabelResId = -1; // cache this just to save a method call
    /**
     * Set only when onToolbarSwatchReady gets a primary color other than -1, and then painted as
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * Starts at the same value as inactiveColor. applyColorTheme replaces it with the explicit
     * accent or the toolbar theme's text color. The play, pause, prev and next buttons, the time
     * texts, the title and active mode icons are tinted with it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint of the shuffle and repeat icons while their mode is off. applyColorTheme derives it
     * from the theme's secondary text color relative to accentColor, or leaves it equal to
     * accentColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Our Music Controls view is inserted early, but its controls may not be available;
    // we reacquire them when needed
    private ImageButton playButton;
    /**
     * The button fields are filled lazily by findViewById and reused. updatePlayPauseButtons looks
     * them up again only while they are still null.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" for rotation, and several handlers compare it with the no_track string to tell
     * a real title from the placeholder.
     */
    private String statusText;

    // The playlist we are managing
    private Playlist playlist;

    private AudioCacheApi cacheInfoProvider;

    // Notifications
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it only when null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Reused for short messages
    private Toast toast = null;

    // The audio service, if bound
    private AudioService audioService;
    /**
     * playerBinding is set when bindService is called, and playerBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true, so
     * a bind still in progress is released too.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    // The cache service, if bound and available
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so it is true from the bind request on, not only after
     * onServiceConnected; onStop unbinds according to it.
     */
    private boolean cacheServiceBound;

    // What we need when we have the storage permission we lack
    private int pendingRequestCode = -1;
    /**
     * -1 means nothing is pending. This holds the playlist position of the
     * item, as stored by requestSoundPermission and requestWriteSettingsPermission, and that
     * position is what later reaches setItemAsSound.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // State-related
    private boolean blinkVisible = false;
    /**
     * True when the track resources are expandable by the playlist manager. Then onStop saves the
     * playlist, and onRestart may reload or re-expand it from the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and the player connection play track 0 once the playlist and
     * service are both available, then clear it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    /**
     * Records a progress request made before the refresh menu item existed. onCreateOptionsMenu
     * shows the progress once the item is found, and the flag survives rotation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist is found expandable, and saved across rotation.
     */
    private boolean needRefreshAction;

    // Used to trigger automatic playback when launched with a track to play
    private int autoPlayTrack = -1;

    // Timed updates
    private final Handler handler = new Handler();

    // Cache synchronization task
    private CacheSyncTask cacheSyncTask;

    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated menu holds the refresh item. showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view through this reference.
     */
    private MenuItem refreshMenuItem;

    //
    // Track info dialog state
    //
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until OK or cancel. It is saved across
     * rotation so onPrepareDialog refills the dialog the system restores.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's content. It is captured in onSaveInstanceState, reapplied
     * after the text is set in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. A null or empty value hides that field's heading, line and
     * text, except the title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is pending. When it is non-null at save time, onCreate counts the
     * lookup as being restored, and onPrepareDialog for the wait dialog starts a new task for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. The wait dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo and prepareTrackInfoDialog drop the reference once it is done.
     */
    MetadataTask pendingMetadataTask;
    /**
     * A URL for which isDifferentFromLastBad reports false, so no remote metadata fetch is started
     * for it. It persists across rotation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364450_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return parentReachabilityChecker.check(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Order matters in onCreate. The music controls must be inflated before their buttons are
     * looked up, and the layout manager must exist before refreshAdapter runs. Saved state is read
     * before the playlist branch because restoringTrackInfo decides the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every service and playlist manager broadcast this activity listens to goes through this
        // local manager, so only in-process senders reach the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364450_activity_title);
        //
        // Inflate the music controls into their view stub; hide the stub
        // if nothing could be inflated.
        //
        ViewStub musicControlViewStub = (ViewStub) findViewById(R.id.music_controls);
        // If the layout has no stub, nothing is inflated; the lookups below simply find no
        // controls.
        if ( musicControlViewStub != null ) {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID means the inflated root keeps the id it has in music_controls rather than
            // taking the stub's. The stub is hidden only if inflate returns null.
            musicControlViewStub.setInflatedId(View.NO_ID);
            View musicControlView = musicControlViewStub.inflate();
            if ( musicControlView == null ) {
                musicControlViewStub.setVisibility(View.GONE);
            }
        }

        // Any button may be missing from the layout, so each listener is attached only when its
        // view is found.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if ( next != null ) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is required: setHasFixedSize is called on it directly, and later code
        // reaches its adapter through this field.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Some cached values
        if ( appLabelResId == -1 ) {
            // Resolved once. Sharing uses it as the fallback label when nothing better can be
            // built.
            appLabelResId = AppDefaults.getDefaultResId(this);
        }

        // Becomes true when the dialog was showing at save time, or when a lookup was in flight.
        boolean restoringTrackInfo = false;
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-flight lookup also counts as restoring, even when the dialog itself was
            // not showing, so the playlist load below passes 0 as well.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null ) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the view. setTrackTitle also stores it into statusText
            // again.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize state flags from Intent data
        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 when the extra is absent, meaning no automatic start. Otherwise the service
            // connection or refreshAdapter plays that index once, then resets it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new load is started here; its broadcast
        // delivers the playlist to PlaylistManagerReceiver. On a fresh start the flags are
        // computed now, while after rotation they come from the saved state.
        if ( Audio364450_PlaylistManager.isLoading(this) ) {
            if ( savedInstanceState == null ) {
                // Both flags get the same value, so the refresh item appears exactly when the
                // playlist is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio364450_track_types, R.array.Audio364450_track_files);
            }

            // A running expansion shows refresh progress. The menu usually does not exist yet
            // here, so showRefreshProgress only sets progressPending and onCreateOptionsMenu
            // applies it.
            if ( Audio364450_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        } else {
            // Load the actual playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364450_track_types, R.array.Audio364450_track_files);
            // An expandable playlist is loaded asynchronously from its saved file, and the answer
            // comes back through PlaylistManagerReceiver. With no restore in progress the accepted
            // age is DAY_IN_MILLIS, 86,400,000 ms.
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // While the track info dialog or its fetch is being restored, 0 is passed instead.
                long maxAgeMillis = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio364450/playlist_831026_702461_364450";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio364450_track_files, R.array.Audio364450_track_titles, R.array.Audio364450_track_descriptions, R.array.Audio364450_track_types);
                trackExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The owner class name recorded on the playlist is this activity's class.
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }

        // So that the main volume controls change the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start our banner ad, if any
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Update tracking state
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation at creation time is recorded; a null display leaves it at -1.
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme for the toolbar theme's text color instead of an explicit
        // accent.
        applyColorTheme(-1);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Fix up the share menu item
        if ( showShareMenuItem ) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item hides sharing from both the toolbar and the overflow menu.
            menu.removeItem(R.id.share);
        }

        // Only offer refresh when the playlist can be expanded
        if ( needRefreshAction ) {
            // The refresh item is kept so progress can be shown on its action view. A request made
            // before the menu existed is applied now, which clears progressPending.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressPending ) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A primary color of -1 means none was supplied, and the controls keep their background. The
     * accent is forwarded either way, and -1 there again selects the theme color.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    /**
     * The banner is loaded again when the base class signals a delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Uses the managed-dialog API. The dialog built here is cached per id and reused on each
     * showDialog, and onPrepareDialog fills it every time, until removeDialog discards it.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both ways of closing the dialog clear showingTrackInfo, so a later
                        // rotation does not refill or save a closed dialog as showing.
                        @Override public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        case DIALOG_WAIT_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog cancels the lookup, clears its item and discards the
            // dialog, so the next request builds a new one and runs onPrepareDialog again. If no
            // task is pending, nothing is cleared.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if ( pendingMetadataTask != null ) {
                        pendingMetadataTask.cancel(true);        // already on main thread
                        pendingMetadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
            });

            return progressDialog;
        }
        default: break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog for these ids, including the automatic re-show after rotation. For
     * that reason the wait case starts its lookup here rather than where the dialog is requested.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO : {
            // Fields are filled only while showingTrackInfo is true; otherwise the views keep what
            // they last held.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleTextView != null ) {
                    String titleText = trackInfoTitle;
                    // An empty title shows the track_has_no_title string instead of hiding the
                    // row, unlike the optional fields below.
                    if ( titleText == null || titleText.length() <= 0 ) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field toggles three views together: its heading, separator line
                // and text. Any of the three may be missing from the layout and is then skipped.
                if ( trackInfoArtist == null || trackInfoArtist.length() <= 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistTextView != null ) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistTextView != null ) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( albumTextView != null ) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( albumTextView != null ) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear == null || trackInfoYear.length() <= 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( yearTextView != null ) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( yearTextView != null ) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcastTextView != null ) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastTextView != null ) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( descriptionTextView != null ) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionTextView != null ) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out. The saved offset is reapplied only when a description
                            // is shown.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        }
        case DIALOG_WAIT_TRACK_INFO: {
            // The item is copied to a final local so the fallback runnables and listeners keep
            // this item even after the field is cleared.
            final AudioItem pendingItem = pendingTrackItem;
            if ( pendingItem != null ) {
                // Live streams get a stream-statistics lookup. When the URL equals lastBadHtml, no
                // task starts and the dialog opens at once with the empty statistics object.
                if ( pendingItem.type.isLiveStream() ) {
                    if ( isDifferentFromLastBad(pendingItem.url) ) {
                        pendingTrackItem = pendingItem;
                        TrackInfoLoadListener resultHandler = new TrackInfoLoadListener(this, pendingItem);
                        TrackInfoLoader task = new TrackInfoLoader(resultHandler);
                        pendingMetadataTask = task;
                        task.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TagsLoadedListener resultHandler = new TagsLoadedListener(this, pendingItem);
                    // Asset tracks are opened here on the main thread, and the task reads the
                    // returned file descriptor. Other tracks are passed to the remote task by URL.
                    if ( pendingItem.isAsset() ) {
                        AssetMetadataTask task = new AssetMetadataTask(resultHandler);
                        pendingMetadataTask = task;
                        try {
                            String url = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath;
                            // Example: folder "audio" and url "a.mp3" give the asset path
                            // "audio/a.mp3". A null or empty folder uses the url alone.
                            if ( folder == null || "".equals(folder) ) {
                                assetPath = url;
                            } else {
                                assetPath = folder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            if ( handler != null ) {
                                handler.post(new TrackInfoFallbackRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(resultHandler);
                        pendingMetadataTask = task;
                        task.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so an error runnable is
                // posted to the handler.
                if ( handler != null ) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
        }
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded so a repeated
     * onStart does not bind or register twice, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 0, and BIND_AUTO_CREATE creates the service when it
        // is not running.
        if ( !playerBound && ! playerBinding ) {
            playerBinding = true;
            Intent intent = new Intent("com.velvodex.seventeen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service, which reports on the tracks kept on the device
        if ( !cacheServiceBound ) {
            cacheServiceBound = bindService(new Intent("com.velvodex.seventeen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect our broadcast receivers
        if ( audioServiceReceiver == null ) {
            // One filter covers the five service broadcasts that AudioServiceReceiver
            // distinguishes by action.
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.broadcast.STATE_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvodex.seventeen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the playback display controls from the service
        updatePlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are persisted on every pause, so refreshAdapter can
     * scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is not being saved already, kick off a save
        if ( playlistExpandable && ! Audio364450_PlaylistManager.isSaving(this) ) {
            // Runs only for expandable playlists, and only when the manager is not already saving.
            savePlaylist();
        }

        // Cancel a pending sync task
        if ( cacheSyncTask != null ) {
            // The sync task reads the activity's services and playlist from a background thread,
            // so it is stopped before they are unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the services and receivers
        if ( playerBound || playerBinding ) {
            // Unbinding while still binding also drops the pending connection, so
            // onServiceConnected does not arrive after stop.
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if ( cacheServiceBound ) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references we must reacquire on start
        trackTitleView = null;
        // The seek bar and title view are looked up again when next needed; updatePlayerControls
        // reacquires the seek bar on the next start.
        seekBar = null;

        // Also clears progressPending, so a stopped activity does not show refresh progress again
        // on its own.
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info state so it survives configuration changes
        if ( pendingTrackItem != null ) {
            // Only an in-flight lookup is stored; onCreate treats its presence as a lookup to
            // restore.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows. Otherwise the key is absent
        // and onCreate reads 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the service reference; the binding itself was
        // already released in onStop.
        if ( pendingMetadataTask != null ) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Each storage request code maps to one sound type, applied to pendingTrackIndex once the
        // permission is granted. A denial, or an empty result from a cancelled request, does
        // nothing.
        switch (requestCode) {
        case REQUEST_WRITE_FILES: {
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case REQUEST_WRITE_NOTIFICATION: {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case REQUEST_WRITE_ALARM: {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared after every code, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist depends on the manager's stored status; a fixed playlist was
        // already built in onCreate.
        if ( playlistExpandable ) {
            AdManager.reset();

            final PlaylistStatus managerStatus = Audio364450_PlaylistManager.readStatus(this);
            // EXPANDED triggers a new expansion. SAVED reloads the saved copy if it is at most one
            // day old. Any other status does nothing.
            if ( managerStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( managerStatus == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Returns from the system write-settings screen. The result code is ignored and
        // canWriteSettings is checked directly.
        switch (requestCode) {
        case REQUEST_CODE_AM_WRITE_SETTINGS: {
            if ( canWriteSettings() ) {
                // When granted and a request is pending, the flow continues to the storage
                // permission step for the same sound type and track.
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the grant, the pending sound request is abandoned.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Supporting music service interaction
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, the activity adopts the service's playlist when it is the same list, or
        // hands the service its own list when the service has none. Either way both refer to one
        // playlist object, and then any requested auto-play runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is taken from the binder's reference; audioService is
            // null-checked below before use.
            audioService = (AudioService)binder.serviceRef.get();
            playerBound = true;

            // Update our UI
            updatePlayerControls();

            // A paused service on this list makes the current time blink, as the Paused broadcast
            // does.
            if ( audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            if ( playlist != null && audioService != null ) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service holding a different, non-empty list is left untouched; only a missing
                // or empty one is replaced with this activity's playlist.
                if ( currentPlaylist != null && currentPlaylist.size() != 0 ) {
                    // Adopt the service's copy of our playlist
                    if ( playlist.isSameAs(currentPlaylist) ) {

                        // Taking the service's object keeps the current index and state the
                        // service already has.
                        playlist = currentPlaylist;

                        // The pair startOffset 0 and setResumeOnPrepare(false) is set wherever a
                        // playlist is handed to or adopted from the service.
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( playlistAdapter != null ) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it gets this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                }

                // A track from the launch intent takes precedence over autoPlayPending. Both are
                // cleared so the start happens only once.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    //
    // Supporting cache service interaction
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, selects and preloads the cache data files, then starts a sync so the rows
        // show current cache states.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // selectFile is called before preload, on the cache service itself.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio364450_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheServiceBound is cleared so the next onStart binds again; audioCacheService
            // keeps its reference.
            cacheServiceBound = false;
            cacheInfoProvider = null;
        }
    };

    //
    // Handle our own control presses
    //
    @Override
    public void onClick(View view) {
        // The click is routed by view id; ids with no branch are ignored.
        if ( view == null ) return;
        int id = view.getId();

        // Play hands the current playlist object to the service and starts its play action at the
        // playlist's current index, or 0 with no playlist. Nothing happens until the service is
        // bound.
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Pass the playlist on so we don't have to expand it
                audioService.setPlaylist(playlist);
                // As in every play path, startOffset is reset to 0 before the play intent is sent.
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.prev ) {
            // While the service plays this list, prev and next are sent to the service. Otherwise
            // only the local current index moves, and the list redraws to mark the new current
            // row.
            if ( isPlayingThisPlaylist() ) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingThisPlaylist() ) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if ( playlist != null ) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and the toast names the
            // new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            switch ( mode ) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if ( shuffleMenu != null ) {
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkThisItem = shuffleMenu.findItem(shuffleItemId);
                if ( checkThisItem != null ) {
                    checkThisItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if ( repeatMenu != null ) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkThisItem = repeatMenu.findItem(repeatItemId);
                if ( checkThisItem != null ) {
                    checkThisItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the base class at the end.
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh: {
            // The scroll position is saved first, so refreshAdapter can restore it when the
            // expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        case R.id.stop: {
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // This item only shows the no_current_track toast.
        case R.id.goto_current_track: {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        // The shuffle items apply the mode without a toast, since the menu check mark shows it.
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;
        }

        // The repeat items act only when a playlist exists; without one they fall through to the
        // base class.
        case R.id.repeat_mode_off: {
            if ( playlist != null ) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if ( playlist != null ) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            }
            break;
        }

        case R.id.repeat_mode_all: {
            if ( playlist != null ) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            }
            break;
        }

        // Builds the share text from the service's track if it has one, otherwise from the
        // playlist's current item. Empty text falls back to listening_to with the app label, so
        // something is always sent.
        case R.id.share: {
            String text = "";

            // With a service track, the now-playing text is wrapped in listening_to, and a
            // web-link item's URL follows after a space. Example: "Song" on a web-link item gives
            // listening_to("Song"), a space, then the URL.
            if ( audioService != null && audioService.hasTrack() ) {
                String titleText = audioService.getNowPlayingText();
                // The no_track placeholder is treated like an empty title.
                if (titleText != null && titleText.length() > 0 && ! titleText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, titleText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ( currentItem != null && currentItem.isWebLink() ) {
                    if ( text.length() > 0 ) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                // Without a service track, the playlist's current item is described the same way
                // the context share does.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if ( text.length() == 0 ) {
                text = getString(R.string.listening_to, AppDefaults.getText(this, appLabelResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        }

        if ( !handled ) {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year) url" from whatever parts exist, wrapped in the
     * listening_to format. Title "Song", artist "Band", album "Live" and no year give "Song (Band,
     * Live)", followed by " " and the URL if present. Without a title, only the URL is used. A
     * null item, or one with neither, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String baseText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // The track has a title
                String artist = item.artist;
                // Artist, album and year each count only when non-null and non-empty.
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    // Append a parenthesized, comma-separated list of the
                    // available artist, album and year
                    itemTitle += " (";
                    // Example: title "Song" with only album "Live" gives "Song (Live)". With
                    // artist "Band" and album "Live" it gives "Song (Band, Live)".
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += album;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";

                }

                baseText = itemTitle;

                // The URL is added only for web-link items; for other titled items it is left out.
                if (item.isWebLink()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }

                    baseText += item.url;
                }
            } else {
                // There is no title, so use the URL
                String url = item.url;
                // Without a title, a non-empty URL becomes the whole text; otherwise the text
                // stays empty.
                if (url != null && url.length() > 0) {
                    baseText = item.url;
                }
            }
        }

        // Prefix with the "Listening to" text
        return baseText.length() == 0 ? baseText : getString(R.string.listening_to, baseText);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id carries the action, which
        // is how onContextItemSelected reads them back. An invalid position adds no entries.
        if ( playlist != null && playlist.isValidIndex(position) ) {

            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                // Track info is offered only for a non-null item. The sound and share entries are
                // added for any valid position.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0 /*order*/, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setItemAsSound.
            if ( enableRingtone && hasTelephony() ) {
                menu.add(RINGTONE_MENU_ITEM_ID, position, 0 /*order*/, R.string.audio_context_menu_ringtone);
            }
            if ( enableNotificationSound ) {
                menu.add(NOTIFICATION_MENU_ITEM_ID, position, 0 /*order*/, R.string.audio_context_menu_notification_sound);
            }
            if ( enableAlarmSound ) {
                menu.add(AUDIO_ALARM_MENU_ITEM_ID, position, 0 /*order*/, R.string.audio_context_menu_alarm_sound);
            }
            if ( enableShare ) {
                menu.add(AUDIO_SHARE_MENU_ITEM_ID, position, 0 /*order*/, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if ( position < 0 ) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row position set in onItemContextMenu. An id of -1 is not a row,
        // so the base class handles it.
        int position = menuItem.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id selects the action; unknown groups go to the base class.
        switch (menuItem.getGroupId()) {
        // Only records the item and shows the wait dialog. onPrepareDialog then starts the lookup
        // task for pendingTrackItem.
        case MENU_TRACK_INFO: {
            if ( playlist != null ) {
                AudioItem item = playlist.getItem(position);
                if ( item != null ) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
            break;
        }

        // Each sound type first needs write-settings access, which is checked only from API level
        // M on, and then the storage permission before setItemAsSound runs. Both steps carry the
        // request code and row in pendingRequestCode and pendingTrackIndex.
        case RINGTONE_MENU_ITEM_ID:
            if ( enableRingtone ) {
                if ( canWriteSettings() ) {
                    requestSoundPermission(REQUEST_WRITE_FILES, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILES, position);
                }
            }
            break;

        case NOTIFICATION_MENU_ITEM_ID:
            if ( enableNotificationSound ) {
                if ( canWriteSettings() ) {
                    requestSoundPermission(REQUEST_WRITE_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, position);
                }
            }
            break;

        case AUDIO_ALARM_MENU_ITEM_ID:
            if (enableAlarmSound) {
                if ( canWriteSettings() ) {
                    requestSoundPermission(REQUEST_WRITE_ALARM, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_ALARM, position);
                }
            }
            break;

        // Shares the tapped row's item rather than the playing one. A missing item or playlist
        // shows a toast, and nothing is sent.
        case AUDIO_SHARE_MENU_ITEM_ID:
            if ( enableShare ) {
                Intent intent = null;
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(position);
                    if ( item != null ) {

                        String text = buildNowPlayingText(item);
                        if ( text.length() == 0 ) {
                            text = getString(R.string.listening_to, AppDefaults.getText(this, appLabelResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if ( intent != null ) {
                    startActivity(intent);
                }
            }
            break;

        // Downloads the item and plays it afterwards: a PendingIntent for the service's PLAY
        // action at this row, carrying a PendingIntent that reloads the saved playlist, goes to
        // the cache service. Live streams and items that cannot be downloaded are ignored.
        case PLAY_CURRENT_DOWNLOAD_MENU_ITEM_ID:
            if ( playlist != null ) {
                AudioItem item = playlist.getItem(position);
                if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
                    // A fresh request code for each PendingIntent keeps them distinct, because
                    // PendingIntents that differ only in extras are otherwise matched and reused.
                    int code = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    Intent playIntent = new Intent("com.velvodex.seventeen.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    // The manager's action prefix travels with the play intent, along with the
                    // playlist id when there is one.
                    playIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_MANAGER_PREFIX", Audio364450_PlaylistManager.getActionPrefix());
                    if ( title != null && ! title.isEmpty() ) {
                        playIntent.putExtra("com.velvodex.seventeen.extra.TITLE", title);
                    }

                    // This load intent names the same file that savePlaylist and loadPlaylist use,
                    // and it gets its own request code.
                    Intent loadIntent = Audio364450_PlaylistManager.createLoadIntent(this, "Audio364450_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent action = PendingIntent.getService(this, code, playIntent, 0);
                    // If no PendingIntent is returned, a toast is shown, nothing is downloaded,
                    // and the event still counts as handled.
                    if ( action == null ) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound it is called directly. Otherwise a DOWNLOAD
                    // intent carries the same URL, the autoplay flag and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.url, false, true, action);
                    } else {
                        Intent intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", item.url);
                        intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", true);
                        intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT", action);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // A plain download with no autoplay, under the same downloadable and not-live-stream rule.
        case DOWNLOAD_MEMBER_MENU_ITEM_ID:
            if ( playlist != null ) {
                AudioItem item = playlist.getItem(position);
                if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.url);
                    } else {
                        Intent intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", item.url);
                        intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; without one the selection does nothing.
        case CANCEL_DOWNLOAD_MENU_ITEM_ID:
            if ( playlist != null && audioCacheService != null ) {
                AudioItem item = playlist.getItem(position);
                if ( item != null ) {
                    audioCacheService.cancelDownload(item.url);
                }
            }
            break;

        // Both play groups play the tapped row through playTrack.
        case PLAY_MEMBER_MENU_ITEM_ID:
        case PLAY_PLAYLIST_MENU_ITEM_ID:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is the current track of the list the service is
        // playing.
        case PAUSE_MEMBER_MENU_ITEM_ID:
            if ( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case STOP_MEMBER_MENU_ITEM_ID:
            if ( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // For the playing row, seeks to 0 and clears its saved progress. For any other row only
        // the saved progress is cleared, which needs the cache service. The list redraws only when
        // something was reset.
        case REWIND_MEMBER_MENU_ITEM_ID:
            if ( audioService != null && playlist != null ) {
                boolean rewound = false;
                // getUri supplies the key under which the cache service stores the row's progress.
                if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                    }
                    rewound = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                    rewound = true;
                }

                if ( rewound ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file for the row's URL, either through the bound service or a DELETE
        // intent.
        case DELETE_MEMBER_MENU_ITEM_ID:
            if ( playlist != null ) {
                AudioItem item = playlist.getItem(position);
                if ( item != null ) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.url);
                    } else {
                        Intent intent = new Intent("com.velvodex.seventeen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", item.url);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    // Fills the track info fields from the item and its Shoutcast data
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With real statistics, the title gets the stream's current song after a blank line, and
        // the statistics text holds one line each for status, current and unique listeners, peak,
        // maximum and bitrate. Artist, album and year are always emptied, so their rows are
        // hidden.
        String shoutcastText;
        // Emptiness is tested by identity: only the instance returned by empty() counts as empty.
        if ( info != null && info != ShoutcastInfo.empty() ) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", the line separator twice,
            // then "Tune". An empty song leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            // status is treated as a flag: any non-zero value selects the online string.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Only the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler, which was
     * created on the main thread with the activity. There the wait dialog is discarded, the fields
     * are filled, and the info dialog is shown from the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discarding the wait dialog means the next lookup rebuilds it, so
                    // onPrepareDialog starts the new task.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // Resetting the offset makes the new info start at the top instead of where
                    // the last one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    // Hands the (re)loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service holds no list, it
        // simply receives the new one.
        if ( audioService != null && newPlaylist != null ) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if ( currentPlaylist != null ) {
                // The static sync call runs before the lists are compared.
                Playlist.sync();
                // When the service's list already matches, only the state is copied. Otherwise it
                // must at least be the same list, or the service keeps playing what it has.
                if ( ! currentPlaylist.matches(playlist) ) {
                    if ( ! currentPlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }

                    // Find the track that is currently playing
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the item the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first as an item and then by URL. Example: it sits at index 3 in the service
                    // list but at 5 in the new one, so 5 is chosen.
                    if ( currentTrack == -1 || ! AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()) ) {
                        AudioItem theTrack = audioService.getCurrentItem();
                        if ( theTrack != null ) {
                            currentTrack = newPlaylist.indexOf(theTrack);
                            if ( currentTrack == -1 ) {
                                currentTrack = newPlaylist.indexOfUri(theTrack.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A track that is not found (-1) leaves the new list's current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex(currentTrack) ) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // status after the swap.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * The intent carries only the file name. The playlist object itself goes through the manager's
     * static slot, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvodex.seventeen.Audio364450.PlaylistManager.action.SAVE", null, this, Audio364450_PlaylistManager.class);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364450_playlist.json");
        Audio364450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers a playlist carrying only name, kind and the stored modes, then asks the manager to
     * fill it from the four resource arrays and save it afterwards. The result returns as
     * PLAYLIST_EXPANDED, and the receiver takes it with getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvodex.seventeen.Audio364450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364450_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio364450/playlist_831026_702461_364450";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364450_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364450_track_files);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364450_track_titles);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364450_track_descriptions);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364450_track_types);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364450_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler calls no savePlaylist of its
        // own.
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The receiver handles both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED. On the latter it expands
     * the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvodex.seventeen.Audio364450.PlaylistManager.action.LOAD", null, this, Audio364450_PlaylistManager.class);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364450_playlist.json");
        // The maximum age is passed in milliseconds; onCreate uses one day or 0, and onRestart one
        // day.
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter for the first playlist and later swaps new playlists into it. It then
     * starts a cache sync, scrolls back to the saved row and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ) {
            return;
        }

        // The activity serves as the adapter's context, click listener and context menu listener.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364450));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( playlistAdapter != null ) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Starts the sync only if the cache service is bound and no task exists yet.
        startCacheSync();

        // Scrolls to the row saved by savePlaybackState, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for both the playlist and the service; the player connection retries it
        // when it arrives.
        if ( playlist == null || audioService == null ) {
            return;
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so a
        // service paused on this list stays paused. Either way the request is consumed.
        if ( autoPlayTrack >= 0 ) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if ( audioService.isStopped() || (audioService.isPaused() && !playlistsMatch) ) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if ( autoPlayPending ) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if ( audioService.isStopped() || (audioService.isPaused() && !playlistsMatch) ) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private void applyColorTheme(int accentColor) {

        // Without an explicit accent color, use the primary color of the toolbar theme
        if ( accentColor == -1 ) {
            // Without an explicit accent, the toolbar theme's text color is used. If no toolbar
            // theme resolves (id 0), the previous accent stays.
            int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( currentTheme != 0 ) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, currentTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The inactive color contrasts with the accent color in the toolbar theme
        inactiveColor = this.accentColor;
        // Because opaque white is also -1 as an int, passing that color as accent always selects
        // the theme fallback instead.
        int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( currentTheme != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, currentTheme), this.accentColor);
        }

        // Views are looked up fresh each time instead of through the cached fields, so missing
        // views are skipped one by one.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if ( playButton != null ) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if ( pauseButton != null ) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if ( trackTitle != null ) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if ( currentTime != null ) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if ( totalTime != null ) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    /**
     * Runs on a background thread and reads the activity's playlist and both services directly. It
     * writes only to the cache service and returns whether any record changed, so onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads every field through it.
         */
        Audio364450 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // Without a playlist or cache service nothing is checked, and the result is false.
            if ( currentPlaylist != null && activity.audioCacheService != null ) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autodownload = NetworkState.isAutoDownloadEnabled();

                // With a bound player, the per-item checks also track which item is playing.
                // Without one, only the pinned and downloaded reconciliation runs.
                if ( activity.audioService != null ) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is the empty item, so no row
                    // matches as current.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for ( int i = 0; i < itemCount && !isCancelled(); ++ i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        String key = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Untracked items are skipped by the cache checks but can still get a
                        // playing status below.
                        if ( activity.audioCacheService.isTracked(key) ) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // A pinned item stays pinned only while storage is available and its
                            // cached file exists. A downloaded, unpinned item becomes pinned under
                            // the same condition, or is reset to NONE.
                            if ( cacheItem.cached ) {
                                if ( ! (storageAvailable && isCachedFile(activity, cacheItem.fileName)) ) {
                                    activity.audioCacheService.setPinned(key, false);
                                    modified = true;
                                }
                            } else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                if ( storageAvailable && isCachedFile(activity, cacheItem.fileName) ) {
                                    activity.audioCacheService.setPinned(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items start downloading once automatic downloads are allowed,
                            // but never for live streams or items that cannot be downloaded.
                            if ( autodownload && status == CacheItem.CacheStatus.QUEUED ) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if ( (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && ! (playlistIsPlaying && isCurrentItem) ) {
                                // A row marked PLAYING or STREAMING that is not the current item
                                // of this playing list becomes STOPPED.
                                activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                modified = true;
                            }
                        }

                        // Runs whether or not the item was tracked: the current row becomes
                        // STREAMING or PLAYING while playing, or PAUSED while paused. A stopped
                        // current row is left as it is.
                        if ( playlistIsPlaying && isCurrentItem ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                }
                                modified = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Rows that need no change are skipped with continue, so only a real update
                    // sets modified.
                    int itemCount = activity.playlist.size();
                    for ( int i = 0; i < itemCount && !isCancelled(); ++ i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        String key = item.url;
                        if ( activity.audioCacheService.isTracked(key) ) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // A pinned row whose file is still present is left alone. Otherwise it
                            // is unpinned, and modified is set.
                            if ( cacheItem.cached ) {
                                if ( storageAvailable && isCachedFile(activity, cacheItem.fileName) ) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(key, false);
                            } else {
                                // Of unpinned rows, only DOWNLOADED ones are checked: pinned if
                                // the file exists, else reset to NONE.
                                if ( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED ) {
                                    continue;
                                }
                                if ( storageAvailable && isCachedFile(activity, cacheItem.fileName) ) {
                                    activity.audioCacheService.setPinned(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if ( isCancelled() || ! modified ) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise the cache service
     * resolves the name to a path, which is checked on disk.
     */
    private static boolean isCachedFile(Audio364450 audio, String path) {
        return audio.audioCacheService != null
                && path != null && path.length() > 0
                && new File(audio.audioCacheService.getFilePath(path)).exists();
    }

    //
    // Selects the track and asks the service to play it
    //
    private void playTrack(int position) {
        // The local current index is set even without a service, so the list can mark the
        // selection.
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter; without an adapter or service nothing is sent.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;

        // The whole playlist is handed to the service first, then the play action is sent with the
        // row index.
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumeOnPrepare(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing trackTitleView makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // If the connection has dropped, binding again with the play intent leads to
            // onServiceConnected, which refreshes the controls; otherwise they are refreshed now.
            if ( ! playerBound ) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.velvodex.seventeen.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    // Receives the playback broadcasts of the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the service holds another list or is unbound,
            // errors included.
            String action = intent.getAction();
            if ( ! isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.velvodex.seventeen.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.velvodex.seventeen.extra.STATE");
                intent.getIntExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch ( state ) {
                // Preparing shows the pause button and resets the position to 0:00 before playback
                // begins, using the service's now-playing text as the title.
                case Preparing:
                    if ( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the position and shows Play. A real title is cleared to empty,
                // while the no_track placeholder stays.
                case Stopped:
                    resetPlaybackPosition();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Comparing with no_track keeps the placeholder visible instead of blanking
                    // it.
                    if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows Play and starts blinking the current time until playing or stopping
                // resumes.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.velvodex.seventeen.broadcast.POSITION_CHANGED".equals(action) ) {
                // Position updates are dropped while the seek bar reference is null, for example
                // after onStop until updatePlayerControls reacquires it.
                if ( seekBar != null ) {
                    int seekPos = intent.getIntExtra("com.velvodex.seventeen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ( "com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String currentText = intent.getStringExtra("com.velvodex.seventeen.extra.NOW_PLAYING_TEXT");
                // Example: while stopped with "Song" shown, a new text "Song 2" becomes "", so the
                // title stays cleared. A missing or empty text shows no_track.
                if ( currentText != null && currentText.length() != 0 ) {
                    // Keep the title cleared while the service is stopped
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                        // The title is kept cleared while the service is stopped.
                        currentText = "";
                    }
                } else {
                    // An empty text shows the placeholder rather than a blank title.
                    currentText = getString(R.string.no_track);
                }
                setTrackTitle(currentText);
            } else if ( "com.velvodex.seventeen.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if ( "com.velvodex.seventeen.broadcast.ERROR".equals(action) ) {
                // Error messages replace the title; a missing message changes nothing.
                final String message = intent.getStringExtra("com.velvodex.seventeen.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Loaded and expanded lists arrive through the manager's static slot rather than the intent.
     * The activity takes that object as its playlist, applies the stored repeat and shuffle modes,
     * and syncs it into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched one by one against the five the filter registered.
            String action = intent.getAction();
            if ( "com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Hand the playlist to the service only if it has none or already plays ours
                boolean doRestartAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // doRestartAudioService was computed against the previous playlist, before the
                // field is replaced below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist registeredPlaylist = Audio364450_PlaylistManager.getCurrentPlaylist();
                if ( registeredPlaylist != null ) {
                    // A null slot means nothing arrived, and the activity keeps its current list.
                    playlist = registeredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync comes before the adapter refresh, so the rows see the state copied
                    // from the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    // A loaded list is saved again at once through the same static slot, with the
                    // modes just applied.
                    savePlaylist();

                    // When the service had no list or played the old copy of this one, it now gets
                    // the new object too.
                    if ( doRestartAudioService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updatePlayerControls();

                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            } else if ( "com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No saved playlist could be loaded, so expand it
                expandPlaylist();
            } else if ( "com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                // Same handover as for a loaded list, without saving, because the expansion
                // request already asked the manager to save.
                boolean doRestartAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist registeredPlaylist = Audio364450_PlaylistManager.getCurrentPlaylist();
                if ( registeredPlaylist != null ) {
                    playlist = registeredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track if it is found in the expanded list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if ( doRestartAudioService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // Expansion is finished here whether or not a playlist was registered, so progress
                // always stops.
                hideRefreshProgress();
            } else if ( "com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.velvodex.seventeen.Audio364450.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // A missing status is ignored. Only an expansion error needs action, to stop the
                // refresh progress.
                String statusName = intent.getStringExtra("com.velvodex.seventeen.PlaylistManager.extra.STATUS");
                if ( statusName == null ) {
                    return;
                }

                // valueOf throws if the status name is not a PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch ( status ) {
                case ERROR_EXPANDING:
                    hideRefreshProgress();
                    break;
                case ERROR_SAVING:
                case ERROR_LOADING:
                default:
                    break;
                }
            }
        }
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_TRACK_INFO = 3;

    // Context menu groups
    private static final int RINGTONE_MENU_ITEM_ID = 1;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id holds
     * the row position.
     */
    private static final int NOTIFICATION_MENU_ITEM_ID = 2;
    private static final int AUDIO_ALARM_MENU_ITEM_ID = 3;
    private static final int AUDIO_SHARE_MENU_ITEM_ID = 4;
    private static final int MENU_TRACK_INFO = 6;

    private static final int PLAY_CURRENT_DOWNLOAD_MENU_ITEM_ID = 11;
    private static final int DOWNLOAD_MEMBER_MENU_ITEM_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_ID = 13;
    private static final int PLAY_MEMBER_MENU_ITEM_ID = 14;
    private static final int PLAY_PLAYLIST_MENU_ITEM_ID = 15;
    private static final int PAUSE_MEMBER_MENU_ITEM_ID = 16;
    private static final int STOP_MEMBER_MENU_ITEM_ID = 17;
    private static final int REWIND_MEMBER_MENU_ITEM_ID = 18;
    private static final int DELETE_MEMBER_MENU_ITEM_ID = 19;

    // Permission request codes
    private static final int REQUEST_WRITE_FILES = 1;
    /**
     * Request codes shared by requestPermissions and onRequestPermissionsResult. In order they
     * select the ringtone, notification and alarm sound types.
     */
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    /**
     * A separate code, so onActivityResult can recognise the return from the write-settings
     * screen.
     */
    private static final int REQUEST_CODE_AM_WRITE_SETTINGS = 50;

    /**
     * Caches the view after the first successful lookup; the setters below follow the same
     * pattern.
     */
    private void setTotalTimeText(String text) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reacquires the seek bar if needed, then shows position zero.
     */
    private void resetPlaybackPosition() {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the position once and reschedules itself every 1000 ms while the service plays, so
     * the chain ends on its own when playback stops. It does nothing while the seek bar or service
     * is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 passes -1 to the seek bar, which clamps it to 0, and the
                    // text shows 0:00.
                    if ( seekPos != -1 ) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Ask for the storage permission needed to set a sound
    //
    private void requestSoundPermission(int requestCode, int itemIndex) {
        // The request is stored first so the asynchronous callbacks know which sound and row to
        // apply.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        // With the storage permission already granted, the sound is set at once below. Otherwise
        // the system prompt continues the flow in onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
            // When the platform says a rationale should be shown, a confirm dialog comes first,
            // and only OK leads to the system prompt.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                // The prompt uses pendingRequestCode, since the request code is
                                // read inside the dialog's listener.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show the system permission request dialog
                                    ActivityCompat.requestPermissions(Audio364450.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Negative and any other button abandon the request, like
                                    // cancelling the dialog.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            // Show the system permission request dialog
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            // The flow resumes in onRequestPermissionsResult with the same code.
            return;
        }

        // Permission already held: the code selects the sound type applied to the row.
        switch (requestCode) {
        case REQUEST_WRITE_FILES:
            setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_WRITE_NOTIFICATION:
            setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_WRITE_ALARM:
            setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Pending state is cleared once the sound was applied synchronously.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Do the actual work
    private void setItemAsSound(int itemIndex, int soundType) {
        // Checks, in order: external storage mounted, playlist present, index valid, not a live
        // stream, and ringtone only with telephony. Each failure shows a toast and stops.
        String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // The sound label in the toasts comes from getSoundTypeLabel, which accepts only the three
        // supported types.
        if ( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index is treated like a missing item.
        AudioItem item = playlist.isValidIndex(itemIndex)
                ? playlist.getItem(itemIndex)
                : null;

        if ( item == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if ( item.type.isLiveStream() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone is
        // refused.
        if ( ! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start the SetRingtoneService
        Intent intent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService gets the item, the playlist folder and the sound type. Its result
        // broadcasts go to SetRingtoneReceiver.
        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private String getSoundTypeLabel(int soundType) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        int labelId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelId);
    }

    private SharedPreferences getAppPreferences() {
        // This named file holds the repeat and shuffle modes, while
        // getPreferences holds the list and playback state.
        return getSharedPreferences("com.velvodex.seventeen.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row, the player state name and the current index in the
     * activity's own preferences. refreshAdapter reads the row back.
     */
    private void savePlaybackState() {
        if ( layoutManager == null ) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // No fully visible row, for example in an empty list, is stored as row 0.
        if ( listIndex == RecyclerView.NO_POSITION ) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs == null ) {
            return;
        }

        SharedPreferences.Editor ed = prefs.edit();
        if ( ed == null ) {
            return;
        }

        ed.putInt("listIndex", listIndex);

        // State and index are written only when a playlist exists.
        if ( playlist != null ) {
            ed.putString("playerState", playlist.state.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before the activity goes on.
        ed.commit();
    }

    /**
     * Both icons follow the stored modes, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. Any other mode sets the
     * plain shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIcon == null ) {
            return;
        }

        switch ( mode ) {
        case SEQUENTIAL:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIcon == null ) {
            return;
        }

        // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain
        // drawable and differ only in tint. In ALL_TRACKS the second setColorFilter replaces the
        // first, so the accent tint is what shows.
        switch ( mode ) {
        case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * The stored preference decides, defaulting to OFF when absent, so the playlist and service
     * fallbacks run only when no preferences object is returned. valueOf throws for an
     * unrecognised stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    //
    // Decide if we should update our UI when broadcasts arrive
    //
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Without a TelephonyManager the device counts as having telephony. Otherwise PHONE_TYPE_NONE,
     * as on devices without a phone radio, means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager == null ) {
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API level M there is no runtime grant for system settings, so the check is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * OK opens the system screen for this package. The answer returns through onActivityResult
     * under REQUEST_CODE_AM_WRITE_SETTINGS, which continues to requestSoundPermission. Negative or
     * cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show the WRITE_SETTINGS system permission screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen show this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.velvodex.seventeen"));
                            startActivityForResult(intent, REQUEST_CODE_AM_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    //
    // The service handles playing directly.  The activity sets the
    // repeat and shuffle options
    //
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service, the local playlist, the icon and the stored preference, so
        // getRepeatMode returns the new mode afterwards. A null or empty message shows no toast,
        // which is how menu selections call it.
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The stored mode and icon are updated like in
     * setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        // The service's list is reshuffled too, unless sharesOrder reports it already follows the
        // local list's order. Without a local playlist it is always reshuffled.
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * A null URL also gives false, so a null live-stream URL never starts a lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    //
    // Present a dialog
    //
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or a
        // touch outside the dialog goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Ignores null or empty messages, and reuses one Toast so a new message replaces the text of
     * the last one.
     */
    private void showToast(String message) {
        if ( message == null || message.length() <= 0 ) {
            return;
        }

        if ( toast == null ) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if ( toast != null ) {
            toast.setText(message);
            toast.show();
        }
    }

    //
    // View management methods
    //

    // Shows refresh progress now, or once the refresh menu item exists
    private void showRefreshProgress() {
        // With no refresh item yet, the request is remembered in progressPending for
        // onCreateOptionsMenu.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // Reacquires the seek bar and brings the controls in line with the service
    private void updatePlayerControls() {
        // The seek bar is looked up again each time, since onStop dropped the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar == null ) {
            return;
        }

        // Enabled controls only while the service plays this list; otherwise everything shows the
        // stopped state.
        if ( audioService != null && isPlayingThisPlaylist() ) {
            seekBar.setEnabled(true);
            if ( audioService.hasTrack() ) {
                // The seek bar's maximum is the track duration and its progress the service
                // position. Both values are also formatted by TimeFormatter for the time texts.
                seekBar.setMax(audioService.getDuration());

                // Update the title - the broadcast could have reached us late
                if ( trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                String seekText;
                if ( seekPos != -1 ) {
                    seekBar.setProgress(seekPos);
                    seekText = TimeFormatter.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                    seekText = "0:00";
                }
                setCurrentTimeText(seekText);

                // A duration of -1 shows 0:00 as the total time.
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Start updating the time display
                if ( audioService.isPlaying() ) {
                    // Starts the progressUpdater chain, which stops by itself once playback stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Let the user seek to a new position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromTouch) {
                    // Only user drags seek; the setProgress calls made by the updater report
                    // fromTouch false and are ignored.
                    if ( fromTouch && audioService != null ) {
                        if ( isPlayingThisPlaylist() ) {
                            audioService.seekTo(seekPos);
                        }
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons follow the service's playing flag, filtered once more inside
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // This branch also runs while unbound, so onStart shows the no_track state until the
            // connection arrives.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Show a Play button, as if the service was stopped
            updatePlayPauseButtons(false);

            // Both times reset to 0:00 along with the disabled seek bar.
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            // Stop flashing
            stopBlinking();

            // The rows redraw so none of them stays marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(final String titleText) {
        statusText = titleText;        // in case we rotate soon
        // The view is looked up lazily; if it is missing, the text survives only in statusText.
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(titleText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while another list plays becomes false, so Play shows. When both
        // views exist, exactly one of the two buttons is visible.
        playing = playing && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Blinking of the current time while paused
    //
    private BlinkController blinkController = new BlinkController(
        new Runnable() {
            // Each tick flips the current time's visibility. Until currentTimeView has been looked
            // up, ticks change nothing.
            @Override
            public void run() {
                if ( currentTimeView != null ) {
                    if ( blinkVisible ) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Called for the paused state, from the player connection, the Paused broadcast and the
     * playlist handover.
     */
    private void startBlinking() {
        if ( blinkController != null ) {
            blinkController.start();
        }
    }

    void stopBlinking() {
        if ( blinkController == null || currentTimeView == null ) {
            return;
        }

        // Ends with the time visible, so it does not stay hidden after a blink.
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the lookup before its result is shown, as showTrackInfo does: the task is done and the
     * new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingMetadataTask = null;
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
        // The task field is reset only in onStop, so one sync runs per start cycle. It is started
        // by whichever comes second of the cache connection and refreshAdapter, once both the
        // service and the playlist exist.
        if ( audioCacheService != null && playlist != null && cacheSyncTask == null ) {
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute, because doInBackground reads everything through
            // it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
}
