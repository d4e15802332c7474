// Stand-in for the phone's camera, microphone and speaker (a device, not rebuilt): the Player
// state machine, media clock (wall clock, no sound device) and listener events they share.
package javax.microedition.media;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class StubPlayer implements Player {
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "media-events");
		t.setDaemon(true);
		return t;
	});
	private final Vector<PlayerListener> listeners = new Vector<>();
	private final String type;
	private final long duration; // microseconds or TIME_UNKNOWN
	Control[] controls = {};
	int state = UNREALIZED;
	private int loops = 1, loopsLeft = 1, gen;
	private long pos, since; // media time at the last start/seek, and the wall clock (ms) then

	StubPlayer(String type, long duration) { this.type = type; this.duration = duration; }

	/** Called when the player starts (true) or stops (false). */
	void started(boolean on) {}

	private void live(int min) {
		if (state == CLOSED || state < min)
			throw new IllegalStateException(state == CLOSED ? "closed" : "unrealized");
	}

	private long now() {
		long t = pos + (state == STARTED ? (System.currentTimeMillis() - since) * 1000 : 0);
		return duration == TIME_UNKNOWN ? t : Math.min(t, duration);
	}

	private void fire(String event, Object data) {
		for (PlayerListener l : listeners.toArray(new PlayerListener[0]))
			EVENTS.execute(() -> {
				try { l.playerUpdate(this, event, data); } catch (Throwable t) { t.printStackTrace(); }
			});
	}

	public synchronized void realize() throws MediaException {
		live(UNREALIZED);
		if (state == UNREALIZED) state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED) return;
		if (duration != TIME_UNKNOWN && pos >= duration) pos = 0;
		state = STARTED;
		since = System.currentTimeMillis();
		started(true);
		fire(PlayerListener.STARTED, pos);
		if (duration == TIME_UNKNOWN) return;
		int g = ++gen;
		Thread t = new Thread(() -> clock(g), "media-clock");
		t.setDaemon(true);
		t.start();
	}

	/** Lets media time run to the end, then loops or stops; returns once stopped or closed. */
	private synchronized void clock(int g) {
		try {
			while (g == gen && state == STARTED) {
				long left = duration - now();
				if (left > 0) { wait(left / 1000 + 1); continue; }
				fire(PlayerListener.END_OF_MEDIA, duration);
				since = System.currentTimeMillis();
				if (loops == -1 || --loopsLeft > 0) { pos = 0; continue; }
				loopsLeft = loops;
				pos = duration;
				state = PREFETCHED;
				started(false);
			}
		} catch (InterruptedException e) {}
	}

	public synchronized void stop() throws MediaException {
		live(UNREALIZED);
		if (state != STARTED) return;
		pos = now();
		state = PREFETCHED;
		gen++;
		notifyAll();
		started(false);
		fire(PlayerListener.STOPPED, pos);
	}

	public synchronized void deallocate() {
		try { stop(); } catch (MediaException e) {}
		if (state == PREFETCHED) state = REALIZED;
	}

	public synchronized void close() {
		if (state == CLOSED) return;
		if (state == STARTED) { pos = now(); started(false); }
		state = CLOSED;
		gen++;
		notifyAll();
		fire(PlayerListener.CLOSED, null);
		try { org.microemu.MIDletBridge.removeMediaPlayer(this); } catch (Throwable t) {}
	}

	public synchronized long setMediaTime(long t) throws MediaException {
		live(REALIZED);
		if (duration == TIME_UNKNOWN) throw new MediaException("capture is not seekable");
		pos = Math.max(0, Math.min(t, duration));
		since = System.currentTimeMillis();
		notifyAll();
		return pos;
	}

	public synchronized long getMediaTime() { live(UNREALIZED); return now(); }
	public int getState() { return state; }
	public long getDuration() { live(UNREALIZED); return duration; }
	public String getContentType() { live(REALIZED); return type; }

	public synchronized void setLoopCount(int count) {
		if (count == 0) throw new IllegalArgumentException("loop count 0");
		if (state == STARTED) throw new IllegalStateException("started");
		live(UNREALIZED);
		loops = loopsLeft = count;
	}

	public void addPlayerListener(PlayerListener l) {
		live(UNREALIZED);
		if (l != null && !listeners.contains(l)) listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) { live(UNREALIZED); listeners.removeElement(l); }
	public Control[] getControls() { live(REALIZED); return controls.clone(); }

	/** Accepts "VideoControl" or "javax.microedition.media.control.VideoControl" etc. */
	public Control getControl(String name) {
		if (name == null) throw new IllegalArgumentException("null control type");
		live(REALIZED);
		String full = name.indexOf('.') < 0 ? "javax.microedition.media.control." + name : name;
		for (Control c : controls)
			for (Class<?> k : c.getClass().getInterfaces())
				if (k.getName().equals(full)) return c;
		return null;
	}
}
