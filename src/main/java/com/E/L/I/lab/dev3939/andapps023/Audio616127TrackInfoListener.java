package com.E.L.I.lab.dev3939.andapps023;

/**
 * Forwards track metadata results to the activity.
 */
final class Audio616127TrackInfoListener implements AudioTools.ResultCallback {
    final Audio616127 audio616127;

    final AudioItem item;

    Audio616127TrackInfoListener(Audio616127 audio616127, AudioItem item) {
        this.audio616127 = audio616127;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        audio616127.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only these two codes remember the stream's uri as bad. Other errors are ignored.
        if (code == -3 || code == -1) {
            audio616127.lastBadUri = uri;
        }
    }
}
