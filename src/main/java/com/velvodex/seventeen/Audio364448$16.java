/*
 * Passes the result of a track-info lookup for one item back to audio: info is shown through
 * showTrackInfo, and two kinds of error record the failed url in lastBadHtml.
 */
package com.velvodex.seventeen;

final class Audio364448$16 implements TrackInfoLoader.Listener {
	final Audio364448 audio;
    final AudioItem item;

    Audio364448$16(Audio364448 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorId)
    {
        // Only these two ids record the failed url. Any other id is ignored.
        switch (errorId)
        {
            case TrackInfoLoader.NOT_STATISTICS:
            case TrackInfoLoader.NO_ANSWER:
                audio.lastBadHtml = url;
                break;
        }
    }
}
