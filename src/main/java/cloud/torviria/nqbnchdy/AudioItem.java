/*
 * Parcelable value type for a playlist entry. equals compares every field, while isSameAs and
 * areSame compare only the uri. The is* methods sort the Type values into remote and local groups.
 * writeToParcel and the Parcel constructor must keep the same field order, with type carried by
 * its enum name.
 */
package cloud.torviria.nqbnchdy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One episode or track of a playlist. The uri is the item's key: a URL for network items, a file
 * path for local ones and a name inside the playlist's asset folder for assets.
 */
public class AudioItem implements Parcelable {
    /**
     * Fields start as "" rather than null, though assignment or parcelling can still leave null,
     * which equals and isSameAs handle.
     */
    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    // Date as given by the source (an RSS pubDate for feed items); parsed with DateParser.
    public String date = "";
    public String time = "";
    // Length in seconds, 0 when unknown.
    public int duration;
    /**
     * REMOTE by default, the same fallback Type.fromName uses.
     */
    public Type type = Type.REMOTE;

    /**
     * Where an item comes from. The names are the values of the *_track_types arrays.
     */
    public enum Type {
        REMOTE,
        LIVE,
        ASSET,
        LOCAL,
        DOWNLOADED,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Case-insensitive; null or an unknown name gives REMOTE.
         */
        public static Type fromName(String name) {
            if (name != null) {
                // Locale.US keeps the upper-casing independent of the device language, so "live"
                // becomes "LIVE" even under a Turkish locale. Example: " Feed " gives FEED, while
                // "podcast" gives REMOTE.
                String upper = name.trim().toUpperCase(Locale.US);
                for (Type type : values()) {
                    if (type.name().equals(upper)) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    public AudioItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one must be mirrored in the
     * other.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        time = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    /**
     * An item with an empty uri, standing for "no track".
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Null-safe isSameAs.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null, even if b is null too.
        return a != null && a.isSameAs(b);
    }

    /**
     * True when both items have the same non-empty uri.
     */
    public boolean isSameAs(AudioItem other) {
        // An empty uri never matches, so two empty() items are equal under equals yet not the same
        // under isSameAs.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * The item comes over the network.
     */
    public boolean isRemote() {
        // Together with isLocalFile this puts every type in exactly one of two groups; LIVE is
        // remote and is also the only restricted type.
        return type == Type.REMOTE || type == Type.LIVE || type == Type.FEED;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The item is on the device already: an asset, a local file or a downloaded file.
     */
    public boolean isLocalFile() {
        return type == Type.ASSET || type == Type.LOCAL || type == Type.DOWNLOADED;
    }

    /**
     * The item is a file in the playlist's download location.
     */
    public boolean isDownloaded() {
        return type == Type.DOWNLOADED;
    }

    /**
     * The item must not be downloaded (live streams have no end).
     */
    public boolean isRestricted() {
        return type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every string field must match, with two nulls counting as equal.
        return duration == other.duration && type == other.type
                && same(uri, other.uri) && same(title, other.title)
                && same(description, other.description) && same(artist, other.artist)
                && same(album, other.album) && same(date, other.date) && same(time, other.time);
    }

    @Override
    public int hashCode() {
        // Only uri is hashed; items that are equal under equals always share a uri, so the hash
        // contract holds.
        return uri != null ? uri.hashCode() : 0;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeInt(duration);
        // Written by name so the Parcel constructor can restore it with valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
