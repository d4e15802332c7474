/*
 * Builds the whole multipart body in memory, with a "name" field and then the file part, both
 * under one fixed boundary, and POSTs it. It returns what HttpClient.readResponse reads from the
 * reply.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads a file as a multipart/form-data POST.
 */
public final class HttpUploader {

	public static final String BOUNDARY = "----QuickIMBoundary7d93b2";

	/** The reply body: the URL of the stored file. */
	public static byte[] upload(String url, byte[] data, String contentType, String fileName)
	throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new FormDataPart("name", fileName).writeTo(body, BOUNDARY);
		MultipartFormField file = new MultipartFormField("file", data, contentType);
		file.fileName = fileName;
		file.writeTo(body, BOUNDARY);
		// The closing delimiter: the boundary with "--" added after it.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes());
		byte[] bytes = body.toByteArray();

		// The third argument asks the connection for timeout exceptions.
		HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		conn.setRequestMethod(HttpConnection.POST);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		// The length comes from the finished body, which is why the body is built in memory before
		// the connection opens.
		conn.setRequestProperty("Content-Length", "" + bytes.length);
		OutputStream out = conn.openOutputStream();
		out.write(bytes);
		out.close();
		return HttpClient.readResponse(conn, null);
	}
}
