package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Records of text fields joined by a separator, and short texts for list rows.
 */
public final class TextFields {

	public static String separator = "\t";

	public static String appendField(String entry, String value) {
		if (value == null) {
			value = "";
		}
		return entry + value + separator;
	}

	/** Every field, empty ones too; a separator at the end closes the last field. */
	public static String[] split(String text, String separator) {
		Vector fields = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			fields.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		if (start < text.length()) {
			fields.addElement(text.substring(start));
		}
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	public static String truncate(String text, int length) {
		if (text == null) {
			return "";
		}
		return text.length() <= length ? text : text.substring(0, length);
	}

	/** "dd.mm hh:mm" of the time. */
	public static String format(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		return twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "."
				+ twoDigits(calendar.get(Calendar.MONTH) + 1) + " "
				+ twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(calendar.get(Calendar.MINUTE));
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : "" + value;
	}
}
