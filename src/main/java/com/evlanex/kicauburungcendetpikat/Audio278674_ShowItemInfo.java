/*
 * Runnable holding an Audio278674 and one AudioItem; when it runs it swaps the getting-track-info
 * dialog for the track-info dialog, filling the screen's track-info fields from the item before
 * the dialog is shown.
 */
package com.evlanex.kicauburungcendetpikat;

final class Audio278674_ShowItemInfo implements Runnable {
   final AudioItem item;
   final Audio278674 audio;

   /**
    * Both arguments are kept as given; item.title and item.description are read only when run()
    * executes, not here.
    */
   Audio278674_ShowItemInfo(Audio278674 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Fallback that opens the track-info dialog with only the item's title and description; all
      // other fields are blanked.
      audio.removeDialog(Audio278674.DIALOG_GETTING_TRACK_INFO);
      audio.resetTrackInfo();
      audio.updateScreen();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.setIcyStatsForDialog();
      // Here updateScreen has already run before this flag is set.
      audio.showingTrackInfo = true;
      audio.showDialog(Audio278674.DIALOG_TRACK_INFO);
   }
}
