/*
 * Gives the same outcome as Audio456947TrackInfoCallback with a null result. It removes dialog 3,
 * clears the pending task and item, shows only the item's title and description with the other
 * fields blank, resets scrolling and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio456947TrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio456947 owner;
    final AudioItem item;

    Audio456947TrackInfoRunnable(Audio456947 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
