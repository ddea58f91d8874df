package com.renvafen.nasidi2018;

import android.widget.Toast;

        /**
         * Closes the progress dialog and reports the failure in a toast; no track info dialog is
         * opened.
         */
        final class Audio500694_TrackInfoError implements Runnable {
            final Audio500694 activity;

            Audio500694_TrackInfoError(Audio500694 activity) {
                this.activity = activity;
            }

            @Override
            public final void run() {
                activity.removeDialog(Audio500694.PROGRESS_DIALOG_ID);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
