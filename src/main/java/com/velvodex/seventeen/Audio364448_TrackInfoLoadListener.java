package com.velvodex.seventeen;

final class Audio364448_TrackInfoLoadListener implements TrackInfoLoader.Listener {
	final Audio364448 audio;
    final AudioItem item;

    Audio364448_TrackInfoLoadListener(Audio364448 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorId)
    {
        // Only these two ids record the failed url. Any other id is ignored.
        switch (errorId)
        {
            case TrackInfoLoader.NOT_STATISTICS:
            case TrackInfoLoader.NO_ANSWER:
                audio.lastBadUrl = url;
                break;
        }
    }
}
