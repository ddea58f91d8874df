package com.renvafen.nasidi2018;

final class Audio500532_TrackInfoListener
    implements TrackInfoListener
{
    final AudioItem item;
    final Audio500532 outer;

    Audio500532_TrackInfoListener(Audio500532 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before showing dialog 2 with the track details.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // Without track info the artist, album and year fields are cleared so values from a
        // previous item are not shown.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.startRefreshAnimation();
        outer.showingTrackInfo = true;
        outer.startBlinking();
        outer.showDialog(2);
    }
}
