/*
 * Fetches a Shoutcast server's status page on a worker thread and parses its comma-separated body
 * into a StreamInfo. doInBackground returns either the parsed StreamInfo or null. On null, fail()
 * has already stored the page text and an error code, and onPostExecute passes them to the
 * listener on the main thread. Only one of the two listener methods runs for each execution.
 */
package cloud.torviria.nqbnchdy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page. The page is "/7.html" on the stream's server; its
 * body is "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle" (the title may hold commas). Failure codes: -1 the page is not in that format,
 * -3 wrong field count (both pass the page text), -2 network error (no page text).
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface InfoListener {
        void onInfoReceived(StreamInfo info);

        void onFailure(String html, int errorCode);
    }

    private static final int FIELD_COUNT = 7;

    /**
     * Called on the main thread, from onPostExecute.
     */
    private final InfoListener listener;

    // set by doInBackground when it returns null
    private String failedHtml;
    /**
     * These are written on the worker thread and read in onPostExecute. AsyncTask makes the
     * worker's writes visible to onPostExecute.
     */
    private int errorCode;

    public RemoteInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String html;
        try {
            // Only params[0] is used. A malformed URL also ends up here, because
            // MalformedURLException is an IOException, so it reports -2.
            html = readStatusPage(params[0]);
        } catch (IOException e) {
            e.printStackTrace();
            return fail(null, -2);
        }

        // Lowercasing makes the tag search case-insensitive. The indices found in the lowercased
        // text are then used to cut the original text.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The end tag is searched for after the opening tag. If the opening tag is missing, start
        // is -1, and the check below rejects the page whatever end is.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return fail(html, -1);
        }

        // The limit of 7 keeps any commas in the title inside the last field. For example,
        // "5,1,20,100,8,128,Artist - Song, Live" gives seven fields, and the title is "Artist -
        // Song, Live". A body with six fields gives length 6 and code -3.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", FIELD_COUNT);
        if (fields.length != FIELD_COUNT) {
            return fail(html, -3);
        }

        try {
            // Every numeric field is trimmed before parsing, so spaces around a number are
            // accepted. The title is passed as it is, spaces included.
            return new StreamInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return fail(html, -1);
        }
    }

    /**
     * Records why the page was rejected and returns null, so that each failing path in
     * doInBackground is a single return statement.
     */
    private StreamInfo fail(String html, int code) {
        failedHtml = html;
        errorCode = code;
        return null;
    }

    /**
     * Fetches "/7.html" from the stream's host and port, e.g. "http://host:8000/;stream.mp3"
     * gives "http://host:8000/7.html".
     */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Shoutcast sends the stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole body is read into memory before decoding, so a multi-byte UTF-8
                // character split across two reads is still decoded correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onInfoReceived(info);
        } else {
            listener.onFailure(failedHtml, errorCode);
        }
    }
}
