/*
 * Owns a single MediaPlayer and drives it through Preparing, Playing, Paused and Stopped for the
 * playlist it is handed. Commands arrive two ways: bound screens call setPlaylist, seekTo,
 * setAutoPlay and the getters directly, while play, pause, stop, previous and next come as start
 * intents to onStartCommand. Every track goes through prepareCurrentItem, which releases the old
 * player, opens the playlist's current item and prepares it asynchronously; onPrepared,
 * onCompletion and onError then move the state on. setState mirrors each state into the playlist
 * and broadcasts it, and handleError retries a failing track until retryCount reaches its limit.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset tracks from the playlist's folder,
 * remote files and live streams from their URI. Screens bind to it (START) for the calls below and
 * send it the play, pause, stop, previous and next actions; every change is broadcast with
 * category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.evlanex.kicauburungcendetpikat.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evlanex.kicauburungcendetpikat.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evlanex.kicauburungcendetpikat.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.evlanex.kicauburungcendetpikat.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.evlanex.kicauburungcendetpikat.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evlanex.kicauburungcendetpikat.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evlanex.kicauburungcendetpikat.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evlanex.kicauburungcendetpikat.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evlanex.kicauburungcendetpikat.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.evlanex.kicauburungcendetpikat.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evlanex.kicauburungcendetpikat.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.evlanex.kicauburungcendetpikat.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.evlanex.kicauburungcendetpikat.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.evlanex.kicauburungcendetpikat.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evlanex.kicauburungcendetpikat.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE";

    /**
     * A failing track is tried this many more times before playback stops with an error.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Failed attempts so far. The screens reset it whenever they hand over a playlist or act on a
     * track, which gives that playback a fresh set of attempts.
     */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private boolean autoPlay;
    /**
     * Passed from start intents into every state broadcast; the service does nothing else with it.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                if (playlist != null) {
                    // Without a track index the playlist's current index is played; with no
                    // playlist held the action is ignored.
                    play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous() and next() move the playlist's index, and only when they report a
                // move is the new current item prepared, with autoPlay set so it starts when
                // ready.
                if ((playlist != null) && playlist.previous()) {
                    autoPlay = true;
                    prepareCurrentItem();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    autoPlay = true;
                    prepareCurrentItem();
                }
            }
        }
        // Not sticky, so if the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the native player even when the service goes away while a track is
        // playing.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A playlist that is not the same as the one held stops what is playing first, so the player
     * only ever plays an item of the playlist held.
     */
    public void setPlaylist(Playlist playlist) {
        // A player that is not stopped is stopped before a different playlist replaces the current
        // one; the same playlist, or any playlist while stopped, is simply taken over.
        if ((this.playlist != null) && (playerState != PlayerState.Stopped) && !this.playlist.isSameAs(playlist)) {
            stop();
        }
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The item the player holds, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean isPrepared() {
        return (playerState == PlayerState.Playing) || (playerState == PlayerState.Paused);
    }

    /**
     * True when the current item comes over the network rather than from the assets.
     */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /**
     * In milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not a position read back from the
            // player after the seek.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            sendBroadcast(intent);
        }
    }

    /**
     * Whether a track that finishes preparing starts playing (true) or waits paused (false). The
     * play, previous and next actions and a track's end turn it on, pause turns it off.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The current item's title, its URI when it has no title, and "" when stopped.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An item with a null or empty title shows its uri; for example, a stream titled "" shows
        // its address.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    /**
     * The mode lives in the playlist held, whose next() obeys it at a track's end.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist held the mode is dropped, and getRepeatMode goes on returning OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // autoPlay is read only now, when the track is ready, so whatever play or pause did while
        // it was preparing is honoured here.
        if (autoPlay) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * At a track's end the playlist's repeat mode picks what comes next: the same track, the next
     * one (round to the first with ALL_TRACKS), or nothing, which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The repeat decision belongs to the playlist: next with TRACK_END returns false when
        // nothing should follow, and the service then stops and stops itself.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            autoPlay = true;
            prepareCurrentItem();
        } else {
            stop();
        }
    }

    /**
     * Returns true, so the player does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handleError();
        return true;
    }

    /**
     * Plays the track at the index (the playlist's first when the index is not valid). A track
     * that is already prepared or preparing goes on from where it is.
     */
    private void play(int index) {
        // An out-of-range index falls back to the first track; with five tracks, index 7 plays
        // track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Set even when the track is already preparing, so that track starts as soon as it is
        // ready.
        autoPlay = true;
        // A request for the track already held does not reopen it: a paused track resumes, and a
        // playing or preparing one is left alone. Any other track, or any track while stopped, is
        // prepared from the start.
        if ((playerState != PlayerState.Stopped) && (item != null) && AudioItem.areSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            prepareCurrentItem();
        }
    }

    private void pause() {
        // Cleared even when nothing is playing yet, so a track still preparing waits paused in
        // onPrepared.
        autoPlay = false;
        if (playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // currentItem is cleared before setState, so the Stopped broadcast carries no item.
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopSelf ends a service that was only started; screens still bound to it keep it alive.
        stopSelf();
    }

    /**
     * Opens the playlist's current item in a new player and prepares it; onPrepared or onError
     * follows.
     */
    private void prepareCurrentItem() {
        // The previous player is released first, so at most one player is held at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // No current item means there is nothing to play, so playback stops.
        if (item == null) {
            stop();
            return;
        }
        // currentItem is set before the Preparing state goes out, so that broadcast already names
        // the new track.
        currentItem = item;
        setState(PlayerState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    // An asset uri is relative to the playlist's folder: folder "songs" with uri
                    // "a.mp3" opens "songs/a.mp3", and a null or empty folder opens the uri as it
                    // is.
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing asynchronously keeps the calling thread free; the outcome arrives in
            // onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A source that cannot be opened takes the same retry path as a playback error, so the
            // retries run inside this same call chain. Starting from 0, four failed opens in a row
            // end in stop and an ERROR broadcast.
            handleError();
        }
    }

    /**
     * Tries the current item again while retries are left; after that playback stops and ERROR
     * names the track. ERROR is sent after Stopped, whose handling clears the title the error
     * message goes into.
     */
    private void handleError() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepareCurrentItem();
        } else {
            // The message is built before stop, because stop clears currentItem and with it the
            // now-playing text.
            String message = getString(R.string.error_playing_track, getNowPlayingText());
            stop();
            Intent intent = newBroadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(intent);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Setting the field to null makes a second call do nothing.
            player.release();
            player = null;
        }
    }

    /**
     * The playlist held carries the state too, for the screens that show it.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state goes out as its enum name, with the player type and the current item (null
        // when stopped) as extras.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries category DEFAULT, so a receiver's filter must list that category
        // to receive it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
