/*
 * Buffers a wrapped Reader in a 255-char array and serves bulk reads, single-char reads, skips and
 * whole lines from it, refilling only when pos reaches limit. Every read method shares pos and
 * limit, so calls can be mixed and chars left over from one call are served by the next. close and
 * readLine rethrow checked exceptions undeclared through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class LineReader extends Reader {
    private Reader reader;
    private char[] buffer;
    private int pos = 0;
    /**
     * Count of valid chars from the last refill; -1 after end of stream or after close.
     */
    private int limit = 0;

    public LineReader(Reader reader) {
        super();
        this.reader = reader;
        this.buffer = new char[(4 << 6) - 1];
        this.limit = 0;
    }

    public final void close() {
        try {
            buffer = null;
            pos = 0;
            // With limit -1 and pos 0, read() returns -1 and readLine() returns null without
            // touching the nulled buffer.
            limit = -1;
            reader.close();
        } catch (Throwable thrown) {
            throw LineReader.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * Copies at most min(len, cbuf.length - off) chars, draining the buffer before refilling it;
     * stops early when the underlying reader returns 0 or end of stream, and returns -1 at end of
     * stream when nothing was copied.
     */
    public final int read(char[] cbuf, int off, int len) throws IOException {
        int numElem = (cbuf.length - off);
        numElem = (len < numElem) ? len : numElem;
        int numRead = 0;

        do {
            int numRem = (limit > pos) ? (limit - pos) : 0;
            numRead += numRem;
            // Caps the copy at what the caller can take: with 10 chars buffered and numElem 4,
            // numRem drops to 4 and the other 6 stay buffered.
            if (numRead > numElem) {
                numRem -= (numRead - numElem);
                numRead = numElem;
            }
            System.arraycopy(buffer, pos, cbuf, off, numRem);
            pos += numRem;

            if (numRead >= numElem) {
                return numRead;
            }

            // Refill only after the buffered chars are used up; a read of -1 leaves limit
            // negative, so nothing is copied until the next refill.
            pos = 0;
            limit = reader.read(buffer);
        } while (limit >= 0 && limit > 0);

        return (numRead == 0 && limit < 0) ? -1 : numRead;
    }

    public final void mark(int readAheadLimit) throws IOException {
        reader.mark(readAheadLimit);
    }

    public final void reset() throws IOException {
        reader.reset();
        // After the wrapped reader's reset the buffered chars no longer match its position, so
        // they are discarded and the next read refills.
        pos = (limit = 0);
    }

    public final int read() throws IOException {
        if (pos == limit) {
            pos = 0;
            limit = reader.read(buffer);
        }
        if (pos < limit) {
            return buffer[pos++];
        }
        return -1;
    }

    public final boolean ready() throws IOException {
        return reader.ready();
    }

    public final long skip(long skip) throws IOException {
        int r;
        // skip(4) with 10 chars buffered only moves pos; skip(15) drops all 10, asks the wrapped
        // reader to skip 5 and returns what that call reports.
        if ((r = limit - pos) > skip) {
            pos += skip;
        } else {
            pos = 0;
            limit = 0;
            skip = reader.skip(skip - r);
        }
        return skip;
    }

    public final boolean markSupported() {
        return reader.markSupported();
    }

    public final String readLine() {
        try {
            StringBuffer line = new StringBuffer();
            String res = null;
            boolean cr = false;
            // A refill giving 0 or -1 ends the line, returning the partial text, or null when
            // nothing was gathered.
            while (pos <= limit) {
                if (pos == limit) {
                    limit = reader.read(buffer);
                    pos = 0;
                    if (limit <= 0) {
                        if (line.length() > 0) {
                            res = line.toString();
                        }
                        return res;
                    }
                }
                // A CR is consumed and remembered; a following LF ends the line with both
                // consumed, while any other char ends it unconsumed, so "a" CR LF, "a" LF and "a"
                // CR "b" all yield the line "a", leaving "b" for the next read.
                if (buffer[pos] == '\r') {
                    pos++;
                    cr = true;
                } else if (buffer[pos] == '\n') {
                    pos++;
                    res = line.toString();
                    break;
                } else if (cr) {
                    res = line.toString();
                    break;
                } else {
                    line.append(buffer[pos++]);
                }
            }
            return res;
        } catch (Throwable thrown) {
            throw LineReader.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
