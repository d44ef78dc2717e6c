package com.velvodex.seventeen;

/**
 * Passes loaded track info to the bound Audio364441 or Audio364450 for the bound item.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.Listener {
	
	final Audio364441 audio;
	final Audio364450 owner;
	final AudioItem item;

	/* package */TrackInfoLoadListener(Audio364441 receiver, AudioItem boundItem) {
		audio = receiver;
		owner = null;
		item = boundItem;
	}

	TrackInfoLoadListener(Audio364450 owner, AudioItem item) {
		this.audio = null;
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		if (audio != null) {
			audio.showTrackInfo(item, info);
		} else {
			owner.showTrackInfo(item, info);
		}
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the URL
		if (code != TrackInfoLoader.NOT_STATISTICS
				&& code != TrackInfoLoader.NO_ANSWER) {
			return;
		}
		// For any other code lastBadHtml keeps its previous value.
		if (audio != null) {
			audio.lastBadHtml = url;
		} else {
			owner.lastBadHtml = url;
		}
	}}
