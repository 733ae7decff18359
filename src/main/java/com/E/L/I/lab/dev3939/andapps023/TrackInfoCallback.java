/*
 * Receives track info for one AudioItem and copies it into the activity's trackInfo fields, then
 * removes dialog 3 and shows dialog 2 to display them. The item supplies title and description;
 * the result supplies artist, album and year.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class TrackInfoCallback
implements DialogCallback {
    final Audio58570 activity;
    final AudioItem item;

    TrackInfoCallback(Audio58570 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo res) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (res != null) {
            this.activity.trackInfoArtist = res.artist;
            this.activity.trackInfoAlbum = res.album;
            this.activity.trackInfoYear = res.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
