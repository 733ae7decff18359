package com.E.L.I.lab.dev3939.andapps023;

/**
 * Routes a dialog's outcome for one item back to outer1.
 */
final class Audio217857DialogListener
        implements AudioTools.ResultCallback {

    final Audio217857 outer1;
    final AudioItem item;

    Audio217857DialogListener(Audio217857 audio, AudioItem audioItem) {
        outer1 = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata dialogresult) {
        outer1.showTrackInfo(item, dialogresult);
    }

    @Override
    public final void onError(String html, int code) {
        // only these codes keep the stream's uri
        switch (code) {
            // -3 falls through to share the -1 branch. Any other code is ignored.
            case -3: 
            case -1:
                outer1.lastBadHtml = html;
                
        }
    }
}
