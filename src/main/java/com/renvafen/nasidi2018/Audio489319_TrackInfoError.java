package com.renvafen.nasidi2018;

import android.widget.Toast;

final class Audio489319_TrackInfoError implements Runnable {
   final Audio489319 audio;

   Audio489319_TrackInfoError(Audio489319 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and reports failure in a long toast.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
