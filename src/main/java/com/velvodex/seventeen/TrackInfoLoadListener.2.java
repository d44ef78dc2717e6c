package com.velvodex.seventeen;

/**
 * Forwards metadata results for one item to its owner.
 */
final class TrackInfoLoadListener implements RemoteMetadataTask2.Callback {
	TrackInfoLoadListener(Audio364450 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio364450 owner;
	final AudioItem item;
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio364450.access$3300(owner, item, info);
	}
	@Override
	public final void onError(String errorHtml, int mError) {
		//Only these error codes keep the returned text
		switch(mError) {
			case -3:
			case -1:
				owner.lastBadHtml = errorHtml;
				break;
		}
	}
}
