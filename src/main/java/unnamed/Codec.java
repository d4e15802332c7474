package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Percent-encoding of the names that travel in protocol lines.
 */
public final class Codec {

	/** Letters travel as they are. */
	public static final int LETTERS = 2;

	/** Digits travel as they are. */
	public static final int DIGITS = 4;

	private static final String HEX = "0123456789ABCDEF";

	/** Percent-encodes the UTF-8 bytes of the text, but for the classes that keep names. */
	public static String encode(String text, int keep) {
		if (text == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			boolean letter = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
			boolean digit = b >= '0' && b <= '9';
			if ((letter && (keep & LETTERS) != 0) || (digit && (keep & DIGITS) != 0)) {
				sb.append((char) b);
			} else {
				sb.append('%');
				sb.append(HEX.charAt(b >> 4));
				sb.append(HEX.charAt(b & 0x0F));
			}
		}
		return sb.toString();
	}

	/** Undoes encode: %XX sequences become bytes, read as UTF-8. */
	public static String decode(String text) {
		if (text == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		byte[] bytes = out.toByteArray();
		return TextDecoder.decode(bytes, bytes.length, "UTF-8");
	}
}
