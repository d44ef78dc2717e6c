package com.velvodex.seventeen;

/**
 * Passes loaded track info to the bound Audio364441 for the bound item.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.Listener {
	
	final Audio364441 audio;
	final AudioItem item;

	/* package */TrackInfoLoadListener(Audio364441 receiver, AudioItem boundItem) {
		audio = receiver;
		item = boundItem;
	}
	
	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String badHtml, int badStatus) {
		// Only the error codes -3 and -1 keep the message
		if (badStatus != -3
				&& badStatus != -1) {
			return;
		}
		// For any other status lastBadHtml keeps its previous value.
		audio.lastBadHtml = badHtml;
	}}
