package unnamed;

/**
 * A target of WorkerThread; nothing posts its codes.
 */
public interface Poller {
	void poll();
}
