// Stand-in for the phone's camera, microphone and speaker (a device, not rebuilt): the Player
// states and the media clock (wall clock, no sound device) they share.
package javax.microedition.media;

abstract class StubPlayer implements Player {
	private final String type;
	private final long duration; // microseconds or TIME_UNKNOWN
	Control[] controls = {};
	int state = UNREALIZED;
	private long pos, since; // media time at the last start, and the wall clock (ms) then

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
	}

	public synchronized void stop() throws MediaException {
		live(UNREALIZED);
		if (state != STARTED) return;
		pos = now();
		state = PREFETCHED;
		started(false);
	}

	public synchronized void deallocate() {
		try { stop(); } catch (MediaException e) {}
		if (state == PREFETCHED) state = REALIZED;
	}

	public synchronized void close() {
		if (state == CLOSED) return;
		if (state == STARTED) { pos = now(); started(false); }
		state = CLOSED;
		try { org.microemu.MIDletBridge.removeMediaPlayer(this); } catch (Throwable t) {}
	}

	/** Not seekable. */
	public long setMediaTime(long t) throws MediaException {
		throw new MediaException("not seekable");
	}

	public synchronized long getMediaTime() { live(UNREALIZED); return now(); }
	public int getState() { return state; }
	public long getDuration() { live(UNREALIZED); return duration; }
	public String getContentType() { live(REALIZED); return type; }

	/** Plays once, whatever the count. */
	public void setLoopCount(int count) {}

	/** No events are sent. */
	public void addPlayerListener(PlayerListener l) {}
	public void removePlayerListener(PlayerListener l) {}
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
