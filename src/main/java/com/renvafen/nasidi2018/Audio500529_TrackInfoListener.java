package com.renvafen.nasidi2018;

final class Audio500529_TrackInfoListener implements TrackInfoListener {
   final Audio500529 audio;
   final AudioItem item;

   Audio500529_TrackInfoListener(Audio500529 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is dismissed and its timeout cancelled before the track-info dialog is
      // shown, so the timeout cannot fire over the result.
      this.audio.removeDialog(Audio500529.DIALOG_GETTING_TRACK_INFO);
      this.audio.cancelTrackInfoDialogTimeout();
      this.audio.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with blank artist, album and year instead of stale
      // values.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Blank here because this path does not use Shoutcast metadata.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.setTrackInfoArt();
      this.audio.showingTrackInfo = true;
      // The fields are filled in before preparing and showing, so the track-info dialog reads the
      // current values.
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(Audio500529.DIALOG_TRACK_INFO);
   }
}
