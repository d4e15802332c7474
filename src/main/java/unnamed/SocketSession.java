package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Wraps a socket connection to the gateway. Handles establishing the connection,
 * writing outgoing messages and reading incoming data.
 */
public final class SocketSession
{
	/** Socket we're connected through */
    public SocketConnection socket;

    /** Stream to read incoming gateway data from */
    public ByteLineReader reader;

    /** Stream to write outgoing gateway messages to */
    public OutputStream output;

    /** Lock shared with the reader and used to synchronize writes to the socket */
    public Object lock = new Object();

    /** If set, writes are not synchronized and no lock is used */
	public boolean lockless = true;

	/**
	 * Sets up the gateway connection session.
	 *
	 * @param lockless if true, writes to the gateway are not synchronized
	 */
	public SocketSession(boolean lockless)
	{
        // When lockless is true, lock is null, and that null is also handed to ByteLineReader.
        this.lockless = lockless;
		if (lockless)
		{
			lock = null;
		}
	}

	/**
	 * Opens a socket connection and creates the incoming ByteLineReader and
	 * outgoing OutputStream. If a gateway address is given, the data form is
	 * sent to it once connected.
	 * 
	 * @param gatewayAddress address to connect to, such as "socket://203.0.113.5:5222",
	 *        or null to connect to the data form as an address
	 * @param dataForm URL encoded set of settings to pass to the gateway, such as
	 *        "a=bob&b=is+your+uncle&server=chat.example&port=5222..."
	 * @return true
	 * @throws IOException if we failed to connect
	 */
	public final boolean connect(String gatewayAddress, String dataForm)
			throws IOException
	{
		// If we didn't get a gateway, build one based on the settings
        String gateway = gatewayAddress;
        if (gateway == null)
		{
			gateway = "socket://" + dataForm;
		}

		// Connect to the gateway
        this.socket = (SocketConnection)Connector.open(gateway, Connector.READ_WRITE, false);

		// Get a handle on the input and output streams
        reader = new ByteLineReader(socket.openInputStream(), this.lock);
        // If this throws, socket and reader are already assigned; disconnect() closes them.
        output = socket.openOutputStream();

		// If we're actually talking to the gateway, send the settings
        if (gatewayAddress != null)
		{
            // The settings go out as one newline-terminated line. No flush follows this write, so
            // the next send() flushes it.
            String s = dataForm + "\n";
            output.write(s.getBytes());
        }

		// Announce us as a success
        return true;
    }

	/**
	 * Closes all our input/output streams and the socket connection, and sets
	 * them to null so the garbage collector can clear them up.
	 */
	public final void disconnect()
	{
		// Make sure all our streams and the socket are closed
        HttpClient.closeQuietly(reader, output, socket, null);

		// Clean up
        reader = null;
        // After this, send, readLine and readString throw NullPointerException until connect()
        // runs again.
        output = null;
        socket = null;
    }

	/**
	 * Sends a message to the gateway server.
	 *
	 * @param message bytes that contain the outgoing message
	 * @throws IOException if a problem sending
	 */
	public final void send(byte[] message)
			throws IOException
	{
		// If we're sending sequentially, wait then send
        if (!lockless)
		{
            // The lock is the same object handed to ByteLineReader, so writes exclude the reader's
            // locked sections.
            synchronized (lock)
			{
                output.write(message);
                output.flush();
            }
        }
        else
		{
			// Otherwise just send
            output.write(message);
            output.flush();
        }
    }

	/**
	 * Reads a line of text from our data input buffer.
	 *
	 * @return decoded line of text
	 * @throws IOException if a problem reading
	 */
	public final String readLine()
			throws IOException
	{
		return reader.readLine("UTF-8");
	}

	/**
	 * Reads in a given number of characters from the data input buffer as a
	 * string.
	 *
	 * @param length number of characters to read
	 * @return what was read
	 * @throws IOException if a problem reading
	 */
	public final String readString(int length)
			throws IOException
	{
			return reader.readString(length, "UTF-8");
    }
}
