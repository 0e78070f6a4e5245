package com.evlanex.kicauburungcendetpikat;

final class Audio278674$17 implements TrackInfoCallback {
   final AudioItem val$audioItem;
   final Audio278674 this$0;

   Audio278674$17(Audio278674 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // A null info still opens the dialog, with artist, album and year blanked so values from an
      // earlier track never show.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.setIcyStatsForDialog();
      // showingTrackInfo is set before updateScreen runs, the reverse of the order in
      // Audio278674$18.
      this.this$0.showingTrackInfo = true;
      this.this$0.updateScreen();
      this.this$0.showDialog(2);
   }
}
