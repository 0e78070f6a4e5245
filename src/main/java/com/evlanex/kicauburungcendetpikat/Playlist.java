/*
 * Holds a playlist's tracks, play order and modes, and steps through them with next and previous.
 * PlaylistBuilder makes a playlist from a screen's resource arrays and PlaylistFile keeps one in
 * the app's files as JSON. A builder fills its item list, expanding asset wildcards against the
 * asset folder if asked, and build() copies that list into a new Playlist whose order starts as
 * 0..n-1. shuffle() rewrites order, which next and previous follow only in SHUFFLE mode. toJson
 * and fromJson carry every field except playerState, and the static appContext lets wildcard
 * expansion list assets.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, a shuffle order and repeat and shuffle modes.
 * The id is made from the path, so two playlists built for the same screen are the same
 * playlist (isSameAs) whatever tracks they hold.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** AUTOMATIC: the playlist manager expands the file entries' wildcards. */
    public enum ExpandMode
    {
        NONE,
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track. TRACK_END: the current track has finished. */
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_END
    }

    /**
     * Fixed to UTF-8 so that the id hash and the saved file bytes do not depend on the device's
     * default charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Shared by every shuffle(); initialize() makes a fresh one. */
    private static Random random = new Random();

    /**
     * The application, kept so that a builder made from an id and a name (the managers') can
     * still list the assets. Every method that is handed a Context sets it.
     */
    private static Context appContext;

    /**
     * Made by idFromPath from path unless the builder was given an id. When neither exists it
     * stays null, and isSameAs is then false for every pair.
     */
    public String id;
    public String name;
    /** The asset folder of the asset tracks, whose uris are file names inside it. */
    public String folder;
    public String path;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * Not written by toJson, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Data of the playlist's own, copied by the managers and kept in the saved file
    public int dataTypeVersion;
    public String origin;
    public int builderVersion;
    public String options;
    public String description;
    public String category;
    public String author;
    public String artwork;
    /**
     * Stored and saved as given: next, previous and setCurrentIndex never change this or
     * currentPosition. The selected track is currentIndex.
     */
    public int currentTrack;
    public int currentPosition;

    /**
     * Held as given, not copied. build() passes in a fresh list, so later additions to the builder
     * do not reach this playlist.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[k] is the index of the k-th track to play. */
    private final int[] order;
    /**
     * Starts at -1. next from -1 goes to the first position of the play order and previous from -1
     * goes to the last.
     */
    private int currentIndex = -1;

    /**
     * order starts as the identity, so SHUFFLE mode plays in display order until shuffle() is
     * called. Its length is fixed at the item count, which fromJson relies on.
     */
    Playlist(List<AudioItem> items)
    {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** Gives shuffle() a fresh random source. */
    public static void initialize()
    {
        random = new Random();
    }

    private static void keepContext(Context context)
    {
        // Only the application context is kept, so the static field never holds an activity. A
        // null context leaves the earlier one in place.
        if (context != null)
            appContext = context.getApplicationContext();
    }

    static String idFromPath(String path)
    {
        // UUID.nameUUIDFromBytes hashes the bytes, so the same path always gives the same id, and
        // a null path gives a null id.
        return (path != null) ? UUID.nameUUIDFromBytes(path.getBytes(UTF8)).toString() : null;
    }

    static boolean isWildcard(String file)
    {
        return file.indexOf('*') >= 0 || file.indexOf('?') >= 0;
    }

    /**
     * True when some asset entry of the files array is a wildcard. Only the two arrays are read,
     * not the assets.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        keepContext(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so a file entry with no matching type is never checked.
        for (int i = 0; i < files.length && i < types.length; i++)
        {
            // Only asset entries are expanded, so a wildcard in an entry of any other type does
            // not count.
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.ASSET && isWildcard(files[i]))
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range other than -1 is ignored. */
    public void setCurrentIndex(int index)
    {
        // Keeps currentIndex at either -1 or a valid index, which getCurrentItem and positionOf
        // depend on.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    // Position of a track in the play order, and the track at a position
    private int positionOf(int index)
    {
        // Outside SHUFFLE, position and index are equal, and order is ignored even after shuffle()
        // has run.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        // Linear search. For index -1 nothing matches and -1 is returned, so the next position
        // becomes 0.
        for (int k = 0; k < order.length; k++)
        {
            if (order[k] == index)
                return k;
        }
        return -1;
    }

    private int indexAt(int position)
    {
        // position must lie in 0..size-1; both callers wrap it into that range first.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order and returns false when there is none. At
     * TRACK_END, ONE_TRACK stays on the current track, ALL_TRACKS wraps round and OFF stops after
     * the last track, leaving the index as it is. MANUAL always moves on and wraps.
     */
    public boolean next(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0)
            return false;
        // Repeat-one applies only when the track ended on its own and a track is selected. A
        // MANUAL next still moves on.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;

        // For example, with order {2,0,1} in SHUFFLE mode and current track 0, positionOf gives 1,
        // position becomes 2, and the next track is order[2] = 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= count)
        {
            // With three tracks and the current one at position 2, position 3 ends play under OFF
            // at TRACK_END; ALL_TRACKS and MANUAL go back to position 0.
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public boolean previous()
    {
        int count = items.size();
        if (count == 0)
            return false;

        // From -1 (no track selected) this gives -2, which wraps to the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = count - 1;
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track. The display order
     * (getItem) does not change.
     */
    public void shuffle()
    {
        // Fisher–Yates shuffle over the whole order, using the shared random source.
        for (int i = order.length - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to position 0 so that next() continues through the other tracks
        // without replaying it. For example, {1,2,0} with current track 0 becomes {0,2,1}. With
        // currentIndex -1 nothing moves.
        for (int k = 1; k < order.length; k++)
        {
            if (order[k] == currentIndex)
            {
                order[k] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** True when both use one and the same play order, so that shuffling one shuffles both. */
    public boolean sharesOrderWith(Playlist other)
    {
        return other != null && other.order == order;
    }

    /** The same playlist: the same id, that is the same path. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist holding the same tracks in the same folder and display order. */
    public boolean matches(Object other)
    {
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist)other;
        // folder is compared null-safely because a playlist with no asset tracks keeps it null.
        if (!isSameAs(playlist) || items.size() != playlist.items.size()
                || !(folder == null ? playlist.folder == null : folder.equals(playlist.folder)))
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            // Compared in display order, so the same tracks in a different order do not match.
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /** Index of the first track that isSameTrack as the item, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    /** Index of the first track with this uri, whatever its type, or -1. */
    public int indexOfUri(String uri)
    {
        // A null uri matches nothing.
        for (int i = 0; (uri != null) && (i < items.size()); i++)
        {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Enums are written by name for fromJson's valueOf. order and currentIndex are saved so that a
     * shuffled playlist resumes in the same order at the same track.
     */
    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("path", path);
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("ownerClassName", ownerClassName);
        json.put("dataTypeVersion", dataTypeVersion);
        json.put("origin", origin);
        json.put("builderVersion", builderVersion);
        json.put("options", options);
        json.put("description", description);
        json.put("category", category);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("currentTrack", currentTrack);
        json.put("currentPosition", currentPosition);
        json.put("currentIndex", currentIndex);
        JSONArray jsonOrder = new JSONArray();
        for (int index : order)
            jsonOrder.put(index);
        json.put("order", jsonOrder);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("artist", item.artist);
            jsonItem.put("album", item.album);
            jsonItem.put("year", item.year);
            // Saved by name and read back with valueOf, so renaming a Type constant makes older
            // files unreadable.
            jsonItem.put("type", item.type.name());
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        return json;
    }

    /** Throws JSONException, or IllegalArgumentException for an unknown mode or type. */
    static Playlist fromJson(JSONObject json) throws JSONException
    {
        // items, uri, type, the three modes and order are required, so a missing one throws
        // JSONException. The other strings come back null when absent, and the ints come back 0.
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++)
        {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title", null),
                    jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
            item.artist = jsonItem.optString("artist", null);
            item.album = jsonItem.optString("album", null);
            item.year = jsonItem.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.path = json.optString("path", null);
        // An unknown name throws IllegalArgumentException, which PlaylistFile.load turns into an
        // IOException.
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.dataTypeVersion = json.optInt("dataTypeVersion");
        playlist.origin = json.optString("origin", null);
        playlist.builderVersion = json.optInt("builderVersion");
        playlist.options = json.optString("options", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.currentTrack = json.optInt("currentTrack");
        playlist.currentPosition = json.optInt("currentPosition");
        JSONArray jsonOrder = json.getJSONArray("order");
        // Checked because playlist.order has the item count as its fixed length: a longer saved
        // array would overflow it, and a shorter one would leave identity entries at the end.
        if (jsonOrder.length() != items.size())
            throw new JSONException("order does not fit the items");
        for (int k = 0; k < jsonOrder.length(); k++)
            playlist.order[k] = jsonOrder.getInt(k);
        // Set last and through setCurrentIndex, so a saved index outside the items leaves
        // currentIndex at -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from the resource arrays of a screen: fromResources at once, one track per
     * entry; addItems with the wildcards expanded against the asset folder, on a worker thread
     * that cancel() can stop.
     */
    public static class PlaylistBuilder
    {
        private enum BuildState
        {
            IDLE,
            STARTED,
            RUNNING,
            FINISHED
        }

        public String path;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        public int dataTypeVersion;
        public String origin;
        public int builderVersion;
        public String options;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public int currentTrack;
        public int currentPosition;

        /**
         * Null for a builder made from a Context, in which case build() makes the id from path.
         */
        private final String id;
        private final String name;
        /**
         * Taken from the first asset entry. Later asset entries never change it.
         */
        private String folder;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because addItems runs on a worker thread while isStarted and isRunning are read
         * from another thread.
         */
        private volatile BuildState state = BuildState.IDLE;
        /**
         * volatile so that a cancel() from another thread is seen by the loops in addItems and
         * add.
         */
        private volatile boolean cancelled;

        /** A builder whose id is made from the path at build(). */
        public PlaylistBuilder(Context context)
        {
            // Stores the context so that listAssets can still list the assets later.
            keepContext(context);
            id = null;
            name = null;
        }

        /** A builder for a playlist that keeps the given identity, as an expanded one does. */
        public PlaylistBuilder(String id, String name)
        {
            // Does not set appContext, so expansion through this builder relies on a Context
            // having been handed to some earlier call.
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            keepContext(context);
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // titles, descriptions and types must be at least as long as files. expand is false
            // here, so a wildcard entry becomes one track whose uri is the pattern itself.
            for (int i = 0; i < files.length; i++)
                add(files[i], titles[i], descriptions[i], types[i], false);
            return this;
        }

        /**
         * An asset entry whose file name is a wildcard ('*' any characters, '?' one) gives one
         * track for each matching asset of its folder, in name order, titled by its file name
         * and described by the entry. Stops early once cancel() is called.
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A builder that is already cancelled returns at once and leaves its state as it was.
            if (cancelled)
                return this;
            state = BuildState.STARTED;
            // cancel() is checked between entries, and inside add between matches. Tracks added
            // before the cancel stay in the list.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                // With an empty files array the state goes straight from STARTED to FINISHED and
                // never becomes RUNNING.
                state = BuildState.RUNNING;
                add(files[i], titles[i], descriptions[i], types[i], true);
            }
            // Also set after a cancel part-way through; isCancelled tells the two cases apart.
            state = BuildState.FINISHED;
            return this;
        }

        private void add(String file, String title, String description, String typeName, boolean expand)
        {
            // Tracks that are not assets keep the whole entry as their uri, with no folder split.
            AudioItem.Type type = AudioItem.Type.fromString(typeName);
            if (type != AudioItem.Type.ASSET)
            {
                items.add(new AudioItem(file, title, description, type));
                return;
            }

            // For example, "sounds/Cendet*.ogg" gives dir "sounds" and fileName "Cendet*.ogg".
            // With no slash, slash is -1, dir is "" and fileName is the whole entry.
            int slash = file.lastIndexOf('/');
            String dir = (slash >= 0) ? file.substring(0, slash) : "";
            String fileName = file.substring(slash + 1);
            if (folder == null)
                folder = dir;
            if (expand && isWildcard(fileName))
            {
                // The matches replace the entry itself. When nothing matches, or appContext is
                // null, the entry adds no track.
                for (String match : listAssets(dir, fileName))
                {
                    if (cancelled)
                        break;
                    // The title comes from the matched file name, and the entry's own title is
                    // dropped.
                    items.add(new AudioItem(match, titleOf(match), description, type));
                }
            }
            else
            {
                // Stored by file name only; its directory is the one kept in folder.
                items.add(new AudioItem(fileName, title, description, type));
            }
        }

        private static List<String> listAssets(String dir, String wildcard)
        {
            List<String> result = new ArrayList<>();
            // Returns an empty list when no Context has been kept yet.
            if (appContext == null)
                return result;
            StringBuilder regex = new StringBuilder();
            // The split keeps each '*' and '?' as a part of its own. For example, "Cendet*.ogg"
            // gives "Cendet", "*" and ".ogg", which becomes the quoted "Cendet", then ".*", then
            // the quoted ".ogg". Empty parts are skipped.
            for (String part : wildcard.split("((?<=[*?])|(?=[*?]))"))
            {
                if ("*".equals(part))
                    regex.append(".*");
                else if ("?".equals(part))
                    regex.append('.');
                else if (part.length() > 0)
                    regex.append(Pattern.quote(part));
            }
            Pattern pattern = Pattern.compile(regex.toString());
            try
            {
                // Lists the entries of the asset directory, where "" is the asset root. The sort
                // gives the name order of the tracks.
                String[] names = appContext.getAssets().list(dir);
                if (names != null)
                {
                    Arrays.sort(names);
                    for (String name : names)
                    {
                        // matches() must cover the whole name, so "Cendet*.ogg" does not match
                        // "Cendet_1.ogg.bak".
                        if (pattern.matcher(name).matches())
                            result.add(name);
                    }
                }
            }
            catch (IOException e)
            {
                // A listing error adds no tracks instead of stopping the build.
                e.printStackTrace();
            }
            return result;
        }

        // "Cendet_Pikat_1.ogg" gives "Cendet Pikat 1"
        private static String titleOf(String fileName)
        {
            // dot > 0 keeps a name that starts with its only dot, such as ".ogg", whole.
            int dot = fileName.lastIndexOf('.');
            return ((dot > 0) ? fileName.substring(0, dot) : fileName).replace('_', ' ');
        }

        public Playlist build()
        {
            // Copies the list so that the builder and the playlist never share items.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = (id != null) ? id : idFromPath(path);
            playlist.name = name;
            playlist.folder = folder;
            playlist.path = path;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.dataTypeVersion = dataTypeVersion;
            playlist.origin = origin;
            playlist.builderVersion = builderVersion;
            playlist.options = options;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** addItems has been entered but adds no tracks yet. */
        public boolean isStarted()
        {
            return state == BuildState.STARTED;
        }

        public boolean isRunning()
        {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was written, and loads it
     * back. A load stops early once state is set to CANCELLED.
     */
    public static class PlaylistFile
    {
        public enum PlaylistIoState
        {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile because another thread sets CANCELLED while load runs.
         */
        public volatile PlaylistIoState state = PlaylistIoState.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            keepContext(context);
            state = PlaylistIoState.SAVING;
            try
            {
                // Captured before the write, but stored in timestamp only once the write has
                // completed.
                long now = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestamp", now);
                // Replaces any file of that name in getFilesDir().
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try
                {
                    out.write(json.toString().getBytes(UTF8));
                }
                finally
                {
                    // Closed even when the write throws.
                    out.close();
                }
                timestamp = now;
                state = PlaylistIoState.SAVED;
            }
            catch (JSONException e)
            {
                state = PlaylistIoState.FAILED;
                // Wrapped so that callers handle only IOException.
                throw new IOException("Cannot write playlist " + filename, e);
            }
            catch (IOException e)
            {
                state = PlaylistIoState.FAILED;
                throw e;
            }
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that cannot
         * be read as a playlist. A cancelled load returns with no playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            keepContext(context);
            // CANCELLED is never reset, so every later load on this object returns at once and
            // leaves playlist unchanged.
            if (state == PlaylistIoState.CANCELLED)
                return;
            state = PlaylistIoState.LOADING;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                try
                {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        // Cancellation is checked after each 4096-byte read; the finally block
                        // still closes the stream.
                        if (state == PlaylistIoState.CANCELLED)
                            return;
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF8));
                Playlist loaded = fromJson(json);
                // The timestamp is required, so a file without one fails as unreadable.
                long written = json.getLong("timestamp");
                // playlist and timestamp are replaced together only after a full parse, so a
                // failed or cancelled load keeps the earlier values.
                if (state == PlaylistIoState.CANCELLED)
                    return;
                playlist = loaded;
                timestamp = written;
                state = PlaylistIoState.LOADED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = PlaylistIoState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            catch (IOException e)
            {
                state = PlaylistIoState.FAILED;
                throw e;
            }
        }

        /** The playlist loaded (or the one given to be saved); null before a load succeeds. */
        public Playlist getPlaylist(Context context)
        {
            keepContext(context);
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == PlaylistIoState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == PlaylistIoState.FAILED;
        }

        public boolean isLoading()
        {
            return state == PlaylistIoState.LOADING;
        }

        public boolean isSaving()
        {
            return state == PlaylistIoState.SAVING;
        }
    }
}
