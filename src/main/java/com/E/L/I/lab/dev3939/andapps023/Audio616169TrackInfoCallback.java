/*
 * Takes the TrackInfo read for one AudioItem and fills the owner's trackInfo fields, then sets
 * showingTrackInfo and opens dialog 2. The title and description come from the item and the rest
 * from the tags. trackLoader and pendingTrack are cleared, ending the request on the owner.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio616169TrackInfoCallback implements DialogCallback { final Audio616169 outer; final AudioItem item;

  Audio616169TrackInfoCallback(Audio616169 audio616169, AudioItem audioitem) {
    outer = audio616169;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.trackLoader = null;
    outer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not shown.
    if(trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The Shoutcast text stays blank for track info read from tags.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrack = null;
    outer.showDialog(2);
  }
}
