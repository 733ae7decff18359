package com.E.L.I.lab.dev3939.andapps023;

final class StreamMetadataCallback
implements AudioTools.ResultCallback {
    final Audio58570 activity;
    final AudioItem item;

    StreamMetadataCallback(Audio58570 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata res) {
        this.activity.showTrackInfo(this.item, res);
    }

    /**
     * Keeps the stream uri only for codes -3 and -1; every other error code is ignored.
     */
    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode != -3) {
            if (errorCode != -1) return;
        }
        this.activity.lastBadUri = url;
    }
}
