/*
 * Parses LRC-style lyric text into time-stamped lines and writes them back as a UTF-16
 * little-endian file. Parsing reads line by line from a LineReader and collects the ar, ti, al and
 * by tags, an offset, and every [minutes:seconds.hundredths] stamp. A line keeps its text only if
 * it had at least one stamp, and several stamps on one line share that text. The stamps are then
 * sorted by time, so the indexes passed to getTime and getText, and the one findLineIndex returns,
 * are positions in time order. setOffset changes the offset used for matching, resetOffset
 * restores the base, and save writes the current offset and makes it the new base.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class LyricParser
{
    /**
     * Values of the ar, ti, al and by tags, in that order; a tag that is missing stays null.
     */
    private String[] tags;
    /**
     * Pairs of {time in ms, index into lyricTexts}, sorted by time after a parse.
     */
    private int[][] timedLines;
    private String[] lyricTexts;
    /**
     * Milliseconds that findLineIndex subtracts from playback time; set from the offset tag and by
     * setOffset.
     */
    private int offset;
    /**
     * The offset as last read from the file or saved; resetOffset returns to it.
     */
    private int baseOffset;
    /**
     * Result of the last findLineIndex call; parse only resets it to 0.
     */
    private int currentLine;
    private String path;
    /**
     * True only after a parse that found at least one timed line.
     */
    private boolean loaded;
    
    public LyricParser() {
        this.path = null;
        this.loaded = false;
    }
    
    /**
     * A negative mode uses Gb2312Reader's one-argument constructor; any other value is passed on
     * to its two-argument one. parse closes the reader when it is done.
     */
    public final void load(final InputStream in, final int mode) {
        final LineReader lineReader;
        if (mode < 0) {
            lineReader = new LineReader(new Gb2312Reader(in));
        }
        else {
            lineReader = new LineReader(new Gb2312Reader(in, mode));
        }
        this.parse(lineReader);
    }
    
    public final void load(final Reader reader) {
        // The reader must be a LineReader, or the cast throws ClassCastException.
        this.parse((LineReader)reader);
    }
    
    private void parse(final LineReader lineReader) {
        // Cleared first, so a parse that finds no timed line reports not loaded.
        this.loaded = false;
        // Tags from an earlier file are dropped.
        this.tags = new String[4];
        // A file without an offset tag has none, whatever the previous file had.
        this.offset = this.baseOffset = 0;
        // entries are {time in ms, index into texts}
        final Vector times = new Vector();
        final Vector texts = new Vector();
        String raw;
        while ((raw = lineReader.readLine()) != null) {
            String line;
            if ((line = raw.trim()).length() != 0) {
                final StringBuffer text = new StringBuffer();
                // The loop peels one [key:value] group at a time off the front of the line.
                // Because colon is the first ':' in what remains, it stops at the first group
                // without a ':' inside its brackets, and the rest stays as the line's text.
                int openBracket = line.indexOf('[');
                int closeBracket = line.indexOf(']');
                int colon = line.indexOf(':');
                boolean timed = false;
                while (openBracket >= 0 && closeBracket > 0 && colon > 0) {
                    if (closeBracket <= openBracket || colon <= openBracket || colon >= closeBracket) {
                        break;
                    }
                    // Text in front of a bracket is kept: "Hello[00:10]" yields key "00", value
                    // "10" and the text "Hello".
                    text.append(line.substring(0, openBracket));
                    final String key = line.substring(openBracket + 1, colon).toLowerCase();
                    final String value = line.substring(colon + 1, closeBracket);
                    line = line.substring(closeBracket + 1);
                    if (key.equals("ar")) {
                        this.tags[0] = value;
                    }
                    else if (key.equals("ti")) {
                        this.tags[1] = value;
                    }
                    else if (key.equals("al")) {
                        this.tags[2] = value;
                    }
                    else if (key.equals("by")) {
                        this.tags[3] = value;
                    }
                    else if (key.equals("offset")) {
                        try {
                            this.offset = Integer.parseInt(value);
                            this.baseOffset = this.offset;
                        }
                        catch (Exception e) {}
                    }
                    else {
                        // Any other key counts as a stamp only if minutes, seconds and fraction
                        // all parse and none is negative; otherwise the group is dropped.
                        int minutes = -1;
                        int seconds = -1;
                        int fraction = 0;
                        try {
                            minutes = Integer.parseInt(key);
                        }
                        catch (Exception e) {}
                        final int dot;
                        // The fraction is in hundredths of a second: "12.50" adds 500 ms.
                        if ((dot = value.indexOf('.')) > 0) {
                            try {
                                seconds = Integer.parseInt(value.substring(0, dot));
                                fraction = Integer.parseInt(value.substring(dot + 1)) * 10;
                            }
                            catch (Exception e) {}
                        }
                        else {
                            try {
                                seconds = Integer.parseInt(value);
                            }
                            catch (Exception e) {}
                        }
                        if (minutes >= 0 && seconds >= 0 && fraction >= 0) {
                            // "[01:02.50]" gives (1 * 60 + 2) * 1000 + 500 = 62500 ms.
                            times.addElement(new int[] { (minutes * 60 + seconds) * 1000 + fraction, texts.size() });
                            timed = true;
                        }
                    }
                    openBracket = line.indexOf('[');
                    closeBracket = line.indexOf(']');
                    colon = line.indexOf(':');
                }
                // Every stamp on this line points at the same text index, so
                // "[00:10.00][00:20.00]Hi" gives two timed entries that share "Hi".
                if (timed) {
                    text.append(line);
                    texts.addElement(text.toString());
                }
            }
        }
        // When no stamp was found, loaded stays false and timedLines and lyricTexts keep whatever
        // an earlier parse left.
        if (times.size() > 0) {
            times.copyInto(this.timedLines = new int[times.size()][]);
            texts.copyInto(this.lyricTexts = new String[texts.size()]);
            // Sorting moves only the {time, text} pairs, so the text indexes inside them stay
            // valid.
            this.sortLines(0, this.timedLines.length - 1);
            this.currentLine = 0;
            this.loaded = true;
        }
        lineReader.close();
    }
    
    // quicksort of timedLines[low..high] by time
    private void sortLines(final int low, final int high) {
        if (low < high) {
            int right = high;
            int left = low;
            // Same partition as Playlist's quickSort: the pivot row moves between left and right
            // and ends at left.
            final int pivot = this.timedLines[left][0];
            while (left < right) {
                while (left < right) {
                    if (pivot > this.timedLines[right][0]) {
                        break;
                    }
                    --right;
                }
                this.swapLines(left, right);
                while (left < right) {
                    if (pivot < this.timedLines[left][0]) {
                        break;
                    }
                    ++left;
                }
                this.swapLines(left, right);
            }
            this.sortLines(low, left - 1);
            this.sortLines(left + 1, high);
        }
    }
    
    private void swapLines(final int first, final int second) {
        final int[] array = this.timedLines[first];
        this.timedLines[first] = this.timedLines[second];
        this.timedLines[second] = array;
    }
    
    public final String getText(final int index) {
        // index is a position in time order; the text is found through the pair's second value.
        return this.lyricTexts[this.timedLines[index][1]];
    }
    
    public final int getLineCount() {
        return this.timedLines.length;
    }
    
    public final int getTagCount() {
        // Always 4 after a parse.
        return this.tags.length;
    }
    
    public final int getTime(final int index) {
        // An index out of range gives -1 instead of throwing.
        return (index < 0 || index >= this.timedLines.length) ? -1 : this.timedLines[index][0];
    }
    
    /**
     * Returns the last line starting before time minus offset; -1 if time is before the first line.
     */
    public final int findLineIndex(final int time) {
        // With offset 500, time 3000 is matched as 2500. For stamps 1000 and 5000, adjusted time
        // 3000 gives 0, 500 gives -1, and exactly 5000 still gives 0 because the test is <=; past
        // the last stamp the result is the last index.
        final int adjusted = time - this.offset;
        this.currentLine = this.timedLines.length - 1;
        for (int i = 0; i < this.timedLines.length; ++i) {
            if (adjusted <= this.timedLines[i][0]) {
                this.currentLine = i - 1;
                break;
            }
        }
        return this.currentLine;
    }
    
    public final String getTag(final int index) {
        return this.tags[index];
    }
    
    public final int getOffset() {
        return this.offset;
    }
    
    public final void setOffset(final int offset) {
        this.offset = offset;
    }
    
    public final void resetOffset() {
        this.offset = this.baseOffset;
    }
    
    public final int getBaseOffset() {
        return this.baseOffset;
    }
    
    public final void setPath(final String path) {
        this.path = path;
    }
    
    public final String getPath() {
        return this.path;
    }
    
    public final boolean isLoaded() {
        return this.loaded;
    }
    
    public final void save() throws IOException {
        // Needs path set and a parse that found timed lines, because timedLines and lyricTexts are
        // read without a check.
        final FileConnection fileConnection = (FileConnection)Connector.open(this.path);
        OutputStream outputStream = null;
        try {
            if (fileConnection.exists()) {
                // An existing file is deleted and created again rather than overwritten.
                fileConnection.delete();
            }
            fileConnection.create();
            outputStream = fileConnection.openOutputStream();
            // FF FE is the UTF-16 little-endian byte order mark that fits the bytes toUtf16Bytes
            // produces.
            outputStream.write(new byte[] { -1, -2 });
            if (this.tags[0] != null) {
                outputStream.write(toUtf16Bytes(new StringBuffer("[ar:").append(this.tags[0]).append(']').append("\r\n").toString()));
            }
            if (this.tags[1] != null) {
                outputStream.write(toUtf16Bytes(new StringBuffer("[ti:").append(this.tags[1]).append(']').append("\r\n").toString()));
            }
            if (this.tags[2] != null) {
                outputStream.write(toUtf16Bytes(new StringBuffer("[al:").append(this.tags[2]).append(']').append("\r\n").toString()));
            }
            if (this.tags[3] != null) {
                outputStream.write(toUtf16Bytes(new StringBuffer("[by:").append(this.tags[3]).append(']').append("\r\n").toString()));
            }
            // Any offset is saved, and the saved offset becomes the base.
            if (this.offset != 0) {
                outputStream.write(toUtf16Bytes(new StringBuffer("[offset:").append(this.offset).append(']').append("\r\n").toString()));
            }
            // Lines are written in time order with one stamp each, so a text shared by several
            // stamps is written once for every stamp.
            for (int i = 0; i < this.timedLines.length; ++i) {
                // 62500 ms is written as "[1:2.50]", which parse reads back as 62500.
                outputStream.write(toUtf16Bytes(new StringBuffer("[").append(this.timedLines[i][0] / 60000).append(':').append(this.timedLines[i][0] / 1000 % 60).append('.').append(this.timedLines[i][0] % 1000 / 100).append(this.timedLines[i][0] % 100 / 10).append(']').toString()));
                // The text follows its stamp on the same line. Stamps keep only tenths and
                // hundredths of a second, so 62505 ms is also written as "[1:2.50]".
                outputStream.write(toUtf16Bytes(new StringBuffer(String.valueOf(this.lyricTexts[this.timedLines[i][1]])).append("\r\n").toString()));
            }
            // The saved offset becomes the base only after every line is written; an exception
            // before this leaves baseOffset as it was.
            this.baseOffset = this.offset;
        }
        finally {
            try {
                outputStream.close();
            }
            catch (Exception e) {
                System.out.println("Close file error!");
            }
            fileConnection.close();
        }
    }
    
    // UTF-16 little-endian bytes of the string
    private static byte[] toUtf16Bytes(final String s) {
        // Two bytes per char, low byte first: 'A' (0x41) becomes 41 00.
        final byte[] array = new byte[s.length() << 1];
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            array[i << 1] = (byte)c;
            array[(i << 1) + 1] = (byte)(c >> 8);
        }
        return array;
    }
}
