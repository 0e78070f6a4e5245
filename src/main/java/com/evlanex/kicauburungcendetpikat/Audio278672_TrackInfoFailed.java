package com.evlanex.kicauburungcendetpikat;

import android.widget.Toast;

final class Audio278672_TrackInfoFailed implements Runnable {
   final Audio278672 audio;

   Audio278672_TrackInfoFailed(Audio278672 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Dismisses the progress dialog, then reports the failure in a long toast.
      audio.removeDialog(Audio278672.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
