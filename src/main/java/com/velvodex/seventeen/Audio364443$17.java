package com.velvodex.seventeen;

final class Audio364443$17 implements MetadataCallback {

	final Audio364443 this$0;
	final AudioItem val$a;

	Audio364443$17(final Audio364443 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$a = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.trackInfoTitle = val$a.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		// All fields are set before showingTrackInfo and showDialog(2).
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
