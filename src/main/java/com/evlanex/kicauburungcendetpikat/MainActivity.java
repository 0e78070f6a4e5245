/*
 * Shows the launcher list and routes taps on it. onCreate builds the entries from TITLES plus one
 * rate entry, and onItemClick maps a tapped position back to SCREENS. A tap on a screen hands the
 * interstitial helper a Runnable that starts that activity, and a tap on the last entry goes to
 * Market235558 instead. The receiver registered in onCreate is unregistered in onDestroy. The
 * remaining overrides answer the base activity's questions with fixed values.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles, and one entry that rates the app.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * The playlist screens and their titles, in list order; the rate entry comes after them.
     */
    private static final Class<?>[] SCREENS = { Audio278671.class, Audio278672.class, Audio278674.class };
    /**
     * Must be as long as SCREENS and in the same order, because onCreate lists TITLES and
     * onItemClick opens SCREENS by the same position.
     */
    private static final int[] TITLES = { R.string.Audio278671_activity_title,
        R.string.Audio278672_activity_title, R.string.Audio278674_activity_title };

    private final InterstitialHelper interstitialHelper = new InterstitialHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Has one slot more than the titles, for the rate entry. With three titles, positions 0 to
        // 2 are screens and position 3 is the rate entry.
        String[] entries = new String[TITLES.length + 1];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        entries[TITLES.length] = getString(R.string.rate_app);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);

        // Paired with the unregister call in onDestroy, so the registration lasts exactly as long
        // as the activity.
        InterstitialHelperBase.registerReceiver(this);
    }

    @Override
    protected void onDestroy() {
        InterstitialHelperBase.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every position past the last screen is the rate entry.
        if (position < SCREENS.length) {
            // Final because the anonymous Runnable below captures it.
            final Class<?> screen = SCREENS[position];
            // The screen is not started here: it is started by the Runnable handed to show.
            interstitialHelper.show(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        } else {
            new Market235558().runIntent(this);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns an empty array because this screen has no parent screens, which matches
        // isParentReachable returning false.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
