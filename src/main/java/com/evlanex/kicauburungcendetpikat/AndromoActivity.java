package com.evlanex.kicauburungcendetpikat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through {@link #setContentView()} and
 * makes R.id.toolbar its action bar, with Up when the screen has a parent to go back to.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether the parent screen of an activity can be opened.
     */
    public static class ParentReachability {
        /**
         * @param style the navigation style the screen was generated with (the screens pass
         *              "material"); Up reaches the parent the same way in every style.
         * @return whether one of the activity's parent classes exists in this app.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                && ((AndromoActivity) activity).findParentClass() != null;
        }
    }

    private Toolbar toolbar;

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names of the screens that Up leads to; the first one that exists is used.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * @return whether the toolbar shows Up.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return whether R.id.toolbar is made the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colors are known: its background (the theme's colorPrimary) and
     * its text color (from the toolbar_theme), each -1 when the theme has none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Here rather than in onCreate, so the views the subclass adds in its own onCreate (the
        // music controls) are there to be colored.
        if (toolbar != null) {
            int foregroundColor = -1;
            int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                foregroundColor = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId));
            }
            onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), foregroundColor);
        }
    }

    /**
     * Shows the title in the toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screens' way into the menu, called at the end of their onCreateOptionsMenu(Menu).
     *
     * @param flag the screens pass false; the base adds no items of its own.
     * @return whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // Goes back to the parent's running instance when it is below this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the first class of getParentClassNamesArray() that exists, or null.
     */
    Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this app; the next name is tried.
                }
            }
        }
        return null;
    }
}
