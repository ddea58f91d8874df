package com.renvafen.nasidi2018;

import android.widget.Toast;

final class Audio500532_TrackInfoError
    implements Runnable
{
    final Audio500532 outer;

    Audio500532_TrackInfoError(Audio500532 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
