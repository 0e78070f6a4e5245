/*
 * Shows a playlist of audio tracks, drives a bound playback service from it, and keeps the
 * on-screen controls in step with that service through broadcasts. onCreate either builds the
 * playlist straight from resource arrays or asks a playlist manager service to load or expand it.
 * The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts later replace the playlist and hand it to
 * the player through syncServicePlaylist. onStart binds the player and registers three receivers,
 * and onStop undoes both, so player broadcasts reach this screen only while it is started. Shuffle
 * and repeat live in shared preferences, while ringtone actions pass through a write-settings step
 * and a storage permission step, carrying the action and track position in pendingRequestCode and
 * pendingTrackIndex.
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
import android.media.RingtoneManager;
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
 * Listens to its own control buttons through onClick, and to row taps and row context menus
 * through the two TrackListAdapter interfaces. refreshAdapter passes this activity to the adapter
 * in all three listener roles.
 */
public class Audio278672 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Receives the player service's broadcasts for the five actions registered in onStart. Every
	 * action is ignored unless the service's playlist isSameAs this screen's playlist, so a
	 * service busy with another screen's list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.STATE");

					// The extra must hold the exact name of a PlayerState constant, because
					// Enum.valueOf throws for any other string, including null.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
					switch (playerState) {
					// A new track is being prepared: the title comes from the service and the
					// pause button is shown early. Blinking stops and the time view is forced
					// visible, because the blinker may have left it hidden. Progress is reset to
					// the start.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateSeekBar(); // calls updatePlayPauseButtons
						// updateSeekBar passes audioService.isPlaying() on to the buttons, and
						// only when this list is the service's list. This second call forces the
						// playing layout even if that flag has not changed yet when the broadcast
						// arrives.
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// While paused, the blinker repeatedly flips the current-time view between
					// visible and invisible, so the paused position flashes.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						// onStop sets seekBar to null, so it is looked up again before progress is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track text, so that
						// message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
					}

					// Every state change rebinds all rows, so each row can show the new player
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evlanex.kicauburungcendetpikat.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar takes from getDuration. A missing extra counts as 0.
						int position = intent.getIntExtra("com.evlanex.kicauburungcendetpikat.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.evlanex.kicauburungcendetpikat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no-track string. If the service is stopped
					// and the title does not already show that string, the text is blanked
					// instead, which matches the title clearing done in the Stopped case.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.evlanex.kicauburungcendetpikat.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.evlanex.kicauburungcendetpikat.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE");
					// An error without a message leaves the title unchanged.
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for this playlist with what is on disk and what the
	 * player is doing, off the main thread. The activity field must be set before execute, because
	 * doInBackground dereferences it at once. The result tells onPostExecute whether any cache
	 * entry was written, and the adapter is refreshed only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio278672 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// result is unboxed here. doInBackground returns a boxed primitive, so it is never
			// null.
			if (!isCancelled() && result && activity.recyclerView != null) {
				// call notifyDataSetChanged() on the adapter to sync with any
				// in-memory changes
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;

			// Without a playlist or a bound cache service, nothing is scanned and false is
			// returned, so no refresh follows.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean offlineModeEnabled = CacheSettings.isOfflineModeEnabled();
				String uri;
				CacheItem cacheItem;
				CacheItem.Status status;
				boolean isCurrentTrack;
				AudioItem currentItem;
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem track;
					int len = activity.playlist.size();
					// The loop checks isCancelled on each pass, so the cancel(true) sent from
					// onStop ends the scan between tracks.
					for (int i = 0; i < len && !isCancelled(); i++) {
						track = activity.playlist.getItem(i);
						if (track != null) {
							uri = track.uri;
							isCurrentTrack = track.isSameTrack(currentItem);
							if (activity.audioCacheService.containsAudio(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// With caching off, the downloaded flag is always removed.
									// With it on, the flag is removed only when the cached file is
									// missing.
									if (!cachingEnabled || !activity.isCachedFilePresent(uri)) {
										// remove the downloaded flag from the
										// cache item
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								status = cacheItem.status;
								// In offline mode a queued, cacheable, non-live track starts
								// downloading with the same arguments as the plain Download menu
								// entry, which does not autoplay.
								if (offlineModeEnabled && status == CacheItem.Status.QUEUED) {
									// cache is set to auto-download but the file
									// has not been downloaded yet
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track then takes its status from the service: STREAMING
							// or PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused. Any other player state leaves the status as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the downloaded flags are checked, and playback
					// statuses stay as they are.
					AudioItem track;
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						track = activity.playlist.getItem(i);
						if (track != null) {
							uri = track.uri;
							if (activity.audioCacheService.containsAudio(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!cachingEnabled || !activity.isCachedFilePresent(uri)) {
										// remove the downloaded flag from the
										// cache item
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// True as soon as any setDownloaded or setStatus call was made, even one that wrote
			// the same status again.
			return changed;
		}
	}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED both replace the
	 * playlist with the manager's static current playlist and reapply the stored modes, and only
	 * LOADED saves it again. NOT_LOADED falls back to expansion. EXPANDED and ERROR_EXPANDING end
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, because isSameAs must test the playlist
				// being replaced. No bound service counts as not current. A service whose playlist
				// is null counts as current.
				boolean isCurrentPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					isCurrentPlaylist = false;
				}

				// The modes are read from preferences before the swap, so the user's stored
				// settings override the loaded list's own fields.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio278672_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service. This may also copy the service's current
					// index and player state onto the new list.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded list back through the manager. Its PLAYLIST_SAVED
					// reply is handled below and changes nothing on screen.
					savePlaylist();

					// isCurrentPlaylist can be true only when audioService was non-null, so this
					// dereference is guarded.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// If the service is paused on this list after the reload, the time display
					// starts flashing again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved list could be loaded, the list is expanded from the resource
				// arrays. expandPlaylist asks the manager to save the result.
				expandPlaylist();
			} else if ("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same test as for PLAYLIST_LOADED, made before playlist is replaced.
				boolean isCurrentPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					isCurrentPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio278672_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// playlist expansion finished
				hideRefreshAction();
			} else if ("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// success
			} else if ("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs the exact name of a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect: it stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.evlanex.kicauburungcendetpikat.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	static final String TAB_TAG = "Audio";
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it on every
	 * show.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. Its result comes back in
	 * onActivityResult, not in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Action codes 1 to 3. requestStoragePermission also uses them as permission request codes,
	 * and onRequestPermissionsResult dispatches on them.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
	private static final int ACTION_SET_ALARM_SOUND = 3;
	/**
	 * Group ids for context menu entries. onContextItemSelected switches on the group id, and the
	 * values here are all distinct, so each entry reaches exactly one case.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_ABOUT = 6;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_QUEUE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_SET_PROGRESS = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final String TAG = TAB_TAG;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one reachability checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	/**
	 * Sentinel meaning "no pending request" in both pendingRequestCode and pendingTrackIndex. A
	 * real action or position is 0 or greater.
	 */
	private static final int NO_PENDING_REQUEST = -1;
	/**
	 * The list index, player state and current track go to the activity's own preferences file
	 * through getPreferences. The shuffle and repeat modes go to the named file PREFS_NAME, so the
	 * two groups are stored separately.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_NAME = "com.evlanex.kicauburungcendetpikat.AudioActivity";
	/**
	 * Keys for onSaveInstanceState. onCreate reads them back when the activity is recreated.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds. This is passed as the maximum age of a saved
	 * playlist to startPlaylistLoad.
	 */
	private static final long REFRESH_PERIOD = 1000 * 60 * 60 * 24; // 24 hours
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu replays the animation and clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshAdapter plays track 0 and clears it.
	 * onCreate starts it as false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	/**
	 * The track whose info is being fetched. A non-null value marks a running fetch, survives
	 * recreation through instance state, and is cleared when the info is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Values that onPrepareDialog writes into the track info dialog. A null or empty value hides
	 * that section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	ListenerStats listenerStats; // the last stream stats received, read by setIcyStatsForDialog
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * Action waiting for the write-settings or storage permission step. It is reset to
	 * NO_PENDING_REQUEST once the action runs or is refused.
	 */
	private int pendingRequestCode = NO_PENDING_REQUEST;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private View trackInfoView;
	/**
	 * Compared by isNewHtml against a track uri. When the two are equal, the stream stats fetch is
	 * skipped. It is saved and restored with instance state.
	 */
	volatile String lastBadHtml; // html source of the last page which was
									// determined to be invalid
	TrackInfoTask metadataLoader;
	private int pendingTrackIndex = NO_PENDING_REQUEST;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB defaults used until applyTheme replaces them with colors from the toolbar theme.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppInfo.
	 */
	int accentColor = -1;
	/**
	 * serviceBound follows the connection callbacks, and serviceBindRequested is set when
	 * bindService is called. onStop unbinds when either is set, so a bind that has not connected
	 * yet is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Decide which context menu entries are offered and whether their handlers act.
	 * shareMenuEnabled controls the share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick. It starts false, so the first tick hides the time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built on the main thread with the activity, so runnables posted to it run on the main
	 * thread. That is where dialogs are removed and shown after a fetch ends.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * When the player connects, the service adopts this list if it has none or an empty one. If it
	 * already holds the same list, this screen adopts the service's instance. If it holds another
	 * list, both are left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// The flashing starts whenever the service is paused, whichever list it holds.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// no playlist set yet
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Sharing the service's instance means index and state changes the service
					// makes are seen directly here, and the adapter is pointed at the same object.
					playlist = servicePlaylist;

					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh waiting for the connection plays track 0 now that the service is
				// reachable.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to this screen's own cache file. On disconnect, the
	 * cache session is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCacheFile("Audio278672_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;

	/**
	 * Each time BlinkHandler runs this runnable, the current-time view flips visibility. The tick
	 * rate is set inside BlinkHandler.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms while the service reports playing, so the chain stops by
	 * itself once playback stops. A position of -1 means unknown: the time shows 0:00, and the -1
	 * progress is clamped to 0 by ProgressBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Negative positions, such as an adapter's "no position" value of -1, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			// analytics
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry is added with the action as its group id and the track position as its item id,
	 * which onContextItemSelected decodes. The info entry needs a real item, and the ringtone
	 * entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ABOUT, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * From API 23, writing system settings needs the user's grant in system settings. Earlier
	 * versions grant it with the install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends the uri when it
	 * is shareable, and wraps everything in the listening_to string. For example, title "Song",
	 * artist "Band" and no album or year gives "Song (Band)". An item without a title falls back
	 * to its uri alone, and a null item gives an empty text before wrapping.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				text = item.uri;
				if (text == null || text.length() <= 0) {
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio278672_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the system write-settings screen, a granted permission moves a stored action
	 * on to the storage permission step, and a refusal drops it. The granted path leaves the
	 * pending values set, because requestStoragePermission stores and clears them itself.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestCode != NO_PENDING_REQUEST && pendingTrackIndex != NO_PENDING_REQUEST) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = NO_PENDING_REQUEST;
				pendingTrackIndex = NO_PENDING_REQUEST;
			}
			break;
		}
		default: {

			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts its current index, or 0 without a list. Prev
	 * and next go through the service only when it plays this list; otherwise they move the local
	 * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View view) {
		int viewId;
		if (view != null) {
			viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.PLAYER_TYPE", 0);
					startService(intent);

					// analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem audioItem;
		Intent intent;
		int groupId = item.getGroupId();
		// Context menu entries carry the action in the group id and the track position in the item
		// id, as added in onCreateTrackContextMenu. An item id of -1 is left to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			switch (groupId) {
			// The three sound actions share one path: the write-settings grant first, then the
			// storage permission, then setRingtone. The action and position are stored in the
			// pending fields between the steps.
			case CONTEXT_MENU_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ACTION_SET_RINGTONE, position);
					} else {
						requestWriteSettings(ACTION_SET_RINGTONE, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ACTION_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettings(ACTION_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ACTION_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettings(ACTION_SET_ALARM_SOUND, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_SHARE: {
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_ABOUT: {
				// pendingInfoItem must be set before showDialog, because onPrepareDialog reads it
				// to start the fetch.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// The third download argument matches the AUTOPLAY extra used when the cache service
			// is not bound: true here, false for the plain Download entry.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							// need Intent because AudioCacheService is not bound
							intent = new Intent("com.evlanex.kicauburungcendetpikat.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", true);
							startService(intent);
						}

						// analytics
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							// need Intent because AudioCacheService is not bound
							intent = new Intent("com.evlanex.kicauburungcendetpikat.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case CONTEXT_MENU_PLAY_NOW: {
				playTrack(position);

				// analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_QUEUE: {
				playTrack(position);

				// analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the track the service is currently playing from this same
			// list.
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Resets the stored progress of the chosen track to 0. If that track is the one
			// playing from this list, the player also seeks to 0. The rows are redrawn only when
			// something was changed.
			case CONTEXT_MENU_SET_PROGRESS: {
				boolean viewNeedsUpdate = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						viewNeedsUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							viewNeedsUpdate = true;
						}
					}

					if (viewNeedsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DELETE: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							// need Intent because AudioCacheService is not bound
							intent = new Intent("com.evlanex.kicauburungcendetpikat.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				// Returns the superclass result directly, so the handled flag set above does not
				// apply to unknown groups.
				return super.onContextItemSelected(item);
			}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean wasShowingTrackInfo = false;
		boolean wasGettingTrackInfo = false;

		setToolbarTitle(R.string.Audio278672_activity_title);

		// The stub is replaced by the controls layout. With NO_ID as the inflated id, the inflated
		// view keeps the id given in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// create the recycler view for the item list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, so it can skip relayout of
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		// Restores the values written in onSaveInstanceState. A saved pendingInfoItem shows that a
		// track info fetch was running before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingInfoItem != null) {
				wasGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				// display pending status text
				setTrackTitle(statusText);
			}
			// if a loading job was started before the orientation change we want
			// the refresh action in the Toolbar to be animated again if necessary
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}

		pendingRefresh = false;

		// While the manager is still loading or expanding, no new request is sent; the result
		// arrives later through PlaylistManagerReceiver. On a fresh start the expandable check is
		// computed here, while after recreation the values came from the bundle.
		if (Audio278672_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio278672_track_types,
						R.array.Audio278672_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio278672_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {

			// check to see if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio278672_track_types,
					R.array.Audio278672_track_files);
			// A saved copy is loaded with a maximum age of 0 when a track info dialog was showing
			// or being fetched before recreation, and of REFRESH_PERIOD otherwise.
			if (playlistExpandable) {
				needRefreshAction = true;

				// load the saved playlist
				startPlaylistLoad(wasShowingTrackInfo || wasGettingTrackInfo ? 0 : REFRESH_PERIOD);
			} else {
				// A list that is not expandable is built here from the resource arrays, so the
				// adapter gets it without waiting on the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio278672/playlist_763742_633959_278672";
				builder = builder.fromResources(this, R.array.Audio278672_track_files, R.array.Audio278672_track_titles,
						R.array.Audio278672_track_descriptions, R.array.Audio278672_track_types);

				// apply current settings
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshAdapter();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme. onToolbarSwatchReady applies them again
		// later with the app icon color.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch. removeDialog then drops the
					// managed dialog, so the next showDialog builds a fresh one.
					if (metadataLoader != null) {
						metadataLoader.cancel(true);
						metadataLoader = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field, so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the app bar. The refresh item is kept only when
		// needRefreshAction is true and is stored for showRefreshAction and hideRefreshAction. An
		// animation requested before this point is replayed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Unbinding happens in onStop. Here the running fetch is cancelled and the service
		// reference is dropped.
		super.onDestroy();

		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String text;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			handled = true;
			// This entry always answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.share: {
			handled = true;
			text = "";
			// The share text prefers the service's now-playing text plus a shareable uri, then the
			// description of this list's current item, and finally the app name. For example, a
			// prepared service playing "X" with a shareable uri U gives the listening_to text for
			// X, a space, and U.
			if (audioService != null && audioService.isPrepared()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, name);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		// The two shuffle cases leave handled false, so the item is also passed to the superclass
		// below.
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.refresh: {
			handled = true;
			// Saves the scroll position before the expansion replaces the list.
			saveListState();
			expandPlaylist();

			// analytics
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and current track on every pause, and refreshAdapter reads
		// the position back.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleText;
		View heading;
		// Runs on every showDialog for the info dialog. Each of the five optional sections
		// (artist, album, year, stream stats and description) shows its heading, separator line
		// and value only when its text is non-empty; otherwise all three are hidden.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					View line;
					TextView valueText;
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						line = trackInfoView.findViewById(R.id.artist_line);
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						line = trackInfoView.findViewById(R.id.artist_line);
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						line = trackInfoView.findViewById(R.id.album_line);
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						line = trackInfoView.findViewById(R.id.album_line);
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						line = trackInfoView.findViewById(R.id.year_line);
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						line = trackInfoView.findViewById(R.id.year_line);
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						line = trackInfoView.findViewById(R.id.description_line);
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the scroll offset is applied after the dialog has
								// laid out its text.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						line = trackInfoView.findViewById(R.id.description_line);
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams fetch listener stats unless the uri equals lastBadHtml; in that
				// case the info is shown at once without stats. Other items read tag metadata from
				// a bundled asset or over HTTP.
				if (item.type.isLiveStream()) {
					// connect to the remote URL to get listener data
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;

						TrackInfoTaskListener listener = new TrackInfoTaskListener() {
							@Override
							public void onPreExecute() {
							}

							@Override
							public void onPostExecute(ListenerStats stats) {
								showTrackInfo(item, stats);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						metadataLoader = task;
						task.execute(item.uri);
					} else {
						// same HTML as last time
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					pendingInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							metadataLoader = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// Empty tag data falls back to the item's own title. The stream stats
							// section is blanked for these items.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataLoader = task;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							// The playlist folder is prefixed to the asset name. For example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException error) {
							// When the asset cannot be opened, the dialog shows only what the item
							// itself has. That work is posted, so the progress dialog is removed
							// after the current preparation finishes rather than during it.
							error.printStackTrace();
							metadataLoader = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										// no metadata, show what the item itself has
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						HttpMetadataTask task = new HttpMetadataTask(listener);
						metadataLoader = task;
						task.execute(item.uri);
					}
				}
			} else {
				// can't get info. let's just remove the "Getting track info"
				// ProgressDialog.
				if (handler != null) {
					// With no item there is nothing to fetch, and the removal is posted for the
					// same reason as above.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Checks the submenu entry that matches the stored mode. The repeat default branch covers
		// OFF.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					item = submenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					item = submenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					item = submenu.findItem(R.id.repeat_mode_off);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is one of the ACTION_SET_* constants, and pendingTrackIndex holds the
	 * track position saved by requestStoragePermission. An interrupted request delivers an empty
	 * grantResults array, so nothing is set then.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case ACTION_SET_RINGTONE: {

			// An interrupted request gives an empty grantResults, so the length is tested before
			// reading element 0.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case ACTION_SET_NOTIFICATION_SOUND: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ACTION_SET_ALARM_SOUND: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// The pending action is cleared after every result, whether it was granted or not.
		pendingRequestCode = NO_PENDING_REQUEST;
		pendingTrackIndex = NO_PENDING_REQUEST;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react. EXPANDED starts a new expansion, SAVED reloads with the
		// 24-hour maximum age, and every other status does nothing.
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio278672_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(REFRESH_PERIOD);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is retained across a configuration change. onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise no offset is
		// saved, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding delivers the service binder through playerConnection. BIND_AUTO_CREATE creates
		// the service if it is not running. The request flag stops a second bind while the first
		// is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.evlanex.kicauburungcendetpikat.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop, so the null
		// checks stop double registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.POSITION_CHANGED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.TRACK_CHANGED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evlanex.kicauburungcendetpikat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the player connects, this only disables the seek bar. onServiceConnected calls it
		// again once the service is reachable.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio278672_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached title view makes updateSeekBar reload the title from the service
		// after the next start. seekBar is looked up again anyway.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int appIconColor) {
		// -1 means no swatch color, so the controls keep their background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(appIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 uses the toolbar theme's text color, and any other value is used as the color itself.
	 * Play, pause, prev, next, the title and both times get that color. Shuffle and repeat start
	 * in the secondary color, which the indicator updates may change later.
	 */
	private void applyTheme(int baseColor) {
		if (baseColor == -1) {
			int themeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, themeId));
			}
		} else {
			themeColor = baseColor;
		}

		// no good default for inactive color, so blend with the theme
		inactiveColor = themeColor;
		int themeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, themeId), themeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	/**
	 * A missing telephony manager counts as having a radio. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Collapses the refresh item's action view and drops any animation still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and a file at the path the service
	 * gives for it.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null value other than lastBadHtml. A null uri gives false, so such a live
	 * item is shown without a stats fetch.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the local index first, so the index changes even without a service or a valid row.
	 * Clearing trackTitleView makes the next updateSeekBar take the title from the service. If the
	 * player is not bound yet, the play intent itself is used to bind.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The first call creates the adapter, and later calls point it at the current list. The scroll
	 * position saved by saveListState is restored, defaulting to row 0.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio278672));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// restore the position in the list if necessary
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(PREFS_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = false;
				if (playlist.isSameAs(audioService.getPlaylist())) {
					isCurrentPlaylist = true;
				}

				// A pending refresh plays track 0 when the service is preparing, or when it is
				// paused on another list.
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Stores the action and the track position, then does one of three things. If storage write is
	 * already granted, the action runs at once. If the platform asks for a rationale, an
	 * explanation dialog comes first. Otherwise the permission is requested. The action constant
	 * (1 to 3) doubles as the permission request code, so onRequestPermissionsResult can dispatch
	 * on it. The second argument is a playlist position, and setRingtone receives it as one.
	 */
	private void requestStoragePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The permission request reads pendingRequestCode when OK is clicked,
							// so the code sent is the action stored at that moment.
							ActivityCompat.requestPermissions(Audio278672.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = NO_PENDING_REQUEST;
							pendingTrackIndex = NO_PENDING_REQUEST;
							break;
						}
						default: {
							pendingRequestCode = NO_PENDING_REQUEST;
							pendingTrackIndex = NO_PENDING_REQUEST;
							break;
						}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = NO_PENDING_REQUEST;
						pendingTrackIndex = NO_PENDING_REQUEST;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// The request code is the action constant. The position waits in
				// pendingTrackIndex until the result arrives.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Storage is already granted, so the action runs now. A code outside the three actions
			// does nothing, but still clears the pending values.
			switch (requestCode) {
			case ACTION_SET_RINGTONE: {
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case ACTION_SET_NOTIFICATION_SOUND: {
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ACTION_SET_ALARM_SOUND: {
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingRequestCode = NO_PENDING_REQUEST;
			pendingTrackIndex = NO_PENDING_REQUEST;
		}
	}

	/**
	 * Opens the system page where the user grants write-settings to this package. The answer
	 * arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Cancel, or dismissing the
	 * dialog, drops the stored action.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evlanex.kicauburungcendetpikat"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingRequestCode = NO_PENDING_REQUEST;
					pendingTrackIndex = NO_PENDING_REQUEST;
					break;
				}
				default: {
					pendingRequestCode = NO_PENDING_REQUEST;
					pendingTrackIndex = NO_PENDING_REQUEST;
					break;
				}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = NO_PENDING_REQUEST;
				pendingTrackIndex = NO_PENDING_REQUEST;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Blanks the six track info texts and the dialog's scroll offset.
	 */
	void resetTrackInfo() {
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * The stored text defaults to the name of OFF, and valueOf needs an exact constant name. The
	 * fallback chain runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String s = preferences.getString(PREFS_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String s = preferences.getString(PREFS_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Every caller shown passes one of the three RingtoneManager types. Any other value throws.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			label = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			label = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			label = getString(R.string.ringtone);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return label;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example in an empty list, and that case
			// is stored as 0. commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.SAVE", null,
				this, Audio278672_PlaylistManager.class);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME",
				"Audio278672_playlist.json");
		// The manager reads the list from its static holder, so it has to be set before the
		// service is started.
		Audio278672_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The view is looked up lazily. A missing view makes the call do nothing.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Writes the last stream stats received into trackInfoShoutcast, in five lines: status, current
	 * and unique listeners, peak, max and bitrate. Without such stats the text is left as it is.
	 */
	void setIcyStatsForDialog() {
		ListenerStats stats = listenerStats;
		// The stats are compared by reference with ListenerStats.empty(). The status line reads
		// online for any non-zero status.
		if (stats != null && stats != ListenerStats.empty()) {
			String sep = System.getProperty("line.separator");
			trackInfoShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + sep;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners,
					stats.uniqueListeners) + sep;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + sep;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
		}
	}

	/**
	 * The mode goes to the service, to the local list, to the indicator and to preferences. Menu
	 * entries pass null, so only the button path shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (showToastMessage != null && showToastMessage.length() > 0) {
			showToast(showToastMessage);
		}
	}

	private void setRingtone(int position, final int type) {
		// Checks in this order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a phone radio for the ringtone type only. Each failure shows its own toast.
		// The service receives the item, the list folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// can't set ringtone on live streams
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastMessage) {
		// Choosing SHUFFLE reshuffles the local list every time, even when it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list is shuffled only when sharesOrderWith reports no shared order with
		// this list, which avoids shuffling the same order a second time.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean refreshPlaylist = false;
				if (playlist != null) {
					refreshPlaylist = !(servicePlaylist.sharesOrderWith(playlist));
				} else {
					refreshPlaylist = true;
				}
				if (refreshPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (showToastMessage != null && showToastMessage.length() > 0) {
			showToast(showToastMessage);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText mirrors the title. It is saved with instance state and compared against the
		// no-track text in the receiver.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One click listener serves OK and Cancel and switches on the button id. Back or an
		// outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	private void showRefreshAction() {
		// Without the menu item yet, the request is kept in startProgressWhenReady, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// The fields are cleared at once, and the dialog work is posted to the main thread. A
		// non-empty stream title goes below the item title, so "Radio" and "Tune" give "Radio", a
		// blank line, then "Tune". Artist, album and year are blanked for streams.
		metadataLoader = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					listenerStats = stats;
					if (stats != null && stats != ListenerStats.empty()) {
						String sep = System.getProperty("line.separator");

						// A non-empty stream title goes below the item title after a blank line.
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						setIcyStatsForDialog();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text rather than queue several toasts.
	 */
	private void showToast(String showToastMessage) {
		if (showToastMessage != null && showToastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(showToastMessage);
				toast.show();
			}
		}
	}

	/**
	 * The maximum age is in milliseconds. The manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long contentLifespan) {
		Intent intent = new Intent("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.LOAD", null,
				this, Audio278672_PlaylistManager.class);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME",
				"Audio278672_playlist.json");
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", contentLifespan);
		startService(intent);
	}

	// hands the loaded playlist to the service, keeping the service's current
	// track if the service is playing the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				// When the service holds a different list that is not the same as the new one,
				// this returns early and the service keeps its list. When they are the same, the
				// service's index is kept if its item is the service's current item; otherwise the
				// current item is searched in the new list, first as an item and then by uri.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// look for the track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item); // could still return -1
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own index. For
					// example, with the service's index at -1 and its current item at position 2
					// of the new list, index 2 is set.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, so rows can show whether the
				// track plays or is paused.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this screen's list; otherwise play is shown. Exactly
		// one of the two buttons is visible.
		boolean isCurrentPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Repeat-one and repeat-all are tinted in the theme color, while OFF uses the inactive
			// color.
			switch (mode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(primaryColor);
				imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Refreshes the controls and the track list. The track info dialog is left as it is.
	 */
	void updateScreen() {
		updateSeekBar();
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateSeekBar() {
		// The bar is looked up on each call, and it is enabled only while the service plays this
		// list. Position and duration use -1 for unknown, shown as 0:00. The title is reloaded
		// only when trackTitleView was cleared.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress chain while playing. It stops by
						// itself when playing ends.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Only user drags seek, and only while the
				// service still plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and changes only its tint.
			case SHUFFLE:
				imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * "Audio" lower-cased gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return TAG.toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.evlanex.kicauburungcendetpikat.Audio278672.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio278672_PlaylistManager.class);

		// The manager receives an empty list carrying this screen's path and stored modes through
		// its static holder, plus the resource ids of the four track arrays. Saving after
		// expansion is requested, and the PLAYLIST_EXPANDED reply ends the animation started
		// below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio278672/playlist_763742_633959_278672";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio278672_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio278672_track_files);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio278672_track_titles);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio278672_track_descriptions);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio278672_track_types);
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.FILENAME",
				"Audio278672_playlist.json");
		intent.putExtra("com.evlanex.kicauburungcendetpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
}
