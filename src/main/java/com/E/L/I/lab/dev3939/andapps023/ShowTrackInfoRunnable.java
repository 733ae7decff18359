/*
 * Copies the item's title and description into the track-info fields of whichever screen built it,
 * blanks artist, album, year and shoutcast, and resets the scroll. It then removes dialog 3 and
 * shows dialog 2. Each constructor sets exactly one of outer and activity, and run checks activity
 * first.
 */
package com.E.L.I.lab.dev3939.andapps023;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, year and shoutcast
 * stay blank. It serves Audio217857 and Audio58570, whichever of the two made it.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio217857 outer;
    final Audio58570 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        if (this.activity != null) {
            this.activity.removeDialog(3);
            // Clearing the pending task and item marks the lookup as finished before the dialog
            // opens.
            this.activity.pendingTrackTask = null;
            this.activity.pendingTrackItem = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
            return;
        }
        // Reached only for an Audio217857, because the Audio58570 branch returns early.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }

    ShowTrackInfoRunnable(Audio217857 audio, AudioItem audioItem)
    {
        outer = audio;
        activity = null;
        item = audioItem;
    }

    ShowTrackInfoRunnable(Audio58570 activity, AudioItem item) {
        this.outer = null;
        this.activity = activity;
        this.item = item;
    }
}
