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
      // Dialog 3 is dismissed and its timeout cancelled before dialog 2 is shown, so the timeout
      // cannot fire over the result.
      this.audio.removeDialog(3);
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
      // The fields are filled in before preparing and showing, so dialog 2 reads the current
      // values.
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
