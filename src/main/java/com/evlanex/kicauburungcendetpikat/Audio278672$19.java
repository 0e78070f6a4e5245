package com.evlanex.kicauburungcendetpikat;

import android.widget.Toast;

final class Audio278672$19 implements Runnable {
   final Audio278672 this$0;

   Audio278672$19(Audio278672 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3, then reports the failure in a long toast.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
