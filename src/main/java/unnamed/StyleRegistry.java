package unnamed;

/**
 * The contact lists of an account and their codes: BL 0 (blocked), AL 1 (allowed), FL 2
 * (contacts), RL 3 (those who have this account as a contact).
 */
public final class StyleRegistry {

	public static final String[] NAMES = { "BL", "AL", "FL", "RL" };

	public static Integer getCode(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return new Integer(i);
			}
		}
		return null;
	}

	public static String getName(int code) {
		return NAMES[code];
	}
}
