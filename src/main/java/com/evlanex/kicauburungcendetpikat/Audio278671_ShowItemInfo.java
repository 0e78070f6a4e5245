/*
 * A Runnable that closes the progress dialog and opens the track info dialog for one item, filling
 * only its title and description and blanking the other fields.
 */
package com.evlanex.kicauburungcendetpikat;

/*
 * Shows the track info dialog for "item" without any extra track info.
 */
final class Audio278671_ShowItemInfo implements Runnable
    {
	final Audio278671		audio;
	final AudioItem			item;
	
	Audio278671_ShowItemInfo(Audio278671 _audio, AudioItem _item)
	    {
		audio = _audio;
		item = _item;
	    }
	
    public final void run()
	    {
		audio.removeDialog(Audio278671.DIALOG_PROGRESS);
		audio.resetTrackInfo();
		// The screen is updated before the fields are filled, while the dialog opens after them.
		audio.updateScreen();
		audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setIcyStatsForDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio278671.DIALOG_TRACK_INFO);
		}
    }
