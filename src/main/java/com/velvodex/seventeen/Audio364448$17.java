/*
 * When metadata for one item has loaded, this clears the loading dialog, fills the track-info
 * fields of audio from the item and the metadata, and then shows the track-info dialog.
 */
package com.velvodex.seventeen;

final class Audio364448$17 implements MetadataCallback {
	final Audio364448 audio;
    final AudioItem item;

    Audio364448$17(Audio364448 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        // The loading dialog is removed before the track-info dialog is shown.
        audio.removeDialog(Audio364448.DIALOG_LOADING_METADATA);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so values left from an
        // earlier track are not shown.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here; the description comes from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // All track info fields are set before showDialog(Audio364448.DIALOG_TRACK_INFO) is called.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio364448.DIALOG_TRACK_INFO);
    }
}
