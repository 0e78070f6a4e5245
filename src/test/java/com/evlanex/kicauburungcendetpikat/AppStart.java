/*
 * A single Robolectric test that walks the app through its main list. It builds MainActivity and
 * reads the list entries; for each entry it taps it, opens the activity started with that intent,
 * shows it, presses play, waits 5 s and closes it. print and save both call layOut first, which
 * idles the looper and lays the window out at a fixed phone size, so each printout or PNG shows
 * the state after pending work. The AudioService bound at the start stays bound for the whole
 * walk, so playback started on one screen carries into the next.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Starts the app under Robolectric, its host here, doing what a device would: runs the services the
 * screens start, binds AudioService, and has each track report 1:30 as a decoder would. Taps each
 * main entry, prints what each screen shows and saves it as target/screen-*.png. Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart
{
    /**
     * The pixel size of the configured 360dp x 640dp screen at xxhdpi, three pixels per dp: 360 x
     * 3 = 1080 and 640 x 3 = 1920.
     */
    private static final int WIDTH = 1080, HEIGHT = 1920;

    private AudioService service;

    @Test
    public void start() throws Exception
    {
        // Robolectric prints each broadcast's receivers to stderr, burying the screens
        System.setErr(new PrintStream(System.err, true)
        {
            @Override
            public PrintStream format(String format, Object... args)
            {
                // Only calls whose format string starts with that text are dropped, by returning
                // the stream itself; every other print goes through.
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        // 90000 ms is the 1:30 every track reports.
        Host.setDuration(90000);
        // The screens bind AudioService in onStart
        service = Host.bindAudioService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ListView creates its row views only during layout, so layOut must run before the
        // rows are read; only rows that fit on the screen exist as children.
        ListView list = (ListView)layOut(main).findViewById(R.id.list);
        System.out.println("== Main screen: " + ((Toolbar)main.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  [" + i + "] " + ((TextView)list.getChildAt(i)).getText());
        save(main, "main");

        for (int i = 0; i < list.getChildCount(); i++)
        {
            String entry = ((TextView)list.getChildAt(i)).getText().toString();
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            Intent started = shadowOf(main).getNextStartedActivity();
            // An intent without a component is implicit, so no activity class of this app can be
            // built from it; only its action and data are printed.
            if (started.getComponent() == null)
            {
                System.out.println("\n== Tapped \"" + entry + "\": started " + started.getAction() + " " + started.getDataString());
                continue;
            }
            Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // The screen gets the very intent the main screen sent, so its extras reach it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started).setup();
            Activity screen = controller.get();
            // Services that the new screen started in its lifecycle callbacks run only when asked,
            // so they run here before the screen is printed.
            Host.runServices(service);
            System.out.println("\n== Tapped \"" + entry + "\": " + cls.getSimpleName());
            print(screen);
            save(screen, cls.getSimpleName());

            Host.click(screen, R.id.play, service);
            // Advances the clock 5 s, so playback position and timers move before the second
            // printout.
            Host.idleFor(5000);
            Host.runServices(service);
            System.out.println("  -- after pressing play and 5 s:");
            print(screen);
            save(screen, cls.getSimpleName() + "-playing");
            // Back to the main screen; the service plays on, as on a device
            controller.pause().stop().destroy();
            Host.runServices(service);
        }
    }

    private static View layOut(Activity activity)
    {
        Host.idle();
        View decor = activity.getWindow().getDecorView();
        // Measuring EXACTLY at the fixed size makes every screen fill 1080 x 1920 before layout
        // and drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        return decor;
    }

    private static void print(Activity activity)
    {
        View screen = layOut(activity);
        System.out.println("  title: " + ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView tracks = (RecyclerView)screen.findViewById(R.id.recycler);
        for (int i = 0; i < tracks.getChildCount(); i++)
        {
            View row = tracks.getChildAt(i);
            System.out.println("  " + (row.findViewById(R.id.track_row_current).isShown() ? "> " : "  ")
                + text(row, R.id.track_row_title) + " | " + text(row, R.id.track_row_description));
        }
        // The play button's filter is the reference for a lit indicator; an indicator with any
        // other filter, or none, prints muted.
        ColorFilter lit = ((ImageView)screen.findViewById(R.id.play)).getColorFilter();
        System.out.println("  controls: " + (screen.findViewById(R.id.play).isShown() ? "play" : "") + (screen.findViewById(R.id.pause).isShown() ? "pause" : "")
            + " shown, seek bar " + (screen.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled")
            + ", track \"" + text(screen, R.id.track_title) + "\" " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
            + ", shuffle " + indicator(screen, R.id.indicator_shuffle, lit) + ", repeat " + indicator(screen, R.id.indicator_repeat, lit));
    }

    /** Lit: the play button's highlight colour. */
    private static String indicator(View screen, int id, ColorFilter lit)
    {
        return lit.equals(((ImageView)screen.findViewById(id)).getColorFilter()) ? "lit" : "muted";
    }

    private static String text(View parent, int id)
    {
        // String.valueOf prints null for a view with no text, where toString would throw.
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }

    private static void save(Activity activity, String name) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        layOut(activity).draw(new Canvas(bitmap));
        // user.dir is the working directory, which under Maven is the project folder, so the
        // screens land in its target folder.
        File file = new File(System.getProperty("user.dir"), "target/screen-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
