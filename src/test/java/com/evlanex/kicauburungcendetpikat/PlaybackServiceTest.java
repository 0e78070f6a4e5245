/*
 * Exercises AudioService alone: it is created with buildService and given a three-track playlist
 * built in setUp, with no screen bound. Tracks are started by sending the play action with a track
 * index straight to onStartCommand, and a track's end is reached by idling its reported 10 s. A
 * create listener records every MediaPlayer so restarts can be counted. The tests cover what each
 * repeat mode does at a track's end and how player errors are retried and then reported by
 * broadcast.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService on its own, with a playlist of three remote files that a decoder reports as 10 s
 * long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest
{
    private static final int DURATION = 10000;
    private static final String[] FILES = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        Host.setDuration(DURATION);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addItems(FILES,
                new String[] {"A", "B", "C"}, new String[3], new String[] {"remote_file", "remote_file", "remote_file"});
        // The path is set on the builder before build() so the playlist carries it.
        builder.path = "test/playlist";
        playlist = builder.build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void play(int index)
    {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.TRACK_INDEX", index);
        // Flags 0 and start id 1 stand for a plain first start; idling afterwards lets preparation
        // and start run.
        service.onStartCommand(intent, 0, 1);
        Host.idle();
    }

    private void endTrack()
    {
        Host.idleFor(DURATION);
    }

    private String playing()
    {
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlayerState().name();
    }

    /** The last broadcasts sent, as "action: extra" with the extra the screens read. */
    private List<String> lastBroadcasts(int count)
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<String> result = new ArrayList<>();
        // Takes the last count broadcasts; count above the number sent would make subList throw.
        for (Intent intent : sent.subList(sent.size() - count, sent.size()))
        {
            // Keeps the text after the last dot, e.g. "STATE_CHANGED" or "ERROR".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String extra = "STATE_CHANGED".equals(action) ? intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.STATE")
                    : intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.ERROR_MESSAGE");
            result.add(action + ": " + extra);
        }
        return result;
    }

    @Test
    public void trackEndFollowsTheRepeatMode()
    {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        endTrack();
        assertEquals("B", playing());
        // ONE_TRACK replays B on a new player, so two players exist.
        assertEquals(2, players.size());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals("C", playing());
        endTrack();
        assertEquals("Stopped", playing());
        assertNull(service.getCurrentItem());
        // Stopping after the last track clears the current item but leaves the index at 2.
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from C, the last track, back to A.
        play(2);
        endTrack();
        assertEquals("A", playing());
    }

    @Test
    public void failingTrackIsTriedAgainThenStopsWithAnError()
    {
        play(0);
        for (int retry = 1; retry <= 3; retry++)
        {
            // Each error goes to the newest player; the service retries on a new one, so
            // retryCount climbs 1 to 3 while A stays current.
            shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            Host.idle();
            assertEquals(retry, service.retryCount);
            assertEquals("A", playing());
        }
        // The fourth error, after three retries, stops playback and sends the stop state and then
        // the error message, in that order.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Stopped", playing());
        assertEquals(Arrays.asList("STATE_CHANGED: Stopped", "ERROR: Unable to play A"), lastBroadcasts(2));

        // A source the player cannot open fails the same way, at once
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
        // retryCount is reset by hand; B then uses all three retries without idling and ends at 3.
        service.retryCount = 0;
        play(1);
        assertEquals("Stopped", playing());
        assertEquals(3, service.retryCount);
        assertEquals(Arrays.asList("STATE_CHANGED: Stopped", "ERROR: Unable to play B"), lastBroadcasts(2));
    }
}
