package com.renvafen.nasidi2018;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio500561$19 implements Runnable
{
	final Audio500561 activity;

	Audio500561$19(final Audio500561 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// 3 is the progress dialog id
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	};
}
