package com.velvodex.seventeen;

final class Audio364448_TrackInfoFallbackRunnable implements Runnable {
	final Audio364448 audio;
    final AudioItem item;

    Audio364448_TrackInfoFallbackRunnable(Audio364448 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same as the tag path, but with no tag data: only the item's title and description are
        // filled, and the other fields are cleared.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Fields are set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
