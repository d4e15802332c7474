package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A part of a multipart/form-data body.
 */
public interface FormPart {
	void writeTo(OutputStream out, String boundary) throws IOException;
}
