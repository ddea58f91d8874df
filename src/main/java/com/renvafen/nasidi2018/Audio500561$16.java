package com.renvafen.nasidi2018;

/**
 * Download callback for one item. The completed result is passed on with the activity and item.
 */
final class Audio500561$16 implements WebFetcher.LoadListener
{
	final AudioItem item;
	final Audio500561 activity;

	Audio500561$16(Audio500561 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata result)
	{
		activity.showTrackInfo(item, result);
	};

	@Override
	public final void onFailed(String webpage, int result)
	{
		switch (result)
		{
		// For statuses -3 and -1 the page text is kept in lastHtml; other values are ignored.
		case -3:
		case -1:
			activity.lastHtml = webpage;
			break;
		}
	}
}
