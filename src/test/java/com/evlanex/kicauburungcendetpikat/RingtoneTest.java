/*
 * Drives the ringtone, notification and alarm entries of each playlist screen's context menu and
 * checks what SetRingtoneService leaves behind. setUp serves a remote song from a local HTTP
 * server, grants and mounts storage, teaches MimeTypeMap the ogg and mp3 types, opens the screen
 * and shows a three-track playlist: an asset at row 0, a remote file at row 1 and a live stream at
 * row 2. Each test picks a menu entry through Host, and started() then runs the queued
 * SetRingtoneService intent by hand. The outcome is read from the last broadcast, the default
 * sound in the MediaStore, a dialog, a permission request or a toast.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Setting a track of each playlist screen as ringtone, notification or alarm sound, with the
 * grants, the storage and the phone the test gives the device. The screen's SetRingtoneService
 * intent is run as the system would run it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Each test runs once per screen class, and the class labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio278671.class}, {Audio278672.class}});
    }

    /**
     * The body served at /song.mp3, and so the bytes that a downloaded default sound must hold.
     */
    private static final byte[] REMOTE = "remote sound".getBytes();

    private final Class<? extends Activity> screen;
    private Application app;
    private Activity activity;
    private HttpServer server;
    /**
     * Changed by the test and read on the server's handler thread, hence volatile; any value other
     * than 200 sends headers with no body.
     */
    private volatile int remoteStatus = 200;

    public RingtoneTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Binding to these services fails, so the screen runs without them.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage starts granted and mounted; single tests take either away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's MimeTypeMap knows no extensions until they are added, and the tracks here
        // end in .ogg and .mp3.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // Port 0 lets the system pick a free port, which is read back for the base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(remoteStatus, remoteStatus == 200 ? REMOTE.length : -1);
            if (remoteStatus == 200)
                exchange.getResponseBody().write(REMOTE);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(screen).setup().get();
        // The menu calls below name tracks by these rows: 0 Pikat, 1 Remote song, 2 Radio.
        TrackInfoTest.show(activity, new Playlist.PlaylistBuilder(app).addItems(
                new String[] {TrackInfoTest.ASSET, base + "/song.mp3", base + "/;stream.mp3"},
                new String[] {"Pikat", "Remote song", "Radio"}, new String[] {"", "", ""},
                new String[] {"asset", "remote_file", "live_stream"}).build());
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void setPhone(int phoneType)
    {
        // PHONE_TYPE_NONE stands for a device without a phone, which gets no ringtone entry.
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
    }

    private void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED withdraws the grant to write system settings and MODE_ALLOWED gives it; the
        // settings-dialog test turns on this.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the screen's request to SetRingtoneService; gives it as "title type", or null. */
    private String started()
    {
        Intent intent;
        // Other started services are drained and skipped. The first SetRingtoneService intent is
        // handled at once on this thread, and Host.idle runs what it posted. Types are
        // RingtoneManager's numbers: ringtone 1, notification 2, alarm 4, so Pikat 2 is the asset
        // as notification sound. Returns null when no such intent was queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()))
            {
                AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                Host.idle();
                return item.title + " " + intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0);
            }
        }
        return null;
    }

    private String lastBroadcast()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Keeps the action after its last dot, so an action ending in .RINGTONE_SET reads
        // RINGTONE_SET.
        return sent.get(sent.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    /** The default sound of that type: its MediaStore folder and title, and its content. */
    private void assertDefault(int type, String folder, String title, byte[] content) throws Exception
    {
        // relative_path comes back with slashes, such as Notifications/, and these are removed
        // before comparing.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, new String[] {"relative_path", "title"}, null, null, null);
                InputStream in = app.getContentResolver().openInputStream(uri))
        {
            row.moveToFirst();
            assertEquals(folder + " " + title, row.getString(0).replace("/", "") + " " + row.getString(1));
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    private byte[] asset() throws Exception
    {
        try (InputStream in = app.getAssets().open(TrackInfoTest.ASSET))
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void offersTheRingtoneOnlyOnAPhone()
    {
        List<String> sounds = Arrays.asList(activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound), activity.getString(R.string.audio_context_menu_alarm_sound));
        // Entry 0 is not a sound entry; on a phone entries 1 to 3 are ringtone, notification and
        // alarm. Without a phone the ringtone entry is gone and the other two move up to 1 and 2.
        assertEquals(sounds, Host.contextMenu(activity, 0, 0).subList(1, 4));
        setPhone(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(sounds.subList(1, 3), Host.contextMenu(activity, 0, 0).subList(1, 3));
    }

    @Test
    public void setsTheDefaultSoundFromAnAssetOrADownload() throws Exception
    {
        Host.contextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("Pikat 2", started());
        assertEquals("RINGTONE_SET", lastBroadcast());
        // The asset's own bytes land in the Notifications folder under the track title.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "Pikat", asset());

        Host.contextMenu(activity, 1, R.string.audio_context_menu_alarm_sound);
        // The remote file is fetched from the test server, and its served bytes become the alarm
        // sound.
        assertEquals("Remote song 4", started());
        assertDefault(RingtoneManager.TYPE_ALARM, "Alarms", "Remote song", REMOTE);

        // When the download fails, the service broadcasts ERROR and no default ringtone is set.
        remoteStatus = 404;
        Host.contextMenu(activity, 1, R.string.audio_context_menu_ringtone);
        assertEquals("Remote song 1", started());
        assertEquals("ERROR", lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutTheSettingsGrantTheDialogOpensTheSettingsAndTheChoiceFollows() throws Exception
    {
        allowWriteSettings(false);
        Host.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // Without the grant no service starts; a dialog asks first.
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        // Its positive button starts the system page for this package's settings grant, for a
        // result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evlanex.kicauburungcendetpikat", settings.intent.getDataString());
        assertNull(started());

        allowWriteSettings(true);
        // Once the grant is given, the returned result carries on the waiting choice: the asset as
        // ringtone, type 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals("Pikat 1", started());
    }

    @Test
    public void withoutStorageThePermissionIsAskedAndTheChoiceFollowsTheGrant() throws Exception
    {
        // With storage denied, the entry requests WRITE_EXTERNAL_STORAGE and starts nothing yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertNull(started());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result carries on the waiting choice, alarm being type 4.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Pikat 4", started());
    }

    @Test
    public void refusesALiveStreamNoStorageAndARingtoneWithoutAPhone()
    {
        Host.contextMenu(activity, 2, R.string.audio_context_menu_notification_sound);
        // A live stream is refused with a toast that names the sound type.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Unmounted storage is refused the same way; storage is then mounted again for the next
        // step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage is mounted to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The phone goes while the menu is open
        List<String> items = Host.contextMenu(activity, 0, 0);
        setPhone(TelephonyManager.PHONE_TYPE_NONE);
        // The context menu is a platform AlertDialog, not the support one used for the settings
        // request.
        ListView menu = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        // The ringtone's position comes from the list read while the phone was still there.
        shadowOf(menu).performItemClick(items.indexOf(activity.getString(R.string.audio_context_menu_ringtone)));
        Host.idle();
        // The click checks the phone again and shows a toast instead of starting the service.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }
}
