package com.renvafen.nasidi2018;

/**
 * Records the URL of a failed metadata fetch for codes -3 and -1 only; other error codes are
 * ignored.
 */
final class Audio500532_MetadataListener implements WebFetcher.LoadListener
{
    final AudioItem item;
    final Audio500532 outer;

    Audio500532_MetadataListener(Audio500532 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onFailed(String url, int i)
    {
        if(i == -3 || i == -1)
            outer.lastFailedUrl = url;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata shoutcastmetadata)
    {
        // Successful metadata is handed to the activity as it arrives.
        outer.showTrackInfo(item, shoutcastmetadata);
    }
}
