/*
 * Drives the transport controls of two playlist screens, each given by its class and album name,
 * against one AudioService bound before the screen starts. Every test forgets stored playlists,
 * fixes the reported duration and records each created MediaPlayer, so players.size() counts how
 * often playback began on a fresh player. The click, menu and idleFor helpers follow each step
 * with Host.runServices, so intents the screen starts are handled before the assertions. Results
 * are read from the service (playing), from the views (text, visibility) and, for repeat and
 * shuffle, from the shared preferences.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The transport controls of each playlist screen, with AudioService bound to it. The test runs
 * the intents the screen starts (its playlist manager's and the service's) as the system would,
 * and each track reports a length of 1:01:05, as a decoder would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreenTest
{
    /**
     * 3,665,000 ms is 3665 s, that is 1 h 1 min 5 s, the "1:01:05" shown as the total time.
     */
    private static final int DURATION = 3665000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Track titles are asserted as album plus " 1", " 2" or " 3", so each playlist holds three
        // tracks named that way.
        return Arrays.asList(new Object[][] {{Audio278671.class, "Cendet Pikat"}, {Audio278672.class, "Cendet Gacor"}});
    }

    private final Class<? extends Activity> screen;
    private final String album;
    /**
     * Filled by the create listener set in setUp; a new list is made for each test instance.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Activity activity;

    public PlaybackScreenTest(Class<? extends Activity> screen, String album)
    {
        this.screen = screen;
        this.album = album;
    }

    @Before
    public void setUp() throws Exception
    {
        Host.forgetPlaylists();
        Host.setDuration(DURATION);
        // The listener is installed before the service binds and the screen starts, so no player
        // escapes the count.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = RuntimeEnvironment.getApplication();
        service = Host.bindAudioService();
        activity = Host.start(screen, service);
    }

    private void idleFor(long millis) throws Exception
    {
        Host.idleFor(millis);
        // Moving the clock can make the screen or service start intents; running them here keeps
        // views and service in step before the caller asserts.
        Host.runServices(service);
    }

    private void click(int id) throws Exception
    {
        Host.click(activity, id, service);
    }

    private void menu(int id) throws Exception
    {
        Host.menu(activity, id);
        Host.runServices(service);
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private String playing()
    {
        // Gives the current track's title while playing, otherwise the state name such as
        // "Stopped".
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlayerState().name();
    }

    private String prefs(String key)
    {
        // Both screens store their modes in this one file, as enum names under REPEAT_MODE and
        // PLAYLIST_MODE.
        return app.getSharedPreferences("com.evlanex.kicauburungcendetpikat.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void playStartsTheSelectedTrackAndShowsPause() throws Exception
    {
        click(R.id.play);
        assertEquals(album + " 1", playing());
        assertEquals(album + " 1", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void pauseBlinksTheTimeAndShowsPlayWhichResumes() throws Exception
    {
        click(R.id.play);
        // Five seconds of play makes the paused position at least 5000 ms, which is checked after
        // resuming.
        idleFor(5000);
        click(R.id.pause);
        int pausedAt = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the elapsed time blinks: one 500 ms step flips its visibility and the next
        // restores it.
        int shown = visibility(R.id.time_current);
        idleFor(500);
        assertNotEquals(shown, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(shown, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(album + " 1", playing());
        // Resuming keeps the paused player, so no second player is created.
        assertEquals("the paused player goes on", 1, players.size());
        assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt >= 5000);
        // After resuming the blinking stops: the time stays visible at both half-second checks.
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void stopFromTheButtonAndFromTheMenu() throws Exception
    {
        click(R.id.play);
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping clears the track title, while the play button returns.
        assertEquals("", text(R.id.track_title));

        click(R.id.play);
        idleFor(3000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextWhilePlaying() throws Exception
    {
        click(R.id.play);
        click(R.id.next);
        assertEquals(album + " 2", playing());
        assertEquals(album + " 2", text(R.id.track_title));
        // From track 2 the first prev goes to track 1 and the second wraps to track 3, the last.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(album + " 3", playing());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception
    {
        // Host.layOutList gives the laid-out list; child 2 is the third row, so track 3 plays.
        Host.layOutList(activity).getChildAt(2).performClick();
        Host.runServices(service);
        assertEquals(album + " 3", playing());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        click(R.id.play);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // A fixed 400 × 48 px size makes touch x positions map onto the bar's progress range.
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 400, 48);
        long now = SystemClock.uptimeMillis();
        // The drag ends at x = 200, half the width; padding keeps the progress near but not
        // exactly at half, hence the quarter-to-three-quarters bounds.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}})
            seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], touch[1], 24, 0));
        Host.runServices(service);
        int progress = seekBar.getProgress();
        assertTrue(progress > DURATION / 4 && progress < DURATION * 3 / 4);
        // The service's position equals the bar's progress exactly, so the seek goes to the
        // dragged value.
        assertEquals(progress, service.getCurrentPosition());
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void showsElapsedAndTotalTime() throws Exception
    {
        click(R.id.play);
        assertEquals("1:01:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        idleFor(66500);
        assertEquals("1:05", text(R.id.time_current));
        // The bar's progress, formatted the same way, must match the shown elapsed time.
        assertEquals("1:05", TimeFormatter.format(((SeekBar)activity.findViewById(R.id.seekbar)).getProgress()));
    }

    @Test
    public void repeatAndShuffleFromTheButtonsReachTheServiceAndTheTrackEnd() throws Exception
    {
        // Starting from OFF, three clicks cycle ONE_TRACK, ALL_TRACKS, then OFF, each stored and
        // passed to the service.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.play);
        // Idling one full duration runs the track to its end; ONE_TRACK restarts it on a new
        // player, making two players.
        idleFor(DURATION);
        assertEquals(album + " 1", playing());
        assertEquals("played again", 2, players.size());

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Prev from track 1 wraps to track 3, whose end under ALL_TRACKS wraps back to track 1.
        click(R.id.prev);
        idleFor(DURATION);
        assertEquals(album + " 1", playing());

        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Again prev moves from track 1 to track 3; with OFF its end stops playback instead of
        // wrapping.
        click(R.id.prev);
        idleFor(DURATION);
        assertEquals("Stopped", playing());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatAndShuffleFromTheMenu() throws Exception
    {
        // Each row: menu item id, preferences key, and the expected mode, whose name is the stored
        // string.
        Object[][] choices = {
            {R.id.repeat_mode_single, "REPEAT_MODE", Playlist.RepeatMode.ONE_TRACK},
            {R.id.repeat_mode_all, "REPEAT_MODE", Playlist.RepeatMode.ALL_TRACKS},
            {R.id.repeat_mode_off, "REPEAT_MODE", Playlist.RepeatMode.OFF},
            {R.id.shuffle_mode_on, "PLAYLIST_MODE", Playlist.ShuffleMode.SHUFFLE},
            {R.id.shuffle_mode_off, "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL}};
        for (Object[] choice : choices)
        {
            menu((Integer)choice[0]);
            assertEquals(((Enum<?>)choice[2]).name(), prefs((String)choice[1]));
            // The key decides which getter of the service to compare against.
            assertEquals(choice[2], "REPEAT_MODE".equals(choice[1]) ? service.getRepeatMode() : service.getShuffleMode());
        }
    }

    @Test
    public void anotherScreensControlsLeaveThePlayingPlaylist() throws Exception
    {
        click(R.id.play);
        Playlist playing = service.getPlaylist();
        Activity mine = activity;
        // Opens the other playlist screen on the same service; its play button shows because its
        // playlist is not the one playing.
        activity = Host.start(screen == Audio278671.class ? Audio278672.class : Audio278671.class, service);
        assertEquals(View.VISIBLE, visibility(R.id.play));

        click(R.id.next);
        click(R.id.prev);
        click(R.id.next);
        // The other screen's next and prev change neither the service's playlist, its track nor
        // its player count, and the first screen still shows track 1.
        assertSame(playing, service.getPlaylist());
        assertEquals(album + " 1", playing());
        assertEquals(1, players.size());
        assertEquals(album + " 1", ((TextView)mine.findViewById(R.id.track_title)).getText().toString());
    }
}
