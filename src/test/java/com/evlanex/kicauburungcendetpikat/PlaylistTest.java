/*
 * Checks the rules of Playlist and AudioItem under Robolectric: how next and previous move the
 * current index under each repeat mode, how a shuffled order is walked, how identity differs from
 * track matching, how the builder expands wildcard asset paths, and how PlaylistFile saves and
 * reloads a playlist. Each test builds its own playlists through the playlist helper, which needs
 * only the Application fetched in setUp. The last test sends an AudioItem through a parcelled
 * Intent.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist jobs rest on: advancing, shuffling, identity, building and the file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Set before every test; the builders and PlaylistFile take it as their Context.
     */
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
    }

    /** Four asset tracks a.ogg .. d.ogg of folder "f", built by the app's builder. */
    private Playlist playlist(String path)
    {
        // The files array is passed as files, titles and descriptions alike, so only the uri is
        // checked later; it comes out without the folder, as d.ogg at index 3.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The path is what isSameAs compares, so two helpers built with the same path give the
        // same playlist.
        builder.path = path;
        String[] files = {"f/a.ogg", "f/b.ogg", "f/c.ogg", "f/d.ogg"};
        String[] types = {"asset", "asset", "asset", "asset"};
        return builder.addItems(files, files, files, types).build();
    }

    @Test
    public void nextFollowsTheRepeatModeAndPreviousWraps()
    {
        Playlist playlist = playlist("p");
        // A fresh four-track playlist moves to its first track on TRACK_END and reports true.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        // With the default repeat mode the last track ends the playlist: next returns false and
        // the index stays 3.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays track 3 when it ends, yet a MANUAL advance still moves on and wraps
        // from 3 to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 3 to 0 at the end without a manual request.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());

        // previous wraps the other way, from 0 to 3.
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(3));
        assertEquals("d.ogg", playlist.getCurrentItem().uri);

        // An empty playlist has no current track, index -1, and neither direction can move.
        Playlist empty = new Playlist.PlaylistBuilder(app).build();
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffledPlayOrderStartsAtTheCurrentTrackAndVisitsEachOnce()
    {
        Playlist playlist = playlist("p");
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling while index 2 is current builds an order that begins at track 2.
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // Four TRACK_END steps under ALL_TRACKS walk the whole order once and wrap back to its
        // start.
        for (int i = 0; i < 4; i++)
        {
            played.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.TRACK_END);
        }
        assertEquals(2, (int)played.get(0));
        assertEquals(2, playlist.getCurrentIndex());
        // The sorted indices equal 0 to 3 only when each track came up exactly once.
        List<Integer> sorted = new ArrayList<>(played);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
        // From the start of the shuffled order, previous wraps to its last entry, the fourth index
        // recorded.
        playlist.previous();
        assertEquals(played.get(3), (Integer)playlist.getCurrentIndex());
        // Shuffling changes only the play order; getItem still reads by the built position.
        assertEquals("a.ogg", playlist.getItem(0).uri);

        assertTrue(playlist.sharesOrderWith(playlist));
        // A playlist with the same path and tracks but no shuffle does not share the order.
        assertFalse(playlist.sharesOrderWith(playlist("p")));
    }

    @Test
    public void identityComesFromThePathAndMatchesAlsoComparesTheTracks()
    {
        Playlist playlist = playlist("screen/one");
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.path = "screen/one";
        // A builder with the same path and no tracks counts as the same playlist, while matches
        // also compares the tracks and fails.
        assertTrue(playlist.isSameAs(seed.build()));
        assertFalse(playlist.matches(seed.build()));
        assertTrue(playlist.matches(playlist("screen/one")));
        assertFalse(playlist.isSameAs(playlist("screen/two")));
        // Building from an id and a name keeps that id, so the result is the same playlist as the
        // one the id came from.
        Playlist expanded = new Playlist.PlaylistBuilder(playlist.id, "n").build();
        assertTrue(expanded.isSameAs(playlist));

        AudioItem c = new AudioItem("c.ogg", "C", null, AudioItem.Type.ASSET);
        // indexOf matches uri and type: as an asset c.ogg is at 2, as a remote file it is not
        // found, while indexOfUri ignores the type.
        assertEquals(2, playlist.indexOf(c));
        c.type = AudioItem.Type.REMOTE_FILE;
        assertEquals(-1, playlist.indexOf(c));
        assertEquals(2, playlist.indexOfUri("c.ogg"));
        // Two nulls count as the same item; two empty items do not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void addItemsExpandsWildcardsOverTheAssetsAndStopsWhenCancelled()
    {
        // The * pattern takes any run of characters, ? takes one character, and the remote entry
        // is kept as given.
        String[] files = {"Audio278671/*_2.ogg", "http://127.0.0.1/x.mp3", "Audio278671/Cendet_Pikat_?.ogg"};
        String[] titles = {"", "Remote", ""};
        String[] descriptions = {"one", "two", "three"};
        String[] types = {"asset", "remote_file", "asset"};
        Playlist playlist = new Playlist.PlaylistBuilder("id", "n").addItems(files, titles, descriptions, types).build();
        assertEquals("Audio278671", playlist.folder);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            shown.add(playlist.getItem(i).uri + "|" + playlist.getItem(i).title + "|" + playlist.getItem(i).description);
        // Expected rows: *_2.ogg finds only Cendet_Pikat_2.ogg, ? finds 1, 2 and 3 in that order,
        // each match keeps its pattern's description, and an empty title is made from the file
        // name with underscores as spaces and no extension.
        assertEquals(Arrays.asList("Cendet_Pikat_2.ogg|Cendet Pikat 2|one", "http://127.0.0.1/x.mp3|Remote|two",
                "Cendet_Pikat_1.ogg|Cendet Pikat 1|three", "Cendet_Pikat_2.ogg|Cendet Pikat 2|three",
                "Cendet_Pikat_3.ogg|Cendet Pikat 3|three"), shown);

        // Loaded from the resource arrays, the first entry stays the literal pattern *.ogg, while
        // isExpandable reports that those arrays hold something to expand.
        Playlist.PlaylistBuilder literal = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio278671_track_files,
                R.array.Audio278671_track_titles, R.array.Audio278671_track_descriptions, R.array.Audio278671_track_types);
        assertEquals("*.ogg", literal.build().getItem(0).uri);
        assertTrue(Playlist.isExpandable(app, R.array.Audio278671_track_types, R.array.Audio278671_track_files));

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "n");
        // Cancelled before addItems, the builder adds nothing and stays cancelled.
        cancelled.cancel();
        assertEquals(0, cancelled.addItems(files, titles, descriptions, types).build().size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void fileKeepsThePlaylistAndTheTimeItWasWritten() throws Exception
    {
        Playlist playlist = playlist("p");
        // Each value set here must survive the reload: current index, shuffled order, origin,
        // position and an item's artist.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.origin = "res";
        playlist.currentPosition = 1500;
        playlist.getItem(0).artist = "Artist";
        // Taken before saving so that the stored timestamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = file.getPlaylist(app);
        assertTrue(loaded.matches(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("res", loaded.origin);
        assertEquals(1500, loaded.currentPosition);
        assertEquals("Artist", loaded.getItem(0).artist);
        // Stepping both copies together shows that the shuffled order itself was saved, not only
        // the current index.
        for (int i = 0; i < 4; i++)
        {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            loaded.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(playlist.getCurrentIndex(), loaded.getCurrentIndex());
        }

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // A file already marked CANCELLED reads nothing, so it has no playlist to give.
        cancelled.state = Playlist.PlaylistFile.PlaylistIoState.CANCELLED;
        cancelled.load(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }

    @Test
    public void audioItemTravelsInAnIntent()
    {
        // A live stream with an http uri must come back shareable and not cacheable.
        AudioItem item = new AudioItem("http://127.0.0.1/s", "Stream", "d", AudioItem.Type.LIVE_STREAM);
        item.year = "2020";
        Intent intent = new Intent().putExtra("item", item);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is rewound before the Intent is read back from it.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The unparcelled extras need a class loader that knows AudioItem before
        // getParcelableExtra can rebuild it.
        received.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem copy = received.getParcelableExtra("item");
        assertTrue(copy.isSameTrack(item) && copy.type.isLiveStream() && copy.hasShareableUri() && !copy.isCacheable());
        assertEquals("Stream|d|2020", copy.title + "|" + copy.description + "|" + copy.year);
    }
}
