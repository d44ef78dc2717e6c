package com.velvodex.seventeen;

import android.widget.Toast;

/**
 * Closes the DIALOG_WAIT_TRACK_INFO dialog and shows only a toast; no track info is shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio364450 owner) {
		this.owner = owner;
	}
	final Audio364450 owner;
	@Override
	public final void run() {
		owner.removeDialog(Audio364450.DIALOG_WAIT_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
