/*
 * Opens track info dialog 2 for an item using only its title and description, after removing
 * dialog 3 and stopping the blinking.
 */
package com.velvodex.seventeen;

final class Audio364436$18 implements Runnable {

    final Audio364436 owner;
    final AudioItem item;

    Audio364436$18(Audio364436 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // shown.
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
