package com.velvodex.seventeen;

final class Audio364443$16 implements TrackInfoLoader.Listener {

	final Audio364443 this$0;
	final AudioItem val$a;

	Audio364443$16(final Audio364443 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(final ShoutcastInfo titlesInfo) {
		this$0.showTrackInfo(val$a, titlesInfo);
	}

	@Override
	public final void onError(final String url, final int what) {
		// Codes -3 and -1 record the failing url; every other code is ignored.
		if (what == -3) {
			this$0.lastFailedUrl = url;
			return;
		} else if (what == -1) {
			this$0.lastFailedUrl = url;
			return;
		}
	}
}
