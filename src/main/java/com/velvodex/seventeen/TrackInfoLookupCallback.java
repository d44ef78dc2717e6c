/*
 * Metadata callback that removes dialog 3, stops blinking and fills the Audio364441 track-info
 * fields. The title and description come from the bound item; artist, album and year come from the
 * results, or are left empty when the results are null. It then shows dialog 2.
 */
package com.velvodex.seventeen;

final class TrackInfoLookupCallback implements MetadataCallback {
	
	final Audio364441 audio;
	final AudioItem item;

	/* package */TrackInfoLookupCallback(Audio364441 receiver, AudioItem boundItem) {
		audio = receiver;
		item = boundItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata results) {
		audio.removeDialog(3);
		
		audio.stopBlinking();
		
		audio.trackInfoTitle = item.title;
		
		if (results != null) {
			audio.trackInfoArtist = results.artist;
			audio.trackInfoAlbum = results.album;
			audio.trackInfoYear = results.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// The shoutcast field is never filled from the results, so it is always empty here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
