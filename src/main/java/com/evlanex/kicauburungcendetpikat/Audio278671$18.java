package com.evlanex.kicauburungcendetpikat;

/*
 * Shows the track info dialog for "item" without any extra track info.
 */
final class Audio278671$18 implements Runnable
    {
	final Audio278671		audio;
	final AudioItem			item;
	
	Audio278671$18(Audio278671 _audio, AudioItem _item)
	    {
		audio = _audio;
		item = _item;
	    }
	
    /**
     * Unlike the TrackInfoCallback version, the screen is updated before the fields are filled.
     * Only title and description are ever non-empty here.
     */
    public final void run()
	    {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateScreen();
		audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setIcyStatsForDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		}
    }
