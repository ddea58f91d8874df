/*
 * A Runnable that dismisses the getting-track-info dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.renvafen.nasidi2018;

import android.widget.Toast;

final class Audio500529_TrackInfoError implements Runnable {
   final Audio500529 audio;

   Audio500529_TrackInfoError(Audio500529 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio500529.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
