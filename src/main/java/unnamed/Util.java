package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Shared helpers: the timer, a pool of 2048-byte buffers, named stacks, ids and logging.
 */
public final class Util {

	public static Timer timer = new Timer();

	private static Vector buffers = new Vector();
	private static Hashtable stacks = new Hashtable();
	private static Random random = new Random();
	private static int idCounter = 0;

	public static void cancelTask(TimerTask task) {
		if (task != null) {
			task.cancel();
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A 2048-byte buffer from the pool; ByteLineReader relies on that size. */
	public static byte[] takeBuffer() {
		synchronized (buffers) {
			if (buffers.size() > 0) {
				byte[] buffer = (byte[]) buffers.lastElement();
				buffers.removeElementAt(buffers.size() - 1);
				return buffer;
			}
		}
		return new byte[2048];
	}

	public static void giveBuffer(byte[] buffer) {
		if (buffer != null && buffer.length == 2048) {
			synchronized (buffers) {
				buffers.addElement(buffer);
			}
		}
	}

	public static void collectGarbageIfLow() {
		Runtime runtime = Runtime.getRuntime();
		if (runtime.freeMemory() < runtime.totalMemory() / 4) {
			System.gc();
		}
	}

	public static void logError(int code, Throwable error, String detail) {
		System.out.println("error " + code + ": " + detail + (error == null ? "" : " " + error));
	}

	public static void push(String name, Object object) {
		synchronized (stacks) {
			Vector stack = (Vector) stacks.get(name);
			if (stack == null) {
				stack = new Vector();
				stacks.put(name, stack);
			}
			stack.addElement(object);
		}
	}

	/** The last object pushed under the name, or null when there is none. */
	public static Object pop(String name) {
		synchronized (stacks) {
			Vector stack = (Vector) stacks.get(name);
			if (stack == null || stack.size() == 0) {
				return null;
			}
			Object object = stack.lastElement();
			stack.removeElementAt(stack.size() - 1);
			return object;
		}
	}

	public static void clearForm(Form form) {
		form.deleteAll();
	}

	/**
	 * 4 characters, the current time in milliseconds, 4 characters; lowercase letters and
	 * digits only. The first four count up, so two ids of one run never match.
	 */
	public static synchronized String newId() {
		idCounter = (idCounter + 1) % (36 * 36 * 36 * 36);
		return toBase36(idCounter) + System.currentTimeMillis() + toBase36(random.nextInt(36 * 36 * 36 * 36));
	}

	private static String toBase36(int value) {
		String digits = Integer.toString(value, 36);
		while (digits.length() < 4) {
			digits = "0" + digits;
		}
		return digits;
	}
}
