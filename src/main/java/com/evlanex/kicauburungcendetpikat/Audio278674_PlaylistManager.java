package com.evlanex.kicauburungcendetpikat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, save or expand (calculate full list of tracks from) a playlist in the background.
 *
 * This keeps the UI responsive while the work of loading, expanding or saving a playlist
 * is done.
 */
public class Audio278674_PlaylistManager extends IntentService
{
	/**
	 * Action to load a saved playlist, which must be specified as the
	 * <code>FILENAME</code> parameter.
	 *
	 * After successfully loading a playlist the broadcast [package].broadcast.PLAYLIST_LOADED
	 * will be issued.  The playlist is then available through {@link #getLoadedPlaylist
	 * getLoadedPlaylist()}.
	 */
	static final String ACTION_LOAD =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.action.LOAD";

	/**
	 * Action to expand (calculate the list of all audio files for) the loaded playlist, using
	 * the resource IDs that specify arrays of track files, titles, descriptions and track types
	 * as parameters.
	 *
	 * After successfully expanding a playlist the broadcast
	 * [package].broadcast.PLAYLIST_EXPANDED will be issued.  The playlist is then available
	 * through {@link #getLoadedPlaylist getLoadedPlaylist()}.
	 *
	 * If the optional <code>SAVE_AFTER_EXPANDING</code> parameter was set to <code>true</code>
	 * the expanded playlist will be saved to <code>FILENAME</code> immediately after the
	 * successful conclusion of the {@link #ACTION_EXPAND} action.
	 */
	static final String ACTION_EXPAND =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the loaded playlist to the file given as the <code>FILENAME</code>
	 * parameter.
	 *
	 * After successfully saving a playlist the broadcast [package].broadcast.PLAYLIST_SAVED
	 * will be issued.
	 */
	static final String ACTION_SAVE =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.action.SAVE";

	/** Cancels the current load or expand action and stops the service. */
	static final String ACTION_CANCEL =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.action.CANCEL";

	/** Broadcasts issued on completion or failure of an action */
	static final String 
		BROADCAST_PLAYLIST_EXPANDED =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_LOADED =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR =
            "com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager.broadcast.ERROR";

	/** Max age for which a saved playlist will be considered fresh.  Older playlists are
	 * not loaded and the status is set to STALE.  Defaults to one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** A playlist's filename */
	static final String EXTRA_FILENAME =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME";

	/** Status name sent with error and not-loaded broadcasts */
	static final String EXTRA_STATUS =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS";

	/** ID of the playlist concerned by a broadcast */
	static final String EXTRA_PLAYLIST_ID =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.PLAYLIST_ID";

	/** Resource ID to an array of string resources that specify file paths and wildcards */
	static final String EXTRA_FILES_RES_ID =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILES_RES_ID";

