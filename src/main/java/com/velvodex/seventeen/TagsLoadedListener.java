/*
 * Callback that, once tags for an item arrive, swaps the wait dialog for the track-info dialog. It
 * stops the owner's blinking, fills the owner's track-info fields from the item and the tags, and
 * refreshes the views before showing the dialog.
 */
package com.velvodex.seventeen;

final class TagsLoadedListener implements MetadataCallback {
	TagsLoadedListener(Audio364450 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio364450 owner;
	final AudioItem item;
	@Override
	public final void onLoaded(TrackMetadata tags) {
		owner.removeDialog(Audio364450.DIALOG_WAIT_TRACK_INFO);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if(tags != null) {
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		} else {
			// Null tags leave artist, album and year blank instead of keeping the previous track's
			// values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio364450.DIALOG_TRACK_INFO);
	}
}
