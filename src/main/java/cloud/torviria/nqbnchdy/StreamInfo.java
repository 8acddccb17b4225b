/*
 * An immutable snapshot of a stream server's status values, built by RemoteInfoTask from the
 * status page. A shared NONE instance stands for missing status.
 */
package cloud.torviria.nqbnchdy;

/**
 * Status of a live stream as its server reports it (Shoutcast status page). none() stands for
 * "no status" and is compared by identity.
 */
public class StreamInfo {

    /**
     * Because callers compare against none() by identity, a real report with all zero fields and
     * an empty title is still not none().
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * All counts are copied as parsed from the status page, with no range checks.
     */
    public final int currentListeners;
    /** 0 = offline, anything else = online */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbps */
    public final int bitrate;
    /**
     * Private, unlike the other fields, and read only through getSongTitle.
     */
    private final String songTitle;

    /** Arguments in the order of the status page's fields; songTitle not null. */
    public StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same instance, so == against it is reliable.
     */
    public static StreamInfo none() {
        return NONE;
    }

    /** The song now playing; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
