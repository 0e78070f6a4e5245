package com.evlanex.kicauburungcendetpikat;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio278671$19 implements Runnable
    {
	final Audio278671		audio;
	
	Audio278671$19(Audio278671 _audio)
	    {
		audio = _audio;
	    }

	public final void run()
	    {
    	audio.removeDialog(3);
    	Toast.makeText(audio, com.evlanex.kicauburungcendetpikat.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
    }
