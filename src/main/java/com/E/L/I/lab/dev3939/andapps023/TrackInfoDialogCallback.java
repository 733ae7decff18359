package com.E.L.I.lab.dev3939.andapps023;

/**
 * Fills outer1's track-info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoDialogCallback implements DialogCallback {

    final Audio217857 outer1;
    final AudioItem item;

    TrackInfoDialogCallback(Audio217857 audio, AudioItem audioItem)
    {
        outer1 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
                outer1.removeDialog(3);
                outer1.infoTask = null;
                outer1.trackInfoTitle = item.title;
                // With no result, artist, album and year are blank strings. Title and description
                // always come from the item.
                if (ti != null)
                {
                    outer1.trackInfoArtist = ti.artist;
                    outer1.trackInfoAlbum = ti.album;
                    outer1.trackInfoYear = ti.year;
                } else
                {
                    outer1.trackInfoArtist = "";
                    outer1.trackInfoAlbum = "";
                    outer1.trackInfoYear = "";
                }
                outer1.trackInfoShoutcast = "";
                outer1.trackInfoDescription = item.description;
                outer1.trackInfoScrollY = 0;
                outer1.showingTrackInfo = true;
                outer1.pendingItem = null;
                outer1.showDialog(2);
    }
}
