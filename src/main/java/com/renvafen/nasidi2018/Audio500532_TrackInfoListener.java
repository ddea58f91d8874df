/*
 * Fills the activity's track info fields for one item and opens the track info dialog when a
 * TrackInfo result arrives. Title and description come from the item; artist, album and year come
 * from the result, or become empty strings when it is null, and the Shoutcast field is cleared.
 * The refresh animation is stopped and restarted around these updates, before the dialog is shown.
 */
package com.renvafen.nasidi2018;

final class Audio500532_TrackInfoListener
    implements TrackInfoListener
{
    final AudioItem item;
    final Audio500532 activity;

    Audio500532_TrackInfoListener(Audio500532 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dismisses the progress dialog before showing the track info dialog with the track details.
        activity.removeDialog(Audio500532.DIALOG_TYPE_GETTING_TRACK_INFO);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.startRefreshAnimation();
        activity.showingTrackInfo = true;
        activity.startBlinking();
        activity.showDialog(Audio500532.DIALOG_TYPE_TRACK_INFO);
    }
}
