/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent opens the track
 * through openTrack and hands the stream to saveSound, which picks the shared folder by sound
 * type, writes the bytes through copy and returns a MediaStore row; that row then becomes the
 * system default. Every intent ends in exactly one broadcast, limited to this app's package,
 * carrying success or the error text. Nothing is kept between intents: every input comes from the
 * extras.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * shared storage folder for that kind of sound, registers it in MediaStore as that kind and sets
 * it as the default. Broadcasts RINGTONE_SET, or ERROR with a MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * A Parcelable AudioItem whose uri is an asset name or a URL. Without this extra, item is
     * null, and the resulting NullPointerException ends as an ERROR broadcast.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.evlanex.kicauburungcendetpikat.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.evlanex.kicauburungcendetpikat.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.evlanex.kicauburungcendetpikat.SetRingtoneService.MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.evlanex.kicauburungcendetpikat.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.evlanex.kicauburungcendetpikat.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            Uri soundUri;
            // The stream is opened outside the inner try, so if opening fails there is nothing to
            // close and the IOException goes straight to the catch.
            InputStream in = openTrack(item, folder);
            try
            {
                soundUri = saveSound(in, item, type);
            }
            finally
            {
                // The stream is closed here and not in copy, because copy closes only its output;
                // this also closes a half-read download when saveSound throws.
                in.close();
            }
            // This runs only after the stream is closed and the row exists, so the default never
            // points at a sound still being written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = new Intent(ACTION_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e)
        {
            // A RuntimeException is, among others, the SecurityException of a missing
            // WRITE_SETTINGS grant, or MediaStore refusing the sound
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_MESSAGE, e.toString());
        }
        // The package restriction keeps the broadcast to this app's own receivers.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist's folder, any other track is downloaded.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        // For example, folder Audio278674 and uri a.mp3 open the asset Audio278674/a.mp3.
        if (item.isAsset())
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);

        URLConnection connection = new URL(item.uri).openConnection();
        // Both timeouts are 15 s. A stalled connect or read throws SocketTimeoutException, which
        // is an IOException, so the caller broadcasts ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * Copies the track, under its own file name, into the Ringtones, Notifications or Alarms
     * folder of the shared storage and registers it as that kind of sound. From Android Q on
     * MediaStore creates the file in that folder; before, the file is written there and then
     * registered by its path.
     */
    @SuppressWarnings("deprecation")
    private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException
    {
        String folderName;
        // Any type other than notification or alarm, ringtone included, goes to the Ringtones
        // folder.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                folderName = Environment.DIRECTORY_NOTIFICATIONS;
                break;

            case RingtoneManager.TYPE_ALARM:
                folderName = Environment.DIRECTORY_ALARMS;
                break;

            default:
                folderName = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, lowered, so cendet.MP3 looks up mp3. A
        // name with no dot gives lastIndexOf -1, and then the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            // On Q and later the row is created first: MediaStore makes the empty file under
            // RELATIVE_PATH, and the bytes are then written through the row's uri.
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null)
                throw new IOException("MediaStore did not take " + name);
            copy(in, getContentResolver().openOutputStream(soundUri));
        }
        else
        {
            File folder = Environment.getExternalStoragePublicDirectory(folderName);
            // mkdirs is tried only when the folder is missing, so false from it means the folder
            // could not be made.
            if (! folder.isDirectory() && ! folder.mkdirs())
                throw new IOException("Cannot create " + folder);
            File file = new File(folder, name);
            // The file is written before its row is inserted, so MediaStore registers a complete
            // file at that path.
            copy(in, new FileOutputStream(file));

            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // The row of a file set before is replaced along with the file
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null)
                throw new IOException("MediaStore did not take " + path);
        }
        return soundUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // The copy uses 8192-byte chunks. read returns -1 only at end of stream, and each
            // write uses the count actually read, since a read may fill less than the buffer.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }
}
