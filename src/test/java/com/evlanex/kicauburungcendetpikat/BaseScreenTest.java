/*
 * Each check here runs once per playlist screen class listed in screens(). Before every test an
 * AudioService is bound through Host and kept in a field. The screen is then opened with
 * Host.start, which also runs the services the screen starts. The tests cover the toolbar title
 * and Up navigation, unbinding on an early stop, tints taken from the toolbar theme, the options
 * menu, and two dialogs reached through a row's context menu. Those dialogs appear after
 * background work, so awaitDialog polls for them.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The base screen's jobs, on each playlist screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BaseScreenTest {
    /**
     * The name pattern puts the screen class into each test's reported name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio278671.class }, { Audio278672.class } });
    }

    private final Class<? extends AndromoActivity> screen;

    public BaseScreenTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    /** Held here: the binder refers to it only weakly. */
    private AudioService audioService;

    /**
     * Runs before each test so the screen's bind finds a registered binder.
     */
    @Before
    public void bindAudioService() {
        audioService = Host.bindAudioService();
    }

    private AndromoActivity open() throws Exception {
        return Host.start(screen, audioService);
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** Waits for the screen's support AlertDialog; the track info is read on a background thread. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds. Host.contextMenu's list dialog is a
        // platform AlertDialog, so the instanceof check skips it and waits for the support dialog.
        for (int i = 0; i < 250; i++) {
            Host.idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no support AlertDialog");
    }

    @Test
    public void opensWithItsTitleAndUpLeadsToTheMainScreen() throws Exception {
        AndromoActivity activity = open();
        Toolbar toolbar = toolbar(activity);
        assertEquals(activity.getActivityTitleForAnalytics(), String.valueOf(toolbar.getTitle()));

        ImageButton up = null;
        // Up has no id, so it is found as the ImageButton whose drawable is the toolbar's
        // navigation icon itself; the last match wins.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                up = (ImageButton) child;
            }
        }
        assertNotNull("Up is shown", up);
        up.performClick();
        Host.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Up both starts MainActivity and finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stoppedBeforeThePlayerConnectsItStillUnbinds() throws Exception {
        // Stopped right after start, before Host runs any service, so no player has connected yet;
        // no bound connection may remain.
        Robolectric.buildActivity(screen).create().start().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void controlsAreTintedFromTheToolbarTheme() throws Exception {
        AndromoActivity activity = open();
        // The toolbar's colors: colorPrimary behind, and the toolbar_theme's (dark action bar) white text.
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        // The controls bar's background must be colorPrimary as a plain ColorDrawable.
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        PorterDuffColorFilter white = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        assertEquals(white, ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // Inactive indicators: white with the alpha of the theme's secondary text.
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
            ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void optionsMenuShowsItsItems() throws Exception {
        Menu menu = toolbar(open()).getMenu();
        // All five items must be visible; the shuffle and repeat items carry submenus of 2 and 3
        // choices.
        for (int id : new int[] { R.id.goto_current_track, R.id.refresh, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop }) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
    }

    @Test
    public void trackInfoDialogIsASupportAlertDialogThatCloses() throws Exception {
        AndromoActivity activity = open();
        // Opens row 0's context menu and picks the track info entry.
        Host.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = awaitDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().length() > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionDialogAsksAndItsButtonsWork() throws Exception {
        AndromoActivity activity = open();
        // Storage was refused before, so the screen explains before it asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Host.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining closes the dialog without any permission request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        // The second time, the positive button requests exactly WRITE_EXTERNAL_STORAGE.
        Host.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        dialog = awaitDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
