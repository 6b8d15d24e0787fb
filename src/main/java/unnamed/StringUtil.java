package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String helpers for the skin reader, the labels and the URLs.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits at every occurrence of the separator, keeping empty pieces; null gives null.
     */
    public static String[] split(String text, String separator) {
        // Null in gives null out. Empty pieces are kept, so "a,,b" split at "," gives {"a", "",
        // "b"} and "" gives {""}.
        if (text == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            // The search goes on past the whole separator, so a separator of several characters is
            // never matched inside itself.
            start = end + separator.length();
        }
        // The text after the last separator is always added, so there is one more piece than
        // separators.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Breaks the text into rows no wider than width, at a space where one fits, else between
     * characters; line breaks in the text start a new row. Null gives no rows.
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector rows = new Vector();
        if (text != null) {
            int start = 0;
            int length = text.length();
            while (start < length) {
                int end = start;
                int space = -1;
                // A row takes at least one character, even one wider than width, so every pass
                // moves start forward. The row stops at a line break or at the first character
                // that would not fit.
                while (end < length && text.charAt(end) != '\n'
                        && (end == start || font.substringWidth(text, start, end - start + 1) <= width)) {
                    if (text.charAt(end) == ' ') {
                        space = end;
                    }
                    end++;
                }
                // The row breaks at its last space only when it stopped for width and that space
                // is past its first character. Otherwise it breaks between characters.
                if (end < length && text.charAt(end) != '\n' && space > start) {
                    end = space;
                }
                rows.addElement(text.substring(start, end).trim());
                // The line break or the space the row stopped on is skipped, so the next row does
                // not start with it.
                start = end < length && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
            }
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    /**
     * Minutes and seconds as "mm:ss", with a leading '-' for a negative time.
     */
    public static String formatTime(int seconds) {
        StringBuffer sb = new StringBuffer();
        if (seconds < 0) {
            sb.append('-');
            seconds = -seconds;
        }
        // Minutes are not capped, so 125 gives "02:05" and 6000 gives "100:00"; -5 gives "-00:05".
        appendTwoDigits(sb, seconds / 60).append(':');
        return appendTwoDigits(sb, seconds % 60).toString();
    }

    /**
     * Like formatTime, with "--:--" for an unknown duration (0 or -1).
     */
    public static String formatDuration(int seconds) {
        if (seconds == 0 || seconds == -1) {
            return "--:--";
        }
        return formatTime(seconds);
    }

    /**
     * The time of day as "hh:mm", on a 24-hour clock or, when false, a 12-hour one.
     */
    public static String formatClock(boolean twentyFourHour) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        if (!twentyFourHour) {
            // Hours 0 and 12 both show as 12, and 13 shows as 01.
            hour = hour % 12 == 0 ? 12 : hour % 12;
        }
        StringBuffer sb = appendTwoDigits(new StringBuffer(), hour).append(':');
        return appendTwoDigits(sb, now.get(Calendar.MINUTE)).toString();
    }

    /**
     * Today's date as "yyyy-mm-dd".
     */
    public static String formatDate() {
        Calendar now = Calendar.getInstance();
        StringBuffer sb = new StringBuffer().append(now.get(Calendar.YEAR)).append('-');
        // Calendar.MONTH counts from 0 for January, hence the +1.
        appendTwoDigits(sb, now.get(Calendar.MONTH) + 1).append('-');
        return appendTwoDigits(sb, now.get(Calendar.DAY_OF_MONTH)).toString();
    }

    private static StringBuffer appendTwoDigits(StringBuffer sb, int value) {
        // Only values below 10 get a leading zero; larger ones are appended as they are.
        if (value < 10) {
            sb.append('0');
        }
        return sb.append(value);
    }

    /**
     * Percent-encodes the UTF-8 bytes of the text, leaving letters, digits and "-_.*" as they are.
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // This falls back to the platform's default encoding only where UTF-8 is unsupported.
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask makes the byte 0..255, so both hex digits index within the 16 characters.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                // Every other byte becomes %XX, so a space gives "%20" (never "+") and each byte
                // of a multibyte character is escaped on its own.
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the letters, digits and "-_." of a value that is appended to a URL as it is; null
     * stays null.
     */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // All other characters are dropped, not escaped, so "a b/c" gives "abc". Unlike
            // urlEncode, '*' is dropped too.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Tag text that a player handed over one byte per character is decoded again, as UTF-8 when
     * the bytes are valid UTF-8, else as GB2312. Other text is returned as it is.
     */
    public static String decodeText(String text) {
        if (text == null) {
            return null;
        }
        boolean high = false;
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            // A character above 0xFF cannot stand for one byte, so the text is already real
            // Unicode and stays as it is.
            if (c > 0xFF) {
                return text;
            }
            high |= c >= 0x80;
            bytes[i] = (byte) c;
        }
        // Pure ASCII reads the same in every one of these encodings, so it is returned without
        // decoding.
        if (!high) {
            return text;
        }
        if (isUtf8(bytes)) {
            try {
                return new String(bytes, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
            }
        }
        return Gb2312Reader.decodeGb2312(bytes, 0, bytes.length);
    }

    private static boolean isUtf8(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Lead bytes: below 0x80 stands alone, C2..DF takes 1 continuation byte, E0..EF takes
            // 2 and F0..F4 takes 3. Stray continuation bytes, C0, C1 and F5 and above are
            // rejected.
            int follow = b < 0x80 ? 0 : b >= 0xC2 && b < 0xE0 ? 1 : b >= 0xE0 && b < 0xF0 ? 2 : b >= 0xF0 && b < 0xF5 ? 3 : -1;
            // A sequence cut off at the end of the array is rejected.
            if (follow < 0 || i + follow >= bytes.length) {
                return false;
            }
            for (; follow > 0; follow--) {
                // Each continuation byte must have the form 10xxxxxx.
                if ((bytes[++i] & 0xC0) != 0x80) {
                    return false;
                }
            }
        }
        return true;
    }
}
