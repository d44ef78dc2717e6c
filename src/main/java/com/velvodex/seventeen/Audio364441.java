/*
 * Shows one audio playlist in a list with transport controls, and drives a bound playback service
 * (AudioService) and a cache service (AudioCacheService) from it. onCreate either builds the
 * playlist straight from four resource arrays or asks Audio364441_PlaylistManager to load or
 * expand a saved JSON playlist. The manager's results come back as local broadcasts, which hand
 * the new list to the playback service and refresh the RecyclerView. onStart binds both services
 * and registers three receivers, and onStop undoes all of it in the reverse direction; playback
 * state from the service flows back through AudioServiceReceiver into the seek bar, title, time
 * texts and play/pause buttons. Context-menu actions are routed by group id to ringtone setting
 * (gated by write-settings and storage permissions), sharing, a track-info dialog, and cache
 * downloads. Shuffle and repeat modes live in a private preferences file and are read from there
 * rather than from the playlist.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and indicators, and receives the
 * PlaylistAdapter's row-tap and long-press callbacks, so all list and control input ends up in
 * this one class.
 */
public class Audio364441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with the "material" key on each call.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    // Defaults
    private boolean retainingConfig;
    /**
     * Holds the last non -1 swatch from onToolbarSwatchReady, which also paints the music_controls
     * bar with it.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppDefaults.getDefaultResId, and the share
     * actions use it for their fallback "listening to" text when no track text exists.
     */
    int appLabelResId = -1;

    // State
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so repeated
     * starts never register twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Local broadcast manager: all three receivers listen only to broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until dialog 2 is closed by OK or cancel. It is saved across
     * recreation, and when restored as true onCreate loads the playlist with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved as "StatusText".
     */
    private String statusText;
    /**
     * When set, track 0 is played once both the service and a playlist are present;
     * onServiceConnected and refreshPlaylistView each consume it once. onCreate clears it, so only
     * a later assignment can request it.
     */
    private boolean autoPlayPending;
    /**
     * One Toast reused by showToast, so quick mode changes replace the message on screen instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next and the time and title texts; inactiveColor tints the
     * shuffle and repeat indicators when their mode is off. applyToolbarTheme recomputes both from
     * the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // UI
    protected RecyclerView playlistView;
    /**
     * Its first fully visible row is saved as "listIndex" by savePlaybackState and scrolled back
     * to in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The view fields below are looked up lazily by the setters on first use; onStop nulls
     * trackTitleView and seekBar so they are found again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once, when service and playlist are both ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item; null until onCreateOptionsMenu keeps it, which happens only while
     * needRefresh is true.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist is built by the manager service (load and expand) rather than straight
     * from the resource arrays; decides the work done in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * At most one sync task exists: startCacheSync only creates one while this is null, and onStop
     * cancels and nulls it. Until onStop runs, no second sync starts.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)", followed by a
     * space and the URI when the item has one. An empty title gives just the URI, or "" when that
     * is empty too. A null item gives "". A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // The bracket lists whichever of album, artist and year are present, in that order
                // and comma-separated; for example, artist "B" and year "Y" without an album give
                // "Song (B, Y)". When none is present, no bracket is added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += (", " + artist);
                        }

                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;

                            if (hasYear) {
                                text += (", " + year);
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                // The URI is added after a title only when isWebLink is true; a titled item that
                // is not a web link shows no URI.
                if (item.isWebLink())
                {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                // Without a title the url is used whether or not the item is a web link.
                text = item.url;

                if ((text == null) || (text.length() <= 0)) {
                    text = "";
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for "" to pick their own fallback.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364441_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was found; the controls bar then keeps its background, but the
     * text color is still applied. applyToolbarTheme treats a text color of -1 as "take it from
     * the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            // Set the toolbar swatch color
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * True only with a service reference, a local playlist, and the service's playlist matching it
     * under isSameAs. Most UI updates are gated on this, so while the service plays some other
     * playlist these controls stay in their reset state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    // Checker for whether we have permission to write to settings
    //   requires Api 23 or later
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Below that, writing system settings is
        // granted at install time, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this); // Api 23
        }

        return true;
    }

    // Checker for whether we have a phone, and therefore can use phone ringtones
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // turns the ringtone option off.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            // Devices without a phone report PHONE_TYPE_NONE - ringtone options should
            //   not be available in that case
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * With textColor -1, the active color comes from the theme's toolbar_theme. If that attribute
     * does not resolve, activeColor keeps its previous value, which starts as the field default.
     * The indicator tints set here are overwritten later by updateShuffleIndicator and
     * updateRepeatIndicator, which pick active or inactive by mode.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Inactive starts equal to active, so without a resolvable theme both indicator states
        // look alike.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            // The secondary text color of the same toolbar theme, with activeColor passed as its
            // fallback.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, themeId), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById( R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the index on the local playlist first, then reads the item through the adapter. Without
     * a bound service reference nothing plays, but the local index change stays.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());

        AudioItem playlistItem = (adapter != null ? (AudioItem)adapter.getItem(listIndex) : null);

        if (playlistItem != null) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent, so TRACK_INDEX is
                // read against this list.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", listIndex);

                // startService keeps the service running when the activity unbinds; binding alone
                // would end with the activity.
                startService(intent);

                // Clear the track title so we'll pick up the new title now available
                //  for this track
                trackTitleView = null;

                // When not bound yet, it binds with the same intent and onServiceConnected
                // refreshes the controls; when already bound, it refreshes them right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Taken from the ServiceBinder's serviceRef in onServiceConnected; onServiceDisconnected
     * clears only serviceBound, not this reference.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call already made, so onStart does not bind again while the connection
     * is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may yield null, which refreshControls and the null checks below all
            // allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshControls();

            // A paused service on this playlist makes the current time blink, just as a Paused
            // state broadcast would.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service doesn't already have a playlist, or it has an empty playlist,
                //   then attach ours to it
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // If the service already has the same playlist, use its instance for the session
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);

                    // The adapter is pointed at the service's instance too, so rows show the
                    // current index the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent takes precedence over autoPlayPending,
                // and both are cleared so neither fires twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;		// in case it was also set
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences, not the service's own modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    /**
     * Set from bindService's return value in onStart and to true again on connect; on disconnect
     * it goes false, so the next onStart binds again.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // These file calls come before startCacheSync. The sync also needs a playlist; if none
            // exists yet, refreshPlaylistView starts it later.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio364441_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * The load runs in the manager service and answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes one day, or 0 while track info was showing;
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvodex.seventeen.Audio364441.PlaylistManager.action.LOAD", null, this, Audio364441_PlaylistManager.class);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364441_playlist.json");
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.velvodex.seventeen.Audio364441.PlaylistManager.action.SAVE", null, this, Audio364441_PlaylistManager.class);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364441_playlist.json");

        // The intent carries only the file name, so the list is handed over through the manager's
        // static slot, and that must happen before the SAVE intent is started.
        Audio364441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each run toggles the current-time view. The first run, with blinkOn false, hides it; the
     * next shows it again, and so on.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;
    /**
     * Used whenever the service pauses on this playlist; stopBlinking ends it.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Besides stopping the timer, forces the time view visible so it is not left hidden in the
     * middle of a blink. Does nothing while currentTimeView has not been looked up yet.
     */
    void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the lookup before its result is shown, as showTrackInfo does: the task is done and the
     * new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        infoTask = null;
        pendingTrackInfoItem = null;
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
        // Called both when the cache service connects and from refreshPlaylistView; whichever call
        // comes after both prerequisites exist is the one that starts the task. activity is set
        // before execute because doInBackground reads everything through it.
        if ((cacheService != null) && (playlist != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Created on the activity's thread, so every Runnable posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time once, then reschedules itself every 1000 ms only while the
     * service is playing, so it stops on its own after a pause or stop. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The list shown in the RecyclerView. It may be swapped for the service's instance on connect,
     * or for a list the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, carries the action code (1 ringtone, 2 notification, 3
     * alarm) and track across the permission dialog and the system settings screen. -1 means
     * nothing pending, and every exit path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * When storage permission is missing, it either shows the rationale dialog first or asks
     * directly. The answer arrives in onRequestPermissionsResult under the same request code and
     * track index. When permission is already held, the sound is set immediately.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have permission to write to external storage and need it, get it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission under the stored code. Cancel, or dismissing the
                // dialog, clears the pending request so nothing runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int command) {
                        switch (command) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio364441.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // If we have permission to write to external storage, then go ahead and
        //   set the specified sound to the specified track
        switch (requestCode) {
            // Request codes match the context-menu group ids: for example, group 2 sets the track
            // as the notification sound.
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each flag gates both the context-menu entry and its handling in onContextItemSelected;
     * shareMenuEnabled gates the toolbar share item instead.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public final void onTrackSelected(final int listIndex) {
        // A negative index is ignored, so no playlist index is changed.
        if (listIndex < 0) {
            return;
        }

        playTrack(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry is added with the action as group id and the list index as item id, which
     * onContextItemSelected reads back. An invalid index produces an empty menu.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int listIndex) {
        if ((playlist != null) && (playlist.isValidIndex(listIndex))) {
            AudioItem playlistItem = playlist.getItem(listIndex);

            if (playlistItem != null) {
                final String itemTitle = playlistItem.title;

                menu.setHeaderTitle(itemTitle);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm sounds do not.
            if (ringtoneEnabled && (hasTelephony())) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reacts to the playback service's local broadcasts. Everything is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.velvodex.seventeen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvodex.seventeen.extra.STATE");
                intent.getIntExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including a missing one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped: {
                        // The seek bar may not be cached yet when a Stopped broadcast arrives, so
                        // it is looked up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear out texts like "Downloading..." from when
                        //   a different item was selected
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Preparing: {
                        // Preparing already shows the pause button (playing passed as true) and
                        // the service's title before sound starts.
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
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;
                    }
                    case Playing: {
                        // Playing goes through refreshControls so the seek bar gets the new
                        // duration and the progress updater restarts.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    default:
                }

                // The adapter is refreshed after every state change, whatever the state, so rows
                // can show the active track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvodex.seventeen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvodex.seventeen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.velvodex.seventeen.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text sent while the service is
                // stopped clears the title instead, unless the title already reads no_track.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.velvodex.seventeen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.velvodex.seventeen.broadcast.ERROR".equals(action)) {
                // Display error
                String errorString = intent.getStringExtra("com.velvodex.seventeen.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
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

            if ("com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Done - do nothing
            } else if ("com.velvodex.seventeen.SetRingtoneService.ERROR".equals(action)) {
                // Done - do nothing
            }
        }
    }

    // Carries the service's playback position and state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newList) {
        // With no service or no new list it does nothing. When the service has no playlist, the
        // new list simply becomes its playlist.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // When the service's list does not match the local list, it returns early, leaving
                // the service untouched, unless the service's list is the same as the new one. In
                // that case the current index is carried over to the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is looked up in the new list, by item and then by
                    // URL. Example: service on item b and new list [a, x, b] gives index 2.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);

                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, matching or
                // not.
                newList.state = audioService.getState();
            }

            // The new list becomes the service's playlist, and startOffset goes back to 0 as
            // every other hand-over in this class does.
            audioService.setPlaylist(newList);
            audioService.startOffset = 0;
        }
    }

    /**
     * Handles the manager service's results. Both LOADED and EXPANDED adopt the list from the
     * manager's static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either has no playlist or has one isSameAs the
                // current local list. It is computed before the local list is replaced, because
                // afterwards the test would be against the new list.
                boolean replacePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
                // The user's saved modes are read first and stamped onto the new list, replacing
                // whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Audio364441_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicatorsFromState();
                    // Only the loaded list is saved here; expandPlaylist already asks the manager
                    // for SAVE_AFTER_EXPANDING, and the EXPANDED branch does not call
                    // savePlaylist.
                    savePlaylist();

                    if (replacePlaylist) {
                        // replacePlaylist being true guarantees a service reference here.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    refreshControls();

                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Call expandPlaylist, in case it wasn't already called
                expandPlaylist();
            } else if ("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Audio364441_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicatorsFromState();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The refresh progress is hidden whether or not a list arrived.
                hideRefreshIndicator();
            } else if ("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.velvodex.seventeen.PlaylistManager.extra.STATUS");

                if (errorString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expanding error hides the refresh progress; loading and saving
                    // errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each tracked playlist item's cache record with the files on disk and with the
     * service's play state, off the UI thread. doInBackground returns whether any record changed,
     * and onPostExecute, on the UI thread, then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364441 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUiUpdate = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Storage availability and the auto-download setting are read once per run, not
                // per item.
                boolean allowCacheFileUse = NetworkState.isStorageAvailable();
                boolean allowPendingDownloads = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the placeholder AudioItem.empty()
                    // stands in for the current item, and each row is compared against it.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;
                            boolean isNowPlayingItem = item.isSameAs(nowPlaying);

                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A pinned item is unpinned when cache files may not be used, or
                                // when its file is missing. A record with a null or empty fileName
                                // counts as missing, because fileExists stays false.
                                if (cacheItem.cached) {
                                    if (allowCacheFileUse == false) {
                                        // Mark pinned items as not downloaded if cache files may not be used
                                        activity.cacheService.setPinned(fromUri, false);
                                        needUiUpdate = true;
                                    } else {
                                        boolean fileExists = false;

                                        if (activity.cacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String localPath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(localPath);
                                                fileExists = file.exists();
                                            }
                                        }

                                        if (fileExists == false) {
                                            activity.cacheService.setPinned(fromUri, false);
                                            needUiUpdate = true;
                                        }
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (allowCacheFileUse) {
                                        if (activity.cacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String localPath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(localPath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }

                                    needUiUpdate = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued records start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if ((allowPendingDownloads) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (isNowPlayingItem == false)) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        needUiUpdate = true;
                                    }
                                }
                            }

                            // This runs for the current item whether or not it was tracked before:
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and no
                            // change when stopped.
                            if (isCurrentPlaylist && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    needUiUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no downloads are queued and no
                    // play states are set.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;

                        if (activity.cacheService.isTracked(fromUri)) {
                            boolean updateNeeded = false;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                if (allowCacheFileUse == false) {
                                    // Mark pinned items as not downloaded if allowCacheFileUse is false
                                    activity.cacheService.setPinned(fromUri, false);
                                    updateNeeded = true;
                                } else {
                                    boolean fileExists = false;

                                    if (activity.cacheService != null) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String localPath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        updateNeeded = true;
                                    }
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = false;

                                if (allowCacheFileUse) {
                                    if (activity.cacheService != null) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String localPath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                }

                                if (fileExists) {
                                    activity.cacheService.setPinned(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }

                                updateNeeded = true;
                            }

                            if (updateNeeded) {
                                needUiUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needUiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updateResult) {
            Boolean update = (Boolean)updateResult;

            // A cancelled run refreshes nothing, even if records changed.
            if ((!isCancelled()) && (update)) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A null uri gives false. While lastBadHtml is null, any non-null uri gives true.
     * onPrepareDialog uses it to decide whether a live stream's info is fetched.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * The running info lookup, or null. It is cleared when the result is shown or when the
     * progress dialog is cancelled.
     */
    MetadataTask infoTask;
    /**
     * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", and a restored
     * value makes onCreate treat track info as in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * volatile, so a write from another thread is seen by the UI thread. It is saved and restored
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private void updateIndicatorsFromState() {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();

        updateRepeatIndicator(repeatMode);
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already shown; the other modes reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A private preferences file holding the repeat and shuffle modes. It is separate from
     * getPreferences, the per-activity file that holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velvodex.seventeen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    private int lastRotation = -1;

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for a ringtone. The first failure shows a toast and stops. Only then is the
     * item, with its playlist folder and type, posted to SetRingtoneService.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem toItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (toItem != null) {
                    if (toItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Post a ringtone setting job to the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_ITEM", toItem);
                        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvodex.seventeen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id carries the action, matching
        // menu.add(group, listIndex, ...) in onItemContextMenu. An id of -1 is not a track and
        // goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        Intent intent;

        switch (id) {
            case 1:
                if (ringtoneEnabled) {
                    // A sound change needs write-settings permission first. When it is missing,
                    // the system settings screen is opened, and onActivityResult continues into
                    // the storage check with the same code and index.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            case 4:
                if (shareEnabled) {
                    AudioItem playlistItem = null;
                    intent = null;

                    if (playlist != null) {
                        playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            String title = buildNowPlayingText(playlistItem);

                            // This fallback covers an item with neither title nor URI.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppDefaults.getText(this, appLabelResId));
                            }

                            // The plain-text send intent is started directly, without a chooser.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads it to start the lookup.
                        pendingTrackInfoItem = playlistItem;

                        showDialog(3);
                    }
                }

                break;
            // Groups 11 to 19 are never added by onItemContextMenu; they are handled here whenever
            // a selected item carries one of those group ids.
            case 11:
                // Download the item and play it when ready
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if ((playlistItem != null) && (playlistItem.isDownloadable()) && (!playlistItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same, and with flags 0 the existing one, extras and all, would be
                        // reused.
                        int queryId = IdGenerator.next();
                        String title = playlistItem.title;
                        Intent startIntent = new Intent("com.velvodex.seventeen.audio.action.PLAY", null, this, AudioService.class);

                        startIntent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            startIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_ID", playlist.id);
                        }

                        startIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_MANAGER_PREFIX", Audio364441_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.velvodex.seventeen.extra.TITLE", title);
                        }

                        // The second PendingIntent reloads this playlist's JSON file. Both travel
                        // with the download so the track can be started once it is ready.
                        intent = Audio364441_PlaylistManager.createLoadIntent(this, "Audio364441_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        startIntent.putExtra("com.velvodex.seventeen.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent trackIntent = PendingIntent.getService(this, queryId, startIntent, 0);

                        if (trackIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent, with AUTOPLAY true and the play intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.startDownload(playlistItem.url, false, true, trackIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvodex.seventeen.extra.FROM_URI", playlistItem.url);
                                downloadIntent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT", trackIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12:
                // Queue up item
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if ((playlistItem != null) && (playlistItem.isDownloadable()) && (!playlistItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(playlistItem.url);
                        } else {
                            intent = new Intent("com.velvodex.seventeen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", playlistItem.url);
                            // AUTOPLAY false: the file is only queued for download, not played.
                            intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            case 13:
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.url);
                        }
                    }
                }

                break;
            case 14:
            case 15:
                // Play the selected track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause item (enabled only if currently playing)
                if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))) {
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);

                    String action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17:
                // Stop item (enabled only if currently playing or paused)
                if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))) {
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);

                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 18:
                // Rewind item to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    // For the service's current item this also seeks playback to 0. For any other
                    // row, only the stored progress is reset, and only when a cache service is
                    // bound. The list refreshes only if something changed.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }

                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        if (cacheService != null) {
                            // Bound service called directly, otherwise a DELETE intent with the
                            // item's URL.
                            cacheService.deleteCachedFile(playlistItem.url);
                        } else {
                            intent = new Intent("com.velvodex.seventeen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", playlistItem.url);
                            startService(intent);
                        }
                    }
                }

                break;
            default:
                // Let superclass handle unrecognized events
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Null or empty text shows nothing. The single Toast is created on first use and then reused
     * with new text.
     */
    private void showToast(String s) {
        if (s != null) {
            if ((s.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package
     * under request code 50. Cancel or dismiss clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int command) {
                switch (command) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvodex.seventeen"));
                        startActivityForResult(intent, 50);

                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up on first use. The setters here quietly do nothing while the layout
     * lacks the view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the title view is missing, so later checks and the saved
        // state still see the text.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again with canWriteSettings rather than taken from resultCode. The
        // storage step runs only when both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Empty grantResults, as with an interrupted request, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every request code, including codes handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Puts an empty skeleton playlist (name, kind, current modes, owner class) into the manager's
     * static slot. The manager then expands it from the four resource arrays and saves the result
     * to the JSON file. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and refresh progress
     * is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvodex.seventeen.Audio364441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364441_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio364441/playlist_831026_702461_364441";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio364441_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364441_track_files);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364441_track_titles);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364441_track_descriptions);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364441_track_types);
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.FILENAME", "Audio364441_playlist.json");
        intent.putExtra("com.velvodex.seventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIndicator();
    }

    private void refreshPlaylistView() {
        // Modify the list adapter
        if (playlistView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its adapter instance.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364441));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // getPreferences is the per-activity file written by savePlaybackState; with nothing saved
        // the list scrolls to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int listViewScrollPos = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listViewScrollPos);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean alreadyCurrent = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A service playing anything, or paused on this list, is left alone, but
                // the request is consumed anyway.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (alreadyCurrent == false))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean alreadyCurrent = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (alreadyCurrent == false))) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded at once. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void updateRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Not ready for it yet
            progressPending = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Exactly one of play and pause is visible. A playing flag still shows play when the service
     * is on another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = ((playing) && (isPlayingCurrentPlaylist()));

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
            if (isPlaying == false) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The seek bar is looked up again on every call; without one in the layout, nothing is
     * updated.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Not on this playlist: everything is reset to zero and the title becomes no_track.
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the current one only when no title view is cached
                // yet, or the status is null or no_track, so other status texts survive a refresh.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each refresh. A user drag seeks the service
            // only while it plays this playlist, but the time text always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                // Send play request
                if (audioService != null) {
                    // Play always hands this playlist to the service and plays its current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    intent.putExtra("com.velvodex.seventeen.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Send pause request
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Send stop request
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Send previous request
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Send next request
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not going to get a notification, so handle UI updates within the listener
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mode is applied to the service, the local list and the indicator, then saved. commit
     * writes synchronously, so getRepeatMode reads the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                settingsEditor.commit();
            }
        }

        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String notification) {
        // Apply the mode to the local playlist
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist too; it is only reshuffled when it
        //   differs from the local one, which was already shuffled above
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.sharesOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        // Saved by constant name, which getPlaylistMode turns back into the enum.
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                settingsEditor.commit();
            }
        }

        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * The saved preference wins, with OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the saved name wins, SEQUENTIAL is the default, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                updateRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked sub-menu entries always follow the
        // saved modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = shuffleSubMenu.findItem(id);

                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedMenuItem = repeatSubMenu.findItem(id);

                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                // Stop playback
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case R.id.shuffle_mode_off: {
                // Update UI and make sure service knows the shuffle mode has changed
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // consumed stays false after the shuffle items, so the superclass also sees them;
                // its answer decides the return value.
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items change the mode only when a playlist exists; otherwise they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }

                break;
            }
            case R.id.refresh: {
                // Refresh playlist
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.share: {
                String sharingText = "";

                // Get the current text - information is available differently depending whether
                //   the service is currently active
                if ((audioService != null) && (audioService.hasTrack())) {
                    // Read the title
                    String title = audioService.getNowPlayingText();

                    // If it's not empty and doesn't reflect a "No track" status,
                    //   then combine into the string
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        sharingText = getString(R.string.listening_to, title);
                    }

                    // Read the selected track
                    AudioItem selectedTrack = audioService.getCurrentItem();

                    // If it's not null and has a URI, then combine into the text
                    if ((selectedTrack != null) && (selectedTrack.isWebLink())) {
                        // Separate title from URI if necessary
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }

                        // Add URI to description
                        sharingText += selectedTrack.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // The service is not currently active, but if we have a playlist and
                    //   it has a valid selected track, then get the text from the track
                    sharingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we don't have any text, provide a default message
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, AppDefaults.getText(this, appLabelResId));
                }

                // Construct the intent
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sharingText);

                startActivity(intent);

                break;
            }

            default: {
                consumed = false;
                break;
            }
        }

        if (!consumed) {
            // Let superclass handle unrecognized events
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }

        return consumed;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track-info dialog's contents. fillTrackInfo writes them, onPrepareDialog reads them, and
     * they are saved and restored so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into contentAdLayout, as onCreate does.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364441_activity_title);
        // The controls stub is inflated before any button lookup, since the buttons live in the
        // inflated layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is required by the layout; it is used without a null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppDefaults.getDefaultResId(this);
        }

        boolean gettingTrackInfo = false;

        // State is restored before the playlist decision below, because showingTrackInfo and a
        // pending info item change the load's max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With no load running, an expandable playlist is loaded from its saved file, and
        // otherwise the list is built from the resource arrays right away. With a load already
        // running, its broadcast will deliver the list; only a fresh start computes expandability,
        // and progress is shown while expanding.
        if (Audio364441_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364441_track_types, R.array.Audio364441_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if ((showingTrackInfo) || (gettingTrackInfo)) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio364441/playlist_831026_702461_364441";
                Playlist.PlaylistExpander arrays = expander.fromResources(this, R.array.Audio364441_track_files,
                        R.array.Audio364441_track_titles,
                        R.array.Audio364441_track_descriptions,
                        R.array.Audio364441_track_types);
                arrays.kind = Playlist.PlaylistKind.AUTOMATIC;
                arrays.shuffleMode = getPlaylistMode();
                arrays.repeatMode = getRepeatMode();
                arrays.ownerClassName = this.getClass().getName();
                playlist = arrays.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364441_track_types, R.array.Audio364441_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio364441_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs last so the inflated controls exist to be tinted.
        applyToolbarTheme(-1);
    }

    /**
     * Without stream info (null or the ShoutcastInfo.empty() instance itself), the title is the
     * item's title and the stream section is blank. With info, a non-empty song title is added
     * after a blank line, and the stream section lists status, listeners, peak, max and bitrate on
     * separate lines.
     */
    final private void fillTrackInfo(AudioItem item, ShoutcastInfo audioInfo) {
        if ((audioInfo == null) || (audioInfo == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String newLine = System.getProperty("line.separator");
            trackInfoTitle = audioInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + audioInfo.getSongTitle() : item.title;
            trackInfoShoutcast = getString(audioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, audioInfo.bitrate);
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for a stream's result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio364441_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change keeps an instance; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves first; this class's keys are added after it.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while dialog 2 shows; otherwise nothing is stored under
        // that key and restoring gives 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress. The Activity keeps each
     * created dialog until removeDialog, which is why updateTrackInfoViews and the cancel path
     * remove them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the saved state records the dialog
                // as closed and a reshown dialog is not refilled.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int command) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the dialog cancels the running metadata lookup
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled. removeDialog forces a fresh progress
                        // dialog on the next showDialog(3).
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                ret = progressDialog;
                break;
            }
            default: {
                ret = super.onCreateDialog(id);
                break;
            }
        }

        return ret;
    }

    /**
     * The lookup state is cleared at once; the dialog work is posted to the UI-thread handler, so
     * this may be called from any thread. The progress dialog is removed before dialog 2 is filled
     * and shown.
     */
    void showTrackInfo(AudioItem audioItem, ShoutcastInfo audioInfo) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, audioInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * Runs on every showDialog call, after the dialog is first created, so each showing reflects
     * the current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // A closed dialog, or one whose view was never inflated, is not refilled.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new texts have been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

                break;
            }
            case 3: {
                // Picks a lookup by item kind. A live stream's info is fetched unless its URL
                // equals lastBadHtml, in which case empty info is shown at once. A non-asset item
                // uses RemoteMetadataTask, and an asset is opened from the app's assets.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;
                            TrackInfoLoader task = new TrackInfoLoader(new TrackInfoLoadListener(this, audioItem));
                            infoTask = task;
                            String[] params = new String[] {audioItem.url};
                            task.execute(params);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else if (!audioItem.isAsset()) {
                        pendingTrackInfoItem = audioItem;

                        RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoLookupCallback(this, audioItem));

                        infoTask = task;
                        String[] params = new String[] {audioItem.url};
                        task.execute(params);
                    } else {
                        pendingTrackInfoItem = audioItem;

                        final AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLookupCallback(this, audioItem));

                        infoTask = task;

                        try {
                            String path = audioItem.url;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "music" and url "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor[] param = new AssetFileDescriptor[] {this.getAssets().openFd(path)};
                            task.execute(param);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                } else if (handler != null) {
                    // No pending item: an error toast runnable is posted instead of a lookup.
                    handler.post(new ErrorToastRunnable(this));
                }

                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so they survive the
        // process being stopped.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves the first fully visible row (0 when there is none), plus, when a playlist exists, its
     * state name and current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listViewScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listViewScrollPos == RecyclerView.NO_POSITION) {
                listViewScrollPos = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();

                if (settingsEditor != null) {
                    settingsEditor.putInt("listIndex", listViewScrollPos);

                    if (playlist != null) {
                        settingsEditor.putString("playerState", playlist.state.name());
                        settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    settingsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Try to connect with the intent-action target
        if ((!serviceBound) && (!bindRequested) ) {
            bindRequested = true;
            Intent intent = new Intent("com.velvodex.seventeen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvodex.seventeen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service, which reports on the tracks kept on the device
        if (!cacheBound) {
            // The bind's return value is kept; a failed bind leaves cacheBound false, so the next
            // onStart tries again.
            cacheBound = bindService(new Intent("com.velvodex.seventeen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a StateChanged broadcast listener and register it
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.broadcast.STATE_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvodex.seventeen.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a ringtone broadcast listener and register it
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvodex.seventeen.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvodex.seventeen.Audio364441.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If we have a seekbar, update it
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio364441_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The running sync is cancelled with interrupt and forgotten, so the next start can run a
        // fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound || bindRequested) {
            // unbindService is called whenever a bind was requested, even if the connection never
            // completed.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // De-register broadcast listeners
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

        // The cached views are dropped so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }
}
