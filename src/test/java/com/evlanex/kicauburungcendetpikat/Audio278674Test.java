/*
 * Two Robolectric tests of the Audio278674 screen. The first starts the screen twice: on the first
 * run the playlist manager expands the screen's arrays and saves a file, and on the second it only
 * loads that file. The second test starts the screen and presses each control in turn, checking
 * the AudioService state and the views after each press. setUp clears remembered playlists, binds
 * the service and fixes every track's duration at 5 s, so each test begins without remembered
 * playlists.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The third screen: its own playlist, manager and files, and one run through its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio278674Test {
    /**
     * The file the manager writes in the app's files folder.
     */
    private static final String PLAYLIST_FILE = "Audio278674_playlist.json";

    private Application app;
    private AudioService audioService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing first keeps playlist state from an earlier test out of this one.
        Host.forgetPlaylists();
        audioService = Host.bindAudioService();
        // 5000 ms per track, which is also the seek bar maximum checked below.
        Host.setDuration(5000);
    }

    private static RecyclerView.Adapter<?> list(Audio278674 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void opensWithItsOwnPlaylistManagerAndFiles() throws Exception {
        ActivityController<Audio278674> first = Robolectric.buildActivity(Audio278674.class).setup();
        // runServices returns the actions of the service intents it ran, in order, and the asserts
        // below read them.
        List<String> managerActions = Host.runServices(audioService);
        Audio278674 activity = first.get();

        assertEquals("Cendet Ngerol", activity.getTitle().toString());
        // the first time: no saved file, so the manager expands the screen's own arrays and saves
        assertEquals(Audio278674_PlaylistManager.ACTION_LOAD, managerActions.get(0));
        assertEquals(Audio278674_PlaylistManager.ACTION_EXPAND, managerActions.get(1));
        assertEquals(PlaylistStatus.SAVED, Audio278674_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), PLAYLIST_FILE).exists());
        // Another screen's file is not created, so each screen keeps its own file.
        assertFalse(new File(app.getFilesDir(), "Audio278672_playlist.json").exists());

        Playlist playlist = Audio278674_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.idFromPath("Audio278674/playlist_763742_633959_278674"), playlist.id);
        assertEquals("Audio278674", playlist.folder);
        TrackListAdapter adapter = (TrackListAdapter) list(activity);
        assertEquals(3, adapter.getItemCount());
        assertEquals("Cendet Ngerol 1", adapter.getItem(0).title);

        // later: the saved file is fresh, so it is loaded and not expanded again
        first.pause().stop().destroy();
        Host.runServices(audioService);
        // Clearing the in-memory playlist forces the second screen through the manager again
        // instead of reusing the loaded one.
        Audio278674_PlaylistManager.setLoadedPlaylist(null);
        Audio278674 second = Robolectric.buildActivity(Audio278674.class).setup().get();
        managerActions = Host.runServices(audioService);

        assertEquals(Audio278674_PlaylistManager.ACTION_LOAD, managerActions.get(0));
        assertFalse(managerActions.contains(Audio278674_PlaylistManager.ACTION_EXPAND));
        assertEquals(3, list(second).getItemCount());
        assertEquals("Cendet Ngerol 3", ((TrackListAdapter) list(second)).getItem(2).title);
    }

    @Test
    public void transportControlsDriveTheServiceWithThisPlaylist() throws Exception {
        Audio278674 activity = Host.start(Audio278674.class, audioService);
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        TextView time = (TextView) activity.findViewById(R.id.time_current);

        Host.click(activity, R.id.play, audioService);
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.getPlaylist().isSameAs(Audio278674_PlaylistManager.getLoadedPlaylist()));
        assertEquals("Cendet Ngerol 1", audioService.getCurrentItem().title);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        // paused: the buttons swap back and the current time blinks
        Host.click(activity, R.id.pause, audioService);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        // The blink toggles every 500 ms: hidden at once, shown after 500 ms, hidden again after
        // 1000 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // next plays the second track and ends the blinking
        Host.click(activity, R.id.next, audioService);
        assertEquals("Cendet Ngerol 2", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // A further second with no change shows that the blinking has stopped.
        Host.idleFor(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        Host.click(activity, R.id.prev, audioService);
        assertEquals("Cendet Ngerol 1", audioService.getCurrentItem().title);

        // dragging the seek bar seeks the player
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.idle();
        // The check is >= because playback keeps running after the seek.
        assertTrue(audioService.getCurrentPosition() >= 2000);
        // 2000 ms formats as 0:02, the same as TimeFormatter.format(2000).
        assertEquals("0:02", time.getText().toString());

        // repeat and shuffle from the buttons reach the service's playlist
        activity.findViewById(R.id.indicator_repeat).performClick();
        // One press of each indicator is enough to reach the asserted mode.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);

        // stop from the menu
        Host.menu(activity, R.id.stop);
        // The asserts come after the queued service work has run, so they see the stopped state.
        Host.runServices(audioService);
        assertTrue(audioService.isStopped());
        assertNull(audioService.getCurrentItem());
        assertEquals(View.VISIBLE, play.getVisibility());
        // A stopped player shows 0:00 with the play button back.
        assertEquals("0:00", time.getText().toString());
    }
}
