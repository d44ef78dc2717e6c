package com.velvodex.seventeen;

/**
 * Shows track info with only the item's title and description. Artist, album, year and shoutcast
 * are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio364441 audio;
	final AudioItem item;

	/* package */ShowTrackInfoRunnable(Audio364441 receiver, AudioItem boundItem) {
		audio = receiver;
		item = boundItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio364441.access$5300(audio);
		Audio364441.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio364441.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}}
