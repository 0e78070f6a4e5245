package com.evlanex.kicauburungcendetpikat;

final class Audio278672_TrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Audio278672 audio;

   Audio278672_TrackInfoCallback(Audio278672 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      audio.removeDialog(Audio278672.DIALOG_GETTING_TRACK_INFO);
      audio.resetTrackInfo();
      audio.trackInfoTitle = item.title;
      // A null info still opens the dialog, with artist, album and year blanked so values from an
      // earlier track never show.
      if(info != null) {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.setIcyStatsForDialog();
      // showingTrackInfo is set before updateScreen runs, the reverse of the order in
      // Audio278672_ShowItemInfo.
      audio.showingTrackInfo = true;
      audio.updateScreen();
      audio.showDialog(Audio278672.DIALOG_TRACK_INFO);
   }
}
