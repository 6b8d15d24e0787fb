/*
 * Serves a string's chars through the Reader interface, tracking a read position and one mark.
 * Reads, skips, mark and reset take the Reader's lock and throw IOException once close has dropped
 * the string.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Default micro version of a <code>Reader</code> wrapper around a
 * <code>java.lang.String</code>.
 */
public final class StringCharReader extends Reader {
	private String str;
	private int pos;
	private int mark;
	private int length;

	public StringCharReader(String str) {
		this.str = str;
		length = str.length();
		pos = 0;
		mark = 0;
	}

	public void close() {
		synchronized (lock) {
			str = null;
		}
	}

	/**
	 * The read-ahead limit is ignored, and reset returns to 0 if no mark was set.
	 */
	public void mark(int readAheadLimit) throws IOException {
		synchronized (lock) {
			if (str == null) {
				throw new IOException("Stream closed");
			}
			mark = pos;
		}
	}

	public boolean markSupported() {
		return true;
	}

	public int read() throws IOException {
		synchronized (lock) {
			if (str == null) {
				throw new IOException("Stream closed");
			}
			return pos < length ? str.charAt(pos++) & 0xFFFF : -1;
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		synchronized (lock) {
			if (str == null) {
				throw new IOException("Stream closed");
			}

			// Bounds are checked before end of input, so bad arguments throw even when no chars
			// remain.
			if (off < 0 || len < 0 || (off + len) > cbuf.length) {
				throw new ArrayIndexOutOfBoundsException();
			}

			// At the end, -1 is returned even for len 0. Before the end, len 0 returns 0.
			if (pos >= length) {
				return -1;
			}

			// Copies at most the chars left: length 10, pos 8 and len 5 give end 10 and return 2.
			int end = Math.min(length, pos + len);
			str.getChars(pos, end, cbuf, off);

			int readCount = end - pos;
			pos = end;

			return readCount;
		}
	}

	public boolean ready() throws IOException {
		if (str == null) {
			throw new IOException("Stream closed");
		}
		return true;
	}

	public void reset() throws IOException {
		synchronized (lock) {
			if (str == null) {
				throw new IOException("Stream closed");
			}
			pos = mark;
		}
	}

	public long skip(long ns) throws IOException {
		synchronized (lock) {
			if (str == null) {
				throw new IOException("Stream closed");
			}

			// A negative count skips nothing, and the count is capped at the chars left.
			long skipCount = Math.min(length - pos,
					ns < 0 ? 0 : ns);
			pos += (int) skipCount;
			return skipCount;
		}
	}
}
