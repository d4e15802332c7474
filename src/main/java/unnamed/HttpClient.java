/*
 * Performs GET requests over MIDP HttpConnection with no-cache headers and returns the whole body
 * as bytes. A non-200 status or an empty body throws an IOException, which is logged and rethrown,
 * and the connection is closed in every case. login builds a query on top of fetch and accepts
 * only replies starting with "t=".
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class HttpClient {

	private static void configure(HttpConnection c) 
	throws IOException {
		// GET, caching disabled and "Connection: close", so each request opens its own connection.
		c.setRequestMethod(HttpConnection.GET);
        c.setRequestProperty("Pragma", "no-cache");
		c.setRequestProperty("Cache-Control", "no-store");
		c.setRequestProperty("Connection", "close");
		c.setRequestProperty("User-Agent", "J2ME");
	}

	////////////////////////////////////////////////////////////////////////////////
	// HTTP Get.
	public static byte[] fetch(String url, FileTransferForm tf) throws Exception {
		// The third argument asks Connector to raise timeout exceptions.
		HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		configure(conn);
		return readResponse(conn, tf);
	}

	/**
	 * The body is read through ByteLineReader.readAll, with tf receiving progress updates. The
	 * finally block closes the reader and connection whether the read succeeded or failed.
	 */
	public static byte[] readResponse(HttpConnection c, FileTransferForm tf) throws IOException {
		ByteLineReader reader = null;
		byte[] response = null;
		int rc = 0;

		try {
			reader = new ByteLineReader(c.openInputStream());
			rc = c.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("responsecode=" + rc);
			}

			response = reader.readAll(tf);
			if (response == null || response.length <= 0) {
				throw new IOException("no data");
			}
		} catch (IOException e) {
			Util.logError(10, e, "");
			throw e;
		} finally {
			closeQuietly(reader, null, null, c);
		}
		return response;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Sends the login request; returns the reply when it starts with "t=".
	public static String login(String url, String un, String pwd, String challenge)
	throws Exception {

		// Username and password are encoded with the letter and digit sets, and the challenge is
		// appended as given. url must already end where a query may start, because the parameters
		// begin with "username=".
		String params = "username=" + Codec.encode(un, Codec.LETTERS | Codec.DIGITS)
			+ "&password=" + Codec.encode(pwd, Codec.LETTERS | Codec.DIGITS)
			+ "&challenge=" + challenge;

		byte[] response = fetch(url + params, null);

		if (response != null) {
			String string = new String(response);
			// A reply starting with "ERR" is thrown with its own text; any other prefix is thrown
			// with a generic localized message.
			if (string.startsWith("t=")) {
				return string;
			} else if (string.startsWith("ERR")) {
				throw new Exception(string);
			} else {
				throw new Exception(Strings.text[142]);
			}
		}
		return null;
	}

	/**
	 * Closes each non-null resource in turn, ignoring its exception so that the rest are still
	 * closed.
	 */
	public static void closeQuietly(ByteLineReader reader, OutputStream out, SocketConnection sc, HttpConnection conn) {
		if (reader != null) {
			try { reader.close(); } catch (Exception e) {}
		}
		if (out != null) {
			try { out.close(); } catch (Exception e) {}
		}
		if (sc != null) {
			try { sc.close(); } catch (Exception e) {}
		}
		if (conn != null) {
			try { conn.close(); } catch (Exception e) {}
		}
	}
}
