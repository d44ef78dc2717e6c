/*
 * Runs AudioService under Robolectric with a fake media player in which every source lasts
 * TRACK_MILLIS and prepares without delay. Tests send commands as start intents and check the
 * broadcast playback states, the current index of a three-track playlist and the now-playing text.
 * The receiver records every state in order so tests can assert whole sequences. Each command
 * idles the main looper so the work it posts has run before the assertions.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PREFIX = "com.velvodex.seventeen.";
	private static final int TRACK_MILLIS = 1000;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<String>();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// MediaInfo takes the duration and then the preparation delay, and the zero delay lets
		// Preparing turn into Playing within one idle of the looper.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
				if (intent.getAction().endsWith("STATE_CHANGED")) {
					states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
				}
			}
		}, filter);
		// Titles A, B and C are what getNowPlayingText reports for indexes 0 to 2.
		playlist = new Playlist.PlaylistExpander("test", "Test/playlist").addTracks(
				new String[] { "http://localhost/a.mp3", "http://localhost/b.mp3",
						"http://localhost/c.mp3" },
				new String[] { "A", "B", "C" }, new String[0],
				new String[] { "remote", "remote", "remote" }).build();
		// create() runs onCreate only, and each start command is delivered separately through the
		// controller.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.setPlaylist(playlist);
	}

	private void command(String action, int trackIndex) {
		Intent intent = new Intent(PREFIX + "audio.action." + action, null, context,
				AudioService.class);
		// A negative index sends no TRACK_INDEX extra, for commands that act on the current track.
		if (trackIndex >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		}
		// startCommand is given flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastState() {
		return states.get(states.size() - 1);
	}

	@Test
	public void playPauseResumeAndStop() {
		command("PLAY", 1);
		assertEquals(List.of("Preparing", "Playing"), states);
		assertEquals("B", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());

		command("PAUSE", -1);
		assertEquals("Paused", lastState());
		assertTrue(service.hasTrack());

		command("PLAY", 1);
		// Resuming from pause goes straight to Playing, and only a fresh start passes through
		// Preparing.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);

		command("STOP", -1);
		assertEquals("Stopped", lastState());
		assertFalse(service.hasTrack());
		// After stop the position reads -1, not 0.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void previousAtTheFirstTrackStaysThere() {
		command("PLAY", 0);
		// PREVIOUS at index 0 does not wrap to the last track.
		command("PREVIOUS", -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("A", service.getNowPlayingText());
	}

	private void playToTheEnd() {
		// Advancing 10 ms past the duration lets the fake player reach its end and the completion
		// handling run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command("PLAY", 1);
		// With ONE_TRACK the same index plays again.
		playToTheEnd();
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playToTheEnd();
		// With OFF the next track starts, and the end of the last track stops playback.
		assertEquals(2, playlist.getCurrentIndex());
		playToTheEnd();
		assertEquals("Stopped", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command("PLAY", 2);
		playToTheEnd();
		// With ALL_TRACKS the end of the last track wraps to index 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
		// The fake player throws when given this source, so starting track C fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/c.mp3"),
				new IOException("unreachable"));

		command("PLAY", 2);

		assertEquals("Stopped", lastState());
		Intent error = broadcasts.get(broadcasts.size() - 1);
		// The error text is built from the track's title.
		assertEquals("Unable to play C", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsUntilItsManagerLoadsIt() {
		Playlist other = new Playlist.PlaylistExpander("other", "Other/playlist").addTracks(
				new String[] { "http://localhost/x.mp3", "http://localhost/y.mp3" },
				new String[] { "X", "Y" }, new String[0], new String[0]).build();
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", "other");
		controller.withIntent(play).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The PLAYLIST_ID differs from the service's playlist, so nothing plays and no state is
		// broadcast yet.
		assertTrue(states.isEmpty());

		// The static onPlaylistLoaded hands the loaded playlist to the running service, which then
		// plays the pending index 1.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(other, service.getPlaylist());
		assertEquals("Y", service.getNowPlayingText());
		assertEquals("Playing", lastState());
	}
}
