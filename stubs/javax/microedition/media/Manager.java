// Stand-in for the phone's camera, microphone and speaker (a device, not rebuilt): replaces
// MicroEmulator's Manager (whose createPlayer(String) returns null) with capture://video (PNG
// snapshots of a drawn test frame), capture://audio (records a tone as WAV, as long as recorded)
// and WAV playback that only advances media time (no sound device; the machine may be headless).
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) throw new IllegalArgumentException("null locator");
		String dev = locator.replaceFirst("\\?.*", "");
		if (dev.equals("capture://video")) return register(new Camera());
		if (dev.equals("capture://audio")) return register(new Mic());
		throw new MediaException("unsupported locator " + locator);
	}

	/** Any declared type; a stream that is not a WAV gives MediaException. */
	public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
		if (in == null) throw new IllegalArgumentException("null stream");
		return register(new StubPlayer("audio/x-wav", wavDuration(in)) {});
	}

	private static Player register(Player p) {
		try { org.microemu.MIDletBridge.addMediaPlayer(p); } catch (Throwable t) {} // closed with the MIDlet
		return p;
	}

	private static long le(byte[] d, int off, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) v = v << 8 | d[off + i] & 0xff;
		return v;
	}

	private static void le(OutputStream o, int v, int n) throws IOException {
		for (int i = 0; i < n; i++) o.write(v >>> 8 * i);
	}

	/** Reads a RIFF/WAVE stream and returns its length in microseconds. */
	private static long wavDuration(InputStream in) throws IOException, MediaException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] d = new byte[4096];
		for (int n; (n = in.read(d)) > 0;) b.write(d, 0, n);
		d = b.toByteArray();
		String s = new String(d, "ISO-8859-1");
		if (!s.startsWith("RIFF") || !s.startsWith("WAVE", 8)) throw new MediaException("not a WAV stream");
		long rate = 0, frame = 0;
		for (int p = 12; p + 8 <= d.length;) {
			long len = le(d, p + 4, 4);
			p += 8;
			if (s.startsWith("fmt ", p - 8) && p + 16 <= d.length) {
				rate = le(d, p + 4, 4);
				frame = le(d, p + 2, 2) * ((le(d, p + 14, 2) + 7) / 8); // channels * bytes per sample
			} else if (s.startsWith("data", p - 8) && rate > 0 && frame > 0)
				return Math.min(len, d.length - p) / frame * 1000000 / rate;
			p += (int) Math.min(len + (len & 1), d.length);
		}
		throw new MediaException("malformed WAV stream");
	}

	private static final class Camera extends StubPlayer implements VideoControl {
		private static final int W = 160, H = 120;
		private int mode = -1, w = W, h = H, shots;

		Camera() { super("video/x-capture", TIME_UNKNOWN); controls = new Control[] {this}; }

		private void inited() {
			if (mode < 0) throw new IllegalStateException("initDisplayMode not called");
		}

		public Object initDisplayMode(int m, Object arg) {
			if (mode >= 0) throw new IllegalStateException("display mode already set");
			if (m != USE_DIRECT_VIDEO && m != USE_GUI_PRIMITIVE) throw new IllegalArgumentException("mode " + m);
			mode = m; // direct video: the preview is not drawn on the Canvas
			return m == USE_DIRECT_VIDEO ? null : new javax.microedition.lcdui.StringItem(null, "[camera]");
		}

		public void setDisplayLocation(int x, int y) { inited(); }
		public void setVisible(boolean visible) { inited(); }
		public int getDisplayWidth() { inited(); return w; }
		public int getDisplayHeight() { inited(); return h; }

		public void setDisplaySize(int w, int h) {
			inited();
			if (w < 1 || h < 1) throw new IllegalArgumentException(w + "x" + h);
			this.w = w;
			this.h = h;
		}

		/** Colour bars that move with the clock, the time and a shot counter written on them. */
		public synchronized byte[] getSnapshot(String imageType) throws MediaException {
			inited();
			if (state == CLOSED) throw new IllegalStateException("closed");
			String t = imageType == null ? "png" : imageType.toLowerCase();
			String fmt = t.contains("png") ? "png" : t.contains("jp") ? "jpeg" : t.contains("bmp") ? "bmp"
					: t.contains("gif") ? "gif" : null;
			if (fmt == null) throw new MediaException("unsupported snapshot type " + imageType);
			BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
			long now = System.currentTimeMillis();
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++) {
					int bar = (int) ((x + now / 40) / 20 % 8), v = 64 + y * 191 / H;
					img.setRGB(x, y, ((bar & 4) << 14 | (bar & 2) << 7 | (bar & 1)) * v);
				}
			shots++;
			try {
				Graphics2D g = img.createGraphics();
				g.setColor(Color.BLACK);
				g.fillRect(0, H - 16, W, 16);
				g.setColor(Color.WHITE);
				g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(now)) + " #" + shots, 4, H - 4);
			} catch (Throwable e) {} // no fonts: the moving bars still differ
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, fmt, out);
			} catch (IOException e) {
				throw new MediaException("snapshot: " + e);
			}
			return out.toByteArray();
		}
	}

	private static final class Mic extends StubPlayer implements RecordControl {
		private OutputStream out;
		private boolean rec;
		private long done, from = -1; // microseconds recorded, wall clock (ms) of the current stretch

		Mic() { super("audio/x-wav", TIME_UNKNOWN); controls = new Control[] {this}; }

		synchronized void started(boolean on) {
			if (from >= 0) done += (System.currentTimeMillis() - from) * 1000;
			from = on && rec ? System.currentTimeMillis() : -1;
		}

		public synchronized void setRecordStream(OutputStream s) {
			if (s == null) throw new IllegalArgumentException("null stream");
			if (rec) throw new IllegalStateException("recording");
			out = s;
		}

		public synchronized void startRecord() {
			if (out == null) throw new IllegalStateException("no record stream");
			rec = true;
			if (from < 0) started(state == STARTED);
		}

		public synchronized void stopRecord() { started(false); rec = false; }

		/** Writes a PCM WAV (8000 Hz, 8-bit, mono) of a 440 Hz tone as long as the time recorded. */
		public synchronized void commit() throws IOException {
			if (out == null) throw new IllegalStateException("no record stream");
			stopRecord();
			int n = (int) Math.max(16, done * 8000 / 1000000);
			ByteArrayOutputStream b = new ByteArrayOutputStream(44 + n);
			b.write("RIFF".getBytes("ISO-8859-1"));
			le(b, 36 + n, 4);
			b.write("WAVEfmt ".getBytes("ISO-8859-1"));
			le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2);
			b.write("data".getBytes("ISO-8859-1"));
			le(b, n, 4);
			for (int i = 0; i < n; i++) b.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
			OutputStream o = out;
			out = null;
			done = 0;
			o.write(b.toByteArray());
			o.flush();
		}
	}
}
