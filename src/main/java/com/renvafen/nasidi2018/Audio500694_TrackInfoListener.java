/*
 * Callback for a track info lookup; onTrackInfo copies artist, album and year from the result and
 * uses empty strings when the result is null, so the dialog opens either way. Title and
 * description always come from the item and the shoutcast field is cleared. Unlike
 * Audio500694_TrackInfoFallback, blinking starts after the views are refreshed and
 * showingTrackInfo is set, just before showDialog.
 */
package com.renvafen.nasidi2018;

        /**
         * Fills the track info fields from the lookup result and opens the track info dialog after
         * closing the progress dialog.
         */
        final class Audio500694_TrackInfoListener implements TrackInfoListener {
            final Audio500694 activity;
            final AudioItem item;

            Audio500694_TrackInfoListener(Audio500694 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                activity.removeDialog(Audio500694.PROGRESS_DIALOG_ID);
                activity.hideRefreshProgress();
                activity.trackInfoTitle = item.title;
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
                activity.refreshTrackInfoViews();

                activity.showingTrackInfo = true;
                activity.startTrackInfoBlink();
                activity.showDialog(Audio500694.TRACK_INFO_DIALOG_ID);
            }
        }
