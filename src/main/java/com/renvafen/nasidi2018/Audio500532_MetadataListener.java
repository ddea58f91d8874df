package com.renvafen.nasidi2018;

/**
 * Records the URL of a failed metadata fetch: a missing page, or a page that is not a status
 * page, marks the URL as bad; other errors do not.
 */
final class Audio500532_MetadataListener implements WebFetcher.LoadListener
{
    final AudioItem item;
    final Audio500532 activity;

    Audio500532_MetadataListener(Audio500532 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFailed(String url, int error)
    {
        if(error == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE || error == HtmlTrackInfoLoader.ERROR_NO_PAGE)
            activity.lastFailedUrl = url;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata metadata)
    {
        // Successful metadata is handed to the activity as it arrives.
        activity.showTrackInfo(item, metadata);
    }
}
