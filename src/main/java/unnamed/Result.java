package unnamed;

import java.util.Vector;

/**
 * One line read from a server, with the payload that follows a MSG line.
 */
public final class Result {

	/** The command code of the line, -1 for other lines such as 3-digit errors. */
	public int type;

	/** The words of the line. */
	public String[] args;

	/** The payload of a MSG line. */
	public String body = "";

	public Result(String line) {
		Vector words = new Vector();
		Tokenizer tokenizer = new Tokenizer(line, " ");
		while (tokenizer.hasMoreTokens()) {
			words.addElement(tokenizer.nextToken());
		}
		args = new String[words.size()];
		words.copyInto(args);
		type = args.length > 0 ? ProtocolMessage.getCommandCode(args[0]) : -1;
	}

	/** The word at the index, null past the end. */
	public String getArgument(int index) {
		return index < args.length ? args[index] : null;
	}

	/** The transaction id, the second word; -1 when it is no number. */
	public int getTransactionId() {
		try {
			return Integer.parseInt(getArgument(1));
		} catch (Exception e) {
			return -1;
		}
	}

	private int idIndex() {
		switch (type) {
		case 15: // IRO t n total id name
			return 4;
		case 14: // ILN t status id name
		case 31: // USR t OK id name
			return 3;
		case 21: // NLN status id name
			return 2;
		case 29: // RNG sessid host CKI cookie id name
			return 5;
		default: // JOI, MSG, BYE, FLN, LST: id name ...
			return 1;
		}
	}

	/** The contact id of the line. */
	public String getId() {
		return getArgument(idIndex());
	}

	/** The name after the contact id, still encoded. */
	public String getName() {
		return getArgument(idIndex() + 1);
	}

	/** The session id of "CAL t RINGING sessid". */
	public String getSessionId() {
		if (type != 8 || !"RINGING".equals(getArgument(2)) || args.length < 4) {
			throw new IllegalArgumentException("no session");
		}
		return args[3];
	}
}
