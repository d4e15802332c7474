package unnamed;

/**
 * A target of WorkerThread; nothing posts its codes.
 */
public interface Refresher {
	void refresh();
	void reconnect();
}
