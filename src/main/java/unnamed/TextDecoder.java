package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Turns received bytes into text.
 */
public final class TextDecoder {

	/** The first count bytes in the charset; an unknown charset falls back to the platform's. */
	public static String decode(byte[] data, int count, String charset) {
		try {
			return new String(data, 0, count, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(data, 0, count);
		}
	}
}
