/*
 * Opens two playlist screens with the playback and cache services made unbindable, so each screen
 * works from its own playlist and its manager's intents. runManager handles those intents through
 * Host.runServices(null) and reports each by its action suffix. rows reads the laid-out list,
 * marking the current track with "> ", and tracks builds the matching expected rows. Cases cover
 * the first opening (LOAD then EXPAND), reopening (LOAD then SAVE), the refresh item during
 * EXPAND, and next and previous moving the selection without starting any service.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A playlist screen with its own manager: the tracks it shows, the refresh item and the
 * transport buttons while nothing plays. The manager's intents are run by the test, as the
 * system would run them, and its broadcasts reach the screen through the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio278671.class, "Cendet Pikat"}, {Audio278672.class, "Cendet Gacor"}});
    }

    private final Class<? extends Activity> screen;
    private final String album;
    private Application app;
    private Activity activity;

    public PlaylistScreenTest(Class<? extends Activity> screen, String album)
    {
        this.screen = screen;
        this.album = album;
    }

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // No service connects, so nothing plays and the screen keeps its own playlist
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Host.forgetPlaylists();
    }

    private ActivityController<? extends Activity> open()
    {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        return controller;
    }

    /** Runs the manager's intents, as the system would; gives the actions run. */
    private List<String> runManager() throws Exception
    {
        List<String> actions = new ArrayList<>();
        for (String action : Host.runServices(null))
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        return actions;
    }

    /** The rows on screen: each title, marked "> " on the current track. */
    private List<String> rows()
    {
        // Idling first lets pending broadcasts reach the screen and update the list before it is
        // read.
        Host.idle();
        RecyclerView list = Host.layOutList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            boolean current = row.findViewById(R.id.track_row_current).getVisibility() == View.VISIBLE;
            rows.add((current ? "> " : "") + ((TextView)row.findViewById(R.id.track_row_title)).getText());
        }
        return rows;
    }

    private List<String> tracks(int current)
    {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            tracks.add((i == current ? "> " : "") + album + " " + (i + 1));
        return tracks;
    }

    @Test
    public void showsItsTracksExpandedFirstThenFromTheSavedFile() throws Exception
    {
        ActivityController<? extends Activity> first = open();
        // EXPAND saves the playlist itself, for the next opening
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(tracks(-1), rows());
        first.pause().stop().destroy();
        // Intents queued while the first screen closed are run here, so the saved file exists for
        // the next opening.
        runManager();

        open();
        // Reopening loads and then saves rather than expanding again.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertEquals(tracks(-1), rows());
    }

    @Test
    public void refreshExpandsAgainWithProgress() throws Exception
    {
        open();
        runManager();
        Host.idle();
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        Host.menu(activity, R.id.refresh);
        // The refresh item's action view stays expanded while EXPAND is pending and collapses once
        // the manager has run.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(tracks(-1), rows());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWithoutPlayback() throws Exception
    {
        open();
        runManager();
        View next = activity.findViewById(R.id.next);
        View previous = activity.findViewById(R.id.prev);

        // From no selection the first next selects track 1, index 0; later two prevs from index 1
        // go to 0 and then wrap to 2.
        next.performClick();
        assertEquals(tracks(0), rows());
        next.performClick();
        assertEquals(tracks(1), rows());
        previous.performClick();
        previous.performClick();
        assertEquals(tracks(2), rows());
        // No service was started, so moving the selection never starts playback.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
