/*
 * Reads the player type from private shared preferences. The stored string must be the exact name
 * of a PlayerType constant, because valueOf maps it back by name.
 */
package com.velvodex.seventeen;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.velvodex.seventeen.PodcastPreferences",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
