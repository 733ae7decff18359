/*
 * Passes a metadata lookup for one item back to the owner: a result goes to showTrackInfo together
 * with that item, while some errors leave the failing URL in lastBadUri.
 */
package com.E.L.I.lab.dev3939.andapps023;

final class Audio59237TrackInfoListener
implements AudioTools.ResultCallback
{
    final Audio59237 owner;
    final AudioItem item;

    Audio59237TrackInfoListener(Audio59237 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int httpError)
    {
        // Only codes -3 and -1 record the URL in lastBadUri. Other errors are ignored.
        if (httpError == -3 || httpError == -1)
        {
            owner.lastBadUri = url;
        }
    }
}
