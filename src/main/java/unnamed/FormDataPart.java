/*
 * Writes one text field of a multipart/form-data body in UTF-8: the "--" boundary line, a
 * Content-Disposition header naming the field, a blank line, then the value and CRLF.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class FormDataPart implements FormPart {
	private String name = null;
	private String value = null;

	public FormDataPart(String name, String value) {
		this.name = name;
		this.value = value;
	}

	private static void writeString(OutputStream out, String s)
	throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	public final void writeTo(OutputStream out, String boundary)
	throws IOException {

		String dashes = "--";
		writeString(out, dashes + boundary + "\r\n");

		String header = "Content-Disposition: form-data; ";
		header += "name=\"" + name + "\"" + "\r\n\r\n";
		writeString(out, header);

		String line = value + "\r\n";
		writeString(out, line);
	}
}
