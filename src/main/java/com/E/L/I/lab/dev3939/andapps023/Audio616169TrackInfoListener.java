/*
 * Passes a metadata lookup for one item back to the owner: a result goes to showTrackInfo with
 * that item, and the failing URL of some errors goes to lastBadUri.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio616169TrackInfoListener implements AudioTools.ResultCallback { final Audio616169 outer; 
  final AudioItem item;

  Audio616169TrackInfoListener(Audio616169 audio616169, AudioItem audioitem) {
    outer = audio616169;
    item = audioitem;
  }

  @Override
  public final void onResult(StreamMetadata streammetadata) {
    outer.showTrackInfo(item, streammetadata);
  }

  /**
   * Only codes -1 and -3 keep the url in lastBadUri; any other error code is ignored.
   */
  @Override
  public final void onError(String url, int code) {
    switch (code) {
      case -1:
      case -3: 
        outer.lastBadUri = url;
        break;
    }
  }
}
