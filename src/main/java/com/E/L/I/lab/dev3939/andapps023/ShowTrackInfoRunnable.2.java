package com.E.L.I.lab.dev3939.andapps023;

final class ShowTrackInfoRunnable
implements Runnable {
    final Audio58570 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio58570 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's own title and description, with artist, album, year and
     * Shoutcast cleared, then opens the info dialog.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showUnableToGetTrackInfoToast();
        this.activity.disposeTrackInfoThread();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.publicizeTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
