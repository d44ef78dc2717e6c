/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.velvodex.seventeen;

import android.widget.Toast;

final class Audio364443$19 implements Runnable {

	final Audio364443 owner;

	Audio364443$19(final Audio364443 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
