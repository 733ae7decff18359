package com.E.L.I.lab.dev3939.andapps023;

final class Audio456947MetadataCallback
    implements AudioTools.ResultCallback
{

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -1 and -3 store the url in lastBadUri. Code -2 and any other code return without
        // storing it.
        switch(code)
        {
        case -1: 
            break;

        case -2: 
        default:
            return;

        case -3: 
            break;
        }
        owner.lastBadUri = url;
    }

    final Audio456947 owner;
    final AudioItem item;

    Audio456947MetadataCallback(Audio456947 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
