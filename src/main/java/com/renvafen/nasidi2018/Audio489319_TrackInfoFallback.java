/*
 * A Runnable used when track details are unavailable. It closes dialog 3 and its timeout, then
 * opens dialog 2 with only the item's title and description and the other text fields blank.
 */
package com.renvafen.nasidi2018;

final class Audio489319_TrackInfoFallback implements Runnable {
   final Audio489319 audio;
   final AudioItem item;

   Audio489319_TrackInfoFallback(Audio489319 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.cancelTrackInfoDialogTimeout();
      // Only resets the scroll position; dialog 2 reads the fields set below when showDialog
      // prepares it.
      this.audio.prepareTrackInfoDialog();
      // Artist, album, year and stream text are stored as empty strings, not null.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.setTrackInfoArt();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
