/*
 * Keeps an in-memory map from audio URIs to their cached-download state and coordinates three
 * helper services (AudioCacheSaver, AudioCacheLoader, FileDownloader) through broadcasts. Requests
 * arrive as start intents or direct calls. The service starts the helper and records the file name
 * it is waiting for. Its three private receivers act only on results that match that name, or on
 * URIs already in the map, and then rebroadcast the outcome under AudioCache actions. Switching
 * cache files first saves the current map, holds the new name in pendingFileName, and loads it
 * once the save finishes, fails or is cancelled. Map accessors delegate to cacheMap and return
 * neutral defaults once onDestroy has nulled it.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evlanex.kicauburungcendetpikat.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {

    /**
     * Set only when a load result is accepted. Empty means no file has been loaded yet, in which
     * case switchCacheFile loads directly and onDestroy saves nothing.
     */
    private String currentFileName = ""; // file yang cacheMap, dipakai sekarang
    /**
     * Name to load once the save started by switchCacheFile reports back. It is cleared when that
     * load starts or when the same file finishes loading.
     */
    private String pendingFileName = ""; // file yang di-load setelah cacheMap
                                            // disimpan ke file
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    /**
     * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy.
     * The null checks there keep each one from being registered twice.
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A single outside listener that receives every status change after the STATUS_CHANGE
     * broadcast is sent. It may be null.
     */
    private Listener listener;

    /**
     * Names of the save and load currently in flight. Receivers ignore results carrying any other
     * name and reset these to "" when a result is handled, so a repeated request for the same name
     * is dropped while one is pending.
     */
    private String saveFileName;
    private String loadFileName;
    /**
     * Set true when a helper service is started, and false when its result arrives or the service
     * is destroyed.
     */
    private boolean saving;
    private boolean loading;

    /**
     * Replaced wholesale by the map parcelled back from the loader, and set to null in onDestroy.
     * saveCache casts it to AudioCacheMap, so any replacement must be of that type.
     */
    private CacheSession cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();

	/**
	 * Handles AudioCacheLoader results. Only a result whose FILENAME equals loadFileName is acted
	 * on, so results from an earlier, superseded request are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
				if (fileName != null && fileName.equals(loadFileName)) {
					currentFileName = fileName;
					// The loaded map replaces the current one entirely. The old map's listener
					// does not come with it, which is why a new listener is attached just below.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.evlanex.kicauburungcendetpikat.extra.AUDIO_CACHE");
					// Clearing the pending name here stops the saver receiver from starting this
					// same load a second time.
					if (fileName.equals(pendingFileName))
						pendingFileName = "";
					// Same forwarding as in onCreate: each status change is rebroadcast first,
					// then passed to the outside listener.
					cacheMap.setListener(new Listener() {

						@Override
						public void onStatusChanged(String audioUri, Status status) {
							broadcastStatusChange(audioUri, status);
							if (listener != null)
								listener.onStatusChanged(audioUri, status);
						}

					});
					broadcastLoaded(fileName);
					loading = false;
					loadFileName = "";
				}
			} else if ("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadFileName = "";
				}
			} else if ("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastError();
					loading = false;
					loadFileName = "";
				}
			}
		}	
		
	
	}

    /**
     * Handles AudioCacheSaver results. All three outcomes clear the in-flight save and then start
     * any pending load, so a file switch goes ahead even when saving the old map failed or was
     * cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Example: switchCacheFile("b") while "a" is current sets pending to "b"
                        // and saves "a". When SAVED for "a" arrives, loadCache("b") sets
                        // loadFileName to "b", starts the loader and clears pendingFileName
                        // itself.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        } // end onReceive()

    } // end class AudioCacheSaverReceiver

    /**
     * Turns FileDownloader progress into map state and AudioCache broadcasts. URIs that are empty
     * or not present in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This is a separate if rather than part of the else-if chain below; the actions are
            // distinct strings, so at most one branch matches any intent.
            if ("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.containsAudio(uri)) {
                    String filePath = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH", filePath);
                    sendBroadcast(downloadingIntent);
                }
            }

            if ("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.containsAudio(uri)) {
                    String filePath = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH");
                    // The downloaded flag is what download() and deleteCachedFile() check later.
                    // The autoplay extra is passed through unchanged from the original download
                    // request.
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", false);
                    broadcastDownloaded(uri, filePath, autoplay);
                }
            } else if ("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.containsAudio(uri)) {
                    // A cancelled download only changes status; the downloaded flag and stored
                    // file path are left as they were.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.containsAudio(uri)) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present; otherwise a generic
                    // error with an empty FILE extra is sent.
                    if (error != null && error.length() > 0)
                        broadcastError(error);
                    else
                        broadcastError();
                }
            }

        } // end onReceive()

    } // end class FileDownloaderReceiver

    /**
     * Starts AudioCacheSaver with the whole map under the name fileName. A request for the name
     * already being saved is dropped, and an empty name or a null map does nothing.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(saveFileName)) {
            // bikin intent
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
            saving = true;
            // saveFileName is recorded so that the saver receiver can match this request's result.
            saveFileName = fileName;
            // start service
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already being loaded; the result
     * arrives at AudioCacheLoaderReceiver. It does not wait for any save in progress, so a
     * save-then-load sequence must go through switchCacheFile. Nothing is loaded once cacheMap is
     * null after onDestroy.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null && !fileName.equals(loadFileName)) {
                // bikin intent
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
                // start service
                loading = true;
                loadFileName = fileName;
                startService(intent);
                // Covers the case where this load was started directly, so the saver receiver will
                // not start it again later.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * All three broadcastError overloads send the same ERROR action. This one puts "" in FILE. The
     * one-argument form puts the message in FILE, and the two-argument form puts the URI in FILE
     * and the message in ERROR_MESSAGE.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILE", "");
		sendBroadcast(intent);
    }

    final void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILE", message);
        sendBroadcast(intent);
    }

    final void broadcastError(String audioUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILE", audioUri);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so a receiver can rebuild it with Status.valueOf. The
     * status must be non-null because name() is called on it.
     */
    final void broadcastStatusChange(String audioUri, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.STATUS", status.name());
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILE", audioUri);
        sendBroadcast(intent);
    }

    /**
     * Sent after a successful download. AUTOPLAY carries the flag from the request that started
     * it.
     */
    final void broadcastDownloaded(String audioUri, String filePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", audioUri);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH", filePath);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sent only after DeleteTask reports success, with the path that was removed.
     */
    final void broadcastDeleted(String audioUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", audioUri);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * From Android 13 (TIRAMISU) the export flag can be passed; RECEIVER_NOT_EXPORTED limits these
     * receivers to broadcasts from this app. Older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The comparison with EMPTY_CACHE is by reference. A shared empty instance is swapped for
        // a fresh map before a listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap();
        }
        // setup listener
        cacheMap.setListener(new Listener() {
            @Override
            public void onStatusChanged(String audioUri, Status status) {
                broadcastStatusChange(audioUri, status);
                if (listener != null) {
                    listener.onStatusChanged(audioUri, status);
                }
            }
        });

        // setup FileDownloaderReceiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evlanex.kicauburungcendetpikat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        // setup AudioCacheSaverReceiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                saveFileName = "";
            }
        }

        // setup AudioCacheLoaderReceiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }

    }

    /**
     * Dispatches on the intent action. START does nothing beyond what onCreate has already set up.
     * A missing or empty FILENAME falls back to the default cache file name. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless a new start request
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.evlanex.kicauburungcendetpikat.AudioCache.action.START".equals(action)) {
            // baru start pertama kali
        } else if ("com.evlanex.kicauburungcendetpikat.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.evlanex.kicauburungcendetpikat_cache.dat";
            saveCache(fileName);
        } else if ("com.evlanex.kicauburungcendetpikat.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.evlanex.kicauburungcendetpikat_cache.dat";
            loadCache(fileName);
        } else if ("com.evlanex.kicauburungcendetpikat.AudioCache.action.SET_ITEM".equals(action)) {

        } else if ("com.evlanex.kicauburungcendetpikat.AudioCache.action.DOWNLOAD".equals(action)) {
            String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", false);
            // The boolean result of download() is not used here; outcomes reach clients only
            // through broadcasts.
            download(uri, overwrite, autoplay);
        } else if ("com.evlanex.kicauburungcendetpikat.AudioCache.action.DELETE".equals(action)) {
            String uri = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Receivers are unregistered first, so the result of the final save below is never received
     * here. Resetting saveFileName ensures that save is not dropped as a duplicate. The listener
     * is then detached and the map nulled, so later accessor calls return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        saveCache(currentFileName);
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    @Override
    public final boolean containsAudio(String audioUri) {
        if (cacheMap != null)
            return cacheMap.containsAudio(audioUri);
        else
            return false;
    }

    @Override
    public final boolean isDownloaded(String audioUri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(audioUri);
        else
            return false;
    }

    @Override
    public final Status getStatus(String audioUri) {
        if (cacheMap != null)
            return cacheMap.getStatus(audioUri);
        else
            return Status.NONE;
    }

    @Override
    public final void setStatus(String audioUri, Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(audioUri, status);
    }

    @Override
    public final String getFilePath(String audioUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(audioUri);
        else
            return "";
    }

    @Override
    public final void setFilePath(String audioUri, String filePath) {
        if (cacheMap != null)
            cacheMap.setFilePath(audioUri, filePath);
    }

    @Override
    public final void setDownloaded(String audioUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(audioUri, downloaded);
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null)
            return cacheMap.getCachePath();
        else
            return "";
    }

    @Override
    public final void setItemStatusAt(String audioUri, int segmentIndex, Status status) {
        if (cacheMap != null)
            cacheMap.setItemStatusAt(audioUri, segmentIndex, status);
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFileName(fromUri);
        else
            return "";
    }

    @Override
    public final String createFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.createFilePath(fromUri);
        else
            return "";
    }

    @Override
    public final void setProgress(String audioUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(audioUri, progress);
    }

    @Override
    public final CacheItem getCacheItem(String audioUri) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(audioUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * newFileName must be non-null because length() is called on it, and an empty name does
     * nothing. If no file is current, the new one loads at once. If a different file is current,
     * it is saved first and the new name waits in pendingFileName. Asking for the current file
     * clears any pending switch.
     */
    public final void switchCacheFile(String newFileName) {
        if (newFileName.length() > 0) {
            if (currentFileName == null || currentFileName.length() == 0) { // blm ada yg disimpan
                loadCache(newFileName);
            } else {
                if (!newFileName.equals(currentFileName)) { // sudah ada yg
                                                            // disimpan
                    // simpan yg sekarang
                    // load yang baru
                    pendingFileName = newFileName;
                    saveCache(currentFileName);
                } else {
                    // do nothing, file sama
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only an entry whose status is DOWNLOADING gets a CANCEL request sent to FileDownloader.
     * QUEUED and all other states are left alone. The map's status changes only when
     * FileDownloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                Status status = cacheMap.getStatus(uri);
                if (status != Status.QUEUED) {
                    if (status == Status.DOWNLOADING) {
                        Intent intent = new Intent("com.evlanex.kicauburungcendetpikat.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", uri);
                        startService(intent);
                    }
                }
            }
        }
    }

	/**
	 * Returns true whenever storage access is allowed and the entry is marked downloaded, even if
	 * the path is empty or the deletion is still running. The real outcome arrives later as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (StorageAccess.isAllowed() && cacheMap.isDownloaded(uri)) {
				final String filePath = cacheMap.getFilePath(uri);
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						// DeleteTask runs the deletion and reports success as a boolean to the
						// callback. Only on success is the entry reset to READY and DELETED
						// broadcast.
						new DeleteTask(new DeleteTask.Callback() {

							@Override
							public void onDeleteFinished(boolean status) {
								if (status) {
									setDownloaded(uri, false);
									setStatus(uri, Status.READY);
									broadcastDeleted(uri, filePath);
								} else {
									// The error text comes from a string resource formatted with
									// the path, and is sent with the URI in the FILE extra.
									broadcastError(uri,
											getString(R.string.unable_to_delete_file, filePath));
								}
							} // end onDeleteFinished

						}).execute(filePath);
					} else {
						// The file is already gone, so the entry is just reset to READY; no
						// DELETED broadcast is sent from this branch.
						cacheMap.setDownloaded(uri, false);
						cacheMap.setStatus(uri, Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	} // end deleteCachedFile

	/**
	 * Returns false when cacheMap is null, the URI is empty, or storage access is not allowed.
	 * Returns true when a cached copy is announced or the downloader is started.
	 */
	public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
		if (cacheMap == null || uri == null || uri.length() <= 0)
			return false;

		// data cukup
		if (!overwrite) { // jangan overwrite
			// A cached copy is reused only if the entry is flagged downloaded and the file still
			// exists on disk. Otherwise the code falls through and downloads again.
			if (cacheMap.isDownloaded(uri)) {
				String filePath = cacheMap.getFilePath(uri);
				if (new File(filePath).exists()) {
					cacheMap.setStatus(uri, Status.READY);
					Intent cachedIntent = new Intent();
					cachedIntent.setAction("com.evlanex.kicauburungcendetpikat.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", uri);
					cachedIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH", filePath);
					cachedIntent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", autoplay);
					sendBroadcast(cachedIntent);
                    return true;
				}
			}
		}

		// The cached-copy check above runs before this permission check, so an existing file can
		// be announced even without storage access.
		if (!StorageAccess.isAllowed())
			return false;

		// The entry stays QUEUED until FileDownloader sends DOWNLOADING, and cancelDownload
		// ignores it until then.
		cacheMap.setStatus(uri, Status.QUEUED);

		File cachePath = new File(cacheMap.getCachePath());
		// The result of mkdirs is not checked; it returns false when the directory already exists.
		cachePath.mkdirs();
		// A fresh path is created for every download and stored in the map; the intent below reads
		// it back from the map.
		String filePath = cacheMap.createFilePath(uri);
		cacheMap.setFilePath(uri, filePath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", uri);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TO_PATH", cacheMap.getFilePath(uri));
		intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", autoplay);
		// The caller's overwrite flag only decides whether the cached-copy check above runs; the
		// downloader itself always receives false.
		intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.OVERWRITE", false);
		ArrayList<String> unaccepted = new ArrayList<>();
		unaccepted.add("text/html");
		intent.putStringArrayListExtra("com.evlanex.kicauburungcendetpikat.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
		startService(intent);

		return true;
	}

}
