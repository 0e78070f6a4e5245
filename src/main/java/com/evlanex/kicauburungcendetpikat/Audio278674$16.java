package com.evlanex.kicauburungcendetpikat;

final class Audio278674$16 implements FileDownloader.FileCallback {
   final AudioItem val$audioItem;
   final Audio278674 this$0;

   Audio278674$16(Audio278674 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onResult(DownloadResult downloadResult) {
      Audio278674.access$3100(this.this$0, this.val$audioItem, downloadResult);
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
