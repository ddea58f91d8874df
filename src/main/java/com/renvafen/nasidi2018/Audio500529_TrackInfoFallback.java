/*
 * A Runnable used when track details are unavailable. It dismisses the getting-track-info dialog
 * and its timeout, then shows the track-info dialog with just the item's title and description,
 * leaving the other text fields blank.
 */
package com.renvafen.nasidi2018;

final class Audio500529_TrackInfoFallback implements Runnable {
   final Audio500529 audio;
   final AudioItem item;

   Audio500529_TrackInfoFallback(Audio500529 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio500529.DIALOG_GETTING_TRACK_INFO);
      this.audio.cancelTrackInfoDialogTimeout();
      // Only resets the scroll position; the track-info dialog reads the fields set below when
      // showDialog prepares it.
      this.audio.prepareTrackInfoDialog();
      // Empty strings, not null, are stored for the missing artist, album, year and stream text.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.setTrackInfoArt();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio500529.DIALOG_TRACK_INFO);
   }
}
