/*
 * Checks the launcher screen under Robolectric: its toolbar title, its four list entries, the
 * screen each of the first three entries starts, and the store link the fourth opens. A receiver
 * for the state-changed action must be registered while the activity lives and gone after destroy.
 * The rate helper taps the fourth row and pops the next started intent, so earlier started intents
 * must already be consumed when it is called. The second test switches activity checking on and
 * off and overrides the manufacturer value to reach each link the rate entry can choose.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared path of the market and web links; the amzn link carries only the package name.
     */
    private static final String PLAY_LINK = "details?id=com.evlanex.kicauburungcendetpikat";

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Taps the rate entry and gives the link opened, or null. */
    private static String rate(MainActivity activity) {
        shadowOf(list(activity)).performItemClick(3);
        // getNextStartedActivity removes the intent it returns, so each call sees only what the
        // latest tap started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        // setup() takes the activity through create, start and resume, so the receiver and list
        // are in place.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Application app = activity.getApplication();
        assertEquals("Kicau Burung Cendet Pikat", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        // The interstitial's receiver listens while the screen lives.
        assertEquals(1, stateReceivers(app));

        ListView list = list(activity);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(String.valueOf(list.getItemAtPosition(i)));
        }
        assertEquals(Arrays.asList("Cendet Pikat", "Cendet Gacor", "Cendet Ngerol", "Rate this app"), entries);

        Class<?>[] screens = { Audio278671.class, Audio278672.class, Audio278674.class };
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            // Each click's intent is popped before the next click, so index i always pairs with
            // screens[i].
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Activity checking is off by default, so the first link tried, the market one, counts as
        // started.
        assertEquals("android.intent.action.VIEW market://" + PLAY_LINK, rate(activity));

        // After destroy the count must fall to 0, so the receiver is unregistered within these
        // lifecycle steps.
        controller.pause().stop().destroy();
        assertEquals(0, stateReceivers(app));
    }

    private static int stateReceivers(Application app) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            // Only receivers filtering on the state-changed action are counted, so other receivers
            // the app registers do not change the result.
            if (filter.hasAction("com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void rateFallsBackToTheWebAndToAmazonsStoreOnAmazonDevices() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no app for either link, a toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(null, rate(activity));
        // The toast is read after Host.idle, so it may be posted for later rather than shown at
        // once.
        Host.idle();
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        // A browser but no store app: the web page.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/" + PLAY_LINK));
        // Only the http link gets a resolver, so the market link still fails and the screen falls
        // back to the web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/" + PLAY_LINK, rate(activity));

        // With checking off the market link would be accepted, so the amzn result shows the
        // manufacturer picks the scheme before any fallback.
        shadowOf(activity.getApplication()).checkActivities(false);
        String manufacturer = Build.MANUFACTURER;
        // MANUFACTURER is a static field read at call time; the finally block restores it so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        try {
            assertEquals("android.intent.action.VIEW amzn://apps/com.evlanex.kicauburungcendetpikat", rate(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
        controller.pause().stop().destroy();
    }
}
