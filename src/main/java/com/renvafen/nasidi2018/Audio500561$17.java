package com.renvafen.nasidi2018;

/**
 * Fills the activity's track info fields for one item, then opens the track info dialog after
 * closing the progress dialog.
 */
final class Audio500561$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio500561 activity;

	Audio500561$17(final Audio500561 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// 3 is the progress dialog id
		activity.removeDialog(3);
		activity.cancelTrackInfoDialogTimeout();

		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year, plus the item's
		// title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setTrackInfoArt();

		// Set before showDialog(2), so the flag is already true when the dialog is built.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		// 2 is the track info dialog id
		activity.showDialog(2);
	};
}
