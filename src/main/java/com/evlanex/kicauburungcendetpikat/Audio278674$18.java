package com.evlanex.kicauburungcendetpikat;

final class Audio278674$18 implements Runnable {
   final AudioItem val$audioItem;
   final Audio278674 this$0;

   Audio278674$18(Audio278674 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      // Fallback that opens the track-info dialog with only the item's title and description; all
      // other fields are blanked.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.updateScreen();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.setIcyStatsForDialog();
      // Here updateScreen has already run before this flag is set.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
