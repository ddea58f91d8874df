package com.renvafen.nasidi2018;

/**
 * Used when no track info is available. Shows the dialog with only the item's title and
 * description, and the other fields empty.
 */
final class Audio500561$18 implements Runnable
{
	final AudioItem item;
	final Audio500561 activity;

	Audio500561$18(final Audio500561 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// 3 is the progress dialog id
		activity.removeDialog(3);
		activity.cancelTrackInfoDialogTimeout();
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setTrackInfoArt();

		activity.showingTrackInfo = true;
		// 2 is the track info dialog id
		activity.showDialog(2);
	};
}
