/*
 * Handles a track-info result by closing dialog 3, clearing the metadata task and pending item,
 * filling Audio616127's track-info fields, and then opening dialog 2. When trackInfo is null,
 * artist, album and year are blanked, so the dialog still opens showing the item's title and
 * description.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio616127TrackInfoCallback implements DialogCallback {
    final Audio616127 audio616127;

    final AudioItem item;

    Audio616127TrackInfoCallback(Audio616127 audio616127, AudioItem item) {
        this.audio616127 = audio616127;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio616127.removeDialog(3);
        audio616127.metadataTask = null;
        
        // Title and description always come from the item, whatever the trackInfo holds.
        audio616127.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio616127.trackInfoArtist = trackInfo.artist;
            audio616127.trackInfoAlbum = trackInfo.album;
            audio616127.trackInfoYear = trackInfo.year;
        } else {
            audio616127.trackInfoArtist = "";
            audio616127.trackInfoAlbum = "";
            audio616127.trackInfoYear = "";
        }
        audio616127.trackInfoShoutcast = "";
        audio616127.trackInfoDescription = item.description;

        // Resetting the scroll makes the dialog open at its top; the fields are all set before
        // showDialog so it reads complete values.
        audio616127.trackInfoScrollY = 0;
        audio616127.showingTrackInfo = true;
        audio616127.pendingItem = null;
        audio616127.showDialog(2);

    }
}
