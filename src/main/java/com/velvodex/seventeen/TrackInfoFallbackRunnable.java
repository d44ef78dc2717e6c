package com.velvodex.seventeen;

/**
 * Shows the same fields as TagsLoadedListener with null tags, but calls access$5500 before filling
 * them.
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
		owner.removeDialog(3);
		Audio364450.access$5300(owner);
		Audio364450.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio364450.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
