package unnamed;

import java.io.IOException;

/**
 * A line connection to a server: a reader thread turns each line it reads (with the payload of a
 * MSG line) into a Result for the callback.
 */
public final class Connection implements Runnable {

	public SocketSession session;
	public Callback callback;
	public boolean open = false;

	public Connection(String host, Integer port, Callback callback) throws IOException {
		this.callback = callback;
		this.session = new SocketSession(true);
		this.session.connect(null, host + ":" + port);
		this.open = true;
		new Thread(this).start();
	}

	public final void run() {
		try {
			while (open) {
				Result result = new Result(session.readLine());
				if (result.type == 19) {
					// MSG id name length: the payload of that many bytes follows the line
					int length = Integer.parseInt(result.args[result.args.length - 1]);
					result.body = session.readString(length);
				}
				callback.onResult(result);
			}
		} catch (Exception e) {
			if (open) {
				open = false;
				callback.onCancel();
			}
		}
	}

	/** Writes the message as UTF-8; false when that fails. */
	public final boolean send(ServerMessage message) {
		try {
			session.send(message.toString().getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Stops the reader and has a worker close the socket. */
	public final void close() {
		open = false;
		WorkerThread.obtain().post(1, this, null);
	}

	public final void disconnect() {
		session.disconnect();
	}
}
