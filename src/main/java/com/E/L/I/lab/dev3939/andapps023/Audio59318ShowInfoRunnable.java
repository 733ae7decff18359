/*
 * Opens the track-info dialog for an item using only its title and description: artist, album,
 * year and shoutcast are blanked, and the pending task, pending item and scroll position are
 * cleared.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio59318ShowInfoRunnable implements Runnable {
    final Audio59318 owner;
    final AudioItem item;

    Audio59318ShowInfoRunnable(final Audio59318 owner,
                               final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never both open.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
