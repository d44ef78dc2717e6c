/*
 * Shows dialog 2 for an AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast; unlike the metadata callback, it prepares the dialog before filling the
 * fields.
 */
package com.velvodex.seventeen;

final class Audio364443$18 implements Runnable {

	final Audio364443 owner;
	final AudioItem item;

	Audio364443$18(final Audio364443 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
