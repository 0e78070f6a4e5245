/*
 * Drives one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView
 * with transport controls, and hands it to a bound AudioService that does the playback. Playback
 * state, position and now-playing text come back as broadcasts to AudioServiceReceiver. Playlist
 * loading, expanding and saving run in Audio278671_PlaylistManager, which reports to
 * PlaylistManagerReceiver, and that receiver swaps in the manager's cached playlist. The receivers
 * and the service binding are set up in onStart and torn down in onStop, so UI updates arrive only
 * while the activity is started. Context-menu actions start caching, ringtone, sharing and
 * track-info work, and write-settings and storage permission requests wait in pendingRequestCode
 * and pendingTrackIndex until their callbacks return. Shuffle and repeat modes and the list scroll
 * position are kept in preferences and reapplied whenever a new playlist arrives.
 */
package com.evlanex.kicauburungcendetpikat;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and indicator button, and as the track click and
 * context-menu listener for the TrackListAdapter it creates in setupTrackList. The playlist field
 * is the activity's copy of the list. It can be replaced by the manager's cached playlist on a
 * broadcast, or by the service's own object on connection, so code that holds an older reference
 * may see stale data.
 */
public class Audio278671 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    /**
     * Handles the results of the playlist loading/expanding/saving process.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's five broadcast actions. LOADED and EXPANDED both replace the
         * playlist field with the manager's cached playlist, re-apply the stored shuffle and
         * repeat modes and rebuild the list. When this playlist was the one in the service, the
         * new object is handed to the service. NOT_LOADED falls back to expanding from resources,
         * and ERROR matters only for a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Starts true and is cleared when there is no service, or when the service holds a
            // different playlist. A service with no playlist at all keeps it true, and that later
            // makes the new playlist the service's playlist.
            boolean playlistWasPlaying = true;
            
            String action = intent.getAction();
            if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // IMPORTANT: Check if the original playlist is playing before
                // setting 'playlist' to newPlaylist!!
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist)))
                    playlistWasPlaying = false;
            	
            	// We need to preserve the repeat/shuffle modes, which may reset after saving and reloading
            	Playlist.RepeatMode repeatMode = loadRepeatMode();
            	// Both modes are read from preferences before the swap, so the user's current
            	// choice wins over whatever the cached playlist carries.
            	Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // The new playlist is handed over through the manager's static cache, not the
                // intent. If it is null, this broadcast changes nothing on screen.
                Playlist newPlaylist = Audio278671_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null)
                {
                	playlist = newPlaylist;

                	// Re-apply repeat and shuffle modes
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
                	// Runs before setupTrackList, so the service already holds the new object by
                	// the time the adapter binds it. Its current index may have been moved to the
                	// track the service is playing.
                	syncServicePlaylist(playlist);

                    // Now setup the track list
                    setupTrackList();
                    // Indicators are redrawn from preferences, which hold the same modes just
                    // applied to the playlist.
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Regardless of whether playback is in progress, save
                    // with updated info (no expanded data)
                    savePlaylistToFile();

                    // audioService is non-null here, because a null service would have cleared
                    // playlistWasPlaying above. The call repeats the hand-over done in
                    // syncServicePlaylist and resets the retry counter.
                    if (playlistWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                    	audioService.retryCount = 0;
                    }

                    // Enables or disables the seek bar, depending on whether the new playlist is
                    // now the service's playlist.
                    updateSeekBar();
                    
                    if (audioService != null)
                    {
                        // A paused service gets the blinking time display back, since no state
                        // broadcast is handled on this path.
                        if (isPlaylistPlaying() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                        {
                            if (blinkHandler != null)
                                blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays. The result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // IMPORTANT: Check if the original playlist is playing before
                // setting 'playlist' to newPlaylist!!
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist)))
                    playlistWasPlaying = false;
            	
            	// We need to preserve the repeat/shuffle modes, which may reset after saving and reloading
            	Playlist.RepeatMode repeatMode = loadRepeatMode();
            	Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // Same swap as the LOADED branch, but nothing is saved here: expandPlaylist
                // already asked the manager to save after expanding.
                Playlist newPlaylist = Audio278671_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                	// Re-apply repeat and shuffle modes
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
                	syncServicePlaylist(playlist);
                
                    // Now setup the track list
                    setupTrackList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                    	audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the refresh progress is hidden once
                // an expansion reports back.
                hideRefreshAction();
            }
            else if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing needed
            }
            else if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	// The status travels as a string extra, and a missing one means the error is
            	// ignored.
            	String statusName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS");
            	if (statusName != null)
            	{
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only a failed expansion needs UI work here, because expansion is what
                        // shows the refresh progress.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
            	}
            }
        }
    }

    /**
     * Handles system events broadcast by the <code>AudioService</code>.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every action is ignored unless this activity's playlist is the one the service holds, so
         * broadcasts about another playlist leave this screen untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlaylistPlaying())
            {
                if ("com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.STATE");
                    
                    // The state arrives as the name of an AudioService.PlayerState constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state)
                    {
                        // Preparing counts as playing for the buttons, so the pause button shows
                        // while the track loads. The title is pulled from the service, and the
                        // time display restarts at 0:00 without blinking.
                        case Preparing:
                            if (audioService != null)
                            {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }
                            updatePlayPauseButtons(true);

                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                            	blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                            	blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it shows the no-track message,
                            // which is left in place.
                            if (statusText != null && (! statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            break;

                        case Playing:
                            // updateSeekBar sets the new duration and restarts the one-second
                            // seekBarUpdater loop while the service plays.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                            	blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // The current time blinks to mark the pause. A later Preparing,
                            // Stopped or Playing state stops the blink and makes the time visible
                            // again.
                            if (blinkHandler != null)
                                blinkHandler.start();
                            break;

                        default:
                            break;
                    }

                    // Don't forget to update the RecyclerView so other
                    // list items can be updated if needed
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evlanex.kicauburungcendetpikat.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position uses the same unit as the seek bar maximum, which
                        // updateSeekBar takes from audioService.getDuration(). A missing extra
                        // resets the bar to 0.
                        int seekPos = intent.getIntExtra("com.evlanex.kicauburungcendetpikat.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.evlanex.kicauburungcendetpikat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text becomes the no-track message. While the player is
                    // stopped, any other text is blanked unless the screen already shows the
                    // no-track message, matching the Stopped case above.
                    String nowPlaying = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.NOW_PLAYING_TEXT");
                    
                    // Now we must replace with the proper message...
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    	nowPlaying = getString(R.string.no_track);
                	else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                    {
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                        	nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.evlanex.kicauburungcendetpikat.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing needed
                }
                else if ("com.evlanex.kicauburungcendetpikat.broadcast.ERROR".equals(action))
                {
                    // The error text replaces the track title and is kept in statusText, so
                    // onSaveInstanceState carries it across recreation.
                    String errorMsg = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Both branches
     * are empty, so neither result changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evlanex.kicauburungcendetpikat.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * onReceive is empty, so any broadcast delivered here is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's records for every track of activity.playlist on a background
     * thread, and reports whether any record changed so that onPostExecute refreshes the list only
     * when needed. With a playback service it also re-queues downloads in offline mode and
     * corrects the playing, streaming and paused marks. Without one it only checks that downloaded
     * files still exist.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
        	int size = 0;
        	boolean changed = false;

        	// Without a playlist or a bound cache service the task does nothing and returns false.
        	if ((activity.playlist != null) && (activity.audioCacheService != null))
        	{
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean offlineModeEnabled = CacheSettings.isOfflineModeEnabled();

                if (activity.audioService != null)
                {
                	// When another playlist is playing, the empty item stands in for the current
                	// track. The reset below then needs only playlistIsPlaying to be false.
                	boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		            AudioItem playingTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

		            size = activity.playlist.size();
		            AudioItem track;
		            String uri;
		            boolean trackPlaying;
		            // isCancelled is checked on each step, so the cancel(true) in onStop ends the
		            // loop early. Changes already written for earlier tracks stay in place.
		            for (int i = 0; (i < size) && (! isCancelled()); i++)
		            {
		            	track = activity.playlist.getItem(i);
		            	// Null entries are skipped instead of ending the loop.
		            	if (track == null)
		            		continue;

	            		uri = track.uri;
	            		trackPlaying = track.isSameTrack(playingTrack);

			            if (activity.audioCacheService.containsAudio(uri))
			            {
			            	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
			            	// A record marked downloaded is demoted when its file is gone. When
			            	// caching is disabled fileExists is false, so every downloaded record
			            	// is demoted whether or not the file remains.
			            	if (cacheItem.downloaded)
			            	{
			            		// Found cached file. Check if it still exists.
		                		boolean fileExists = cachingEnabled && (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
		                				&& (new File(activity.audioCacheService.getFilePath(uri)).exists());
		                		if (! fileExists)
		                		{
					            	activity.audioCacheService.setDownloaded(uri, false);
					            	changed = true;
		                		}
			            	}

		            		CacheItem.Status cacheStatus = cacheItem.status;
		            		// In offline mode, queued downloads are started again, but only for
		            		// cacheable tracks that are not live streams. These are the same
		            		// checks the download context-menu actions apply.
		            		if (offlineModeEnabled && (cacheStatus == CacheItem.Status.QUEUED))
		            		{
		            			if (track.isCacheable())
		            			{
		            				// If the track is cacheable and not a live stream, enqueue it for caching
		            				if (! track.type.isLiveStream())
		            					activity.audioCacheService.download(track.uri, false, false);
		            			}
		            		}
		            		else if ((cacheStatus == CacheItem.Status.PLAYING) ||
		            				 (cacheStatus == CacheItem.Status.STREAMING))
		            		{
		            			// In case of inconsistent cache entries, make sure tracks that are not actually playing are set
		            			// to use the STOPPED state
		            			if (! playlistIsPlaying || ! trackPlaying)
		            			{
				            		activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
			            			changed = true;
		            			}
		            		}
			            }

	            		// The current track of the playing playlist is then marked from the live
	            		// service state: STREAMING or PLAYING while playing, PAUSED while paused.
	            		// A player that is neither playing nor paused leaves the record unchanged.
	            		if (playlistIsPlaying && trackPlaying)
	            		{
	            			if (activity.audioService.isPlaying())
	            			{
	            				// Mark playing track has having a state of PLAYING or STREAMING as appropriate
	    		            	if (activity.audioService.isStreaming())
	    		            	{
	    		            		activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
	    		            		changed = true;
	    		            	}
	    		            	else
	    		            	{
	    		            		activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
	    		            		changed = true;
	    		            	}
	            			}
	            			else
	            			{
	    		            	if (activity.audioService.isPaused())
	    		            	{
				            		activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
			            			changed = true;
	    		            	}
	            			}
	            		}
		            }
                }
                else
                {
                	// The AudioService is not running, so only concentrate on un-caching
		            size = activity.playlist.size();
		            AudioItem track;
		            String uri;
		            // The same file-existence check as above runs for every track, and no statuses
		            // are touched while there is no playback service.
		            for (int i = 0; (i < size) && (! isCancelled()); i++)
		            {
		            	track = activity.playlist.getItem(i);
		            	if (track == null)
		            		continue;

	            		uri = track.uri;
			            if (activity.audioCacheService.containsAudio(uri))
			            {
			            	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
			            	if (cacheItem.downloaded)
			            	{
			            		// Found cached file. Check if it still exists.
			            		boolean fileExists;
		                		fileExists = cachingEnabled && (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
		                				&& (new File(activity.audioCacheService.getFilePath(uri)).exists());
		                		if (! fileExists)
		                		{
					            	activity.audioCacheService.setDownloaded(uri, false);
					            	changed = true;
		                		}
			            	}
			            }
		            }
                }
        	}

            // Boxed because the task uses raw AsyncTask types, and onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Refreshes the list only when some record changed and the list view exists.
            if (! isCancelled())
            {
                if (changed && (activity.trackList != null))
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // Task has been cancelled
        }

        /**
         * Must be set before execute, because both doInBackground and onPostExecute read every
         * activity field through it.
         */
        Audio278671 activity;
    }

	/**
	 * Tapping a row plays it. Positions below zero, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);

            Audio278671.getAnalyticsEventName();
        	getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry uses the row position as its item id and
	 * an action as its group id, and onContextItemSelected reads both back. The track-info entry
	 * appears only when the item exists, and the ringtone entry also needs telephony support from
	 * isPhoneCapable.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				// Populate the context menu
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_METADATA, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && isPhoneCapable())
				{
					menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled)
				{
					menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled)
				{
					menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio278671_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability is decided by the static ParentReachability shared by all instances, using the
	 * given key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /** Called when an activity launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If write permissions are set, retry original action, otherwise cancel the operation and reset pending parameters
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
        	// The check is repeated on return from the system write-settings screen, because the
        	// user may come back without granting. With the grant, the saved request continues
        	// through setMediaWithPermission, which still needs the storage permission.
        	if (canWriteSystemSettings())
        	{
        		// Both pending values must be set, since -1 marks a cleared request.
        		if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        		{
        			setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
        		}
        	}
        	else
        	{
        		// The write to setting permission request was denied
        		pendingRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the activity has detected the user's press of the back key */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Dispatches the transport and indicator buttons by view id. Play, pause and stop go to the
	 * service as started intents with the service's own action strings, and do nothing with no
	 * bound service. Previous and next go to the service only while this playlist is playing;
	 * otherwise they just move the playlist cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // This playlist is handed to the service first, so the TRACK_INDEX extra
                    // refers to it. The index is the playlist's current index, or 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                	audioService.retryCount = 0;
                	
                    Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playbackIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playbackIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.PLAYER_TYPE", 0);
                    startService(playbackIntent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // Without playback only the playlist cursor moves. A later press of play
                    // starts from it through getCurrentIndex.
                    if (playlist != null)
                    {
                        // Move to the previous track without starting playback
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Move to the next track without starting playback
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field, so the button follows what the preferences hold.
                Playlist.ShuffleMode currentShuffleMode = loadPlaylistMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles the stored repeat mode from OFF to ONE_TRACK, from ONE_TRACK to
                // ALL_TRACKS, and from ALL_TRACKS back to OFF. Each step shows its own toast.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                switch (currentRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Runs the action chosen in a row's context menu. The item id is the row position and the
	 * group id names the action, as set in onCreateTrackContextMenu. Items with id -1 and unknown
	 * groups go to the superclass, and every handled group returns true even when its checks do
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;

		int position = item.getItemId();
		if (position != -1)
		{
			// Menu row found, execute menu item event
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Downloads a cacheable track that is not a live stream and starts it when done.
				// With the cache service bound the call is direct; otherwise a DOWNLOAD intent
				// with AUTOPLAY true starts the service to do the same.
				case GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isCacheable() && (! selectedItem.type.isLiveStream()))
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(selectedItem.uri, false, true);
								}
								else
								{
					                Intent cacheIntent = new Intent("com.evlanex.kicauburungcendetpikat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					                cacheIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", selectedItem.uri);
					                cacheIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", true);
					                startService(cacheIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}

				case GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isCacheable() && (! selectedItem.type.isLiveStream()))
							{
								if (audioCacheService != null)
								{
									// Differs from GROUP_DOWNLOAD_AND_PLAY only in passing false,
									// both as the last argument and as AUTOPLAY.
									audioCacheService.download(selectedItem.uri, false, false);
								}
								else
								{
					                Intent cacheIntent = new Intent("com.evlanex.kicauburungcendetpikat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					                cacheIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", selectedItem.uri);
					                cacheIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", false);
					                startService(cacheIntent);
								}
							}
						}
					}
					break;
				}

				case GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; without one the selection is
					// dropped.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}

				// Both play groups start the row through playTrackAt, which moves the playlist
				// cursor first.
				case GROUP_PLAY:
				case GROUP_PLAY_SELECTED:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Acts only when the row is the current track of the playlist the service holds,
				// because the pause intent pauses whatever the service is playing. Auto-play is
				// turned off before the intent is sent.
				case GROUP_PAUSE:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// Pause the selected track
					    	audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				// Same guard as GROUP_PAUSE, followed by a stop intent.
				case GROUP_STOP:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// Stop the selected track
					    	audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				// For the current track of the playing playlist, seeks the service to 0 and clears
				// the cached progress. For any other row only the cached progress is cleared,
				// which needs the cache service. The list is refreshed only when something was
				// reset.
				case GROUP_REWIND:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean currentTrackChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// Rewind the selected track
							audioService.retryCount = 0;
					    	audioService.setAutoPlay(false);
							audioService.seekTo(0);

				            if (audioCacheService != null)
				            	audioCacheService.setProgress(playlist.getUri(position), 0);
							currentTrackChanged = true;
						}
						else if (audioCacheService != null)
						{
			            	audioCacheService.setProgress(playlist.getUri(position), 0);
			            	currentTrackChanged = true;
						}

						if (currentTrackChanged)
						{
				            RecyclerView.Adapter adapter = trackList.getAdapter();
				            if (adapter != null)
				            {
				                adapter.notifyDataSetChanged();
				            }
						}
					}
					break;
				}

				// Deletes the track's cached file: directly when the cache service is bound,
				// otherwise through a DELETE intent that starts the service.
				case GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selectedItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.evlanex.kicauburungcendetpikat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				// The ringtone, notification and alarm groups share one path. With write-settings
				// access the request goes straight to setMediaWithPermission; otherwise
				// requestWriteSettingsThenSet asks first and onActivityResult resumes the request.
				case GROUP_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						// If we are dealing with Android M or later, we must put up a prompt to the user first
						if (canWriteSystemSettings())
						{
							setMediaWithPermission(REQUEST_SET_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, position);
						}
					}
					break;
				}

				// Same flow as GROUP_RINGTONE, with the notification request code.
				case GROUP_NOTIFICATION_SOUND:
				{
					if (notificationSoundEnabled)
					{
						// If we are dealing with Android M or later, we must put up a prompt to the user first
						if (canWriteSystemSettings())
						{
							setMediaWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}

				// Same flow as GROUP_RINGTONE, with the alarm request code.
				case GROUP_ALARM_SOUND:
				{
					if (alarmSoundEnabled)
					{
						// If we are dealing with Android M or later, we must put up a prompt to the user first
						if (canWriteSystemSettings())
						{
							setMediaWithPermission(REQUEST_SET_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, position);
						}
					}
					break;
				}

				// Shares the row's now-playing text as plain text through ACTION_SEND, and an
				// empty message falls back to the listening-to text with the app name. A missing
				// playlist or item shows a toast and nothing is sent.
				case GROUP_SHARE:
				{
					Intent sendIntent = null;
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
					        	String shareMessage = buildNowPlayingText(selectedItem);
					        	if (shareMessage.length() == 0)
					        		shareMessage = getString(R.string.listening_to, AppInfo.getAppName(Audio278671.this, accentColor));

					        	sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					        	sendIntent.setType("text/plain");
					        	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

			            if (sendIntent != null)
			            {
			                startActivity(sendIntent);
			            }
					}
					break;
				}

				// Only records the item and opens the progress dialog. onPrepareDialog then starts
				// the metadata task for pendingTrackInfoItem.
				case GROUP_METADATA:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Start the track info task and show the progress dialog
							pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}

				default:
					// Unknown groups return the superclass result directly, without reaching
					// result = true.
					return super.onContextItemSelected(item);
			}

			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

    /**
     * Builds the screen and the playlist. While the playlist manager is idle, an expandable
     * playlist is loaded asynchronously and arrives later through PlaylistManagerReceiver, and a
     * fixed playlist is built at once from resource arrays. While the manager is busy only the
     * flags are set, and its pending broadcast supplies the playlist. State from a saved bundle is
     * restored before either path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio278671_activity_title);

        // The controls are a ViewStub inflated here, and the stub is hidden if inflation yields no
        // view.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id of its own root.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            controls.setInflatedId(View.NO_ID);

            View inflatedView = controls.inflate();
            if (inflatedView == null)
                controls.setVisibility(View.GONE);
        }
        
        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // them; the other buttons only need their listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        	prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        	nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        	shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        	repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because trackList is used without a null check
        // here and in several methods.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // -1 marks an unset accent color, so a value set earlier is kept.
        if (accentColor == -1)
        	accentColor = AppInfo.getAccentColor(this);

        // If we were reconstructing the activity, restore the old one's attributes
        boolean gettingMetadata = false;
        if (savedInstanceState != null)
        {
            // Restores the track-info dialog state that onSaveInstanceState wrote, under the same
            // keys.
            showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(TAG_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(TAG_GETTING_METADATA);
            // A saved pending item means a metadata fetch was in progress. It makes an expandable
            // playlist load below with a maximum age of zero.
            gettingMetadata = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STRING_STATUS_TEXT);
            // Shows the last title or error message again.
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh flags are restored so that onCreateOptionsMenu can rebuild the refresh item
            // and replay its progress.
            refreshProgressPending = savedInstanceState.getBoolean(BOOLEAN_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BOOLEAN_NEED_REFRESH_ACTION);
            
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        playFromStartPending = false;

        // No new load starts while the manager is still loading or expanding for an earlier
        // instance, so the running job's broadcast is awaited instead.
        if (! Audio278671_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio278671_track_types, R.array.Audio278671_track_files);
        	if (playlistExpandable)
            {
                // Show the refresh action
                needRefreshAction = true;

                // Asynch call to load playlist here
                final long maxAgeMillis = (! showingTrackInfo && ! gettingMetadata) ? (60 * 60 * 24 * 1000) : 0;	// Force a refresh if 'showingTrackInfo' or 'gettingMetadata' is true
                // 60 × 60 × 24 × 1000 = 86,400,000 ms, one day. Passing 0 makes any saved file too
                // old.
                loadPlaylist(maxAgeMillis);    // Maximum age of file is 1 day
            }
            else
            {
                // Create the playlist from an array defined in a resource file, and notify the list adapter of changes
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The path and modes match the ones expandPlaylist uses, so both routes describe
                // the same playlist.
                playlistBuilder.path = "Audio278671/playlist_763742_633959_278671";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio278671_track_files, R.array.Audio278671_track_titles, R.array.Audio278671_track_descriptions, R.array.Audio278671_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The fixed playlist is ready now, so the list is set up at once;
                // onServiceConnected hands it to the service later.
                playlist = resourceBuilder.build();
    
                setupTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
            	// Without saved state the flags are recomputed. With saved state the values
            	// restored above stand.
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio278671_track_types, R.array.Audio278671_track_files);
            	needRefreshAction = playlistExpandable;
            }

            // showRefreshAction defers the progress until the menu exists, if it is called before
            // that.
            if (Audio278671_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set media keys to control media playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add any layout-defined Banner Ad to our activity
        AdBanner.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // screenRotation stays -1 when there is no display.
        if (disp != null)
            screenRotation = disp.getRotation();
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill, and both ways of closing it clear
     * showingTrackInfo so it is not reopened after recreation. The progress dialog cancels the
     * metadata task when the user dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Stored in a field so that onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogIO, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogIF)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop thread from running and dismiss the dialog
                        if (trackInfoTask != null)
                        {
                            // removeDialog drops the managed dialog, so the next showDialog
                            // creates a new one instead of reusing it.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and trims it to the enabled features. The refresh item is kept
     * only when needRefreshAction is set. Its reference is stored so showRefreshAction and
     * hideRefreshAction can expand or collapse it, and a progress request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
               showRefreshAction();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any metadata task and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Items that leave result false, including both shuffle items, are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        int itemId = item.getItemId();
        // Shows a toast only; the list is not scrolled.
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved first, because setupTrackList scrolls back to the saved
            // index once the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            Audio278671.getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // Repeat items need a playlist. No toast text is given because the menu shows the
            // checked state.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (itemId == R.id.share)
        {
        	String shareMessage = "";
        	// With a prepared service, the message is the listening-to text for its now-playing
        	// text, unless that is the no-track message, followed by the current item's URI if it
        	// is shareable. Without one, the playlist's current item is described through
        	// buildNowPlayingText. An empty result falls back to the app name.
        	if ((audioService != null) && audioService.isPrepared())
    		{
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0))
                {
                	if (! nowPlaying.equals(getString(R.string.no_track)))
	                {
	                	shareMessage = getString(R.string.listening_to, nowPlaying);
	                }
                }
                
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if ((nowPlayingItem != null) && nowPlayingItem.hasShareableUri())
                {
                	if (shareMessage.length() > 0)
                		shareMessage += " ";
                	shareMessage += nowPlayingItem.uri;
                }
    		}
        	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        	{
	        	AudioItem selectedItem = playlist.getCurrentItem();
	        	shareMessage = buildNowPlayingText(selectedItem);
        	}

        	if (shareMessage.length() == 0)
        		shareMessage = getString(R.string.listening_to, AppInfo.getAppName(Audio278671.this, accentColor));
        	
        	// Share intent
        	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        	sendIntent.setType("text/plain");
        	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        	startActivity(sendIntent);
        	
            result = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            // Stop reports handled even when no service is bound.
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and track state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        // Cleared here because onRetainCustomNonConfigurationInstance sets it only for a
        // configuration change.
        retainedForConfigChange = false;
    }

    /**
     * This method is called just before the dialog is shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the dialogs before each show. For track info, every optional field hides its
        // heading, separator and text when empty, and the description restores trackInfoScrollY.
        // For progress, it starts the metadata task for pendingTrackInfoItem, so reopening the
        // dialog after recreation resumes the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Skipped when showingTrackInfo is false, which leaves the views as they were last
                // filled.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // A null or empty title shows the no-title text instead.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                titleText.setText(trackInfoTitle);
                            }
                            else
                            {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Get the 'Artist' views and show or hide the line appropriately
                        View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                        View artistSeparatorLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // This block and the four after it follow one rule: a non-empty value is
                        // shown with its heading and line, and a null or empty one hides all
                        // three.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeadingText != null)
                                artistHeadingText.setVisibility(View.VISIBLE);
                            if (artistSeparatorLine != null)
                                artistSeparatorLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingText != null)
                                artistHeadingText.setVisibility(View.GONE);
                            if (artistSeparatorLine != null)
                                artistSeparatorLine.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }

                        // Get the 'Album' views and show or hide the line appropriately
                        View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                        View albumSeparatorLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeadingText != null)
                                albumHeadingText.setVisibility(View.VISIBLE);
                            if (albumSeparatorLine != null)
                                albumSeparatorLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingText != null)
                                albumHeadingText.setVisibility(View.GONE);
                            if (albumSeparatorLine != null)
                                albumSeparatorLine.setVisibility(View.GONE);
                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }

                        // Get the 'Year' views and show or hide the line appropriately
                        View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                        View yearSeparatorLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeadingText != null)
                                yearHeadingText.setVisibility(View.VISIBLE);
                            if (yearSeparatorLine != null)
                                yearSeparatorLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeadingText != null)
                                yearHeadingText.setVisibility(View.GONE);
                            if (yearSeparatorLine != null)
                                yearSeparatorLine.setVisibility(View.GONE);
                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }

                        // Get the 'Shoutcast' views and show or hide the line appropriately
                        View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastSeparatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        // trackInfoShoutcast holds the listener stats that setIcyStatsForDialog
                        // formats for live streams; other tracks leave it empty.
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeadingText != null)
                                shoutcastHeadingText.setVisibility(View.VISIBLE);
                            if (shoutcastSeparatorLine != null)
                                shoutcastSeparatorLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingText != null)
                                shoutcastHeadingText.setVisibility(View.GONE);
                            if (shoutcastSeparatorLine != null)
                                shoutcastSeparatorLine.setVisibility(View.GONE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }

                        // Get the 'Description' views and show or hide the line appropriately
                        View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionSeparatorLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeadingText != null)
                                descriptionHeadingText.setVisibility(View.VISIBLE);
                            if (descriptionSeparatorLine != null)
                                descriptionSeparatorLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Scroll to saved position
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                // Posted so the scroll runs after the ScrollView has taken the new
                                // text.
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeadingText != null)
                                descriptionHeadingText.setVisibility(View.GONE);
                            if (descriptionSeparatorLine != null)
                                descriptionSeparatorLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Start the async task
                if (pendingTrackInfoItem != null)
                {
                    // Live streams get listener stats through StreamMetadataTask. Other items get
                    // tag data from AssetMetadataTask for assets or HttpMetadataTask for
                    // everything else. Each path stores its task in trackInfoTask, so cancelling
                    // the dialog or onDestroy can cancel it.
                    final AudioItem trackInfoItem = pendingTrackInfoItem;
                    if (trackInfoItem.type.isLiveStream())
                    {
                        // A URI equal to lastErrorHtml skips the fetch and shows the item with
                        // empty stats.
                        if (isDifferentFromLastHtml(trackInfoItem.uri))
                        {
                            // Save in case it is recreated
                            pendingTrackInfoItem = trackInfoItem;

                            TrackInfoTaskListener statsListener = new TrackInfoTaskListener()
                            {
                                // Captured when the listener is made, so the result is shown for
                                // the requested item even if pendingTrackInfoItem changes later.
                                protected final AudioItem originalItem = pendingTrackInfoItem;

                                @Override
                                public void onPreExecute()
                                {
                                    // A listener made with no pending item cancels its own task
                                    // before it runs.
                                    if (originalItem == null)
                                    {
                                        trackInfoTask.cancel(true);
                                    }
                                }
                                
                                @Override
                                public void onPostExecute(ListenerStats stats)
                                {
                                    // showTrackInfoDialog posts to the UI thread, where it removes
                                    // the progress dialog and opens the track info.
                                    showTrackInfoDialog(originalItem, stats);
                                }
                            };

                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(statsListener);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(trackInfoItem.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(trackInfoItem, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        // Save in case it is recreated
                        pendingTrackInfoItem = trackInfoItem;

                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                        {
                            protected final AudioItem originalItem = pendingTrackInfoItem;

                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year)
                            {
                                // Pending state is cleared before the result is shown, so later
                                // recreation does not start the fetch again.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                resetTrackInfo();
                                // A blank title from the tags falls back to the item's own title.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : originalItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = originalItem.description;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (trackInfoItem.isAsset())
                        {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
                            trackInfoTask = assetMetadataTask;
                            try
                            {
                            	String filename = trackInfoItem.uri;	// Contains just the name of the file to play. Without the path.
                            	String folder = playlist.folder;	// Contains the folder to use when playing the filename above.
                            	
                            	// Example: folder "audio" and uri "track.mp3" give
                            	// "audio/track.mp3", while a null or empty folder keeps the bare
                            	// file name.
                            	if ((folder != null) && (! "".equals(folder)))
                            		filename = folder + "/" + filename;
                            	
                            	// openFd throws IOException when the asset cannot be opened as a
                            	// file descriptor; that case is handled below.
                            	AssetFileDescriptor afd = getAssets().openFd(filename);

                                assetMetadataTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared, and removing the dialog
                                // is posted so it runs after onPrepareDialog returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HttpMetadataTask httpMetadataTask = new HttpMetadataTask(trackInfoListener);
                            trackInfoTask = httpMetadataTask;
                            httpMetadataTask.execute(trackInfoItem.uri);
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, the progress dialog is removed by a posted call for
                    // the same reason.
                    if (handler != null)
                    {
                        // Nothing to retrieve, so just dismiss the progress dialog
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;

            default:
                // Do nothing
                break;
        }
    }

    /** Updates the checked shuffle and repeat items before the options menu is shown */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu opens, so changes made with the indicator buttons show up there.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
	        SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
	        if (shuffleMenu != null)
	        {
	            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
	        	MenuItem item = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (item != null)
		        	item.setChecked(true);
	        }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
	        SubMenu repeatMenu = repeatModeItem.getSubMenu();
	        if (repeatMenu != null)
	        {
	            Playlist.RepeatMode repeatMode = loadRepeatMode();
	            int resourceId;
	            switch (repeatMode)
	            {
	                case OFF:
	                    resourceId = R.id.repeat_mode_off;
	                    break;

	                case ONE_TRACK:
	                    resourceId = R.id.repeat_mode_single;
	                    break;

	                case ALL_TRACKS:
	                    resourceId = R.id.repeat_mode_all;
	                    break;

	                default:
	                    // Default to 'off' mode
	                    resourceId = R.id.repeat_mode_off;
	                    break;
	            }
	            
	            MenuItem repeatItem = repeatMenu.findItem(resourceId);
	            if (repeatItem != null)
	            	repeatItem.setChecked(true);
	        }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Callback received when a permissions request has been completed. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Maps the request code back to a media type: REQUEST_SET_RINGTONE to TYPE_RINGTONE,
        // REQUEST_SET_NOTIFICATION_SOUND to TYPE_NOTIFICATION_SOUND, REQUEST_SET_ALARM_SOUND to
        // TYPE_ALARM_SOUND. The track comes from pendingTrackIndex, set before the request was
        // made. Denial, or the empty result a cancelled request gives, sets nothing, and the
        // pending values are cleared in every case.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                	setTrackAs(pendingTrackIndex, TYPE_RINGTONE);
                }
	            break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                	setTrackAs(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                	setTrackAs(pendingTrackIndex, TYPE_ALARM_SOUND);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Don't forget to reset these members since we no longer need them
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning from the stopped state, an expandable playlist is refreshed according to the
     * stage the manager reached. An EXPANDED status starts a new expansion, and a SAVED status
     * reloads the file with a one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms). Other statuses
     * leave the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBanner.refresh();
            
            // Check the status of the playlist and reload if necessary
            PlaylistStatus playlistStatus = Audio278671_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the instance as going through a configuration change; onPause clears the flag on the
     * next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save the context of the activity on rotate, for example
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass first
        super.onSaveInstanceState(savedInstanceState);

        // Writes everything onCreate restores: the pending metadata item, the dialog flag and
        // texts, the refresh flags and the status text. The scroll offset is read from the live
        // dialog only while it is shown; otherwise the last stored trackInfoScrollY is written.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(TAG_GETTING_METADATA, pendingTrackInfoItem);
        savedInstanceState.putString(TAG_LAST_BAD_HTML, lastErrorHtml);
        savedInstanceState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BOOLEAN_START_PROGRESS_WHEN_READY, refreshProgressPending);
        savedInstanceState.putBoolean(BOOLEAN_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STRING_STATUS_TEXT, statusText);
    }

    /** Called just before the activity becomes visible to the user. Follows onCreate() when the activity is being created from scratch, and follows onRestart() when the activity is returning from being stopped */
    @Override
    protected void onStart()
    {
        // Binds to AudioService and registers the three receivers. Each step is guarded by a flag
        // or a null field, so a second onStart without an onStop does not bind or register twice.
        // Binding is asynchronous, so audioService stays unset until
        // playbackConnection.onServiceConnected runs.
        super.onStart();

    	// Initiate service here
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested covers the gap between bindService and the connection callback.
        if (! serviceBound)
        {
        	if (! serviceBindRequested)
        	{
        		serviceBindRequested = true;

	        	// BIND_AUTO_CREATE creates the service if needed. The START action and player type
	        	// 0 travel with the binding intent.
	        	Intent playbackIntent = new Intent("com.evlanex.kicauburungcendetpikat.audio.action.START", null, this, AudioService.class);
	        	playbackIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.PLAYER_TYPE", 0);
	            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        	}
        }

    	// Register 'now playing' broadcast receiver here
        if (audioServiceReceiver == null)
        {
            final IntentFilter nowPlayingFilter = new IntentFilter("com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED");
            nowPlayingFilter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            nowPlayingFilter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.POSITION_CHANGED");
            nowPlayingFilter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.TRACK_CHANGED");
            nowPlayingFilter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.ERROR");
            nowPlayingFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, nowPlayingFilter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evlanex.kicauburungcendetpikat.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Register playlist manager receiver here
        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Refreshes the seek bar now in case the service is already bound.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds the service and unregisters all three
     * receivers. It also drops cached views so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio278671_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null)
        {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

        // unbindService also runs when a bind was only requested, since bindService already
        // registered the connection.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView and seekBar are found again lazily. A null trackTitleView also makes
        // updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * True when a service is bound, a playlist exists and the service holds the same playlist as
     * judged by isSameAs.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the currently playing track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs a bound service and a non-null playlist, or nothing happens. When the service's
        // playlist does not match the activity's, the new one is adopted only if isSameAs treats
        // it as the same playlist. The current index is carried over from the service's playlist,
        // or, if that index no longer points at the playing item, found in the new list by item
        // and then by URI. The new playlist also takes the service's player state.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.initialize();
                if (! currentPlaylist.matches(playlist))
                {
                    // A different playlist in the service is left alone, because the method
                    // returns before setPlaylist.
                    if (! currentPlaylist.isSameAs(newPlaylist))
                        return;

                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The old index is trusted only while it still points at the item the service
                    // is playing.
                    if ((currentTrackIndex == -1) || ! AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        // Look up the track that is playing now
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            // Example: the playing item moved from index 2 to 5 in the new list,
                            // and indexOf finds 5. If the item lookup fails, matching the URI can
                            // still find it.
                            currentTrackIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // If the current track is available, select it now
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service has no playlist, in which case the new one is handed
            // over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Colors the transport buttons and the title and time texts with highlightColor, and the
     * shuffle and repeat indicators with mutedColor. -1 means the text color comes from the
     * toolbar theme; any other value is used as the highlight directly. mutedColor is the theme's
     * secondary text color derived from the highlight, or equals the highlight if the theme cannot
     * be resolved.
     */
    private void applyThemeColors(int actionBarTextColor)
    {
    	// Use theme attribute to determine the color of the controls
    	if (actionBarTextColor == -1)
    	{
    		int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
    		// If the theme attribute cannot be resolved, highlightColor keeps its previous value.
    		if (toolbarThemeId != 0)
    		{
    			Context toolbarThemeContext = ThemeAttributes.createThemedContext(this, toolbarThemeId);
    			highlightColor = ThemeAttributes.getTextColor(toolbarThemeContext);
    		}
    	}
    	else
    	{
    		highlightColor = actionBarTextColor;
    	}
    	mutedColor = highlightColor;
    	int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			Context toolbarThemeContext = ThemeAttributes.createThemedContext(this, toolbarThemeId);
			mutedColor = ThemeAttributes.getSecondaryTextColor(toolbarThemeContext, highlightColor);
		}

		ImageView playbackView = (ImageView)findViewById(R.id.play);
        if (playbackView != null)
        {
        	playbackView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        playbackView = (ImageView)findViewById(R.id.pause);
        if (playbackView != null)
        {
        	playbackView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView infoView = (TextView)findViewById(R.id.track_title);
        if (infoView != null)
        {
        	infoView.setTextColor(highlightColor);
        }
        infoView = (TextView)findViewById(R.id.time_current);
        if (infoView != null)
        {
        	infoView.setTextColor(highlightColor);
        }

        playbackView = (ImageView)findViewById(R.id.prev);
        if (playbackView != null)
        {
        	playbackView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        playbackView = (ImageView)findViewById(R.id.next);
        if (playbackView != null)
        {
        	playbackView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
        	indicatorView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
        	indicatorView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        infoView = (TextView)findViewById(R.id.time_total);
        if (infoView != null)
        {
        	infoView.setTextColor(highlightColor);
        }
    }

    /**
     * Called with the toolbar's colors. A -1 background keeps the controls' background, and the
     * foreground color, or the theme when it is -1, recolors all controls.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultForegroundColor)
    {
    	if (defaultBackgroundColor != -1)
    	{
    		toolbarColor = defaultBackgroundColor;

    		// Relies on the inflated controls keeping their root id and being a LinearLayout.
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (musicControls != null)
    		{
    			musicControls.setBackgroundColor(toolbarColor);
    		}
    	}

        applyThemeColors(defaultForegroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // Handler used to post work to the UI thread
    private final Handler handler = new Handler();

    int accentColor = -1;

    /**
     * Used both as permission request codes and as pendingRequestCode values, and
     * onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Passed to SetRingtoneService as RINGTONE_TYPE and mapped to display names by
     * getMediaTypeName, which throws for any other value.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on them while the item id carries the
     * row position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_METADATA = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Whether the track arrays describe a playlist that needs expanding. It chooses between
     * manager loading and building from resources, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean playFromStartPending;
    private boolean retainedForConfigChange;

    private int screenRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Whether the menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress was requested before the menu item existed, so that onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshProgressPending;
    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation.
     */
    private String statusText;

	// Service attributes
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request and track waiting for a permission or settings result. -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; null before the first
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSession cacheSession;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to starting the
     * cache service with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STRING_STATUS_TEXT = "StatusText";

    /**
     * True while the track info dialog should be shown. It is saved so the dialog contents survive
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Item whose metadata is being fetched. A non-null value means the progress dialog's task is
     * pending or running.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Compared with a stream URI in isDifferentFromLastHtml; volatile makes writes visible across
     * threads.
     */
    volatile String lastErrorHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Listener stats last received for a live stream; null until the first arrives.
     */
    ListenerStats icyStats;

    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_LAST_BAD_HTML = "LastBad7Html";
    private static final String TAG_GETTING_METADATA = "GettingTrackInfo";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String BOOLEAN_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BOOLEAN_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private View trackInfoView;
    /**
     * The running metadata task, kept so the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Time is counted in milliseconds
    private TextView currentTimeView;
    /**
     * Found lazily by setTotalTimeText.
     */
    private TextView totalTimeView;

    // Seek bar UI components
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist associated with last playing media
    private Playlist playlist;

    // The RecyclerView
    protected RecyclerView trackList;
    /**
     * Used by savePlaybackState and setupTrackList to read and restore the scroll position.
     */
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Reused by showToast, so a new message replaces the old one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Control colors in use until applyThemeColors resolves theme colors.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int mutedColor = 0xDFFFFFFF;
    private int toolbarColor;
    
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Configure visible elements here
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches checked when building the context and options menus; the ringtone entry
     * also needs isPhoneCapable.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Visibility the blink runnable applies next; it flips on each run.
     */
    private boolean blinkVisible = false;

    // Handles blinking of the current time TextView
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
        {
            // Alternates the current time between visible and invisible, while BlinkHandler
            // decides how often this runs. Nothing happens before currentTimeView has been found.
            @Override
        	public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = ! blinkVisible;
                }
            }
        });

    /**
     * Used to update the seek bar and timestamp
     */
    private Runnable seekBarUpdater = new Runnable()
        {
            // Copies the service position into the seek bar and time text, then posts itself again
            // one second later while the service reports playing. The loop ends once playback
            // stops, and updateSeekBar starts it again.
            @Override
        	public void run()
        	{
            	if (audioService != null)
            	{
                    if (seekBar != null)
                    {
                    	// Get current player position
            			int seekPosition = audioService.getCurrentPosition();
                        // -1 means the position is unknown, so the text shows 0:00.
                        if (seekPosition != -1)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
	                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
            	}
        	}
        };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            // Takes the service from the binder's reference and switches it to this playlist's own
            // cache file.
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                LocalBinder binder = (LocalBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceReference.get();
                cacheBound = true;

                audioCacheService.switchCacheFile("Audio278671_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                cacheBound = false;
                cacheSession = null;
            }
        };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection()
        {
            // On connection the activity and service settle on one playlist object. If the service
            // already holds this playlist, the activity adopts the service's copy so both share
            // its state. If the service has no playlist or an empty one, it receives the
            // activity's playlist. A service holding a different non-empty playlist keeps it, and
            // the indicators are refreshed in every case.
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                LocalBinder binder = (LocalBinder)service;
                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;
                
                updateSeekBar();

                // A paused service brings back the blinking time at once.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
                
                if ((playlist != null) && (audioService != null))
                {
                	Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                    {
                        // Adopt the service's playlist when it represents the same playlist
                        if (playlist.isSameAs(currentPlaylist))
                        {
                            playlist = currentPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // The adapter also switches to the service's object, so its rows read
                            // that object's current index.
                            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    
                    // A start from the first track requested before the service was bound runs now
                    // and is cleared.
                    if (playFromStartPending)
                    {
                        playTrackAt(0);
                        playFromStartPending = false;
                    }
                }
                
                // Update repeat and shuffle indicators
                updateShuffleIndicator(loadPlaylistMode());
                updateRepeatIndicator(loadRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                serviceBound = false;
            }
        };
    
    /**
     * Formats an item for the listening-to string. With a title, artist, album and year are added
     * in brackets in that order, joined by commas, and the URI follows when it is shareable.
     * Example: title "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)".
     * Without a title the URI alone is used, and a null item or empty URI leaves the inserted text
     * empty.
     */
    private String buildNowPlayingText(AudioItem playingItem)
    {
    	String nowPlayingText = (playingItem != null) ? playingItem.title : "";
    	if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
        {
    		String artistText = playingItem.artist;
    		String albumText = playingItem.album;
    		String yearText = playingItem.year;
    		
    		final boolean hasArtist = (artistText != null) && (artistText.length() > 0);
    		final boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
    		final boolean hasYear = (yearText != null) && (yearText.length() > 0);
    		if (hasArtist || hasAlbum || hasYear)
    		{
    			nowPlayingText += " (";
				if (hasArtist)
				{
					nowPlayingText += artistText;
					if (hasAlbum)
					{
						nowPlayingText += ", " + albumText;
					}
					if (hasYear)
					{
						nowPlayingText += ", " + yearText;
					}
				}
				else if (hasAlbum)
				{
					nowPlayingText += albumText;
					if (hasYear)
					{
						nowPlayingText += ", " + yearText;
					}
				}
				else if (hasYear)
				{
					nowPlayingText += yearText;
				}
				nowPlayingText += ")";
    		}
    		
    		// Now append the track URI if it is meant to be shared
        	if (playingItem.hasShareableUri())
	        {
		        if (nowPlayingText.length() > 0)
		        	nowPlayingText += " ";
		        nowPlayingText += playingItem.uri;
	        }
        }
        else
        {
        	nowPlayingText = "";
    		String station = (playingItem != null) ? playingItem.uri : null;
    		if ((station != null) && (station.length() > 0))
    			nowPlayingText = playingItem.uri;
        }
        	
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static String getAnalyticsEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a TYPE_ constant to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType)
    {
    	String typeName;
    	switch (ringtoneType)
    	{
    		case TYPE_RINGTONE:
    			typeName = getString(R.string.ringtone);
    			break;
    			
    		case TYPE_NOTIFICATION_SOUND:
    			typeName = getString(R.string.notification_sound);
    			break;
    			
    		case TYPE_ALARM_SOUND:
    			typeName = getString(R.string.alarm_sound);
    			break;
    			
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return typeName;
    }
    
    /**
     * True only for a non-null URI that differs from lastErrorHtml, and a null lastErrorHtml
     * counts as different.
     */
    private boolean isDifferentFromLastHtml(String newHtml)
    {
        return (newHtml != null) && (! newHtml.equals(lastErrorHtml));
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxRefreshMillis as
     * the maximum age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxRefreshMillis)
    {
        Intent loadIntent = new Intent("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.LOAD", null, this, Audio278671_PlaylistManager.class);
        loadIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", "Audio278671_playlist.json");
    	loadIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshMillis);
        startService(loadIntent);
    }
    
    /**
     * Clears the pending fetch at once and posts all UI work to handler. Without stats, meaning
     * null or the same object as ListenerStats.empty(), only the item title is shown. With stats,
     * the stream's song title is appended after a blank line and the stats are formatted.
     */
    void showTrackInfoDialog(final AudioItem item, final ListenerStats result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null)
        {
	        handler.post(new Runnable()
	        {
	            @Override
	        	public void run()
	        	{
	            	removeDialog(DIALOG_PROGRESS);
	
	                // Update metadata as appropriate
	                if ((result == null) || (result == ListenerStats.empty()))
	                {
	                	trackInfoTitle = item.title;
	                	trackInfoShoutcast = "";
	                }
	                else
	                {
	                	String nl = System.getProperty("line.separator");

	                	// Example: item "Radio" with song "Tune" gives "Radio", two line
	                	// separators, then "Tune".
	                	if (result.getSongTitle().length() > 0)
	                		trackInfoTitle = item.title + nl + nl + result.getSongTitle();
	                	else
	                		trackInfoTitle = item.title;

	                	icyStats = result;
	                	setIcyStatsForDialog();
	                }
	
	                // Ensure artist and album information are blank
	                trackInfoArtist = "";
	                // Stream items carry no tag data, so onPrepareDialog hides these rows.
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;
	                
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                
	                isDifferentFromLastHtml(item.uri);
	        	}
	        });
        }
    }

    /**
     * Writes the listener stats last received for a live stream into trackInfoShoutcast; without
     * any it is left as it is.
     */
    void setIcyStatsForDialog()
    {
        if (icyStats == null)
            return;
        String nl = System.getProperty("line.separator");
        // Any non-zero status shows as online. Current and unique listeners, peak, maximum and
        // bitrate follow, one per line.
        trackInfoShoutcast = (icyStats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, icyStats.currentListeners,
                icyStats.uniqueListeners);
        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, icyStats.peakListeners);
        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, icyStats.maxListeners);
        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, icyStats.bitrate);
    }

    /**
     * Empties every track info field so one track's values do not show for the next.
     */
    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes the controls and the track list; the track info dialog is left alone.
     */
    void updateScreen()
    {
        // Uses trackList directly, so it needs onCreate to have run.
        updateSeekBar();
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The view is looked up once and kept; before the controls exist nothing is set.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Runs a pending ringtone, notification or alarm request once storage permission is held.
     * Without it, the request code and track are stored and the permission is requested, after an
     * explanation dialog when the platform suggests one, and onRequestPermissionsResult finishes
     * the job using the same request code. With permission already granted, the request runs at
     * once and the pending values are cleared.
     */
    private void setMediaWithPermission(int requestType, int trackIndex)
    {
        pendingRequestCode = requestType;       // Be sure to reset this later in onRequestPermissionsResult
        pendingTrackIndex = trackIndex;
        
        // If we are dealing with Android M or later, we must put up a prompt to the user first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Any button other than OK, and cancelling the dialog, clear the
                                // pending request so a stale track is not set later.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // Request the permission
                                            ActivityCompat.requestPermissions(Audio278671.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        }
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // 'Cancel' event here...
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        // Cancel any pending requests
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancel any pending requests
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
                // NOTE: callback in onRequestPermissionsResult
            }
        }
        else
        {
            // Permission has already been granted. Change the ringtone now
            switch (requestType)
            {
                case REQUEST_SET_RINGTONE:
                	setTrackAs(trackIndex, TYPE_RINGTONE);
                	break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                	setTrackAs(trackIndex, TYPE_NOTIFICATION_SOUND);
                	break;

                case REQUEST_SET_ALARM_SOUND:
                	setTrackAs(trackIndex, TYPE_ALARM_SOUND);
                	break;

                default:
                	break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Moves the cursor to position and asks the service to play that index of this playlist. The
     * row must exist in the adapter. Without a service nothing plays, though the cursor has
     * already moved. If the service is not bound yet, the play intent is also used to bind so the
     * activity gets the connection.
     */
    private void playTrackAt(int position)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
    	}
    	
    	AudioItem currentAudioItem = null;
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        if (adapter != null)
        	currentAudioItem = adapter.getItem(position);
        
        if (currentAudioItem != null)
        {
        	if (audioService != null)
        	{
        		audioService.setPlaylist(playlist);
            	audioService.retryCount = 0;
            	audioService.setAutoPlay(false);
            	
                Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
                playbackIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TRACK_INDEX", position);
                startService(playbackIntent);
                // Cleared so updateSeekBar reads the title from the service again.
                trackTitleView = null;
	        	
                if (! serviceBound)
                {
    	        	serviceBindRequested = true;
    	        	bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                	// Force 'Current' TextView update if service is already up
                    updateSeekBar();
                }
        	}
        }
    }

    /**
     * Creates the adapter on the first call, and after that just swaps in the current playlist
     * object. It then scrolls to the list index savePlaybackState stored, or to 0 when none was
     * stored.
     */
    private void setupTrackList()
    {
        if (trackList != null)
        {
	        if (trackList.getAdapter() == null)
	        {
	        	trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio278671));
	        }
	        else
	        {
	            // Force the track list to show data read from playlist
	            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
	            if (adapter != null)
	            {
	            	adapter.setPlaylist(playlist);
	            }
	        }

            // Restore list index first, not the current playing item
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null)
                {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing from the first track if requested
            if (playFromStartPending)
            {
                if ((playlist != null) && (audioService != null))
                {
                	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Starts from the first track only when the service is stopped, or paused on a
                    // different playlist, so a paused track of this playlist is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                    {
                    	playTrackAt(0);
                    }
                    playFromStartPending = false;
                }
            }
        }
    }

    /**
     * The playlist goes to the manager's static cache before the SAVE intent is sent, so the
     * service reads this object; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.SAVE", null, this, Audio278671_PlaylistManager.class);
        saveIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", "Audio278671_playlist.json");
        Audio278671_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A playlist built only
     * from path, modes and owner is cached first, the resource ids go in the intent, and the
     * manager saves after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh progress shows until then.
     */
    private void expandPlaylist()
    {
        // Asynch call to expand playlist here
        Intent expandIntent = new Intent("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278671_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio278671/playlist_763742_633959_278671";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadPlaylistMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        
        // The track list comes from raw resources
        Audio278671_PlaylistManager.setCachedPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio278671_track_files);
        expandIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio278671_track_titles);
        expandIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio278671_track_descriptions);
        expandIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio278671_track_types);

        expandIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", "Audio278671_playlist.json");
        expandIntent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        showRefreshAction();        
    }

    /**
     * Stores the first fully visible row (-1 becomes 0), the playlist's player state name and its
     * current index in the activity's own preferences, and setupTrackList reads listIndex back.
     * commit writes synchronously.
     */
    private void savePlaybackState()
    {
        // Nothing to save without a layout manager
        if (trackLayoutManager == null)
            return;

        // Save position of last item showing in list
        int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        	listIndex = 0;

        // Save list index and last playing track index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);	// Top-most visible item

                if (playlist != null)
                {
                	editor.putString("playerState", playlist.playerState.name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Reads the shuffle mode from the AudioActivity preferences file, which is separate from the
     * activity's own preferences used for the scroll position. SEQUENTIAL applies when nothing is
     * stored, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
    	SharedPreferences prefs = getSharedPreferences("com.evlanex.kicauburungcendetpikat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null)
        {
	        if (playlist != null)
	        	playlistMode = playlist.shuffleMode;
	        else if (audioService != null)
	        	playlistMode = audioService.getShuffleMode();
	        else
	        	playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Same lookup for the repeat mode under REPEAT_MODE, with OFF when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getSharedPreferences("com.evlanex.kicauburungcendetpikat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
	        if (playlist != null)
	        	repeatMode = playlist.repeatMode;
	        else if (audioService != null)
	        	repeatMode = audioService.getRepeatMode();
	        else
	        	repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores it so
     * loadRepeatMode and later playlists pick it up. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
        if (playlist != null)
        	playlist.repeatMode = repeatMode;
        
        updateRepeatIndicator(repeatMode);
        
		SharedPreferences prefs = getSharedPreferences("com.evlanex.kicauburungcendetpikat.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
            
        if ((toastMsg != null) && (toastMsg.length() > 0))
        	showToast(toastMsg);
    }
    
    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, shuffling each when
     * switching to SHUFFLE. The service's playlist is not shuffled a second time when
     * sharesOrderWith reports that it shares order with this one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMsg)
    {
        if (playlist != null)
        {
        	playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
            	playlist.shuffle();
            }
        }
        
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        {
        	currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
            	boolean shuffleOtherPlaylist = (playlist == null) || ! currentPlaylist.sharesOrderWith(playlist);
            	if (shuffleOtherPlaylist)
            	{
            		currentPlaylist.shuffle();
            	}
            }
        }
        
        updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getSharedPreferences("com.evlanex.kicauburungcendetpikat.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
        
        if ((toastMsg != null) && (toastMsg.length() > 0))
        	showToast(toastMsg);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type except NONE does.
     */
    private boolean isPhoneCapable()
    {
		// Check the phone capabilities here
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Shows the refresh progress on the refresh action, or defers it until the menu is created
    private void showRefreshAction()
    {
        // With the menu item present the action view expands at once; otherwise the request is
        // kept for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            // Set flag so we can start the progress bar animation when the menu is created
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not show progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressPending = false;
    }
    
    /**
     * The text goes into statusText even when the view is missing, so it is saved and shown once
     * the view exists.
     */
    private void setTrackTitle(String trackTitle)
    {
    	// Set status text here since this can be invoked from the broadcast receiver
    	statusText = trackTitle;
    	
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        	trackTitleView.setText(trackTitle);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is
     * not a live stream and, for ringtones, telephony support, and shows a toast for the first
     * check that fails. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back through SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int trackType)
    {
    	// First, check is external storage is available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
		    	AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex))
					selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						// Live streams cannot be used as ringtones
						Toast.makeText(Audio278671.this,
								getString(R.string.unable_to_set_live_stream, getMediaTypeName(trackType)),
								Toast.LENGTH_LONG).show();
					}
					else if (! isPhoneCapable() && (trackType == TYPE_RINGTONE))
					{
						// If the phone is not capable, do not allow ringtones to be set
						Toast.makeText(Audio278671.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(Audio278671.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.evlanex.kicauburungcendetpikat.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.evlanex.kicauburungcendetpikat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_TYPE", trackType);
						startService(setRingtoneIntent);
					}
				}
				else
				{	
					Toast.makeText(Audio278671.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio278671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio278671.this,
					getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(trackType)),
					Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Finds the seek bar again and enables it only while this playlist is in the service. Once the
     * player is prepared, it sets the maximum to the duration, shows position and total time (0:00
     * for -1) and starts seekBarUpdater if playing. A new change listener is set on each call:
     * user drags update the time text, and seek the service only while this playlist plays.
     */
    private void updateSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
        {
    		if ((audioService != null) && isPlaylistPlaying())
    		{
	    		seekBar.setEnabled(true);
    			
	    		if (audioService.isPrepared())
	    		{
	    			seekBar.setMax(audioService.getDuration());
	                
		            // The title is filled from the service only when trackTitleView is null, as
		            // after onStop or playTrackAt.
		            if (trackTitleView == null)
		                setTrackTitle(audioService.getNowPlayingText());

		            int seekPosition = audioService.getCurrentPosition();
	                if (seekPosition != -1)
	                {
		                seekBar.setProgress(seekPosition);
	                    setCurrentTimeText(TimeFormatter.format(seekPosition));
	                }
	                else
	                {
	                	seekBar.setProgress(0);
				        setCurrentTimeText("0:00");
	                }

                	int totalTime = audioService.getDuration();
	                setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

	                if (audioService.isPlaying())
			            seekBar.postDelayed(seekBarUpdater, 1000);
	    		}
	    		else
	    		{	
	              	seekBar.setProgress(0);
	    		}
	            
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	            {
	            	@Override
	            	public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
	            	{
	            		if (fromUser)	// Flag to indicate whether changed by user
	            		{
	            			if (audioService != null)
	            			{
		            			if (isPlaylistPlaying())
		            			{
		            				audioService.seekTo(progressValue);
		            			}
		                    	setCurrentTimeText(TimeFormatter.format(progressValue));
	            			}
	            		}
	            	}

	            	@Override
	            	public void onStartTrackingTouch(SeekBar seekBar)
	            	{
	            		// Nothing to do
	            	}

	            	@Override
	            	public void onStopTrackingTouch(SeekBar seekBar)
	            	{
	            		// Nothing to do
	            	}
	        	});

	        	// audioService is non-null here, since the branch checked it above.
	        	updatePlayPauseButtons(audioService.isPlaying());
	    	}
    		else
    		{
            	seekBar.setEnabled(false);
    		}
        }
    }
    
    /**
     * SEQUENTIAL and any other mode draw the shuffle icon muted. SHUFFLE keeps the current icon
     * and uses the highlight color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                	break;

                case SHUFFLE:
                	shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                	break;

                default:
                	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                	break;
            }
        }
    }

    /**
     * OFF and any other mode draw the repeat icon muted, ONE_TRACK draws the repeat-one icon
     * highlighted, and ALL_TRACKS ends with the repeat icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
    	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                	break;

                case ONE_TRACK:
                	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                	repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                	break;

                case ALL_TRACKS:
                	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                	repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                	break;

                default:
                	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                	break;
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller passes true and this
     * playlist is the service's playlist, so true passed while another playlist plays still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// Only show the pause button when this activity's playlist is the one playing
    	isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Reuses one Toast, so quick repeated presses replace the text instead of stacking; null or
     * empty messages are dropped.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below Android M there is no write-settings grant to check, so this returns true.
     */
    private boolean canWriteSystemSettings()
    {
    	return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with startActivityForResult, and onActivityResult resumes the
     * request; any other choice, or cancelling, clears it.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
    {
        // Save this for onActivityResult to handle
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
    	
        String permissionRequest = getString(R.string.write_settings_permission_request);

        showPermissionDialog(permissionRequest,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Open the 'Write system settings' screen for this app
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI must name this app for the settings screen
                                    // to show its switch.
                                    intent.setData(Uri.parse("package:com.evlanex.kicauburungcendetpikat"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // 'Cancel' event here...
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // Cancel any pending requests
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel any pending requests
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog calls onCancelListener instead.
     */
    private void showPermissionDialog(String requestText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Show an explanation to the user asynchronously
        new AlertDialog.Builder(this)
            .setMessage(requestText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Request code for the settings screen opened by requestWriteSettingsThenSet and checked in
     * onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;	// Must not clash with REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND or REQUEST_SET_ALARM_SOUND
}
