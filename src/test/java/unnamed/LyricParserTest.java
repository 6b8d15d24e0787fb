package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** LRC rules: times, tags, the current line, offsets, saving, and the file encodings. */
public class LyricParserTest {

    @BeforeClass
    public static void startThePhone() throws Exception {
        // Starting the phone registers the JSR-75 file system that save writes through.
        Phone.start("unnamed.TestMidlet"); // the file connections that save() uses
    }

    private static LyricParser parse(String text) {
        LyricParser parser = new LyricParser();
        parser.load(new LineReader(new StringCharReader(text)));
        return parser;
    }

    @Test
    public void fractionsAreHundredthsAndTheLastLineStaysCurrent() {
        // A line with two time tags gives two entries and "no time" gives none. Fractions are
        // hundredths, so "02.05" is 2050 ms, and "[00:03]" is 3000.
        LyricParser lrc = parse("[ti:Song]\n[ar:Singer]\n[00:01.50]one\n[00:02.05][01:00.00]two\nno time\n[00:03]three\n");
        assertTrue(lrc.isLoaded());
        // Index 0 of getTag holds ar and index 1 holds ti.
        assertEquals("Singer", lrc.getTag(0));
        assertEquals("Song", lrc.getTag(1));
        assertEquals(4, lrc.getLineCount());
        int[] times = {1500, 2050, 3000, 60000};
        String[] texts = {"one", "two", "three", "two"};
        for (int i = 0; i < 4; i++) {
            assertEquals(times[i], lrc.getTime(i));
            assertEquals(texts[i], lrc.getText(i));
        }
        // 1000 ms is before the first line at 1500, so no line is current.
        assertEquals(-1, lrc.findLineIndex(1000));
        assertEquals(0, lrc.findLineIndex(1600));
        assertEquals(2, lrc.findLineIndex(59000));
        assertEquals(3, lrc.findLineIndex(61000)); // after the last line's start
        // A file with tags but no timed lines does not count as loaded.
        assertFalse(parse("[ti:no lines]\n").isLoaded());
    }

    @Test
    public void anOffsetShiftsTheLinesAndIsSavedAndReadBack() throws Exception {
        LyricParser lrc = parse("[ar:Singer]\n[offset:200]\n[00:01.50]one\n[00:02.50]two\n");
        assertEquals(-1, lrc.findLineIndex(1650)); // 1650 - 200 is before the first line
        lrc.setOffset(-500); // earlier
        assertEquals(0, lrc.findLineIndex(1100));
        // resetOffset returns to the base offset, which is still the file's 200.
        lrc.resetOffset();
        assertEquals(200, lrc.getOffset());
        lrc.setOffset(-500);
        lrc.setPath("file:///e/saved.lrc");
        lrc.save();
        assertEquals(-500, lrc.getOffset()); // kept, and now the base
        assertEquals(-500, lrc.getBaseOffset());

        byte[] saved = Files.readAllBytes(new File(Phone.card, "saved.lrc").toPath());
        String text = new String(saved, StandardCharsets.UTF_16LE);
        // The file is saved as UTF-16LE with a BOM and CRLF line ends. Times are written as
        // minutes:seconds without leading zeros, but with two digits of hundredths.
        assertEquals("\ufeff[ar:Singer]\r\n[offset:-500]\r\n[0:1.50]one\r\n[0:2.50]two\r\n", text);
        LyricParser back = new LyricParser();
        back.load(new ByteArrayInputStream(saved), -1);
        assertEquals(-500, back.getOffset());
        assertEquals(-500, back.getBaseOffset());
        assertEquals(1500, back.getTime(0));
        assertEquals("two", back.getText(1));
        back.setPath("file:///e/again.lrc");
        back.save(); // an unchanged offset is written too
        assertTrue(new String(Files.readAllBytes(new File(Phone.card, "again.lrc").toPath()), StandardCharsets.UTF_16LE)
                .contains("[offset:-500]"));
        // Loading new text drops the previous file's offset and base.
        back.load(new LineReader(new StringCharReader("[00:01.00]plain\n")));
        assertEquals(0, back.getOffset()); // the next file has none
        assertEquals(0, back.getBaseOffset());
        // The folder does not exist, so save must throw IOException rather than fail silently.
        back.setPath("file:///e/no/such/folder/x.lrc");
        try {
            back.save();
            fail("saved into a missing folder");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void readersReportTheEndOfTheTextAsMinusOne() throws Exception {
        char[] buffer = new char[8];
        LineReader lines = new LineReader(new StringCharReader("abc"));
        // Each call after the text is used up returns −1 again.
        assertEquals(3, lines.read(buffer, 0, 8));
        assertEquals(-1, lines.read(buffer, 0, 8));
        assertEquals(-1, lines.read(buffer, 0, 8));
        Gb2312Reader utf8 = new Gb2312Reader(new ByteArrayInputStream(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'}));
        // The UTF-8 mark EF BB BF is consumed, so only "hi" comes out.
        assertEquals(2, utf8.read(buffer, 0, 8));
        assertEquals(-1, utf8.read(buffer, 0, 8));
        // The call encodes the two characters starting at index 1 as UTF-16LE bytes.
        assertArrayEquals("bc".getBytes(StandardCharsets.UTF_16LE), Gb2312Reader.encodeUtf16Le("abcd", 1, 2));
    }

    @Test
    public void filesAreReadAsUtf8OrUtf16ByTheirMarkAndAsGb2312Without() throws Exception {
        // The phone's class loader finds gb2uc.map for Gb2312Reader; the host's own loader does not.
        MIDletClassLoader phone = new MIDletClassLoader(getClass().getClassLoader());
        phone.addURL(LyricParser.class.getProtectionDomain().getCodeSource().getLocation());
        phone.disableClassPreporcessing(org.microemu.Injected.class);
        phone.addClassURL("org.microemu.Injected");
        // With this set, resource lookups from MIDlet code go through the phone's loader.
        MIDletResourceLoader.classLoader = phone;
        // This class is a different one from the test's own LyricParser, so it is used only
        // through reflection.
        Class<?> parser = phone.loadClass("unnamed.LyricParser");

        String lrc = "[ti:\u4f60\u597d]\n[00:01.00]\u4e16\u754c \u00e9\n";
        byte[][] files = {
                ("\ufeff" + lrc).getBytes(StandardCharsets.UTF_8),
                ("\ufeff" + lrc).getBytes(StandardCharsets.UTF_16LE),
                ("\ufeff" + lrc).getBytes(StandardCharsets.UTF_16BE),
                lrc.replace(" \u00e9", "").getBytes("GB2312")};
        for (byte[] file : files) {
            Object p = parser.getConstructor().newInstance();
            // Each file is decoded by its byte-order mark, and the last one, which has none, is
            // decoded as GB2312.
            parser.getMethod("load", InputStream.class, int.class).invoke(p, new ByteArrayInputStream(file), -1);
            assertEquals("\u4f60\u597d", parser.getMethod("getTag", int.class).invoke(p, 1));
            assertTrue(((String) parser.getMethod("getText", int.class).invoke(p, 0)).startsWith("\u4e16\u754c"));
        }
    }
}
