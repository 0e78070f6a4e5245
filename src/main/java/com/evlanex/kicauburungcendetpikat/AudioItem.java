/*
 * Describes one playlist track and carries it between components as a Parcelable: writeToParcel
 * and the Parcel constructor move the same seven strings in the same order, with the kind sent as
 * its enum name. isSameTrack and areSame judge identity by kind plus a non-empty uri, and the
 * player uses them to tell whether a requested track is the one it already holds.
 */
package com.evlanex.kicauburungcendetpikat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder;
 * otherwise it is the address the track is played from.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track. The resource arrays name them in lower case ("asset", "remote_file",
     * "live_stream").
     */
    public enum Type
    {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** Throws IllegalArgumentException for a name that is no kind of track. */
        public static Type fromString(String name)
        {
            // Trimming and upper-casing with Locale.US turns " live_stream" and "Live_Stream" both
            // into LIVE_STREAM whatever the device language is; a null name throws
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one side must be made on the
     * other too, or the fields shift into each other.
     */
    protected AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** A track that is no track: it is the same track as no other. */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** Only a remote file can be downloaded into the audio cache. */
    public boolean isCacheable()
    {
        return type == Type.REMOTE_FILE;
    }

    /** Remote files and live streams have a web address that means something to others. */
    public boolean hasShareableUri()
    {
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    /** The same kind of track at the same uri; an empty uri matches nothing. */
    public boolean isSameTrack(AudioItem other)
    {
        // Both the kind and the uri must match, so an ASSET and a REMOTE_FILE with the same uri
        // are different tracks.
        return other != null && type == other.type && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** Two nulls are the same; otherwise as isSameTrack. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two separate empty() items are not the same, since their uri is empty; only the very
        // same instance, or two nulls, passes through the identity test.
        return (a == b) || ((a != null) && a.isSameTrack(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The kind goes out as its enum name and comes back through valueOf, so type must not be
        // null here.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
