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
		Audio364443.access$5300(this$0);
		Audio364443.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio364443.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
