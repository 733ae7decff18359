/*
 * Handles a finished track-info lookup for one item on an Audio217857 screen: it clears the
 * pending task and item, fills the track-info fields and shows dialog 2 in place of dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps023;

/**
 * Fills the screen's track-info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoDialogCallback implements DialogCallback {

    final Audio217857 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio217857 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
                outer.removeDialog(3);
                outer.infoTask = null;
                outer.trackInfoTitle = item.title;
                // A null result leaves artist, album and year blank. Title and description always
                // come from the item, and shoutcast is always blank.
                if (ti != null)
                {
                    outer.trackInfoArtist = ti.artist;
                    outer.trackInfoAlbum = ti.album;
                    outer.trackInfoYear = ti.year;
                } else
                {
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
                }
                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.description;
                outer.trackInfoScrollY = 0;
                outer.showingTrackInfo = true;
                outer.pendingItem = null;
                outer.showDialog(2);
    }
}
