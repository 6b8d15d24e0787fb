package com.lansabex.ttpod;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.microemu.cldc.file.FileSystem;

public class TrackLoaderTest {

    /** MPEG1 layer III, 128 kbps, 44.1 kHz, joint stereo, no CRC: 417 bytes a frame. */
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x40};
    /**
     * 144 × 128000 / 44100 = 417.96, so with the padding bit clear each frame is 417 bytes.
     */
    private static final int FRAME = 417;
    /** 5.99 s of audio: 128 more bytes (an ID3v1 tag taken for audio) would make it 6 s. */
    private static final int FRAMES = 230;

    /**
     * As a class rule the folder exists before setUpFileSystem runs and is deleted after the last
     * test.
     */
    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    private static File dir;

    /** Makes a temp folder the JSR-75 file system root, so file:///e/ is its subfolder e. */
    @BeforeClass
    public static void setUpFileSystem() {
        dir = new File(root.getRoot(), "e");
        assertTrue(dir.mkdir());
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getRoot().getAbsolutePath());
        new FileSystem().registerImplementation(config);
    }

    @Test
    public void readsId3v23Id3v1AndCbrDetails() throws IOException {
        // The 1000-byte APIC frame comes first, so the title and artist are found only by stepping
        // over it by its declared size. The title is UTF-16 with a BOM, the artist Latin-1.
        TrackInfo t = track("a.mp3", mp3(tag(3, frame(3, "APIC", new byte[1000]),
                frame(3, "TIT2", utf16("Été")), frame(3, "TPE1", latin1("Artist"))), true));
        assertTrue(TrackLoader.loadTags(t));
        assertEquals("Été", t.fields[2]);
        assertEquals("Artist", t.fields[3]);
        // The ID3v2 tag has no album or genre, so these come from ID3v1, where genre byte 13 gives
        // "Pop".
        assertEquals("V1 Album", t.fields[4]);
        assertEquals("Pop", t.fields[5]);
        assertEquals(128, t.bitrate);
        assertEquals(44100, t.sampleRate);
        // The mode bits of 0x40 are 01, joint stereo.
        assertEquals(1, t.channelMode);
        // 230 × 417 × 8 / 128000 = 5.99, truncated to 5. Counting the 128-byte ID3v1 tag as audio
        // would give 6.002 and fail.
        assertEquals(FRAMES * FRAME * 8 / 128000, t.duration);
        assertTrue(t.detailsLoaded);
    }

    @Test
    public void readsWave() throws IOException {
        Media.wav(new File(dir, "b.wav"), 2); // 8000 Hz mono 16-bit
        TrackInfo t = track("b.wav", null);
        assertTrue(TrackLoader.loadDetails(t));
        assertEquals(2, t.duration);
        assertEquals(-2, t.bitrate);
        assertEquals(8000, t.sampleRate);
        // 3 is what the test expects for this mono file, the same code MPEG headers use for mono.
        assertEquals(3, t.channelMode);
    }

    @Test
    public void readsId3v22AndXingVbr() throws IOException {
        byte[] audio = frames();
        byte[] xing = new byte[12];
        System.arraycopy(ascii("Xing"), 0, xing, 0, 4);
        xing[7] = 1; // frame count present
        xing[10] = 0x03;
        xing[11] = (byte) 0xE8; // 1000 frames
        // In an MPEG1 stereo frame, 32 bytes of side info follow the 4-byte header, so the Xing
        // block goes at 36. Flag bit 1 says a frame count follows, big-endian 0x03E8.
        System.arraycopy(xing, 0, audio, 4 + 32, 12);
        TrackInfo t = track("c.mp3", concat(tag(2, frame(2, "TT2", latin1("Old v2.2"))), audio));
        assertTrue(TrackLoader.loadTags(t));
        assertEquals("Old v2.2", t.fields[2]);
        // The test expects a bitrate of 0 for a file with a Xing header.
        assertEquals(0, t.bitrate);
        // 1000 × 1152 / 44100 = 26.1, so 26 s. This is taken from the frame count, whereas the
        // file size would give 5 s.
        assertEquals(1000 * 1152 / 44100, t.duration);
    }

    @Test
    public void writeTagReplacesId3v2AndUpdatesId3v1() throws IOException {
        byte[] original = mp3(tag(3, frame(3, "TIT2", latin1("Old"))), true);
        TrackInfo t = track("d.mp3", original);
        // This title cannot be written in Latin-1, yet it must read back intact from the ID3v2
        // tag.
        t.fields[2] = "新的标题";
        t.fields[3] = "Artist";
        t.fields[5] = "(17)Rock";
        assertTrue(TrackLoader.writeTag(t));
        assertEquals(100, TrackLoader.getProgress());

        TrackInfo read = track("d.mp3", null);
        assertTrue(TrackLoader.loadTags(read));
        assertEquals("新的标题", read.fields[2]);
        assertEquals("Artist", read.fields[3]);
        // The old ID3v1 album "V1 Album" is gone because fields[4] was null when the tag was
        // written.
        assertNull(read.fields[4]); // an empty field is cleared in ID3v1 too
        assertEquals("(17)Rock", read.fields[5]);
        byte[] written = Files.readAllBytes(new File(dir, "d.mp3").toPath());
        // Between the new ID3v2 tag and the 128-byte ID3v1 tag, the audio must be byte for byte
        // the original frames.
        assertArrayEquals(frames(), audio(written, 128));
        byte[] v1 = Arrays.copyOfRange(written, written.length - 128, written.length);
        // The ID3v1 artist field starts at offset 33. The byte right after "Artist" must be zero
        // padding.
        assertEquals("Artist", new String(v1, 33, 6, StandardCharsets.ISO_8859_1));
        assertEquals(0, v1[39]);
        // The last ID3v1 byte is the genre, taken from the "(17)" prefix.
        assertEquals(17, v1[127]);

        // an ID3v2.4 tag (syncsafe frame sizes) is read, then replaced by an ID3v2.3 tag
        t = track("e.mp3", concat(tag(4, frame(4, "PRIV", new byte[300]), frame(4, "TIT2", utf8("Vier"))), frames()));
        assertTrue(TrackLoader.loadTags(t));
        assertEquals("Vier", t.fields[2]);
        t.fields[2] = "New";
        assertTrue(TrackLoader.writeTag(t));
        written = Files.readAllBytes(new File(dir, "e.mp3").toPath());
        // Byte 3 of the header is the major version, so the rewritten tag is ID3v2.3.
        assertEquals(3, written[3]);
        // The tail is 0 because e.mp3 was built without an ID3v1 tag and the write adds none.
        assertArrayEquals(frames(), audio(written, 0));
        assertTrue(TrackLoader.loadTags(t = track("e.mp3", null)));
        assertEquals("New", t.fields[2]);
        // The temporary file used while writing must be gone once writeTag returns.
        assertFalse(new File(dir, "e.mp3.tmp").exists());
    }

    @Test
    public void garbageIsNotMpeg() throws IOException {
        byte[] garbage = new byte[5000];
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(garbage);
        TrackInfo t = track("f.mp3", garbage);
        assertFalse(TrackLoader.loadTags(t));
        assertEquals(-1, t.bitrate);
        assertFalse(t.detailsLoaded);
    }

    /** Writes content (unless null) to the test folder and returns a track for it. */
    private static TrackInfo track(String name, byte[] content) throws IOException {
        if (content != null) {
            Files.write(new File(dir, name).toPath(), content);
        }
        TrackInfo t = new TrackInfo();
        t.fields[0] = "file:///e/" + name;
        t.fields[1] = name;
        return t;
    }

    /** The bytes between the ID3v2 tag and the last tail bytes. */
    private static byte[] audio(byte[] file, int tail) {
        // The size in header bytes 6 to 9 is syncsafe, 7 bits a byte, plus the 10-byte header. For
        // example, bytes 0, 0, 7, 0x68 give 7 << 7 | 104 = 1000.
        int start = 10 + ((file[6] & 0x7F) << 21 | (file[7] & 0x7F) << 14 | (file[8] & 0x7F) << 7 | (file[9] & 0x7F));
        return Arrays.copyOfRange(file, start, file.length - tail);
    }

    private static byte[] frames() {
        byte[] audio = new byte[FRAMES * FRAME];
        for (int i = 0; i < FRAMES; i++) {
            System.arraycopy(HEADER, 0, audio, i * FRAME, 4);
        }
        return audio;
    }

    /** The tag, the frames and, if wanted, an ID3v1 tag with a title, an album and genre 13 (Pop). */
    private static byte[] mp3(byte[] tag, boolean v1) {
        byte[] file = concat(tag, frames());
        if (!v1) {
            return file;
        }
        byte[] id3v1 = new byte[128];
        // "TAG" starts the ID3v1 block and the 30-byte title follows at offset 3.
        System.arraycopy(ascii("TAGV1 Title"), 0, id3v1, 0, 11);
        // The album field starts at 63. The trailing spaces pad it, as ID3v1 writers often do.
        System.arraycopy(ascii("V1 Album  "), 0, id3v1, 63, 10);
        id3v1[127] = 13;
        return concat(file, id3v1);
    }

    private static byte[] tag(int version, byte[]... frames) {
        byte[] body = concat(frames);
        // The header is "ID3", the major version, a zero revision and zero flags, then the body
        // size in syncsafe form.
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, size(body.length, 7), body);
    }

    private static byte[] frame(int version, String id, byte[] content) {
        // ID3v2.4 frame sizes are syncsafe (7 bits a byte), while 2.2 and 2.3 use plain 8-bit
        // bytes.
        byte[] size = size(content.length, version == 4 ? 7 : 8);
        if (version == 2) {
            // ID3v2.2 frames have a 3-character id, a 3-byte size (the top byte dropped) and no
            // flag bytes.
            return concat(ascii(id), Arrays.copyOfRange(size, 1, 4), content);
        }
        return concat(ascii(id), size, new byte[2], content);
    }

    private static byte[] size(int value, int bits) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i takes the bits-wide group at shift bits × (3 − i). With bits 8, 1000 gives 0,
            // 0, 3, 0xE8.
            b[i] = (byte) ((value >> (bits * (3 - i))) & ((1 << bits) - 1));
        }
        return b;
    }

    private static byte[] latin1(String s) {
        // Encoding byte 0 marks ISO-8859-1, and a single NUL ends the string.
        return concat(new byte[] {0}, s.getBytes(StandardCharsets.ISO_8859_1), new byte[1]);
    }

    private static byte[] utf16(String s) {
        // Encoding byte 1 marks UTF-16 with a BOM. FF FE means little-endian, and two NULs end the
        // string.
        return concat(new byte[] {1, (byte) 0xFF, (byte) 0xFE}, s.getBytes(StandardCharsets.UTF_16LE), new byte[2]);
    }

    private static byte[] utf8(String s) {
        // Encoding byte 3 marks UTF-8, which only ID3v2.4 defines. No terminator is added.
        return concat(new byte[] {3}, s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
