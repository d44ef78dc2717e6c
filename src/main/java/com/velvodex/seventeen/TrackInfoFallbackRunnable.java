/*
 * Fallback used when no tags are available: it closes the wait dialog and stops the blinking. It
 * then fills the owner's fields with only the item's title and description, blanking the rest, and
 * shows the track-info dialog.
 */
package com.velvodex.seventeen;

/**
 * Shows the same fields as TagsLoadedListener with null tags, but calls prepareTrackInfoDialog
 * before filling them.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	TrackInfoFallbackRunnable(Audio364450 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio364450 owner;
	final AudioItem item;
	@Override
	public final void run() {
		owner.removeDialog(Audio364450.DIALOG_WAIT_TRACK_INFO);
		owner.stopBlinking();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called after every field is set so the dialog shows these values rather than those of
		// the previous track.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio364450.DIALOG_TRACK_INFO);
	}
}
