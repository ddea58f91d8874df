/*
 * Shows the track info dialog using only the item's own title and description, clearing the
 * artist, album, year and shoutcast fields. It closes the progress dialog and hides refresh
 * progress first, starts the blink, refreshes the views from the fields just set, then sets
 * showingTrackInfo before calling showDialog.
 */
package com.renvafen.nasidi2018;

        final class Audio500694_TrackInfoFallback implements Runnable {
            final Audio500694 activity;
            final AudioItem item;

            Audio500694_TrackInfoFallback(Audio500694 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void run() {
                activity.removeDialog(Audio500694.PROGRESS_DIALOG_ID);
                activity.hideRefreshProgress();

                activity.startTrackInfoBlink();
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.refreshTrackInfoViews();

                activity.showingTrackInfo = true;
                activity.showDialog(Audio500694.TRACK_INFO_DIALOG_ID);
            }
        }
