package com.velvodex.seventeen;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio364436 owner;

    TrackInfoErrorRunnable(Audio364436 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, so the message stays on screen longer.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
