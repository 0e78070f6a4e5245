/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * Playlist file and caches it if it is not too old. EXPAND rebuilds the cached Playlist with extra
 * items taken from string-array resources, and can then save it. SAVE writes the cached Playlist
 * to a file. Each step stores a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static is...() checks can read it through any ContextWrapper without a service instance.
 * Results go out as broadcasts carrying the filename, the playlist id or the status name. A CANCEL
 * intent is caught in onStartCommand before it is queued, and the handler checks for it after
 * loading or building.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278671_PlaylistManager extends IntentService
    {
	/*
	 * The current (or most recent) Playlist, kept in memory.
	 */
	private static Playlist	cachedPlaylist = null;
	/*
	 * The PlaylistFile currently used to load or save a Playlist.
	 */
	private volatile Playlist.PlaylistFile					loader;
	/*
	 * The PlaylistBuilder currently used to expand the cached Playlist.
	 */
	private volatile Playlist.PlaylistBuilder				expander;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean								cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus							status = PlaylistStatus.UNKNOWN;
	
	/*
	 * ========================================================================================
	 * HELPER AND CONSTRUCTOR METHODS
	 * ========================================================================================
	 */
	public Audio278671_PlaylistManager()
	    {
		// The name given to the IntentService worker thread.
		super("Audio278671_PlaylistManager");
	    }

	/**
	 * The cache is static, so every instance and every caller in the package shares it; this class
	 * replaces it only after a successful load or expand.
	 */
	static Playlist getCachedPlaylist()
    	{
    	return cachedPlaylist;
    	}
	

    /**
     * Returns the Playlist only when the load neither failed nor was cancelled and the file's age
     * fits maxAgeMillisecs; otherwise it returns null with the status set. Example: with maxAge
     * 86400000, a file stamped 172800000 ms before the start is STALE. A stamp after the start
     * gives a negative age, also STALE. A maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename_, long maxAgeMillisecs )
    	{
    	Playlist		result = null;
    	long			timeStart, ageInMillis;
    	
		// Kept in a field so onDestroy and onStartCommand can mark this load CANCELLED while it
		// runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		    {
			try
	        	{
	        	// The start time is taken before loading, so the age is measured from when the
	        	// load began.
	        	timeStart = System.currentTimeMillis();
	        	loader.load(this, filename_);
	        	// A cancelled load leaves the status as the caller set it.
	        	if (loader.isCancelled() == false && loader.hasFailed() == false)
	        	    {
	        		// The age is the start time minus the timestamp held by the loader.
	        		ageInMillis = timeStart - loader.timestamp;
	        		if (maxAgeMillisecs > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillisecs))
	        			setStatus(PlaylistStatus.STALE);
	        		else
		        	    {
		    	        // The Playlist is taken from the loader only on the fresh path, so a stale
		    	        // file that was read still yields null.
		    	        result = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		        	    }
	        	    }
	        	else if (loader.hasFailed())
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			catch (FileNotFoundException fnfe)
	        	{
	        	// NOT_FOUND is kept apart from ERROR_LOADING, so receivers of PLAYLIST_NOT_LOADED
	        	// can tell a missing file from a bad one.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        	}
	    	catch (IOException ioe)
	    		{
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
		    } // if (loader != null)
		return result;
    	}

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored strings come only from name()
     * in setStatus, so valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    	{
    	PlaylistStatus	result = PlaylistStatus.UNKNOWN;
    	// Must use the same preferences name as setStatus, or this would always return UNKNOWN.
    	SharedPreferences	prefs = ctx.getSharedPreferences("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager",
																Context.MODE_PRIVATE);
    	
   		if (prefs != null && prefs.contains("STATUS"))
   			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return result;
    	}

    static void setCachedPlaylist(Playlist cachedPlaylist_)
    {
    	cachedPlaylist = cachedPlaylist_;
    	}

    /**
     * Bad input (a null playlist or a null or empty filename) skips straight to ERROR_SAVING. A
     * successful save returns early after its broadcast, so the error tail runs only on bad input
     * or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    	{
    	if (playlist != null && filename != null && !"".equals(filename))
        	{
       		// SAVING is set before the loader exists, so onDestroy leaves this write alone.
       		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try
	    		{
	    		loader.save(this, filename);
           		// SAVED is stored before the broadcast, so receivers that call readStatus already
           		// see it.
           		setStatus(PlaylistStatus.SAVED);
	       		Intent intent = new Intent();
	            intent.setAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
           		sendBroadcast(intent);
           		return;
	    		}
	    	catch (IOException ioe)
	    		{
	    		ioe.printStackTrace();
	    		}
        	} // if (playlist != null && filename != null && !"".equals(filename))
		// The filename may be null here, in which case broadcastError leaves out the FILENAME
		// extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
		}

	/**
	 * commit() writes synchronously on the calling thread, so readStatus sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
    	{
    	SharedPreferences	prefs;
		SharedPreferences.Editor	editor;
		
    	status = newStatus;
    	prefs = getSharedPreferences("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		    {
			editor = prefs.edit();
			if (editor != null)
			    {		    	
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			    }
		    }
		}

    /**
     * The STATUS extra carries the current field value; the filename and the id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    	{
		Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
   		sendBroadcast(intent);
    	}

	/*
	 * ========================================================================================
	 * CLASS METHODS
	 * ========================================================================================
	 */
	static boolean isExpanding(ContextWrapper ctx)
	    {
		// Reads the stored status, so it works from an Activity without binding to the service.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
		}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
        {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
    	{
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	/*
	 * ========================================================================================
	 * IntentService IMPLEMENTATION
	 * ========================================================================================
	 */
	@Override
	public void onCreate()
	    {
		// Every Service needs to call its superclass implementation ...
		super.onCreate();
		}

	/**
	 * The check uses the status, not the loader state, so a loader created by savePlaylist is not
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	    {
		// Cancel any active loading, but leave saving alone
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
		// Cancel any active expanding
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		// Every Service needs to call its superclass implementation ...
		super.onDestroy();
		}

    /**
     * Does nothing for a null intent or an unknown action.
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    	{
    	String		action;
    	Playlist	playlist = null;
    	
        if (workIntent != null)
            {
            // Gets the action from the incoming Intent
            action = workIntent.getAction();
            // LOADING is stored before the filename is checked, so a missing filename moves it on
            // to ERROR_LOADING.
            if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.LOAD".equals(action))
            	{
            	setStatus(PlaylistStatus.LOADING);
            	String filename = workIntent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME");
            	// Default maximum age: one day
            	long maxAge = workIntent.getLongExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
        		if (filename != null && !"".equals(filename))
        		    {
        			playlist = loadPlaylist(filename, maxAge);
        		
	        		// Cancellation wins even when a playlist was loaded, so a cancelled load never
	        		// replaces the cache.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        		    {
	           			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	    	broadcastError(filename, null);
	            		}
	        		else
	        			if (playlist != null)
	        		    	{
	        				if (playlist != null)
	        				    {
	        	            	Intent intent = new Intent();
	        	                intent.setAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	                // The cache is updated before the broadcast, so receivers calling
	        	                // getCachedPlaylist get the new playlist.
	        	                setCachedPlaylist(playlist);
	        	                intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
	        	               	sendBroadcast(intent);
	        				    }
	        		    	}
	        			else
	        		    	{
	        	            	// Reached on stale, missing, unreadable or failed loads, and the
	        	            	// STATUS extra tells them apart.
	        	            	Intent intent = new Intent();
	        	                intent.setAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	                intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS", status.name());
	        	                intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
	        	               	sendBroadcast(intent);
	        		    	}
        		    }
        		else
        		    {
        			// Reached when the FILENAME extra is missing or empty.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		    }
    		    }
    		else
    			if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.EXPAND".equals(action))
    				{
                	setStatus(PlaylistStatus.EXPANDING);
    				Playlist	pl = getCachedPlaylist();
    				String		cachedPlaylistId;
    				Resources	res;
    				int			filesResId, titlesResId, descriptionsResId, typesResId;
    				String		filename;
    				String[]	aUrls, aTitles, aDescriptions, aTypes;
    				boolean		saveAfterExpanding;
    				
    				// Expanding needs a cached playlist; without one it ends in ERROR_EXPANDING
    				// with no id.
    				if (pl != null)
    				    {
            			cachedPlaylistId = pl.id;
	    				// The resource ids default to 0, yet all four arrays are read below
	    				// without a check, so the caller must pass ids of real string-array
	    				// resources.
	    				filesResId = workIntent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILES_RES_ID", 0);
	    				titlesResId = workIntent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TITLES_RES_ID", 0);
	    				descriptionsResId = workIntent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    				typesResId = workIntent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        			filename = workIntent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME");
	        			// We may save after expanding only if a filename is given as well.
	        			saveAfterExpanding = filename != null && !"".equals(filename)
	        					&& workIntent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        			// A cancel that arrived earlier skips the build; playlist then stays null,
	        			// and the !cancelled test below stops a second error broadcast.
	        			if (cancelled)
	            		    {
	    	       			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	    	broadcastError(null, pl.id);
	            		    }
	                	else
        					if (pl != null)
        					    {
        						res = getResources();
        						if (res != null)
        						    {
	        	    				// Create the builder from the id and name of the cached Playlist
	        	                	expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
	        	                	if (expander != null)
	        	            			{
	        	            			aUrls = res.getStringArray(filesResId);
	        	            			aTitles = res.getStringArray(titlesResId);
	        	            			aDescriptions = res.getStringArray(descriptionsResId);
	        	            			aTypes = res.getStringArray(typesResId);
	        	            			// Copies the metadata, so the rebuilt playlist keeps the
	        	            			// cached one's versions, origin and options.
	        	            			expander.dataTypeVersion = pl.dataTypeVersion;
	        	            			expander.origin = pl.origin;
	        	            			expander.builderVersion = pl.builderVersion;
	        	            			expander.options = pl.options;
	        	        				playlist = expander.addItems(aUrls, aTitles, aDescriptions, aTypes).build();
	       	            			    }
        						    }
        					    }
	    	    		// A cancelled builder wins over a built playlist, so the cache is left
	    	    		// unchanged.
	    	    		if (expander != null && expander.isCancelled())
	    	        	    {
	    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	            	broadcastError(null, cachedPlaylistId);
	    	            	}
	    	    		else
	    	        		if (playlist != null)
			        	    	{
			    	        	// When a save follows, savePlaylist overwrites EXPANDED with
			    	        	// SAVING, then with SAVED or ERROR_SAVING.
			    	        	setStatus(PlaylistStatus.EXPANDED);
			    				if (playlist != null)
			    				    {
			    	                	Intent intent = new Intent();
			    	                    intent.setAction("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    	                    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	                    setCachedPlaylist(playlist);
			    	                    intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    	                   	sendBroadcast(intent);
			    				    }
			    				if (saveAfterExpanding)
			    					this.savePlaylist(playlist, filename);
		        		    	}
		            		else if (!cancelled)
			        		    {
			        			setStatus(PlaylistStatus.ERROR_EXPANDING);
			        			broadcastError(null, cachedPlaylistId);
			                	}
    				    }
    				else
    				    {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, null);
    				    }
    				}
    			else
    				if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.SAVE".equals(action))
    	            	{
    					// Save the current cached Playlist using the file name
                    	setStatus(PlaylistStatus.SAVING);
    	            	// A missing filename or an empty cache is handled in savePlaylist and ends
    	            	// in ERROR_SAVING.
    	            	String filename = workIntent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME");
    	            	savePlaylist(getCachedPlaylist(), filename);
    	    		    }
    	    		else
    	    			if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.CANCEL".equals(action))
						    {
						    // Do nothing, cancelling is handled in onStartCommand(...)
   						    }
            }
    	} 	// protected void onHandleIntent(Intent)

	/* 
	 * A CANCEL action is handled right away, before the Intent gets queued for onHandleIntent(...).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	    {
		// Runs on the main thread for every start, so a CANCEL reaches the running load or expand
		// at once. The intent is still passed to super, which queues it, and onHandleIntent then
		// ignores it.
		if (intent != null)
		    {
			String action = intent.getAction();
			if ("com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.action.CANCEL".equals(action))
			    {
				this.cancelled = true;
				// These fields hold the loader and expander of the current work, or of the last
				// work if none is running.
				if (loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			    }
			}
		return super.onStartCommand(intent, flags, startId);
	    }
    }
