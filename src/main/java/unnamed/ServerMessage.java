package unnamed;

public final class ServerMessage extends ProtocolMessage {

	public ServerMessage(int type, int tid) {
		super();

		this.type2 = type;
		this.value = new Integer(tid);
	}

	public final void setSuffix(String value) {
		suffix = value;
	}

	public final String buildLine() {
		String header = ProtocolMessage.getCommandName(type2) + " ";
		String tidStr = "";

		// -1 means no transaction id
		if (value.intValue() != -1) {
			tidStr = value.toString();
		}
		StringBuffer sb = new StringBuffer(header + tidStr);

		switch (type2) {
			case 24:
				sb.append(" ");
				sb.append(type.elementAt(0));
				sb.append(" ");
				sb.append(type.elementAt(1));
				sb.append(type.elementAt(2));
				sb.append(type.elementAt(3));
				break;
			default:
				// Go through all args
				for (int i = 0; i < type.size(); i++) {
					String arg = ((String) type.elementAt(i)).trim();
					sb = sb.append(" " + arg);
				}
				sb = sb.append("\r\n");
				sb = sb.append(suffix);
				break;
		}
		return sb.toString();
	}

	public final void addArgument(String arg) {
		type.addElement(arg);
	}

	public final String toString() {
		return buildLine();
	}
}
