/*
 * Runs as a background IntentService that loads, expands and saves a playlist in response to LOAD,
 * EXPAND and SAVE action intents, and reports each outcome as a broadcast. The playlist produced
 * by a successful LOAD or EXPAND is kept in a static field, so later EXPAND and SAVE intents act
 * on whatever an earlier intent left there. Each step records a PlaylistStatus both in an instance
 * field and in private shared preferences, so the static query helpers can read progress from any
 * context. A CANCEL intent is caught in onStartCommand before it is queued: it sets a flag, marks
 * the in-flight file operation CANCELLED and cancels the builder.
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

public class Audio278672_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance; it is written by a successful LOAD or EXPAND
    * and by setCurrentPlaylist, and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * Mirrors the status last persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast copy it into their STATUS extra.
    */
   private volatile PlaylistStatus status;
   /**
    * Written by CANCEL on the main thread and read by onHandleIntent on the worker thread, hence
    * volatile.
    */
   private volatile boolean cancelled;
   /**
    * Replaced for each load or save and held in a field so onStartCommand and onDestroy can mark
    * it CANCELLED from another thread.
    */
   private volatile Playlist.PlaylistFile playlistStorage;
   private volatile Playlist.PlaylistBuilder playlistExpander;

   public Audio278672_PlaylistManager() {
      super("Audio278672_PlaylistManager");
      // Only the instance field starts as UNKNOWN; the preferences keep whatever the last
      // setStatus stored.
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
    * load sets no status here, leaving the caller's LOADING in place.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistStorage = new Playlist.PlaylistFile();
      if(this.playlistStorage != null) {
         try {
            // The time is read before loading, so the age is measured against the moment loading
            // started.
            long now = System.currentTimeMillis();
            this.playlistStorage.load(this, filename);
            if(!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
               // For example, with the default maximum of 86400000 and a timestamp 1000 ms before
               // now, age is 1000 and the result is FRESH; a timestamp later than now gives a
               // negative age and STALE, unless the maximum is non-positive.
               long age = now - this.playlistStorage.timestamp;
               // a non-positive maximum age accepts a playlist of any age
               if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                  // Only this branch yields a playlist; STALE sets a status but still returns
                  // null.
                  playlist = this.playlistStorage.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if(this.playlistStorage.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the value that setStatus committed, defaulting to UNKNOWN when nothing has been stored;
    * valueOf requires the stored string to name a PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips straight to ERROR_SAVING; a successful save
    * broadcasts PLAYLIST_SAVED and returns early, while an IOException falls through to the same
    * error path.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistStorage = new Playlist.PlaylistFile(playlist);
         if(this.playlistStorage == null) {
            return;
         }

         try {
            this.playlistStorage.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so the status is stored before any broadcast that follows, and
    * receivers calling getStatus see it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = this.getSharedPreferences("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the current status, so callers set the status first; the filename
    * and id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent i = new Intent();
      i.setAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         i.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         i.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(i);
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING, the file operation is not marked cancelled on destroy; in
      // every other status an active load or save is.
      if(this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isLoading() || this.playlistStorage.isSaving())) {
         this.playlistStorage.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   /**
    * IntentService calls this on its worker thread, one intent at a time, in arrival order.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Playlist playlist;
         String filename;
         Intent i;
         if("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports it; a cancelled load keeps
            // it until CANCELLED_LOADING replaces it below.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME");
            // The default maximum age, 86400000 ms, is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked before the result, so a playlist that finished loading
               // before CANCEL arrived is still dropped and currentPlaylist is left unchanged.
               if(this.cancelled || this.playlistStorage != null && this.playlistStorage.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     i = new Intent();
                     i.setAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     i.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
                     this.sendBroadcast(i);
                  }
               } else {
                  // The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                  i = new Intent();
                  i.setAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  i.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS", this.status.name());
                  i.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME", filename);
                  this.sendBroadcast(i);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND starts from the static playlist, so a LOAD or setCurrentPlaylist must come
            // first; otherwise the result is ERROR_EXPANDING with neither filename nor id.
            Playlist playlistToExpand = currentPlaylist;
            if(playlistToExpand != null) {
               String playlistId = playlistToExpand.id;
               // Each extra names a string-array resource; the four arrays are passed to addItems
               // in files, titles, descriptions, types order.
               int filesResId = intent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveToFilename = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME");
               // A save after expanding needs both a non-empty filename and the flag; either one
               // alone is ignored.
               boolean saveAfterExpanding = saveToFilename != null && !"".equals(saveToFilename) && intent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
               } else if(playlistToExpand != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder takes the id and name, and below the description, category,
                     // author and artwork, from the existing playlist, so only the items come from
                     // resources.
                     this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder pbuilder = this.playlistExpander;
                        pbuilder.description = playlistToExpand.description;
                        pbuilder.category = playlistToExpand.category;
                        pbuilder.author = playlistToExpand.author;
                        pbuilder.artwork = playlistToExpand.artwork;
                        expandedPlaylist = pbuilder.addItems(files, titles, descriptions, types).build();
                     }
                  }
               }

               // The builder's own cancel flag wins over a result, so a cancelled expansion
               // reports CANCELLED_EXPANDING even if build returned a playlist.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expandedPlaylist != null) {
                     Intent expanded = new Intent();
                     expanded.setAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expanded.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     expanded.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.sendBroadcast(expanded);
                  }

                  // The save runs after currentPlaylist is replaced and EXPANDED is broadcast, so
                  // its SAVING, SAVED or ERROR_SAVING status follows EXPANDED.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, saveToFilename);
                  }
               } else if(!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE stores currentPlaylist; savePlaylist sets SAVING again and reports ERROR_SAVING
            // when no playlist has been loaded or expanded.
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME");
            this.savePlaylist(currentPlaylist, filename);
         } else if(!"com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.CANCEL".equals(action)) {
            // other actions are ignored; CANCEL is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so it can reach the worker's
      // operation while it is still running; that is why the shared fields are volatile.
      if(intent != null && "com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistStorage != null) {
            this.playlistStorage.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // stopSelf also leads to onDestroy, which repeats the cancellation checks; the intent
         // still goes to super.onStartCommand below, and onHandleIntent ignores CANCEL.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
