/*
 * Fills the Audio364443 track-info fields once metadata for one AudioItem arrives, then shows
 * dialog 2 after removing dialog 3 and stopping the blinking. A null metadata blanks artist, album
 * and year; title and description come from the item, and the shoutcast field is cleared.
 */
package com.velvodex.seventeen;

final class Audio364443$17 implements MetadataCallback {

	final Audio364443 owner;
	final AudioItem item;

	Audio364443$17(final Audio364443 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
