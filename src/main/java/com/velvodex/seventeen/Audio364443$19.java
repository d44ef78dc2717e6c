package com.velvodex.seventeen;

import android.widget.Toast;

final class Audio364443$19 implements Runnable {

	final Audio364443 this$0;

	Audio364443$19(final Audio364443 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG, and the dialog is removed first.
		Toast.makeText(this$0, com.velvodex.seventeen.R.string.unable_to_get_track_info, 1).show();
	}
}
