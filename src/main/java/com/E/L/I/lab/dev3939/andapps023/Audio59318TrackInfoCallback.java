/*
 * Receives a looked-up TrackInfo for one item and fills the owner's track-info fields. Title and
 * description always come from the item, and artist, album and year come from the lookup. It then
 * swaps dialog 3 for dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio59318TrackInfoCallback implements DialogCallback {

    final Audio59318 owner;
    final AudioItem item;

    Audio59318TrackInfoCallback(final Audio59318 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year beside the
        // item's title and description.
        if(null == trackInfo) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
