/*
 * Builds one outgoing protocol line from a command number, a transaction id and an ordered list of
 * arguments. buildLine writes the command name, then the id unless it is -1, then the arguments;
 * toString returns the same line.
 */
package unnamed;

public final class ServerMessage extends ProtocolMessage {

	public ServerMessage(int command, int tid) {
		super();

		this.command = command;
		this.transactionId = new Integer(tid);
	}

	public final void setSuffix(String value) {
		suffix = value;
	}

	public final String buildLine() {
		String header = ProtocolMessage.getCommandName(command) + " ";
		String tidStr = "";

		// -1 means no transaction id
		if (transactionId.intValue() != -1) {
			tidStr = transactionId.toString();
		}
		StringBuffer sb = new StringBuffer(header + tidStr);

		switch (command) {
			// Command 24 takes exactly four arguments: the first two are each preceded by a space,
			// the last three are joined with no separator, and no CRLF or suffix follows.
			case 24:
				sb.append(" ");
				sb.append(arguments.elementAt(0));
				sb.append(" ");
				sb.append(arguments.elementAt(1));
				sb.append(arguments.elementAt(2));
				sb.append(arguments.elementAt(3));
				break;
			default:
				// Go through all args
				for (int i = 0; i < arguments.size(); i++) {
					String arg = ((String) arguments.elementAt(i)).trim();
					sb.append(" " + arg);
				}
				// Every other command ends its line with CRLF followed by the suffix text.
				sb.append("\r\n");
				sb.append(suffix);
				break;
		}
		return sb.toString();
	}

	public final void addArgument(String arg) {
		arguments.addElement(arg);
	}

	public final String toString() {
		return buildLine();
	}
}
