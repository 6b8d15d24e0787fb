package com.lansabex.ttpod;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Gb2312Reader;
import unnamed.StringUtil;

/**
 * Reads the tags (ID3v2.2-2.4, ID3v1) and the audio details (MPEG frame header, Xing/Info header,
 * WAV format) of a track file, and writes an ID3v2.3 tag.
 */
public final class TrackLoader {

    /** The ID3v1 genres, with the Winamp extensions. */
    public static String[] genres = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
        "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
        "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
        "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
        "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock",
        "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance",
        "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
        "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave",
        "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro",
        "Musical", "Rock & Roll", "Hard Rock", "Folk", "Folk-Rock", "National Folk", "Swing",
        "Fast Fusion", "Bebob", "Latin", "Revival", "Celtic", "Bluegrass", "Avantgarde",
        "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
        "Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera",
        "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire",
        "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad",
        "Rhythmic Soul", "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House",
        "Dance Hall", "Goa", "Drum & Bass", "Club-House", "Hardcore", "Terror", "Indie",
        "BritPop", "Afro-Punk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal",
        "Black Metal", "Crossover", "Contemporary Christian", "Christian Rock", "Merengue", "Salsa",
        "Thrash Metal", "Anime", "JPop", "Synthpop"
    };

    /** Indexed by the 2-bit mode of an MPEG frame header. */
    public static String[] channelModes = {"Stereo", "Joint Stereo", "Dual Channel", "Mono"};

    /** The ID3v2.3/2.4 and ID3v2.2 frames read, in the order of fields[2..5]. */
    private static final String[] FRAME_IDS = {"TIT2", "TPE1", "TALB", "TCON", "TT2", "TP1", "TAL", "TCO"};

    /** Bitrates in kbps: MPEG1 layer I, II, III, then MPEG2/2.5 layer I, layer II and III. */
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
    };

    /**
     * MPEG1 rates indexed by the 2-bit sample-rate field; sampleRate halves them for MPEG2 and
     * quarters them for MPEG2.5. Index 3 is reserved, and frameLength rejects it before any
     * lookup.
     */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /** How far after the ID3v2 tag the first MPEG frame is looked for. */
    private static final int WINDOW = 65536;

    /**
     * Volatile so that getProgress on another thread sees the values writeTag stores.
     */
    private static volatile int progress;

    private TrackLoader() {
    }

    /**
     * Reads the tags into fields[2..5] and the audio details; true only when an MPEG frame pair or
     * a WAV data chunk was found.
     */
    public static boolean loadDetails(TrackInfo t) {
        return read(t);
    }

    /** Like loadDetails, and records in t.detailsLoaded whether the details were read. */
    public static boolean loadTags(TrackInfo t) {
        t.detailsLoaded = read(t);
        return t.detailsLoaded;
    }

    /** The progress 0..100 of a running writeTag. */
    public static int getProgress() {
        return progress;
    }

    /**
     * Any exception, including a file under 10 bytes, returns false and leaves fields[2..5]
     * unchanged, since they are copied only at the end.
     */
    private static boolean read(TrackInfo t) {
        FileConnection fc = null;
        InputStream in = null;
        boolean found = false;
        try {
            fc = (FileConnection) Connector.open(t.fields[0], Connector.READ);
            long size = fc.fileSize();
            in = fc.openInputStream();
            // Indexes 2..5 match those of fields; 0 and 1 stay unused.
            String[] tags = new String[6];
            byte[] head = new byte[10];
            readFully(in, head, 0, 10);
            int tagSize = 0;
            if (isId3v2(head)) {
                tagSize = readId3v2(in, head, tags);
            }
            // the window starts after the tag; without a tag it holds the 10 bytes read already
            byte[] win = new byte[(int) Math.max(0, Math.min(WINDOW, size - tagSize))];
            int done = 0;
            if (tagSize == 0) {
                System.arraycopy(head, 0, win, 0, 10);
                done = 10;
            }
            readFully(in, win, done, win.length - done);
            if (tagSize == 0 && startsWith(win, 0, "RIFF") && startsWith(win, 8, "WAVE")) {
                found = readWave(win, t);
            } else {
                // the ID3v1 tag, when the file has room for one after the ID3v2 tag
                long tail = size - 128;
                boolean v1 = false;
                // The stream now stands at tagSize + win.length, so a tag past the window is
                // skipped to: size 3,000,000, tag 4,096 and window 65,536 skip 2,930,240 bytes.
                if (tail >= tagSize + win.length) {
                    skipFully(in, tail - tagSize - win.length);
                    byte[] b = new byte[128];
                    readFully(in, b, 0, 128);
                    v1 = readId3v1(b, 0, tags);
                } else if (tail >= tagSize) {
                    v1 = readId3v1(win, (int) (tail - tagSize), tags);
                }
                // The audio byte count leaves out both tags and only feeds the constant-bitrate
                // duration.
                found = readMpeg(win, size - tagSize - (v1 ? 128 : 0), t);
            }
            // Only non-empty values replace labels, so an untagged file keeps its current ones.
            for (int i = 2; i < 6; i++) {
                if (tags[i] != null && tags[i].length() > 0) {
                    t.fields[i] = tags[i];
                }
            }
        } catch (Exception e) {
            // unreadable: found stays false
        } finally {
            close(in, null, fc);
        }
        // -1 marks an .mp3 whose details could not be read; other files keep their bitrate.
        if (!found && t.fields[0].toLowerCase().endsWith(".mp3")) {
            t.bitrate = -1;
        }
        return found;
    }

    private static boolean isId3v2(byte[] h) {
        return startsWith(h, 0, "ID3") && h[3] >= 2 && h[3] <= 4;
    }

    /** The whole size of the ID3v2 tag whose 10-byte header is h. */
    private static int id3v2Size(byte[] h) {
        // Size bytes 00 00 02 01 give 2 * 128 + 1 = 257, so 267 with the header and 277 with a
        // footer.
        return 10 + syncsafe(h, 6) + ((h[5] & 0x10) != 0 ? 10 : 0);
    }

    /** Reads the tag after its header h into tags[2..5] and returns the tag's whole size. */
    private static int readId3v2(InputStream in, byte[] h, String[] tags) throws IOException {
        int version = h[3];
        int tagSize = id3v2Size(h);
        int left = tagSize - 10;
        byte[] b = new byte[10];
        if ((h[5] & 0x40) != 0 && version > 2) {
            // extended header: its v2.3 size leaves out the size field, its v2.4 size includes it
            readFully(in, b, 0, 4);
            // Either way ext counts the bytes after the 4 just read.
            int ext = version == 3 ? int32(b, 0) : syncsafe(b, 0) - 4;
            skipFully(in, ext);
            left -= 4 + ext;
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // Stops at padding (first id byte 0) or at a size that is negative or runs past the tag;
        // the skip after the loop leaves the stream right after the tag.
        while (left >= headerLength) {
            readFully(in, b, 0, headerLength);
            left -= headerLength;
            // A v2.2 header has a 3-byte id and a 3-byte size, so the mask keeps bytes 3..5; v2.3
            // sizes are plain, v2.4 sizes syncsafe.
            int size = version == 2 ? int32(b, 2) & 0xFFFFFF : version == 3 ? int32(b, 4) : syncsafe(b, 4);
            if (b[0] == 0 || size < 0 || size > left) {
                break;
            }
            int field = frameField(new String(b, 0, idLength));
            // A 1-byte frame holds only the encoding byte; frames over 4096 bytes are skipped
            // unread, so the buffer stays at most 4096 bytes.
            if (field > 0 && size > 1 && size <= 4096) {
                byte[] text = new byte[size];
                readFully(in, text, 0, size);
                String s = decodeFrameText(text);
                // Field 5 is the genre (TCON, TCO).
                if (field == 5) {
                    s = genreName(s);
                }
                if (s.length() > 0) {
                    tags[field] = s;
                }
            } else {
                skipFully(in, size);
            }
            left -= size;
        }
        skipFully(in, left);
        return tagSize;
    }

    /** The label index 2..5 of a text frame id, or -1 for a frame that is not read. */
    private static int frameField(String id) {
        for (int i = 0; i < FRAME_IDS.length; i++) {
            if (FRAME_IDS[i].equals(id)) {
                // i % 4 maps the v2.2 ids to the same fields, e.g. TT2 at index 4 to field 2.
                return 2 + i % 4;
            }
        }
        return -1;
    }

    /** Decodes a text frame: an encoding byte, then the text up to the first NUL. */
    private static String decodeFrameText(byte[] b) throws IOException {
        // 1 is UTF-16 with an optional byte order mark (big endian without one), 2 is UTF-16BE, 3
        // is UTF-8; 0 and any other value go through latin1.
        int encoding = b[0];
        if (encoding == 1 || encoding == 2) {
            // The 0xFE mask accepts FF or FE in each byte; b[1] == FF then means FF FE, little
            // endian.
            boolean bom = encoding == 1 && b.length >= 3 && (b[1] & 0xFE) == 0xFE && (b[2] & 0xFE) == 0xFE;
            int start = bom ? 3 : 1;
            return cut(bom && b[1] == (byte) 0xFF ? Gb2312Reader.decodeUtf16Le(b, start, b.length - start)
                    : Gb2312Reader.decodeUtf16Be(b, start, b.length - start));
        }
        if (encoding == 3) {
            return cut(new String(b, 1, b.length - 1, "UTF-8"));
        }
        return StringUtil.decodeText(latin1(b, 1, b.length - 1));
    }

    /** The Latin-1 string of bytes, up to the first NUL, trimmed. */
    private static String latin1(byte[] b, int off, int length) {
        StringBuffer sb = new StringBuffer(length);
        for (int i = off; i < off + length; i++) {
            sb.append((char) (b[i] & 0xFF));
        }
        return cut(sb.toString());
    }

    /**
     * Keeps only the text before the first NUL, so of several NUL-separated values only the first
     * is used.
     */
    private static String cut(String s) {
        int end = s.indexOf('\0');
        return (end < 0 ? s : s.substring(0, end)).trim();
    }

    /** "(n)" and "n" become the name of genre n; other values stay as they are. */
    private static String genreName(String g) {
        // "(17)" and "17" give "Rock"; "(17)Rock" and numbers past the table stay as they are.
        int n = g.startsWith("(") && g.endsWith(")") ? number(g, 1, g.length() - 1) : number(g, 0, g.length());
        return n >= 0 && n < genres.length ? genres[n] : g;
    }

    /** The number that s[from, to) holds when it is 1 to 3 digits, else -1. */
    private static int number(String s, int from, int to) {
        // An empty or reversed range or more than 3 digits gives -1, so the result is at most 999
        // and cannot overflow.
        if (to <= from || to - from > 3) {
            return -1;
        }
        int n = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            n = n * 10 + c - '0';
        }
        return n;
    }

    /** Reads the ID3v1 tag at b[off] into the fields the ID3v2 tag did not give. */
    private static boolean readId3v1(byte[] b, int off, String[] tags) {
        // Title, artist and album are 30 bytes each at 3, 33 and 63, the genre byte at 127. Only
        // null entries are filled, so ID3v2 values win. True whenever "TAG" is present, so its 128
        // bytes are left out of the audio.
        if (!startsWith(b, off, "TAG")) {
            return false;
        }
        for (int i = 2; i < 5; i++) {
            if (tags[i] == null) {
                tags[i] = StringUtil.decodeText(latin1(b, off + 3 + (i - 2) * 30, 30));
            }
        }
        int genre = b[off + 127] & 0xFF;
        // A genre byte outside the table, such as 255, leaves the genre unset.
        if (tags[5] == null && genre < genres.length) {
            tags[5] = genres[genre];
        }
        return true;
    }

    /** Finds the first MPEG frame in win and fills the details; audio is the audio byte count. */
    private static boolean readMpeg(byte[] win, long audio, TrackInfo t) {
        // Every offset is tried, so the first matching pair of frames in the window wins.
        for (int i = 0; i + 4 <= win.length; i++) {
            int h = int32(win, i);
            int length = frameLength(h);
            int next = i + length;
            // a valid header is taken only when the next frame follows with the same version,
            // layer and sample rate, so that stray bytes are not taken for a frame
            if (length == 0 || next + 4 > win.length || (int32(win, next) & 0xFFFE0C00) != (h & 0xFFFE0C00)
                    || frameLength(int32(win, next)) == 0) {
                continue;
            }
            int version = (h >> 19) & 3;
            int mode = (h >> 6) & 3;
            int bitrate = bitrate(h);
            t.sampleRate = sampleRate(h);
            t.channelMode = mode;
            t.bitrate = bitrate;
            // Constant-bitrate estimate in long: 4,000,000 bytes at 128 kbps give 32,000,000 /
            // 128,000 = 250 s. frameLength has already ruled out bitrate 0.
            t.duration = (int) (audio * 8 / (bitrate * 1000));
            // Side info follows the 4-byte header: 32 bytes (17 mono) for MPEG1, 17 (9 mono) for
            // MPEG2 and 2.5; a Xing or Info header comes right after it.
            int xing = i + 4 + (version == 3 ? (mode == 3 ? 17 : 32) : (mode == 3 ? 9 : 17));
            if (xing + 12 <= win.length && (startsWith(win, xing, "Xing") || startsWith(win, xing, "Info"))) {
                // Bitrate 0 marks a file with such a header. The duration is replaced only when
                // flag bit 0 says a frame count follows: 10,000 frames * 1152 / 44100 = 261 s.
                t.bitrate = 0;
                if ((int32(win, xing + 4) & 1) != 0) {
                    long frames = int32(win, xing + 8) & 0xFFFFFFFFL;
                    t.duration = (int) (frames * samples(h) / t.sampleRate);
                }
            }
            return true;
        }
        return false;
    }

    /** The length in bytes of the frame whose header is h, 0 when h is not a valid header. */
    private static int frameLength(int h) {
        // Rejects a missing 11-bit sync, version 1 and layer 0 (both reserved), bitrate index 0
        // (free format) or 15, and sample-rate index 3.
        if ((h & 0xFFE00000) != 0xFFE00000 || ((h >> 19) & 3) == 1 || ((h >> 17) & 3) == 0) {
            return 0;
        }
        int index = (h >> 12) & 15;
        if (index == 0 || index == 15 || ((h >> 10) & 3) == 3) {
            return 0;
        }
        int padding = (h >> 9) & 1;
        int bytes = samples(h) / 8 * bitrate(h) * 1000 / sampleRate(h);
        // layer I counts in 4-byte slots
        return ((h >> 17) & 3) == 3 ? (bytes / 4 + padding) * 4 : bytes + padding;
    }

    private static int bitrate(int h) {
        int layer = (h >> 17) & 3;
        int row = ((h >> 19) & 3) == 3 ? 3 - layer : layer == 3 ? 3 : 4;
        return BITRATES[row][(h >> 12) & 15];
    }

    private static int sampleRate(int h) {
        int version = (h >> 19) & 3;
        // Version 3 (MPEG1) keeps the rate, 2 (MPEG2) halves it, 0 (MPEG2.5) quarters it: 44100,
        // 22050, 11025.
        return SAMPLE_RATES[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static int samples(int h) {
        int layer = (h >> 17) & 3;
        // Samples per frame: layer I 384, layer III of MPEG2 and 2.5 576, all else 1152.
        return layer == 3 ? 384 : layer == 1 && ((h >> 19) & 3) != 3 ? 576 : 1152;
    }

    /** Reads the "fmt " and "data" chunks of the RIFF file in b. */
    private static boolean readWave(byte[] b, TrackInfo t) {
        int byteRate = 0;
        int channels = 0;
        // Chunks start after the 12-byte RIFF header; each has an id, a little-endian size and a
        // pad byte when the size is odd. Scanning stops when the next chunk would start past the
        // window.
        for (int i = 12; i + 8 <= b.length;) {
            long size = le32(b, i + 4) & 0xFFFFFFFFL;
            // The fmt fields must lie in the window: channels at +10, sample rate at +12, byte
            // rate at +16.
            if (startsWith(b, i, "fmt ") && size >= 16 && i + 24 <= b.length) {
                channels = le32(b, i + 10) & 0xFFFF;
                t.sampleRate = le32(b, i + 12);
                byteRate = le32(b, i + 16);
            } else if (startsWith(b, i, "data") && byteRate > 0) {
                t.duration = (int) (size / byteRate);
                t.bitrate = -2;
                t.channelMode = channels == 1 ? 3 : 0;
                return true;
            }
            long next = i + 8 + size + (size & 1);
            if (next > b.length) {
                break;
            }
            i = (int) next;
        }
        return false;
    }

    /**
     * Writes fields[2..5] as a new ID3v2.3 tag in place of the file's ID3v2 tag, and updates the
     * ID3v1 tag if the file has one.
     */
    public static boolean writeTag(TrackInfo t) {
        // Writes url + ".tmp", then deletes the original and renames the copy to its name. On
        // failure before the delete the copy is removed and the original kept; after it the copy
        // is kept.
        progress = 0;
        String url = t.fields[0];
        FileConnection src = null;
        FileConnection dst = null;
        InputStream in = null;
        OutputStream out = null;
        boolean deleted = false;
        boolean ok = false;
        try {
            src = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            String name = src.getName();
            long size = src.fileSize();
            in = src.openInputStream();
            byte[] buf = new byte[4096];
            readFully(in, buf, 0, 10);
            // The old ID3v2 tag, footer included, is dropped; buildTag's tag takes its place.
            long audioStart = isId3v2(buf) ? id3v2Size(buf) : 0;
            long total = size - audioStart;
            dst = (FileConnection) Connector.open(url + ".tmp", Connector.READ_WRITE);
            if (dst.exists()) {
                dst.delete();
            }
            dst.create();
            out = dst.openOutputStream();
            // Empty when all four fields are empty, so the file then gets no ID3v2 tag.
            out.write(buildTag(t));
            long done = 0;
            // Without a tag the 10 bytes read already are audio and go out first.
            if (audioStart == 0) {
                out.write(buf, 0, 10);
                done = 10;
            } else {
                skipFully(in, audioStart - 10);
            }
            // copy up to the last 128 bytes, which may be an ID3v1 tag
            long end = total - done >= 128 ? total - 128 : total;
            while (done < end) {
                int n = (int) Math.min(buf.length, end - done);
                readFully(in, buf, 0, n);
                out.write(buf, 0, n);
                done += n;
                // Percent of the bytes after the old tag, in long: 500,000 of 1,000,000 give 50.
                progress = (int) (done * 100 / total);
            }
            // True only when the last 128 bytes were held back.
            if (done < total) {
                readFully(in, buf, 0, 128);
                if (startsWith(buf, 0, "TAG")) {
                    updateId3v1(buf, t);
                }
                out.write(buf, 0, 128);
            }
            // Both streams are closed before the delete and rename, and nulled so the finally
            // block does not close them again.
            in.close();
            in = null;
            out.close();
            out = null;
            src.delete();
            deleted = true;
            dst.rename(name);
            ok = true;
        } catch (Exception e) {
            // failed: ok stays false
        } finally {
            close(in, out, src);
            if (!ok && !deleted && dst != null) {
                try {
                    if (dst.exists()) {
                        dst.delete();
                    }
                } catch (Exception e) {
                }
            }
            close(null, null, dst);
            // Set on success and failure alike, so a poller always sees the end.
            progress = 100;
        }
        return ok;
    }

    /** An ID3v2.3 tag of the text frames of fields[2..5], empty when they are all empty. */
    private static byte[] buildTag(TrackInfo t) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            String s = t.fields[2 + i];
            if (s == null || s.length() == 0) {
                continue;
            }
            // All-ASCII text keeps encoding byte 0 from the new array; anything else becomes
            // UTF-16.
            boolean ascii = true;
            for (int j = 0; j < s.length(); j++) {
                ascii &= s.charAt(j) < 0x80;
            }
            byte[] text;
            if (ascii) {
                text = new byte[1 + s.length()];
                for (int j = 0; j < s.length(); j++) {
                    text[1 + j] = (byte) s.charAt(j);
                }
            } else {
                // UTF-16 with a little endian byte order mark
                byte[] utf16 = Gb2312Reader.encodeUtf16Le(s, 0, s.length());
                text = new byte[3 + utf16.length];
                text[0] = 1;
                text[1] = (byte) 0xFF;
                text[2] = (byte) 0xFE;
                System.arraycopy(utf16, 0, text, 3, utf16.length);
            }
            // Frame header: the v2.3 id, a plain 32-bit size and two zero flag bytes.
            frames.write(FRAME_IDS[i].getBytes());
            writeInt(frames, text.length, 8);
            frames.write(0);
            frames.write(0);
            frames.write(text);
        }
        if (frames.size() == 0) {
            return frames.toByteArray();
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream(10 + frames.size());
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0});
        // Header "ID3", version 3.0, no flags, then the frames' size in syncsafe form: 300 becomes
        // 0 0 2 44.
        writeInt(tag, frames.size(), 7);
        frames.writeTo(tag);
        return tag.toByteArray();
    }

    /** Writes the 4 bytes of value, big endian, each holding the given number of bits. */
    private static void writeInt(OutputStream out, int value, int bits) throws IOException {
        // Shifts run from 3 * bits down to 0; bits 8 gives plain big endian, bits 7 the syncsafe
        // form.
        for (int shift = 3 * bits; shift >= 0; shift -= bits) {
            out.write((value >> shift) & ((1 << bits) - 1));
        }
    }

    /** Puts title, artist, album and a "(n)..." genre into the ID3v1 tag in b. */
    private static void updateId3v1(byte[] b, TrackInfo t) {
        // Each field is cut to 30 chars and padded with 0; chars past 0xFF become '?'.
        for (int i = 0; i < 3; i++) {
            String s = t.fields[2 + i];
            for (int j = 0; j < 30; j++) {
                char c = s != null && j < s.length() ? s.charAt(j) : 0;
                b[3 + i * 30 + j] = (byte) (c < 0x100 ? c : '?');
            }
        }
        String genre = t.fields[5];
        // Only a "(n)" genre sets byte 127, e.g. "(17)" gives 17; other forms leave it as it was.
        int n = genre != null && genre.startsWith("(") ? number(genre, 1, genre.indexOf(')')) : -1;
        if (n >= 0 && n < 256) {
            b[127] = (byte) n;
        }
    }

    private static boolean startsWith(byte[] b, int off, String s) {
        // An offset out of range gives false, not an exception. Bytes are compared signed, so s
        // must be ASCII.
        if (off < 0 || off + s.length() > b.length) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (b[off + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int int32(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    private static int le32(byte[] b, int off) {
        return (b[off + 3] & 0xFF) << 24 | (b[off + 2] & 0xFF) << 16 | (b[off + 1] & 0xFF) << 8 | (b[off] & 0xFF);
    }

    /**
     * 7 bits per byte, 28 bits in all, so the result is never negative.
     */
    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7 | (b[off + 3] & 0x7F);
    }

    private static void readFully(InputStream in, byte[] b, int off, int length) throws IOException {
        while (length > 0) {
            // read may return fewer bytes than asked, hence the loop; a short stream throws
            // EOFException.
            int n = in.read(b, off, length);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            length -= n;
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 before the end; reading one byte then makes progress or detects
            // the end.
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /**
     * Each close has its own try, so one failure does not stop the others; null arguments are
     * passed over.
     */
    private static void close(InputStream in, OutputStream out, Connection c) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }
}
