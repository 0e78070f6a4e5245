/*
 * Checks the track-info dialog and the share text of each playlist screen. setUp binds
 * AudioService through Host, queues each AsyncTask background part in the background list, keys
 * asset tags by offset, serves a Shoutcast-style status page at /7.html, and shows a four-track
 * playlist: an asset, a remote file, a live stream and an asset missing from the package. A test
 * picks an entry through Host, runs the queue with finishTasks and reads the top dialog through
 * dialog(); open() gives a fresh screen before each further dialog. A share is read from the
 * ACTION_SEND intent that the screen starts.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The track-info dialog and sharing of each playlist screen, over a playlist of an asset, a
 * remote file and a live stream served by the test. The tasks' background parts wait in a queue
 * until the test runs them; a track's tags are what a decoder would report.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Each test runs once per screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio278671.class}, {Audio278672.class}});
    }

    /**
     * An asset present in the package; RingtoneTest uses it too.
     */
    static final String ASSET = "Audio278671/Cendet_Pikat_2.ogg";

    private final Class<? extends Activity> screen;
    /**
     * The task executor only adds to this list, so a task's background part waits until
     * finishTasks runs it, and the progress dialog can be checked first.
     */
    private final List<Runnable> background = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private Playlist playlist;
    private AudioService service;
    private HttpServer server;
    private String base;
    /**
     * Written by the test and read on the server's handler thread.
     */
    private volatile String statusPage;

    public TrackInfoTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        service = Host.bindAudioService();
        // AudioService is bound through Host, while the cache service refuses binding.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Host.setDuration(60000);
        // From here on, every AsyncTask hands its background part to the list instead of to a
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The decoder knows an asset by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The live stream's URL is on this server too, and its statistics come from /7.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The content length counts encoded bytes, not characters.
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Row 3 names an asset missing from the package, for the failing-open case.
        playlist = new Playlist.PlaylistBuilder(app).addItems(
                new String[] {ASSET, base + "/song.mp3", base + "/;stream.mp3", "Audio278671/none.ogg"},
                new String[] {"Pikat", "Remote song", "Radio", "Lost"},
                new String[] {"From the assets", "From the web", "Live birds", "Not there"},
                new String[] {"asset", "remote_file", "live_stream", "asset"}).build();
        // Values set after building reach the shares below: the asset's album, and the remote
        // song's artist and year.
        playlist.getItem(0).album = "Birds";
        playlist.getItem(1).artist = "Band";
        playlist.getItem(1).year = "2020";
        open();
    }

    /**
     * A new screen for each dialog: Robolectric's Activity prepares a managed dialog only when it
     * creates it.
     */
    private void open()
    {
        // setup takes the screen through create, start and resume before the playlist is shown on
        // it.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        show(activity, playlist);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** Hands the playlist to the screen as its manager does after a load. */
    static void show(Activity activity, Playlist playlist)
    {
        // The two screens keep their playlist in different managers. The broadcast then tells the
        // screen to show it; its action is built from the screen's simple name, for example
        // com.evlanex.kicauburungcendetpikat.Audio278671.PlaylistManager.broadcast.PLAYLIST_LOADED.
        if (activity instanceof Audio278671)
            Audio278671_PlaylistManager.setCachedPlaylist(playlist);
        else
            Audio278672_PlaylistManager.setCurrentPlaylist(playlist);
        activity.sendBroadcast(new Intent("com.evlanex.kicauburungcendetpikat." + activity.getClass().getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.idle();
    }

    /** Runs the waiting background parts, then what they post. */
    private void finishTasks()
    {
        // Runs the parts in the order queued and keeps going while a run queues more; Host.idle
        // then delivers what they posted to the main thread.
        while (!background.isEmpty())
            background.remove(0).run();
        Host.idle();
    }

    private void addTags(DataSource source, String title, String artist, String album, String year)
    {
        // Every key is registered even when its value is empty, so an empty tag is what the
        // decoder reports.
        String[] tags = {title, artist, album, year};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < tags.length; i++)
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
    }

    private DataSource asset() throws Exception
    {
        // The key built here from the descriptor's start offset is the same key the transform
        // gives the screen's own retriever for this asset.
        AssetFileDescriptor afd = activity.getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    /** The dialog on top, as "field: text" for each shown row of the track-info dialog. */
    private String dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog gives null, and a progress dialog gives just progress.
        if (!dialog.isShowing())
            return null;
        if (dialog instanceof ProgressDialog)
            return "progress";
        StringBuilder shown = new StringBuilder();
        String[] names = {"title", "artist", "album", "year", "shoutcast", "description"};
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++)
        {
            TextView view = (TextView)dialog.findViewById(ids[i]);
            // Hidden rows are left out, so a missing year or shoutcast block does not appear.
            if (view.getVisibility() == View.VISIBLE)
                shown.append(names[i]).append(": ").append(view.getText()).append('\n');
        }
        return shown.toString();
    }

    @Test
    public void showsProgressThenTheTagsOfAnAssetOrARemoteFile() throws Exception
    {
        addTags(asset(), "Morning song", "Cendet", "Pikat", "2019");
        // The remote song's tags have an empty title and an empty year.
        addTags(DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>()), "", "Band", "Live", "");

        Host.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        // The background part has not run yet, so only the progress dialog shows.
        assertEquals("progress", dialog());
        finishTasks();
        // Tags replace the playlist title, while the description comes from the playlist.
        assertEquals("title: Morning song\nartist: Cendet\nalbum: Pikat\nyear: 2019\ndescription: From the assets\n", dialog());

        open();
        Host.contextMenu(activity, 1, R.string.audio_context_menu_track_info);
        finishTasks();
        // The empty title tag falls back to the playlist title, and the empty year hides its row.
        assertEquals("title: Remote song\nartist: Band\nalbum: Live\ndescription: From the web\n", dialog());
    }

    @Test
    public void showsTheListenerStatisticsOfALiveStream() throws Exception
    {
        // The page's fields, traced against the expected text: current listeners 12, status 1,
        // peak 30, maximum 100, unique 9, bitrate 128, then the song title, whose own commas are
        // kept.
        statusPage = "<html><body>12,1,30,100,9,128,Dawn chorus, part 1</body></html>";
        Host.contextMenu(activity, 2, R.string.audio_context_menu_track_info);
        finishTasks();
        // The song title follows the playlist title after a blank line, and status 1 reads Online.
        assertEquals("title: Radio\n\nDawn chorus, part 1\nshoutcast: Online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps\ndescription: Live birds\n", dialog());

        // Status 0 reads Offline, and an empty song title adds nothing under Radio.
        statusPage = "<html><body>0,0,30,100,0,64,</body></html>";
        open();
        Host.contextMenu(activity, 2, R.string.audio_context_menu_track_info);
        finishTasks();
        assertEquals("title: Radio\nshoutcast: Offline\nListeners: 0 (0 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 64 kbps\ndescription: Live birds\n", dialog());
    }

    @Test
    public void cancellingTheProgressStopsTheTask() throws Exception
    {
        addTags(asset(), "Morning song", "Cendet", "Pikat", "2019");
        Host.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before its background part runs: after the queue runs, no info dialog follows
        // and the cancelled progress dialog stays the latest one.
        progress.cancel();
        Host.idle();
        finishTasks();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnreadableTrackOrABadStatusPageStillEndsInTheDialog() throws Exception
    {
        // The retriever throws for this asset, and the dialog falls back to the playlist's title
        // and description.
        ShadowMediaMetadataRetriever.addException(asset(), new IllegalArgumentException("not a sound"));
        Host.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        finishTasks();
        assertEquals("title: Pikat\ndescription: From the assets\n", dialog());

        // A page without the comma fields leaves the shoutcast rows hidden.
        statusPage = "<html><body><h1>Welcome</h1></body></html>";
        open();
        Host.contextMenu(activity, 2, R.string.audio_context_menu_track_info);
        finishTasks();
        assertEquals("title: Radio\ndescription: Live birds\n", dialog());

        // An asset that cannot be opened ends the progress, with or without a dialog
        open();
        Host.contextMenu(activity, 3, R.string.audio_context_menu_track_info);
        finishTasks();
        assertNull(shadowOf(activity).getDialogById(3));
        // Nothing stays queued after the failed open.
        assertTrue(background.isEmpty());
    }

    @Test
    public void theDialogSurvivesARotation() throws Exception
    {
        addTags(asset(), "Morning song", "Cendet", "Pikat", "2019");
        Host.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        finishTasks();
        String shown = dialog();

        // recreate returns a new Activity, so the field must be replaced.
        activity = controller.recreate().get();
        Host.idle();
        // The platform makes the new screen create and prepare its managed dialog again, which
        // Robolectric's Activity leaves out
        activity.showDialog(2);
        assertEquals(shown, dialog());
    }

    private String share(Runnable how)
    {
        // Runs the action, lets it finish, and takes the activity it started, which must be a
        // plain-text ACTION_SEND.
        how.run();
        Host.idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** AudioService only: the manager would replace the test's playlist. */
    private void runService()
    {
        Intent started;
        // Only AudioService intents reach the bound service, each followed by an idle; other
        // started services are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (AudioService.class.getName().equals(started.getComponent().getClassName()))
                service.onStartCommand(started, 0, 1);
            Host.idle();
        }
    }

    @Test
    public void sharesTheNowPlayingTextElseTheSelectedTrackAndARowsTrack() throws Exception
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Clicking row 1 starts the remote song through an AudioService intent.
        list.getChildAt(1).performClick();
        runService();
        assertTrue(service.isPrepared());
        // While a track is prepared, the share names it with its URL only.
        assertEquals("Listening to Remote song " + base + "/song.mp3",
                share(() -> Host.menu(activity, R.id.share)));

        Host.menu(activity, R.id.stop);
        runService();
        assertFalse(service.isPrepared());
        // Once stopped, the share uses the selected track and adds artist and year in brackets.
        assertEquals("Listening to Remote song (Band, 2020) " + base + "/song.mp3",
                share(() -> Host.menu(activity, R.id.share)));

        // A row's share uses that row's track; the asset adds its album and no address follows.
        assertEquals("Listening to Pikat (Birds)", share(() -> Host.contextMenu(activity, 0, R.string.audio_context_menu_share)));
        // Each share started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
