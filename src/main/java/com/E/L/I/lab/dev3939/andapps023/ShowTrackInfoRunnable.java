package com.E.L.I.lab.dev3939.andapps023;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, year and shoutcast
 * stay blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio217857 outer1;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer1.removeDialog(3);
        outer1.hideProgress();
        outer1.updateTrackInfoDisplay();
        outer1.trackInfoTitle = item.title;
        outer1.trackInfoArtist = "";
        outer1.trackInfoAlbum = "";
        outer1.trackInfoYear = "";
        outer1.trackInfoShoutcast = "";
        outer1.trackInfoDescription = item.description;
        outer1.refreshTrackInfoViews();
        outer1.showingTrackInfo = true;
        outer1.showDialog(2);

    }

    ShowTrackInfoRunnable(Audio217857 audio, AudioItem audioItem)
    {
        outer1 = audio;
        item = audioItem;
    }
}
