/*
 * Takes a track-info result: it removes dialog 3, clears the pending metadata task and item, fills
 * the owner's track-info fields and shows dialog 2. Title and description always come from the
 * item, and the shoutcast field is always cleared. A non-null result supplies artist, album and
 * year, while a null result blanks them.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio456947TrackInfoCallback
    implements DialogCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        if (trackinfo != null)
        {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        } else
        {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        }
        // The scroll position resets to the top for each new track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    final Audio456947 owner;
    final AudioItem item;

    Audio456947TrackInfoCallback(Audio456947 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
