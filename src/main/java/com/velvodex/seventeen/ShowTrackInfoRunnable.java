/*
 * Runnable that removes dialog 3 and shows dialog 2 filled only from the bound item's title and
 * description. Artist, album, year and shoutcast are set to empty strings, then the views are
 * updated.
 */
package com.velvodex.seventeen;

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
		
		audio.stopBlinking();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}}
