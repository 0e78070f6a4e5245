package com.evlanex.kicauburungcendetpikat;

final class Audio278674$16 implements StreamMetadataTask.TrackLoadListener {
   final AudioItem val$audioItem;
   final Audio278674 this$0;

   Audio278674$16(Audio278674 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onLoaded(ListenerStats stats) {
      this.this$0.showTrackInfo(this.val$audioItem, stats);
   }

   @Override
   public final void onError(String html, int errorType) {
      // Only error types -1 and -3 store the html in lastErrorHtml; -2 and any other type leave
      // the previous value in place.
      switch(errorType) {
      case -3:
         this.this$0.lastErrorHtml = html;
         return;
      case -2:
      default:
         return;
      case -1:
         this.this$0.lastErrorHtml = html;
         return;
      }
   }
}
