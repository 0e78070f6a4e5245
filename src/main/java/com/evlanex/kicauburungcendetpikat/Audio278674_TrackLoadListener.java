/*
 * Listener given to StreamMetadataTask for one AudioItem: a successful load hands the item and its
 * ListenerStats to Audio278674.showTrackInfo, while an error shows nothing and only records html.
 */
package com.evlanex.kicauburungcendetpikat;

final class Audio278674_TrackLoadListener implements StreamMetadataTask.TrackLoadListener {
   final AudioItem item;
   final Audio278674 audio;

   Audio278674_TrackLoadListener(Audio278674 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(ListenerStats stats) {
      audio.showTrackInfo(item, stats);
   }

   @Override
   public final void onError(String html, int errorType) {
      // Only error types -1 and -3 store the html in lastErrorHtml; -2 and any other type leave
      // the previous value in place.
      switch(errorType) {
      case -3:
      case -1:
         audio.lastErrorHtml = html;
         return;
      default:
         return;
      }
   }
}
