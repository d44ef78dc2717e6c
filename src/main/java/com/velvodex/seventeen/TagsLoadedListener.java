package com.velvodex.seventeen;

final class TagsLoadedListener implements TagsCallback {
	TagsLoadedListener(Audio364450 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio364450 owner;
	final AudioItem item;
	@Override
	public final void onTags(TrackTags tags) {
		owner.removeDialog(3);
		Audio364450.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if(tags != null) {
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, whether or not tags arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio364450.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio364450.access$5500(owner);
		owner.showDialog(2);
	}
}
