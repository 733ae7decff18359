package com.E.L.I.lab.dev3939.andapps023;

/**
 * Routes the stream metadata lookup for one item back to the screen.
 */
final class Audio217857DialogListener
        implements AudioTools.ResultCallback {

    final Audio217857 outer;
    final AudioItem item;

    Audio217857DialogListener(Audio217857 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // only these codes keep the stream's uri
        switch (code) {
            // -3 falls through to share the -1 branch. Any other code is ignored.
            case -3: 
            case -1:
                outer.lastBadUri = uri;
                
        }
    }
}
