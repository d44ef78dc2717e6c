package com.velvodex.seventeen;

final class Audio364443$17 implements MetadataListener {

	final Audio364443 this$0;
	final AudioItem val$a;

	Audio364443$17(final Audio364443 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$a = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio364443.access$5300(this$0);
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
		Audio364443.access$5100(this$0);
		// All fields are set before showingTrackInfo and showDialog(2).
		this$0.showingTrackInfo = true;
		Audio364443.access$5500(this$0);
		this$0.showDialog(2);
	}
}
