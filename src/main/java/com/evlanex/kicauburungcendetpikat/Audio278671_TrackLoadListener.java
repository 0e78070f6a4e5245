package com.evlanex.kicauburungcendetpikat;

/*
 * Shows the track info dialog for "item" once its listener stats are loaded,
 * and keeps the error text for the error codes -3 and -1.
 */
final class Audio278671_TrackLoadListener implements StreamMetadataTask.TrackLoadListener
    {
	final Audio278671		audio;
	final AudioItem			item;
	
	Audio278671_TrackLoadListener(Audio278671 _audio, AudioItem _item)
	    {
		audio = _audio;
		item = _item;
	    }

	@Override
	public final void onLoaded(ListenerStats stats)
	    {
		audio.showTrackInfoDialog(item, stats);
	    }

	/**
	 * Any other error code is dropped, and no dialog is shown for any error.
	 */
	@Override
	public final void onError(String errorHtml, int errorCode)
	    {
		switch (errorCode)
		    {
		    case -3:
		    case -1:
		    	audio.lastErrorHtml = errorHtml;
		    	break;
		    default:
		    	break;
		    }
	    }
    }
