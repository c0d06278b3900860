package com.lorrolor.music;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY (SHOUTcast/Icecast) in-stream metadata of a radio stream. The stream is asked
 * for metadata with the Icy-MetaData: 1 header; the server then names the audio block size in
 * icy-metaint, and after every block of that many audio bytes sends one length byte (times 16)
 * followed by a text block such as StreamTitle='Artist - Song';StreamUrl='';. Each refreshMeta
 * opens a new connection, reads the first metadata block and closes the connection again.
 */
public class MetadataRetriever {

    private static final int TIMEOUT_MS = 10000;
    // A server that sends an empty block first is read for up to this many blocks.
    private static final int MAX_BLOCKS = 3;
    private static final Pattern KEY_VALUE = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

    private URL streamUrl;
    private Map<String, String> metadata = new HashMap<>();

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
        this.metadata = new HashMap<>();
    }

    /**
     * Connects to the stream and replaces the stored metadata with the first block found. The
     * stored values are left empty when the server sends no metadata.
     */
    public void refreshMeta() throws IOException {
        if (streamUrl == null) {
            throw new IOException("No stream URL set");
        }
        metadata = retrieveMetadata();
    }

    /**
     * The StreamTitle of the last refresh, or "" when there was none.
     */
    public String getStreamTitle() {
        String title = metadata.get("StreamTitle");
        return title == null ? "" : title.trim();
    }

    private Map<String, String> retrieveMetadata() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) streamUrl.openConnection();
        InputStream stream = null;
        try {
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setRequestProperty("Connection", "close");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.connect();

            stream = conn.getInputStream();

            int metaInt = parseInt(conn.getHeaderField("icy-metaint"));
            if (metaInt <= 0) {
                // Old SHOUTcast servers answer "ICY 200 OK", whose headers can end up at the
                // start of the body; they are read from there up to the blank line.
                metaInt = readMetaIntFromBody(stream);
            }
            if (metaInt <= 0) {
                Log.w(getClass().getSimpleName(), "Stream sends no icy-metaint: " + streamUrl);
                return new HashMap<>();
            }

            for (int block = 0; block < MAX_BLOCKS; block++) {
                skipFully(stream, metaInt);
                int lengthByte = stream.read();
                if (lengthByte < 0) {
                    break;
                }
                int length = lengthByte * 16;
                if (length == 0) {
                    continue;
                }
                byte[] data = readFully(stream, length);
                return parseMetadata(new String(data, StandardCharsets.UTF_8));
            }
            return new HashMap<>();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            conn.disconnect();
        }
    }

    // Parses key='value'; pairs, e.g. StreamTitle='Artist - Song';StreamUrl='';
    private static Map<String, String> parseMetadata(String text) {
        Map<String, String> values = new HashMap<>();
        // The block is padded with NUL bytes up to its length.
        int nul = text.indexOf('\0');
        if (nul >= 0) {
            text = text.substring(0, nul);
        }
        Matcher matcher = KEY_VALUE.matcher(text);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
        }
        return values;
    }

    private static int readMetaIntFromBody(InputStream stream) throws IOException {
        int metaInt = 0;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Header lines are short; reading stops after 8 KB so audio is never mistaken for headers.
        for (int i = 0; i < 8192; i++) {
            int b = stream.read();
            if (b < 0) {
                break;
            }
            if (b == '\n') {
                String header = line.toString("ISO-8859-1").trim();
                line.reset();
                if (header.isEmpty()) {
                    break;
                }
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("icy-metaint")) {
                    metaInt = parseInt(header.substring(colon + 1));
                }
            } else {
                line.write(b);
            }
        }
        return metaInt;
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void skipFully(InputStream stream, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = stream.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                throw new IOException("Stream ended before the metadata block");
            }
            count -= read;
        }
    }

    private static byte[] readFully(InputStream stream, int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = stream.read(data, offset, length - offset);
            if (read < 0) {
                throw new IOException("Stream ended inside the metadata block");
            }
            offset += read;
        }
        return data;
    }
}
