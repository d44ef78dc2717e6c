/*
 * Drives playback of the current Playlist. onStartCommand maps the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions onto play, pause, stop and startTrack, and a PLAY naming another playlist is
 * parked until a manager calls onPlaylistLoaded. startTrack builds a fresh MediaPlayer for each
 * track and prepares it asynchronously: onPrepared starts it, onCompletion advances, and onError
 * or a setup failure ends in fail. setState is the single place state changes; it copies the state
 * into the playlist and broadcasts it.
 */
package com.velvodex.seventeen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with MediaPlayer. The screens bind it to read its
 * state and start it with the actions below; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener {

	/**
	 * Stopped always has no player, Preparing lasts while prepareAsync runs, and Playing and
	 * Paused have a prepared player.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.velvodex.seventeen.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A PendingIntent that asks the playlist's manager to load it, used only when
	 * EXTRA_PLAYLIST_ID names a playlist the service does not hold.
	 */
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The running service, which the playlist managers' statics reach. Main thread only. */
	private static AudioService instance;

	/** Where the next prepared track starts, in milliseconds, when resumeOnPrepare is set. */
	public int startOffset;
	/**
	 * Set by setResumeOnPrepare and cleared by every onPrepared, so it applies to one prepared
	 * track only.
	 */
	private boolean resumeOnPrepare;
	/**
	 * Bound to the main looper so that work from the static callbacks, which managers call on
	 * their own threads, runs on the thread that owns the player and these fields.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/** A PLAY for a playlist the service does not hold waits here until a manager loads it. */
	private String pendingPlaylistId;
	/**
	 * -1 until a PLAY is parked; play treats an invalid index as the first track.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Cleared as soon as it is sent, so one request's load intent is sent once.
	 */
	private PendingIntent pendingLoadIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Cleared in onDestroy only while it is still this service, so a service destroyed late
		// does not null out a newer one.
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service, through which screens call the
		// public methods below.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action, falls through every branch and just returns
		// START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without an index the current track is resumed or restarted; with no playlist the
			// index is 0.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
					playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Only a PLAY naming a different playlist waits; with no id, or the held playlist's
			// id, it plays from the current playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index,
						(PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// next and previous move the playlist's current index and report whether there was a
			// track to move to; on false playback is left as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.getCurrentItem());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.getCurrentItem());
			}
		}
		// The system does not restart the service after killing it, so playback needs a new PLAY.
		return START_NOT_STICKY;
	}

	/** Asks the playlist's manager to load it; onPlaylistLoaded then plays the track. */
	private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
		// A later PLAY for another playlist overwrites these, so only the latest request is
		// served.
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingLoadIntent = loadIntent;
		sendLoadIntent();
	}

	private void sendLoadIntent() {
		PendingIntent loadIntent = pendingLoadIntent;
		pendingLoadIntent = null;
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent drops the pending request, so a later load of that
				// playlist does not start playback.
				pendingPlaylistId = null;
			}
		}
	}

	/** Called by a playlist manager, on its worker thread, with the playlist it loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// instance is read on the manager's thread; only the work inside run happens on the main
		// thread.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A loaded playlist nobody waits for, or one left stale by a newer PLAY, is
					// ignored; clearing the id first makes a second load of it do nothing.
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager when it rebuilt a playlist instead of loading it. A PLAY that
	 * waits for that playlist asks once more for the file, which the rebuild saves.
	 */
	static void onPlaylistExpanded(final Playlist parent) {
		final AudioService service = instance;
		if (service != null && parent != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (parent.id != null && parent.id.equals(service.pendingPlaylistId)) {
						service.sendLoadIntent();
					}
				}
			});
		}
	}

	/** Resumes the paused track at this index, or starts the track there (the first for none). */
	private void play(int index) {
		// With no tracks there is nothing to play, and the state stays as it was.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// no track chosen yet: the playlist starts at its first
			index = 0;
		}
		// Resumes only when the paused player holds exactly this track. Paused at index 2, a PLAY
		// without an index passes 2 and resumes, while a PLAY with 3 starts track 3 from the
		// beginning.
		if (state == PlaybackState.Paused && player != null
				&& index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The playlist's index moves before the track starts, so NEXT, PREVIOUS and completion
		// continue from here.
		playlist.setCurrentIndex(index);
		startTrack(playlist.getItem(index));
	}

	private void startTrack(AudioItem item) {
		// The previous player is released first, so a track change never leaves two players alive.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// Asset urls are relative to the playlist's folder: folder "music" and url "a.mp3"
				// open the asset "music/a.mp3".
				String folder = playlist.folder;
				String path = folder != null && folder.length() > 0
						? folder + "/" + item.url : item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
			// Screens hear Preparing, the track change and the new title before preparation
			// starts; Playing follows from onPrepared.
			setState(PlaybackState.Preparing);
			send(new Intent(BROADCAST_TRACK_CHANGED));
			send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
					.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure to open or set the source stops playback and broadcasts an error instead
			// of throwing to the caller.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The offset applies only when a resume was requested, and both values are reset so the
		// next track starts from zero.
		if (resumeOnPrepare && startOffset > 0) {
			mp.seekTo(startOffset);
		}
		startOffset = 0;
		resumeOnPrepare = false;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The track ended: the next one plays as the repeat and shuffle modes say, or play stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When next refuses, stop releases the player and stops the service.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports where a seek actually landed, whether it came from seekTo or from the offset
		// applied in onPrepared.
		send(new Intent(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	private void fail() {
		// Read before the player is released, falling back to "" when no track was ever set.
		String title = currentItem != null ? currentItem.title : "";
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(new Intent(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// Only Playing pauses; a PAUSE while preparing or stopped is ignored.
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service, but a bound screen keeps it alive until it unbinds.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		// The playlist keeps a copy of the state so its own readers see the same value;
		// setPlaylist copies it the other way.
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * These getters expose the package-private action strings to screens through the binder.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The incoming playlist takes on the service's current state; the previous playlist keeps the
	 * last state it was given.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.state = state;
		}
	}

	/**
	 * Meant to be set, together with startOffset, before the next track is prepared, so that track
	 * seeks to the offset.
	 */
	public void setResumeOnPrepare(boolean resume) {
		resumeOnPrepare = resume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** A track is prepared: playing or paused. */
	public boolean hasTrack() {
		// Preparing has a player but no usable position or duration yet, so it does not count.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** The current track's title, or its URL when it has none; empty with no track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0
				? currentItem.title : currentItem.url;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (hasTrack()) {
			// Seeks while preparing or stopped are ignored; onSeekComplete broadcasts the new
			// position.
			player.seekTo(millis);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
