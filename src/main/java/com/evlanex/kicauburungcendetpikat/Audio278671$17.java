package com.evlanex.kicauburungcendetpikat;

/*
 * Shows the track info dialog for "item", filled with the received
 * track info if there is any.
 */
final class Audio278671$17 implements TrackInfoCallback
    {
	final Audio278671		audio;
	final AudioItem			item;
	
	Audio278671$17(Audio278671 _audio, AudioItem _item)
	    {
		audio = _audio;
		item = _item;
	    }
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	    {
		// Dialog 3 is removed before the fields are filled, so it is gone by the time dialog 2 is
		// shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null)
		    {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		    }
		else
		    {
			// Without info these three become empty strings. Title and description always come
			// from item.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		    }
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setIcyStatsForDialog();
		// The flag is set and the screen updated before showDialog(2).
		audio.showingTrackInfo = true;
		audio.updateScreen();
		audio.showDialog(2);
    	}
    }
