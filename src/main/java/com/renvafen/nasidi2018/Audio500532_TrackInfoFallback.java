package com.renvafen.nasidi2018;

final class Audio500532_TrackInfoFallback
    implements Runnable
{
    final AudioItem item;
    final Audio500532 outer;

    Audio500532_TrackInfoFallback(Audio500532 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 for the item with only its title and description and all other fields
        // empty.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.startBlinking();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.startRefreshAnimation();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
