/*
 * Takes the TrackInfo read for one AudioItem and fills the owner's trackInfo fields, then sets
 * showingTrackInfo and opens dialog 2. The title and description come from the item, and artist,
 * album and year come from the tags. Clearing infoTask and pendingItem marks the request as
 * finished on the owner.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio59237TrackInfoCallback
implements DialogCallback
{
    final Audio59237 owner;
    final AudioItem item;

    Audio59237TrackInfoCallback(Audio59237 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tinfo)
    {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (tinfo != null)
        {
            owner.trackInfoArtist = tinfo.artist;
            owner.trackInfoAlbum = tinfo.album;
            owner.trackInfoYear = tinfo.year;
        }
        else
        {
            // Blanked so values from the previous track do not carry over when no info came back.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
