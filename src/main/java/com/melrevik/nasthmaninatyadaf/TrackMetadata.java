package com.melrevik.nasthmaninatyadaf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Metadata of one item: the status of a SHOUTCAST v1 server for live streams, or the ID3v2 tag
 * of a file. Strings are never null. empty() always returns the same instance, which the screens
 * compare by identity to mean "no metadata".
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    private String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song the stream is playing now, "" when unknown. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the body of 7.html: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE inside the
     * html and body tags. The title is the rest of the line and may contain commas. Returns null
     * when the page does not have that form.
     */
    static TrackMetadata fromStatusPage(final String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
                .replace("&amp;", "&");
        return metadata;
    }

    /**
     * Reads an ID3v2.2, 2.3 or 2.4 tag from the start of the stream, consuming only the tag's
     * bytes. Without a tag the result is empty(). Compressed and encrypted frames are skipped.
     */
    static TrackMetadata readId3(final InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4) {
            return EMPTY;
        }
        byte[] tag = new byte[synchsafe(header, 6)];
        in.readFully(tag);
        if ((header[5] & 0x80) != 0) {
            tag = resynchronise(tag, 0, tag.length);
        }

        int pos = 0;
        if (version > 2 && (header[5] & 0x40) != 0) {
            // Extended header: its size excludes the size field in 2.3 and includes it in 2.4.
            pos = version == 3 ? 4 + bigEndian(tag, 0, 4) : synchsafe(tag, 0);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        TrackMetadata metadata = new TrackMetadata();
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 3 ? bigEndian(tag, pos + 4, 4) : synchsafe(tag, pos + 4);
            int flags = version == 2 ? 0 : tag[pos + 9];
            int start = pos + headerLength;
            pos = start + size;
            if (size <= 0 || pos > tag.length) {
                break;
            }
            if (version == 3 && (flags & 0xc0) != 0 || version == 4 && (flags & 0x0c) != 0) {
                continue;
            }
            byte[] body = tag;
            int length = size;
            if (version == 4 && (flags & 0x01) != 0) {
                // A data length indicator comes first.
                start += 4;
                length -= 4;
            }
            if (version == 4 && (flags & 0x02) != 0) {
                body = resynchronise(tag, start, length);
                start = 0;
                length = body.length;
            }
            String text = length > 0 ? text(body, start, length) : "";
            if (id.equals("TPE1") || id.equals("TP1")) {
                metadata.artist = text;
            } else if (id.equals("TALB") || id.equals("TAL")) {
                metadata.album = text;
            } else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) {
                metadata.year = text.length() > 4 ? text.substring(0, 4) : text;
            } else if (id.equals("TCON") || id.equals("TCO")) {
                metadata.genre = text.replaceFirst("^\\(\\d+\\)", "");
            }
        }
        return metadata;
    }

    /** A text frame: encoding byte, then the text up to its first NUL. */
    private static String text(final byte[] data, final int start, final int length) {
        String charset;
        switch (data[start]) {
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        String text = new String(data, start + 1, length - 1, Charset.forName(charset));
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    /** Undoes unsynchronisation: every 0xFF 0x00 becomes 0xFF. */
    private static byte[] resynchronise(final byte[] data, final int start, final int length) {
        byte[] out = new byte[length];
        int n = 0;
        for (int i = start; i < start + length; i++) {
            out[n++] = data[i];
            if (data[i] == (byte) 0xff && i + 1 < start + length && data[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static int synchsafe(final byte[] data, final int offset) {
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14
                | (data[offset + 2] & 0x7f) << 7 | (data[offset + 3] & 0x7f);
    }

    private static int bigEndian(final byte[] data, final int offset, final int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }
}
