package com.evlanex.kicauburungcendetpikat;

/*
 * Shows the track info dialog for "item", filled with the received
 * track info if there is any.
 */
final class Audio278671_TrackInfoCallback implements TrackInfoCallback
    {
	final Audio278671		audio;
	final AudioItem			item;
	
	Audio278671_TrackInfoCallback(Audio278671 _audio, AudioItem _item)
	    {
		audio = _audio;
		item = _item;
	    }
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	    {
		// The progress dialog is removed before the fields are filled, so it is gone by the time
		// the track info dialog is shown.
		audio.removeDialog(Audio278671.DIALOG_PROGRESS);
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
		// The flag is set and the screen updated before showDialog(DIALOG_TRACK_INFO).
		audio.showingTrackInfo = true;
		audio.updateScreen();
		audio.showDialog(Audio278671.DIALOG_TRACK_INFO);
    	}
    }
