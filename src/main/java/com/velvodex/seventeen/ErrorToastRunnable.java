/*
 * Runnable for one Audio364441 that removes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.velvodex.seventeen;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	
	final Audio364441 audio;

	/* package */ErrorToastRunnable(Audio364441 receiver) {
		audio = receiver;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
