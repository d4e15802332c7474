package unnamed;

import java.util.Vector;

/**
 * A command line of the messaging protocol: its command code, transaction id and arguments.
 */
public class ProtocolMessage {

	/** Command names; a command's code is its index. */
	public static final String[] COMMANDS = {
		"ACK", "ADC", "ADD", "ADG", "ANS", "BLP", "BPR", "BYE", "CAL", "CHG", "CHL", "CVR",
		"FLN", "GTC", "ILN", "IRO", "JOI", "LSG", "LST", "MSG", "NAK", "NLN", "OUT", "PRP",
		"QRY", "REA", "REG", "REM", "RMG", "RNG", "SYN", "USR", "VER", "XFR"
	};

	/** The command code. */
	public int command;

	/** The transaction id, -1 for none. */
	public Integer transactionId = new Integer(-1);

	/** The arguments. */
	public Vector arguments = new Vector();

	/** Text sent after the line, such as a message payload. */
	public String suffix = "";

	public static String getCommandName(int code) {
		return COMMANDS[code];
	}

	/** The code of a command name, -1 when it is no command (such as a 3-digit error). */
	public static int getCommandCode(String name) {
		for (int i = 0; i < COMMANDS.length; i++) {
			if (COMMANDS[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
