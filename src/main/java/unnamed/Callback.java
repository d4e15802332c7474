package unnamed;

/**
 * Receives what a server connection reads.
 */
public interface Callback {
	void onResult(Result result);

	void onCancel();
}
