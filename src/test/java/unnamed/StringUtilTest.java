/*
 * Checks StringUtil by its results alone: splitting on a separator, time and duration text, the
 * fixed widths of clock and date, percent-encoding, clean, and repair of text read one byte per
 * char.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitKeepsEmptyPiecesAndPassesNull() {
        // The doubled separator yields an empty string between the pieces rather than merging
        // them, so three entries come back.
        assertArrayEquals(new String[]{"bmp", "", "0,0,10,10"}, StringUtil.split("bmp||0,0,10,10", "|"));
        assertArrayEquals(new String[]{"#FF0000"}, StringUtil.split("#FF0000", ","));
        assertNull(StringUtil.split(null, "|"));
    }

    @Test
    public void timesUseOnlyTheDigitGlyphs() {
        // 205 s is 3*60+25 and 4500 s stays 75 minutes with no hour field; for -65 the minus sign
        // goes ahead of both zero-padded fields.
        assertEquals("03:25", StringUtil.formatTime(205));
        assertEquals("-01:05", StringUtil.formatTime(-65));
        assertEquals("75:00", StringUtil.formatTime(4500));
        // Unlike formatTime, formatDuration turns zero and negative values into the dashed
        // placeholder.
        assertEquals("--:--", StringUtil.formatDuration(0));
        assertEquals("--:--", StringUtil.formatDuration(-1));
        assertEquals("00:07", StringUtil.formatDuration(7));
    }

    @Test
    public void clockAndDateHaveFixedWidths() {
        // Only widths and the separator position are asserted, since the clock and date change
        // from run to run.
        assertEquals(5, StringUtil.formatClock(true).length());
        assertEquals(':', StringUtil.formatClock(false).charAt(2));
        assertEquals(10, StringUtil.formatDate().length());
    }

    @Test
    public void urlEncodeEncodesUtf8BytesAndClean() {
        // Space, & and = become %XX with upper-case hex; the CJK character on the next line
        // becomes its three UTF-8 bytes, while -, _ and . pass unescaped.
        assertEquals("a%20b%26c%3D", StringUtil.urlEncode("a b&c="));
        assertEquals("%E5%A4%A9-x_1.2", StringUtil.urlEncode("\u5929-x_1.2"));
        assertEquals("MicroEmulator2.0", StringUtil.clean(" Micro Emulator/2.0 "));
        assertNull(StringUtil.clean(null));
    }

    @Test
    public void decodeTextRepairsOneBytePerCharText() throws Exception {
        String chinese = "\u5929\u5929";
        // Each input holds one char per byte of the UTF-8 or GB2312 encoding, and decodeText must
        // work out which encoding gives the text back.
        assertEquals(chinese, StringUtil.decodeText(new String(chinese.getBytes("UTF-8"), "ISO-8859-1")));
        assertEquals(chinese, StringUtil.decodeText(new String(chinese.getBytes("GB2312"), "ISO-8859-1")));
        assertEquals("Plain", StringUtil.decodeText("Plain"));
        assertEquals(chinese, StringUtil.decodeText(chinese));
        assertNull(StringUtil.decodeText(null));
    }
}
