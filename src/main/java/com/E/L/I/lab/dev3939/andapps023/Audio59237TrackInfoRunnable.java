/*
 * Opens dialog 2 for an item with no fetched metadata and ends the owner's pending request by
 * clearing infoTask and pendingItem.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio59237TrackInfoRunnable
implements Runnable
{
    final Audio59237 owner;
    final AudioItem item;

    Audio59237TrackInfoRunnable(Audio59237 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only title and description. It blanks the remaining fields so
        // earlier values are not shown.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets trackInfoScrollY so no scroll offset from an earlier track is kept.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
