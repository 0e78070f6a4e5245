/*
 * Static helpers stand in for the device around the screens. They run or advance the main looper,
 * give the MediaPlayer shadow a fixed track length, clear the managers' static playlists, bind
 * AudioService through the shadow application, and run started services synchronously. runServices
 * is the core loop: it pops each started intent and sends AudioService's to the given instance.
 * Playlist managers' intents are handled on the test thread, idling after each so posted work and
 * further starts are picked up in order. start and click pair a UI step with runServices;
 * contextMenu long-clicks a laid-out row and reads the platform AlertDialog list.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a device does around the app under test: its main looper, its decoder, and the services
 * it binds and runs for the screens.
 */
final class Host
{
    static void idle()
    {
        // Runs the main looper's tasks that are due now without moving its clock; idleFor moves
        // the clock by millis and runs what becomes due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Each track reports that length, as a decoder would. */
    static void setDuration(int millis)
    {
        // Every data source gets the same duration; the second MediaInfo argument is the
        // preparation delay, here none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The managers keep their playlists in static fields, which outlive a test but not a process. */
    static void forgetPlaylists()
    {
        // Each manager has its own setter name; null clears what a previous test left behind.
        Audio278671_PlaylistManager.setCachedPlaylist(null);
        Audio278672_PlaylistManager.setCurrentPlaylist(null);
        Audio278674_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Binds AudioService for the screens; hold it, the binder refers to it only weakly. */
    static AudioService bindAudioService()
    {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registers this instance's binder, so a bindService to AudioService connects to it;
        // onBind is called with a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** Runs the intent on the IntentService's worker. */
    static void handle(Object intentService, Intent intent) throws Exception
    {
        // onHandleIntent is protected, so it is taken from IntentService and invoked reflectively;
        // dispatch reaches the subclass override. Failures arrive wrapped in
        // InvocationTargetException.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(intentService, intent);
    }

    /**
     * Runs the started intents of the playlist managers and, when given, of AudioService, in order,
     * with what each posts; gives the actions the managers ran.
     */
    static List<String> runServices(AudioService service) throws Exception
    {
        List<String> actions = new ArrayList<>();
        idle();
        Intent started;
        // Runs until the queue is empty; intents started while one is handled join the queue and
        // are run in the same loop.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            Class<?> target = Class.forName(started.getComponent().getClassName());
            // When service is null, AudioService intents are popped and not run; intents of other
            // classes are also popped without running.
            if (target == AudioService.class && service != null)
                service.onStartCommand(started, 0, 1);
            else if (target.getSimpleName().endsWith("_PlaylistManager"))
            {
                actions.add(started.getAction());
                // A new IntentService instance per intent, built with that intent; onHandleIntent
                // runs on the test thread.
                handle(Robolectric.buildService(target.asSubclass(IntentService.class), started).create().get(), started);
            }
            idle();
        }
        return actions;
    }

    static <T extends Activity> T start(Class<? extends T> screen, AudioService service) throws Exception
    {
        // setup takes the screen through create, start, postCreate, resume and visible before its
        // started services are run.
        T activity = Robolectric.buildActivity(screen).setup().get();
        runServices(service);
        return activity;
    }

    static void click(Activity activity, int id, AudioService service) throws Exception
    {
        activity.findViewById(id).performClick();
        runServices(service);
    }

    static void menu(Activity activity, int id)
    {
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** The screen's track list, laid out so that its rows are there. */
    static RecyclerView layOutList(Activity activity)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // An exact 480x1600 measure and layout make the RecyclerView create and attach its rows,
        // so getChildAt finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The entries of a row's context menu; the one titled titleId is then picked, if given. */
    static List<String> contextMenu(Activity activity, int row, int titleId)
    {
        // The long click must report it was handled; the menu it opens is shown as a platform
        // AlertDialog with a list.
        assertTrue(layOutList(activity).getChildAt(row).performLongClick());
        idle();
        ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(String.valueOf(items.getItemAtPosition(i)));
        if (titleId != 0)
        {
            // Entries are matched by their displayed text, so a missing or renamed entry fails
            // here.
            int index = titles.indexOf(activity.getString(titleId));
            if (index < 0)
                throw new AssertionError("no context item " + activity.getString(titleId));
            // Clicks the entry as a tap on the list row would; idle then runs what the click
            // posts.
            shadowOf(items).performItemClick(index);
            idle();
        }
        return titles;
    }
}