	/** Resource ID to an array of string resources that specify a title (for notifications)
	 * for each audio file's track */
	static final String EXTRA_TITLES_RES_ID =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource ID to an array of string resources that specify a description (for notifications)
	 * for each audio file's track */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource ID to an array of string resources that specify the track type for each audio
	 * file's track */
	static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Specifies whether a playlist should be written to disk (<i>saved</i>) to
	 * <code>FILENAME</code> immediately after expanding as part of a {@link #ACTION_EXPAND}
	 * action.
	 *
	 * The playlist WILL NOT be saved if this parameter is missing.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// status won't be persisted
	private volatile boolean cancelRequested;
	/**
	 * This is static, so the playlist outlives this service instance and is shared with other
	 * components in the same process. It is never persisted.
	 */
	private static Playlist loadedPlaylist;

	/** Gets the currently loaded playlist
	 *
	 * @return Up to date <code>Playlist</code> object, or <code>null</code> if no playlist is
	 *     currently loaded
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/** Sets the currently loaded playlist */
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * Creates an Audio278674_PlaylistManager object that handles the preparation (loading and
	 * expanding) and storage (saving) of lists of audio file track/resource specifications.
	 */
	public Audio278674_PlaylistManager()
	{
		// The name labels the worker thread. IntentService handles intents on that thread one at a
		// time, in the order they arrive.
		super("Audio278674_PlaylistManager");
	}

	/**
	 * This is replaced on the worker thread for each load or save. onStartCommand and onDestroy
	 * read it from the main thread to request cancellation.
	 */
	private volatile Playlist.PlaylistFile
        fileHandler;
	private volatile Playlist.PlaylistBuilder
		expander;

// =====================
// Load playlists
// =====================

	// ----------------
	// Load playlist (internal)
	// ----------------
	private Playlist loadPlaylist(String filenameToLoad, long maxAgeMilliSecs)
	{
		Playlist newPlaylist = null;

		// Create loading-file class
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not add to the
				// file's measured age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filenameToLoad);

				// Load the playlist if it was read successfully and still 'fresh' (new enough)
				if (fileHandler.isCancelled() || fileHandler.hasFailed())
				{
					// CANCELLED - do nothing; ERROR - report it
					if (fileHandler.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Time since last modified
					long timeSinceLastModifiedMilliSecs = now - fileHandler.timestamp;

					// A max age of zero or less turns the freshness check off. A negative age
					// means the file is dated in the future, and that also counts as stale.
					// Example with the default of 86,400,000 ms: a file modified 25 hours ago is
					// 90,000,000 ms old, so it is STALE.
					if (maxAgeMilliSecs > 0 && (timeSinceLastModifiedMilliSecs < 0 ||
                            timeSinceLastModifiedMilliSecs > maxAgeMilliSecs))
					{
						// STALE - don't load it
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// FRESH - load the playlist
						newPlaylist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException nf)
			{
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}
	
// =====================
// Save playlists
// =====================

	// ----------------
	// Save a playlist
	// ----------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			fileHandler = new Playlist.PlaylistFile(playlist);
			if (fileHandler != null)
			{
				try
				{
					// Save the file
					fileHandler.save(this, filename);

					// SUCCESS
					setStatus(PlaylistStatus.SAVED);

					Intent saveCompleteIntent = new Intent();
					saveCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveCompleteIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saveCompleteIntent);
                    // Returning here keeps a successful save from reaching the error handling
                    // after the block.
                    return;

				}
				catch (IOException ie)
				{
					ie.printStackTrace();
				}
			}
		}

		// If reach here then there has been an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here. broadcastError then leaves out the filename extra.
		broadcastError(filename, null);
	}
// =====================
// Status/Error Handling
// =====================
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status persisted by setStatus rather than the instance field. Callers can
	 * therefore check progress without a reference to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string must be the name of a PlaylistStatus constant. valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	private void setStatus(PlaylistStatus newStatus)
	{
		// Update local and persisted values
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.evlanex.kicauburungcendetpikat.Audio278674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// Use commit so the status is written synchronously
				prefsEditor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whichever status was set last, so setStatus must be called before this
		// method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read only the persisted status, so they work from any component whether or not
	 * the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
    {
        return Audio278674_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio278674_PlaylistManager.readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio278674_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the playlist manager is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Called when the playlist manager is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Only cancel the file handler's save/load if not in the middle of a save
		// (else will leave in a mess)
		if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isLoading() || fileHandler.isSaving()))
		{
			// Request cancellation
			fileHandler.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
		}

		// Cancel the playlist expander if busy
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			// Request cancellation
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles commands to load, save or expand a playlist, broadcasting back the results.
	 * Saving, if requested, will follow expansion.
	 *
	 * @param intent Details of the load/save/expand action as an
	 * {@link android.content.Intent Intent}, specifying one of the Intent constants
	 * {@link #ACTION_LOAD ACTION_LOAD}, {@link #ACTION_SAVE ACTION_SAVE}, or
	 * {@link #ACTION_EXPAND ACTION_EXPAND}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Without an intent there is no action to perform.
		if (intent == null) return;

		final String action = intent.getAction();

		// LOAD action
		if (ACTION_LOAD.equals(action))
		{
			// The status is persisted as LOADING first, so isLoadingOrExpanding reports true to
			// other components for the whole load.
			setStatus(PlaylistStatus.LOADING);

			// Extract parameters from intent
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. It fits in an int before
			// being widened to long.
			final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default 1 day
            // Check the filename parameter is provided
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation can be seen through the flag set by onStartCommand or through the file
			// handler's or expander's own state. Any one of them marks the load as cancelled.
			if (cancelRequested || (fileHandler != null && fileHandler.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
			{
				// Cancelled while loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadCompleteIntent = new Intent();
                    loadCompleteIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Cache copy of the loaded playlist so shared with other components
                    // that share the PlaylistManager's process.
                    Audio278674_PlaylistManager.setLoadedPlaylist(playlist);

                    loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadCompleteIntent);
                }
            }
			else
            {
                Intent loadCompleteIntent = new Intent();
                loadCompleteIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries whatever status loadPlaylist left, for example STALE or NOT_FOUND,
                // so receivers can tell why nothing was loaded.
                loadCompleteIntent.putExtra(EXTRA_STATUS, status.name());
                loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(loadCompleteIntent);
            }
		}

		// EXPAND actions
		else if (ACTION_EXPAND.equals(action))
		{
			// Expanding works on the playlist cached by an earlier load. If none is cached, the
			// result is ERROR_EXPANDING and an error broadcast with no playlist ID.
			Playlist playlistToExpand = getLoadedPlaylist();
			Playlist expandedPlaylist = null;

			setStatus(PlaylistStatus.EXPANDING);

			// Playlist to expand is set - continue
			if (playlistToExpand != null)
			{
				String
						playlistId = playlistToExpand.id,
						filename = intent.getStringExtra(EXTRA_FILENAME);

				// Read parameters from intent
				int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId =
								intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId =
								intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId =
								intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Check whether to save to the given filename after expanding
				boolean saveAfterExpanding = false;

				if (filename != null && !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;

				// Cancelled before expanding
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				else if (playlistToExpand != null)
				{
					// Get resources and check for valid
					Resources resources = getResources();
					if (resources != null)
					{
						// Create the expander
						expander = new Playlist.PlaylistBuilder(
								playlistToExpand.id, playlistToExpand.name);
						if (expander != null)
						{
							// Load resources and expand
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carry the playlist's settings over to the expander
							Playlist.PlaylistBuilder builder = expander;
							// Shuffle, repeat and the current track and position are copied, so
							// the expanded playlist keeps the playback state of the one it
							// replaces.
							builder.shuffleMode =
								playlistToExpand.shuffleMode;
							builder.repeatMode =
								playlistToExpand.repeatMode;
							builder.currentTrack =
								playlistToExpand.currentTrack;
							builder.currentPosition =
								playlistToExpand.currentPosition;
							expandedPlaylist = builder.addItems(
										files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancelled during expand
				if (expander != null && expander.isCancelled())
				{
					// Set status and broadcast error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				// EXPANDED and optionally SAVED successfully - no error
				else if (expandedPlaylist != null)
				{
					// EXPANDED is set before any save. A save that follows moves the status on to
					// SAVING, then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null)
					{
						Intent expandCompleteIntent = new Intent();
						expandCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Cache in local static memory for fast retrieval by main thread
						Audio278674_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						expandCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(expandCompleteIntent);
					}

					// Save after expanding?
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else if (!cancelRequested)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		// SAVE action
		else if (ACTION_SAVE.equals(action))
		{
			// If no playlist is loaded, savePlaylist reports ERROR_SAVING and broadcasts an error.
			setStatus(PlaylistStatus.SAVING);

			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getLoadedPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * This runs on the main thread, while onHandleIntent runs on the worker thread. A cancel
	 * request therefore takes effect even while an earlier intent is still being processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Deal with the CANCEL action immediately
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
            // The flag and the two handlers are volatile because they are written here on the main
            // thread and read on the worker thread.
            cancelRequested = true;
            if (fileHandler != null) fileHandler.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
            if (expander != null) expander.cancel();

			stopSelf();
		}

		// The cancel intent is still passed on and queued like any other. Its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
