package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: boundary line, Content-Disposition, optional
 * Content-Type, blank line, raw data, CRLF. The closing "--boundary--" line is not written here.
 */
public final class MultipartFormField implements FormPart
{
	private String contentType = null;
	/**
	 * When fileName is null, the filename attribute is left out.
	 */
	public String fileName = null;
	private String fieldName = null;
	private byte[] data = null; 

	/**
	 * Constructor.
	 * 
	 * @param fieldName
	 *            Name of the field.
	 * @param data
	 *            Content of the field.
	 * @param contentType
	 *            Content type of the field, or null.
	 */
	public MultipartFormField(String fieldName, byte[] data, String contentType)
	{
		this.fieldName = fieldName;
		this.data = data;
		this.contentType = contentType;		
	}

	private static final void writeString(OutputStream out, String data)
			throws IOException
	{
		out.write(data.getBytes("UTF-8"));
	}

	/**
	 * Writes the form field to the specified output stream.
	 * 
	 * @param out
	 *            Output stream.
	 * @param boundary
	 *            Data separator.
	 * @throws IOException
	 */
	public final void writeTo(OutputStream out, String boundary)
			throws IOException
	{				
		writeString(out, "--" + boundary + "\r\n");
		writeString(out, "Content-Disposition: form-data; name=\"" + this.fieldName+"\"");
		if (this.fileName != null) {
			writeString(out, "; filename=\"" + this.fileName + "\"");
		}
		writeString(out, "\r\n");
		if (this.contentType != null) {
			writeString(out, "Content-Type: " + this.contentType + "\r\n");
		}
		// This blank line ends the headers. Without it the data would be parsed as headers.
		writeString(out, "\r\n");

		// data must be non-null. It is written as given.
		out.write(this.data);

		writeString(out, "\r\n");
	}

}
