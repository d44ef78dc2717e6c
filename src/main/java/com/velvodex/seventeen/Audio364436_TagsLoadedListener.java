package com.velvodex.seventeen;

final class Audio364436_TagsLoadedListener implements MetadataCallback {

    final Audio364436 owner;
    final AudioItem item;

    Audio364436_TagsLoadedListener(Audio364436 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata file)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null file still opens the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
        if (file != null)
        {
            owner.trackInfoArtist = file.artist;
            owner.trackInfoAlbum = file.album;
            owner.trackInfoYear = file.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, so a stream field from an earlier lookup does not linger.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
