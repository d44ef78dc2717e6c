/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.velvodex.seventeen;

import android.widget.Toast;

final class Audio364436$19 implements Runnable {

    final Audio364436 owner;

    Audio364436$19(Audio364436 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
