package com.velvodex.seventeen;

final class Audio364436$16 implements TrackInfoLoader.Listener {

    final Audio364436 owner;
    final AudioItem item;

    Audio364436$16(Audio364436 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes record the URL in lastBadUrl; any other code leaves it
        // unchanged.
        if (code == TrackInfoLoader.NOT_STATISTICS || code == TrackInfoLoader.NO_ANSWER)
        {
            owner.lastBadUrl = url;
        }
    }
}
