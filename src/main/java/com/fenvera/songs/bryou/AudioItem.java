/*
 * A plain value for one track. Its three kinds reduce to the asset flag and streamInfo's live
 * flag, which getType, equals and the parcel turn back into a type word. equals and hashCode cover
 * the same fields, and a parcel round trip rebuilds the item through the type constructor, so an
 * item compares equal after travelling. The static helpers give null-aware comparison and url
 * normalizing.
 */
package com.fenvera.songs.bryou;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A track is one of three kinds, named by the words of the
 * Audio587999_track_types array: "asset" (url is a file name in assets/, relative to the
 * playlist's folder), "stream" (url is a live stream, streamInfo is live) or "download" (url is a
 * file on the web that the cache can download). It is Parcelable so the activity can keep the
 * track whose info it is fetching, and SetRingtoneService can receive it in an intent.
 */
public class AudioItem implements Parcelable {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_DOWNLOAD = "download";
    static final String TYPE_STREAM = "stream";

    String title;
    String description;
    String url;
    /**
     * The type constructor leaves artist, album and year null; createFromParcel sets them
     * afterwards, and other code may set them directly.
     */
    String artist;
    String album;
    String year;
    /** True when url names a file in assets/ rather than a web address. */
    boolean asset;
    /** Live for a stream; TrackInfo.empty() otherwise, until a lookup says more. */
    TrackInfo streamInfo = TrackInfo.empty();

    AudioItem() {
    }

    /**
     * A track of the given type word; any word other than "asset" or "stream" is a downloadable
     * url.
     */
    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // Any word but "asset", null included, leaves asset false.
        this.asset = TYPE_ASSET.equals(type);
        if (TYPE_STREAM.equals(type)) {
            streamInfo = new TrackInfo(true);
        }
    }

    /**
     * The type word this track was made from, the inverse of the constructor's.
     */
    String getType() {
        // Example: an item made with "stream" has a live streamInfo and gives back "stream"; one
        // made with "podcast" gives "download".
        return asset ? TYPE_ASSET : (streamInfo.isLive() ? TYPE_STREAM : TYPE_DOWNLOAD);
    }

    /**
     * A new item with no title or url: the CacheSyncTask uses it as the service's track when the
     * service plays another playlist, so no row matches it.
     */
    static AudioItem empty() {
        // Each call builds a new object, so a caller may change it without affecting any other.
        return new AudioItem();
    }

    boolean isAsset() {
        return asset;
    }

    /**
     * A web url: worth appending to shared text, unlike an asset's bare file name.
     */
    boolean hasUrl() {
        return !asset && url != null && url.length() > 0;
    }

    /**
     * An http(s) url the cache's downloader can fetch. Live streams are urls too; the callers
     * exclude them through streamInfo.
     */
    boolean isDownloadable() {
        if (!hasUrl()) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Unlike EqualityUtils.equal, a missing item is never the same as anything: a playlist index
     * that gives no item must not pass for the service's current track when the service has none.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // A null a gives false at once; otherwise equals decides, and equals gives false for a
        // null b.
        return a != null && a.equals(b);
    }

    /**
     * The url in the form used for comparing two spellings of one address (callers also ignore
     * case): surrounding blanks and a trailing slash removed.
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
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
        // streamInfo is compared by its live flag only, so two items that differ only in a
        // looked-up stream status are equal.
        return asset == other.asset
                && streamInfo.isLive() == other.streamInfo.isLive()
                && EqualityUtils.equal(url, other.url)
                && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description)
                && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(album, other.album)
                && EqualityUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{url, title, description, artist, album, year,
                asset, streamInfo.isLive()});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the live flag of streamInfo travels: a stream's status is looked up again when needed.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type word is written last, and createFromParcel reads it last; the read order must
        // match this write order field for field.
        out.writeString(getType());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The type constructor rebuilds asset and the live flag, and the tag fields it leaves
            // null are set right after.
            AudioItem item = new AudioItem(url, title, description, in.readString());
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
