/*
 * Opens the track-info dialog without any fetched metadata: it closes dialog 3, clears the
 * metadata task and pending item, takes the title and description from the item, blanks artist,
 * album, year and Shoutcast, resets the scroll and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio616127TrackInfoRunnable implements Runnable {
    final Audio616127 audio616127;

    final AudioItem item;

    Audio616127TrackInfoRunnable(Audio616127 audio616127, AudioItem item) {
        this.audio616127 = audio616127;
        this.item = item;
    }

    @Override
    public final void run() {
        audio616127.removeDialog(3);
        audio616127.metadataTask = null;
        audio616127.pendingItem = null;
        audio616127.trackInfoTitle = item.title;
        audio616127.trackInfoArtist = "";
        audio616127.trackInfoAlbum = "";
        audio616127.trackInfoYear = "";
        audio616127.trackInfoShoutcast = "";
        audio616127.trackInfoDescription = item.description;

        audio616127.trackInfoScrollY = 0;
        audio616127.showingTrackInfo = true;
        audio616127.showDialog(2);
    }
}
