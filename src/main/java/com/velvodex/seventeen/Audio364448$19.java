package com.velvodex.seventeen;

import android.widget.Toast;

final class Audio364448$19 implements Runnable {
	final Audio364448 audio;

    Audio364448$19(Audio364448 audio)
    {
    	this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Removes the loading dialog and reports the failure with a long toast instead of showing
        // the track-info dialog.
        audio.removeDialog(Audio364448.DIALOG_LOADING_METADATA);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
