package com.evlanex.kicauburungcendetpikat;

final class Audio278672_TrackLoadListener implements StreamMetadataTask.TrackLoadListener {
   final AudioItem item;
   final Audio278672 audio;

   Audio278672_TrackLoadListener(Audio278672 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(ListenerStats stats) {
      audio.showTrackInfo(item, stats);
   }

   @Override
   public final void onError(String html, int errorType) {
      // Only error types -1 and -3 store the html in lastBadHtml; -2 and any other type leave
      // the previous value in place.
      switch(errorType) {
      case -3:
      case -1:
         audio.lastBadHtml = html;
         return;
      default:
         return;
      }
   }
}
