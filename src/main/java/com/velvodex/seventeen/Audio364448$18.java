/*
 * Shows the track-info dialog with only the item's title and description, leaving the other
 * track-info fields empty. Unlike Audio364448$17, it calls prepareTrackInfoDialog before the
 * fields are set.
 */
package com.velvodex.seventeen;

final class Audio364448$18 implements Runnable {
	final Audio364448 audio;
    final AudioItem item;

    Audio364448$18(Audio364448 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio364448.DIALOG_LOADING_METADATA);
        audio.stopBlinking();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Fields are set before showDialog(Audio364448.DIALOG_TRACK_INFO) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio364448.DIALOG_TRACK_INFO);
    }
}
