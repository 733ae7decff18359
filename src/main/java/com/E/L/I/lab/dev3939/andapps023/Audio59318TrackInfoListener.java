/*
 * Sends the result of a stream metadata request for one item back to the owner: a success passes
 * the item and metadata to showTrackInfo, and an error may record the failing URL.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio59318TrackInfoListener implements AudioTools
        .ResultCallback {
    final Audio59318 owner;
    final AudioItem item;

    Audio59318TrackInfoListener(final Audio59318 owner,
                                final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        // The item is the one fixed at construction, so the metadata is shown against the item
        // that was requested.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url,
                                final int code) {
        // Only failure codes -3 and -1 keep the stream uri in lastBadUri. Other failures are
        // ignored.
        if (code == -3 || code == -1) {
            owner.lastBadUri = url;
        }
    }
}
