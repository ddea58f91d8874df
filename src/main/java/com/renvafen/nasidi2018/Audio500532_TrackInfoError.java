/*
 * Runnable that closes the activity's getting-track-info progress dialog and then shows a long
 * toast reporting that track info could not be fetched.
 */
package com.renvafen.nasidi2018;

import android.widget.Toast;

final class Audio500532_TrackInfoError
    implements Runnable
{
    final Audio500532 activity;

    Audio500532_TrackInfoError(Audio500532 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio500532.DIALOG_TYPE_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
