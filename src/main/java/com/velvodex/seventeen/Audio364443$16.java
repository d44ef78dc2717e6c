/*
 * Receives track info results for one AudioItem on behalf of an Audio364443: the info goes to
 * showTrackInfo, and a NOT_STATISTICS or NO_ANSWER error stores the failing url in lastFailedUrl.
 */
package com.velvodex.seventeen;

final class Audio364443$16 implements TrackInfoLoader.Listener {

	final Audio364443 owner;
	final AudioItem item;

	Audio364443$16(final Audio364443 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ShoutcastInfo titlesInfo) {
		owner.showTrackInfo(item, titlesInfo);
	}

	@Override
	public final void onError(final String url, final int what) {
		// These two codes record the failing url; every other code is ignored.
		if (what == TrackInfoLoader.NOT_STATISTICS) {
			owner.lastFailedUrl = url;
			return;
		} else if (what == TrackInfoLoader.NO_ANSWER) {
			owner.lastFailedUrl = url;
			return;
		}
	}
}
