package com.evlanex.kicauburungcendetpikat;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio278671_TrackInfoFailed implements Runnable
    {
	final Audio278671		audio;
	
	Audio278671_TrackInfoFailed(Audio278671 _audio)
	    {
		audio = _audio;
	    }

	public final void run()
	    {
    	audio.removeDialog(Audio278671.DIALOG_PROGRESS);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
    }
