package com.velvodex.seventeen;

final class Audio364443$18 implements Runnable {

	final Audio364443 this$0;
	final AudioItem val$a;

	Audio364443$18(final Audio364443 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$a = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as the metadata listener, but artist, album and year are always blank.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
