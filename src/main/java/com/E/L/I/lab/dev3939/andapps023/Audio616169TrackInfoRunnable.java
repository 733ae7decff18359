/*
 * Fallback that opens dialog 2 for an item when no fetched metadata is to be shown.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio616169TrackInfoRunnable implements Runnable { final Audio616169 outer;
  final AudioItem item;

  Audio616169TrackInfoRunnable(Audio616169 audio616169, AudioItem audioitem) {
    outer = audio616169;
    item = audioitem;
  }

  /**
   * Shows the item's own title and description with every other metadata field blank. The lookup
   * and its pending item are cleared before the fields are filled.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackLoader = null;
    outer.pendingTrack = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Resets trackInfoScrollY so no scroll offset from an earlier track is kept.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
