/*
 * Decodes bytes from an input stream into chars in one of four modes: UTF-16 little-endian (1),
 * UTF-16 big-endian (2), UTF-8 (3) and table-driven GB2312 (4). Any other mode passes bytes
 * through one per char. The one-argument constructor reads the first block and picks the mode from
 * a byte order mark, falling back to GB2312. Every decoder pulls bytes through readByte, which
 * refills a 4095-byte buffer as it empties. The GB2312 table is a static field shared by all
 * instances and by the static decode helpers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Gb2312Reader extends Reader {
	private InputStream source;

	private int mode;
	private byte[] buffer;
	private int pos = 0;
	private int limit = 0;

	private static byte[] gbMap = null;

	public Gb2312Reader(InputStream source) {
		this.source = source;
		this.buffer = new byte[4095];
		
		// check BOM
		try {
			// The first block is read so the mark can be checked. The bytes after the mark stay
			// buffered, and pos skips past the mark.
			limit = source.read(buffer);
		} catch (Exception _ex) { }

		// FF FE selects little-endian UTF-16, FE FF big-endian, and EF BB BF UTF-8. With no mark,
		// pos stays 0, so the first bytes are decoded as text.
		if ((buffer[0] == -1) && (buffer[1] == -2)) {
			pos = 2;
			mode = 1;
		} 
		else if ((buffer[0] == -2) && (buffer[1] == -1)) {
			pos = 2;
			mode = 2;
		} 
		else if ((buffer[0] == -17) && (buffer[1] == -69) && (buffer[2] == -65)) {
			pos = 3;
			mode = 3;
		} 
		else {
			mode = 4;
		}

		if (mode == 4) {
			loadGbMap();
		}
	}

	public Gb2312Reader(InputStream inputstream, int mode) {
		this.source = inputstream;
		this.mode = mode;
		if (this.mode == 4) {
			loadGbMap();
		}
		// Nothing is preread here, so pos and limit start at 0 and the first readByte fills the
		// buffer.
		this.buffer = new byte[4095];
	}

	public final void close() throws IOException {
	  this.source.close();
	  this.buffer = null;
	}

	/**
	 * Returns -1 at end of stream, and every mode stops at the first negative value.
	 */
	public final int read(char[] cbuf, int off, int len) throws IOException {
	  int charCount = 0;
	  
	  int last = off + len;
	  int index = off;
	  int ch;
	  switch (this.mode) {
	  case 1:
		  while ((index < last) && ((ch = readUtf16LeChar()) >= 0)) {
			  cbuf[index] = ((char)ch);
			  index++; 
		  }
	      break;
	  case 2:
		  while ((index < last) && ((ch = readUtf16BeChar()) >= 0)) {
			  cbuf[index] = ((char)ch);
			  index++; 
		  }
	      break;
	  case 3:
		  while ((index < last) && ((ch = readUtf8Char()) >= 0)) {
			  cbuf[index] = ((char)ch);
			  index++; 
		  }
	      break;
	  case 4:
		  while ((index < last) && ((ch = readGb2312Char()) >= 0)) {
			  cbuf[index] = ((char)ch);
			  index++; 
		  }
		  break;
	  default:
		  while ((index < last) && ((ch = readByte()) >= 0)) {
			  cbuf[index] = ((char)ch);
			  index++; 
		  }
		  break;
	  }
	  charCount = index - off;
	  return (charCount == 0 && len > 0) ? -1 : charCount;
	}

	public final long skip(long n) throws IOException {
	  long skipped = 0;
	  // Discards one decoded char at a time, so skipped counts chars, not bytes.
	  while ((skipped < n) && (read() >= 0))
		  skipped++; 
	  return skipped;
	}

	public final int read() throws IOException {
	  switch (this.mode) {
	  case 1:
		  return readUtf16LeChar();
	  case 2:
		  return readUtf16BeChar();
	  case 3:
		  return readUtf8Char();
	  case 4:
		  return readGb2312Char();
	  }
	  
	  return readByte();
	}

	private int readUtf8Char() throws IOException {
	  int ch = readByte();
	  if (ch >= 0) {
		  // A lead byte 110xxxxx starts a two-byte sequence and 1110xxxx a three-byte one. Any
		  // other byte is returned unchanged. For C3 A9, (0x03 << 6) | 0x29 gives 233.
		  if (ch >> 5 == 6) {
			  ch = (ch & 0x1F) << 6 | readByte() & 0x3F;
		  } else if (ch >> 4 == 14) {
			  ch = (ch & 0xF) << 12 | (readByte() & 0x3F) << 6 | readByte() & 0x3F;
		  } 
	  }
	  
	  return ch;
	}

	private int readGb2312Char()
	  throws IOException
	{
	  int ch = readByte();
	  if ((ch >= 0) && 
		  (ch >= 0xa1)) {
		  ch -= 161;
		  if (ch > 8) {
			  ch -= 6;
		  }
		  
		  // offset of the two-byte code in the mapping table
		  ch = (ch << 8 | readByte()) - ch * 162 - 161 << 1;
		  // Subtraction binds before the shift, so the whole difference is doubled. Lead 0xB0 and
		  // trail 0xA1 give 15, minus 6 is 9, then (2304 | 161) - 1458 - 161 = 846, doubled to
		  // offset 1692.
		  if ((ch > -1) && (ch < gbMap.length - 1)) {
			  ch = (gbMap[ch] & 0xFF | (gbMap[(ch + 1)] & 0xFF) << 8);
		  }
	  }

	  return ch;
	}

	private int readUtf16LeChar() throws IOException {
	  int ch = readByte();

	  if (ch >= 0) {
		  // At end of stream the second byte is -1, and OR-ing -1 << 8 makes the result negative,
		  // which stops the read loops.
		  ch |= readByte() << 8;
	  } 

	  return ch;
	}

	private int readUtf16BeChar() throws IOException {
	  int ch = readByte();

	  if (ch >= 0) {
		  ch = ch << 8 | readByte();
	  }

	  return ch;
	}

	/**
	 * Read a byte from the stream
	 * 
	 * @return byte value or -1 if end of stream is reached
	 * 
	 * @throws IOException
	 *           in case of an IO error.
	 */
	private int readByte() throws IOException {
	  int byteValue = -1;

	  // At end of stream the source returns -1, which becomes limit, so -1 is returned and the
	  // next call reads the source again.
	  if (this.pos < this.limit) {
		  byteValue = this.buffer[(this.pos++)] & 0xFF;
	  } else {
		  this.limit = this.source.read(this.buffer);
		  this.pos = 0;
		  if (this.pos < this.limit) {
			  byteValue = this.buffer[(this.pos++)] & 0xFF;
		  } 
	  } 
	  return byteValue;
	}

	private static void loadGbMap() {
	  Class class1;
	  try
	  {
	    class1 = Class.forName("java.lang.Class");
	  }
	  catch (ClassNotFoundException classnotfoundexception) {
	    throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	  }
	  // If the resource is missing, the stream is null, the read below throws, and gbMap is set
	  // back to null.
	  InputStream inputstream = class1.getClass().getResourceAsStream("/map/gb2uc.map");
	  try {
	    // A stream may return the table in several parts, so it is read until full or ended.
	    gbMap = new byte[15228];
	    int filled = 0, count;
	    while (filled < gbMap.length
	        && (count = inputstream.read(gbMap, filled, gbMap.length - filled)) > 0) {
	      filled += count;
	    }
	  } catch (Exception _ex) {
	    System.out.println("gb2uc.map can not load: " + _ex.getMessage());
	    gbMap = null;
	  }
	  try {
	    inputstream.close();
	  } catch (Exception _ex) {}
	}

	public static byte[] encodeUtf16Le(String text, int start, int count)
	{
	  // Two bytes per char, low byte first, for count chars of text from index start.
	  byte[] utfBuf = new byte[count << 1];
	  int os = 0;
	  for (int i = 0; i < count; i++) {
		  char uc = text.charAt(start + i);
		  utfBuf[(os++)] = ((byte)uc);
		  utfBuf[(os++)] = ((byte)(uc >> 8));
	  }
	  return utfBuf;
	}

	public static String decodeUtf16Le(byte[] utfBuf, int start, int count)
	{
	  int len = count >> 1;

	  char[] text = new char[len];
	  int j = 0;
	  // Pairs are read while the pair's first byte lies before end. For count 4 from 0, end is 3
	  // and two chars are read; an odd last byte is dropped.
	  int end = count + (start - 1);

	  for (int i = start; i < end; ) {
		  text[(j++)] = (char)(utfBuf[(i++)] & 0xFF | utfBuf[(i++)] << 8);
	  }

	  return new String(text);
	}

	public static String decodeUtf16Be(byte[] utfBuf, int start, int count)
	{
	  int len = count >> 1;
	  char[] text = new char[len];
	  int j = 0;
	  int end = count + (start - 1);

	  for (int i = start; i < end; ) {
		  text[(j++)] = (char)(utfBuf[(i++)] << 8 | utfBuf[(i++)] & 0xFF);
	  }

	  return new String(text);
	}

	public static String decodeGb2312(byte[] gbBuf, int start, int count) {
	  String text = null;
	  // Loaded on demand here, since otherwise only the GB2312 constructor paths load it.
	  if (gbMap == null) {
	    loadGbMap();
	  }

	  if (gbMap != null) {
	    char[] text2 = new char[count];
	    int ch = 0;
	    int outLen = 0;
	    int i = 0;
	    int end = count + start;

	    for (i = start; i < end;) {
			  if ((gbBuf[i] & 0xFF) >= 161)
			  {
				  // A lead byte in the array's last position ends decoding without a char.
				  if (i < gbBuf.length - 1) {
					  ch = gbBuf[(i++)] & 0xFF;
					  ch -= 161;
					  if (ch > 8) {
						  ch -= 6;
					  }

					  // offset of the two-byte code in the mapping table
					  ch = (ch << 8 | gbBuf[i] & 0xFF) - ch * 162 - 161 << 1;
					  // When the offset falls outside the table, no char is written and only the
					  // lead byte has been consumed.
					  if ((ch > -1) && (ch < gbMap.length - 1)) {
						  text2[(outLen++)] = (char)(gbMap[(ch++)] & 0xFF | (gbMap[ch] & 0xFF) << 8);

						  i++;
					  }
				  }
				  else
				  {
					  break;
				  }
			  }
			  else
			  {
				  text2[(outLen++)] = (char)gbBuf[(i++)];
			  }
	    }

	    text = new String(text2, 0, outLen);
	  }
	  else {
	    // Without a table, the platform's gb2312 charset decodes the bytes. If that fails, the
	    // exception message becomes the result.
	    try {
	      text = new String(gbBuf, start, count, "gb2312");
	    } catch (Exception _ex) {
	      text = _ex.getMessage();
	    }
	  }
	  return text;
	}
}
