/*
 * Tests each screen's playlist manager service, found by class name for three screen numbers. Its
 * static cached Playlist is reached by reflection through the one static setter and getter typed
 * with Playlist, and is cleared before the service is created. Each action is built as an explicit
 * intent to the manager and run through Host.handle. Outcomes are read from the broadcasts sent
 * during that run and from the STATUS string in the manager's own shared preferences.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * LOAD, EXPAND, SAVE and CANCEL of each screen's playlist manager, driven as the system would
 * drive the IntentService, checked by the status it stores and the broadcasts it sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The case name shows the manager class under test, e.g. "Audio278671_PlaylistManager".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}_PlaylistManager")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"278671"}, {"278672"}, {"278674"}});
    }

    private static final String PKG = "com.evlanex.kicauburungcendetpikat";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    private final String screen;
    private Application app;
    private Class<?> managerClass;
    private Service manager;

    public PlaylistManagerTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        managerClass = Class.forName(PKG + ".Audio" + screen + "_PlaylistManager");
        setCached(null);
        // Class.forName gives Class<?>, so the cast to a Service class is unchecked.
        manager = Robolectric.buildService((Class<? extends Service>)managerClass).create().get();
    }

    // The manager's static playlist: its one static setter taking and getter giving a Playlist
    private Method cacheMethod(boolean setter)
    {
        for (Method m : managerClass.getDeclaredMethods())
        {
            // A setter here is static with a single Playlist parameter, a getter static with none
            // returning Playlist; the first match found is used, so each shape must occur once.
            if (Modifier.isStatic(m.getModifiers()) && (setter ? m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class))
            {
                // The accessors may be private, so access is opened before invoking.
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no cached playlist accessor");
    }

    private void setCached(Playlist playlist) throws Exception
    {
        cacheMethod(true).invoke(null, playlist);
    }

    private Playlist cached() throws Exception
    {
        return (Playlist)cacheMethod(false).invoke(null);
    }

    private Intent intent(String action, String filename)
    {
        // The action reads e.g. "…Audio278671.PlaylistManager.action.LOAD", and the component is
        // set explicitly; a null filename leaves the extra out, as CANCEL does.
        Intent intent = new Intent(PKG + ".Audio" + screen + ".PlaylistManager.action." + action, null, app, managerClass);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expandIntent(String filename)
    {
        Intent intent = intent("EXPAND", filename);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
        {
            // "FILES" gives "Audio278671_track_files"; "TRACK_TYPES" lower-cases to "track_types",
            // loses "track_", and gives "Audio278671_track_types".
            String array = "Audio" + screen + "_track_" + kind.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", PKG));
        }
        // Asks the manager to save after expanding, which produces the second, PLAYLIST_SAVED
        // broadcast.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent on the worker's onHandleIntent; gives each broadcast as "NAME STATUS". */
    private List<String> run(Intent intent) throws Exception
    {
        // Clearing first keeps the result to this run's broadcasts only.
        shadowOf(app).clearBroadcastIntents();
        Host.handle(manager, intent);
        List<String> result = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
        {
            String action = sent.getAction();
            // A broadcast without a STATUS extra reads e.g. "PLAYLIST_SAVED null".
            result.add(action.substring(action.lastIndexOf('.') + 1) + " " + sent.getStringExtra(EXTRA + "STATUS"));
        }
        return result;
    }

    private String status()
    {
        return app.getSharedPreferences(PKG + ".Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * An empty playlist with a path and AUTOMATIC expand mode; it holds no items until expanded.
     */
    private Playlist seed()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio" + screen + "/playlist";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder.build();
    }

    @Test
    public void expandSavesAndLoadBringsTheFreshFileBack() throws Exception
    {
        Playlist seed = seed();
        setCached(seed);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(expandIntent("pl.json")));
        assertEquals("SAVED", status());
        Playlist expanded = cached();
        // Expanding fills three items from the resource arrays while isSameAs still holds against
        // the seed.
        assertEquals(3, expanded.size());
        assertTrue(expanded.isSameAs(seed));
        assertEquals("Audio" + screen, expanded.folder);

        // With the cache cleared, the playlist can only come from the saved file, giving status
        // FRESH.
        setCached(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), run(intent("LOAD", "pl.json")));
        assertEquals("FRESH", status());
        assertTrue(cached().matches(expanded));
    }

    @Test
    public void loadReportsMissingUnreadableStaleAndNamelessFiles() throws Exception
    {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "none.json")));
        assertEquals("NOT_FOUND", status());

        // Writes JSON that ends mid-array, so reading it fails with ERROR_LOADING.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"));
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent("LOAD", "bad.json")));

        new Playlist.PlaylistFile(seed()).save(app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so it is
        // STALE and the cache stays null.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(null, cached());

        // An empty name yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(intent("LOAD", "")));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandAndSaveFailWithoutACachedPlaylistOrAName() throws Exception
    {
        // setUp left no cached playlist, so EXPAND fails, and SAVE fails for the same reason.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent("pl.json")));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", "pl.json")));
        setCached(seed());
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", "")));
        assertEquals("ERROR_SAVING", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), run(intent("SAVE", "pl.json")));
        assertEquals("SAVED", status());
    }

    @Test
    public void cancelStopsLaterExpandAndLoad() throws Exception
    {
        setCached(seed());
        new Playlist.PlaylistFile(seed()).save(app, "pl.json");
        // CANCEL goes to onStartCommand directly, not through Host.handle; it makes the next
        // EXPAND and LOAD report cancellation, and the seed stays at size 0.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expandIntent("pl.json")));
        assertEquals(0, cached().size());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("LOAD", "pl.json")));
        assertEquals("CANCELLED_LOADING", status());
    }
}
