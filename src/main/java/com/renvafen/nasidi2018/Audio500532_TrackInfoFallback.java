package com.renvafen.nasidi2018;

final class Audio500532_TrackInfoFallback
    implements Runnable
{
    final AudioItem item;
    final Audio500532 activity;

    Audio500532_TrackInfoFallback(Audio500532 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the track info dialog for the item with only its title and description and all
        // other fields empty.
        activity.removeDialog(Audio500532.DIALOG_TYPE_GETTING_TRACK_INFO);
        activity.stopRefreshAnimation();
        activity.startBlinking();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.startRefreshAnimation();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio500532.DIALOG_TYPE_TRACK_INFO);
    }
}
