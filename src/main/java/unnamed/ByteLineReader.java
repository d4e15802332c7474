/*
 * Buffers an InputStream to read CR/LF-terminated lines, fixed byte counts, or everything up to
 * end of stream with progress callbacks. The byte buffer comes from Util.takeBuffer and close
 * hands it back. readLock serializes readers, bufferLock keeps reads from touching a buffer that
 * close has released, and streamLock guards calls on the stream itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteLineReader {

	public InputStream source;

	public byte[] buffer;

	/**
	 * close nulls buffer under this lock, so readers that take it afterwards see null and return
	 * -1 or stop.
	 */
	public Object bufferLock = new Object();

	public int bufferEnd = 0;

	public int bufferPos = 0;

	private int lastReadCount = 0;

	/**
	 * readInto and readLine hold it while readByte takes it again; Java monitors are reentrant, so
	 * this does not deadlock.
	 */
	public Object readLock = new Object();

	/**
	 * A private object by default; a lock passed to the constructor replaces it, so stream reads
	 * synchronize with other users of that lock.
	 */
	public Object streamLock = new Object();

	/**
	 * When true, fill polls available() every 50 ms until data arrives instead of falling back to
	 * a blocking single-byte read.
	 */
	public boolean blocking = false;

	public ByteLineReader(InputStream i) {
		source = i;
		buffer = Util.takeBuffer();
	}

	public ByteLineReader(InputStream i, Object lock) {
		source = i;
		buffer = Util.takeBuffer();

		if (lock != null) {
			blocking = true;
			streamLock = lock;
		}
	}

	public final void close() throws IOException {
		synchronized (bufferLock) {
			Util.giveBuffer(buffer);
			buffer = null;
		}
		source.close();
	}

	/**
	 * Refills only when the buffer is used up; -1 means fill produced no bytes or the buffer was
	 * released.
	 */
	private int readByte() throws IOException {
		synchronized (readLock) {
			if (bufferPos >= bufferEnd) {
				fill();
				if (bufferPos >= bufferEnd) {
					return -1;
				}
			}

			synchronized (bufferLock) {
				if (buffer == null) {
					return -1;
				}
				return buffer[bufferPos++] & 0xFF;
			}
		}
	}


	/**
	 * Steps bufferPos back one byte; since fill resets the position to 0, only a byte from the
	 * current fill can be pushed back.
	 */
	private void unreadByte(int b) throws IOException {
		if (b == -1) {
			return;
		}
		if (bufferPos == 0) {
			throw new IOException("buffer full");
		}
		synchronized (bufferLock) {
			if (buffer == null) {
				return;
			}
			buffer[--bufferPos] = (byte)(b);
		}
	}

	public final String readString(int count, String charset)
	throws IOException {
		byte[] line = Util.takeBuffer();
		readInto(line, count, null, false);
		String string = TextDecoder.decode(line, count, charset);
		Util.giveBuffer(line);

		return string;
	}

	/**
	 * With count 0 and readLine false, bytes go into a growing stream and the returned array
	 * replaces the buffer parameter. Otherwise they are stored into buffer, and a positive count
	 * that is not met throws "readBytes".
	 */
	private byte[] readInto(byte[] buffer, int count,
			FileTransferForm t, boolean readLine)
	throws IOException {
		int i = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long lastMillis = 0;
		int unreported = 0;

		synchronized (readLock) {
			while (i < count || count == 0) {

				int b = readByte();
				if (b == -1) {
					break;
				}

				if (readLine == true) {
					// CRLF and a lone CR both end a line; the byte after a lone CR is pushed back
					// so the next read sees it.
					if (b == '\r') {
						int b2 = readByte();
						if (b2 != -1 && b2 != '\n') {
							unreadByte(b2);
							break;
						} else {
							break;
						}
					} else if (b == '\n') {
						break;
					}
				}

				// Only read-all mode collects into out; read-line mode with count 0 writes into
				// the caller's buffer.
				if (count == 0 && readLine == false) {
					out.write(b);
				} else {
					buffer[i++] = (byte)(b & 0xff);
				}

				if (t != null) {
					unreported = unreported + 1;
					long current = System.currentTimeMillis();
					long elapsed = current - lastMillis;
					// lastMillis starts at 0, so the first byte is reported at once; after that,
					// counts are batched every 500 ms or more. A false reply from addProgress
					// aborts with an IOException.
					if (elapsed > 500) {
						if (t.addProgress(unreported)==false) {
							throw new IOException("dtl cancel");
						}

						current = System.currentTimeMillis();
						lastMillis = current;
						unreported = 0;
					}
				}
			}
			// Counts stored bytes only; in read-all mode i stays 0.
			lastReadCount = i;
		}

		if (count == 0) {
			out.flush();
			buffer = out.toByteArray();
		} else if (i < count) {
			throw new IOException("readBytes");
		}
		return buffer;
	}

	/**
	 * Decodes the lastReadCount bytes stored by readInto. End of stream throws, and so does an
	 * empty line, because both leave the count at 0.
	 */
	public final String readLine(String charset)
	throws IOException {
		byte[] line = Util.takeBuffer();
		String string = "";

		synchronized (readLock) {
			readInto(line, 0, null, true);
			string = TextDecoder.decode(line, lastReadCount, charset);
		}
		Util.giveBuffer(line);

		if (lastReadCount == 0) {
			throw new IOException("readLine");
		}
		return string;
	}

	public final byte[] readAll(FileTransferForm t)
	throws IOException {
		return readInto(null, 0, t, false);
	}

	// Reads data into the buffer.
	private void fill() throws IOException {
		// A count of 1 selects the single-byte read() path, which blocks until data or end of
		// stream when none is available.
		int count = 1;
		int n = -1;

		// Resetting both indexes discards any unread bytes, so fill must only run once the buffer
		// is used up.
		bufferPos = 0;
		bufferEnd = 0;
		if (source == null) {
			throw new IOException("nostream");
		}

		if (blocking == true) {
			while (source.available() <= 0) {
				Util.sleep(50);
			}
		}

		int av = source.available();
		if (av > 0) {
			// Takes what is already available, up to 2048 bytes, since bufferPos is 0 here.
			count = Math.min(av, 2048 - bufferPos);
		}

		synchronized(streamLock) {
			if (count != 1) {
				synchronized (bufferLock) {
					if (buffer == null) {
						return;
					}
					n = source.read(buffer, bufferEnd, count);
				}
			} else {
				count = source.read();
				if (count >= 0) {
					synchronized (bufferLock) {
						if (buffer == null) {
							return;
						}
						buffer[bufferEnd] = (byte)(count&0xff);
						n = 1;
					}
				}
			}
			// End of stream leaves bufferEnd at 0 after a 100 ms pause, so readByte returns -1.
			if (n < 0) {
				Util.sleep(100);
			}
			bufferEnd += (n <= 0) ? 0 : n;
		}
	}
}
