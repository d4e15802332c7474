package unnamed;

import QuickIM.QuickIMMidlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;

/**
 * The logged-in session: the client of the notification server, the owner of the chat sessions
 * and their chat screens.
 */
public final class SessionHost implements Callback {

	private static SessionHost instance;

	/** The allowed contacts. */
	public static ContactList listScreen;

	public QuickIMMidlet midlet;
	public ContactList registry;
	public Connection connection;
	public boolean loggedIn = false;
	public String userId;
	public String userName;
	public String password;
	public int transactionId = 0;
	public String currentContact;

	/** ImSession by contact id. */
	public Hashtable sessions = new Hashtable();

	/** MediaSendForm by contact id. */
	public Hashtable chats = new Hashtable();

	public SessionHost(QuickIMMidlet midlet) {
		this.midlet = midlet;
		this.registry = QuickIMMidlet.contactList;
		listScreen = new ContactList(Strings.text[62]);
		instance = this;
	}

	public static SessionHost getInstance() {
		return instance;
	}

	/** True while not logged in. */
	public static boolean isBusy() {
		return instance == null || !instance.loggedIn;
	}

	private synchronized int nextTransactionId() {
		return ++transactionId;
	}

	/** Sends the command with the next transaction id, and gives that id. */
	private int send(int command, String[] arguments) {
		int id = nextTransactionId();
		ServerMessage message = new ServerMessage(command, id);
		for (int i = 0; i < arguments.length; i++) {
			message.addArgument(arguments[i]);
		}
		Connection open = connection;
		if (open != null) {
			open.send(message);
		}
		return id;
	}

	/** Connects to the notification server and starts the login sequence. */
	public final void login(String user, String password) {
		logout();
		sessions.clear();
		chats.clear();
		this.userId = user;
		this.password = password;
		registry.reset();
		listScreen.reset();
		registry.setValue(0);
		try {
			String server = midlet.getAppProperty("QuickIM-NS");
			int colon = server.indexOf(':');
			connection = new Connection(server.substring(0, colon),
					Integer.valueOf(server.substring(colon + 1)), this);
			registry.setValue(10);
			send(31, new String[] { "TWN", "I", user });
		} catch (Exception e) {
			fail(Strings.text[154] + " " + e.getMessage());
		}
	}

	/** Ends the chat sessions and the connection to the server. */
	public final void logout() {
		loggedIn = false;
		Enumeration open = sessions.elements();
		while (open.hasMoreElements()) {
			((ImSession) open.nextElement()).markFinished();
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	/** Ends the login and shows why on the login form. */
	private void fail(String reason) {
		logout();
		registry.setValue(100);
		midlet.updateStatus();
		QuickIMMidlet.alerts.showAlert(Strings.text[142], reason, AlertType.ERROR, midlet,
				midlet.loginForm);
	}

	public final void onResult(Result result) {
		switch (result.type) {
		case 31: // USR
			onUser(result);
			return;
		case 30: // SYN t version: the contacts follow, then go online
			registry.setValue(70);
			send(9, new String[] { "NLN" });
			return;
		case 18: // LST id name lists
			onContact(result);
			return;
		case 9: // CHG t status: online
			loggedIn = true;
			registry.setValue(100);
			midlet.updateStatus();
			midlet.showMainScreen();
			return;
		case 14: // ILN t status id name
			onPresence(result, result.getArgument(2));
			return;
		case 21: // NLN status id name
			onPresence(result, result.getArgument(1));
			return;
		case 12: // FLN id
			onPresence(result, "FLN");
			return;
		case 33: // XFR t SB host:port CKI cookie
			onTransfer(result);
			return;
		case 29: // RNG sessid host:port CKI cookie id name
			onRing(result);
			return;
		case -1: // an error line such as "911 t"
			if (!loggedIn) {
				fail(Strings.text[142] + " (" + result.getArgument(0) + ")");
			}
			return;
		default:
		}
	}

	/** The connection failed: the login or the session ends, with an alert on the login form. */
	public final void onCancel() {
		connection = null;
		fail(Strings.text[142]);
	}

	private void onUser(Result result) {
		if ("S".equals(result.getArgument(3))) {
			// USR t TWN S challenge: fetch the ticket for it
			registry.setValue(30);
			try {
				String ticket = HttpClient.login(QuickIMMidlet.getServerUrl(true) + "/login?",
						userId, password, result.getArgument(4));
				send(31, new String[] { "TWN", "S", ticket.trim() });
			} catch (Exception e) {
				fail(e.getMessage());
			}
		} else if ("OK".equals(result.getArgument(2))) {
			userName = Codec.decode(result.getName());
			registry.setValue(50);
			send(30, new String[] { "0" });
		}
	}

	private Buddy findOrAdd(String id) {
		Buddy buddy = registry.getItem(id);
		if (buddy == null) {
			buddy = new Buddy(id);
			registry.add(buddy, null);
		}
		return buddy;
	}

	private void onContact(Result result) {
		Buddy buddy = findOrAdd(result.getId());
		buddy.setStatusMessage(Codec.decode(result.getName()));
		int lists = Integer.parseInt(result.getArgument(3));
		buddy.flags.clear();
		for (int code = 0; code < StyleRegistry.NAMES.length; code++) {
			if ((lists & (1 << code)) != 0) {
				buddy.flags.put(new Integer(code), new Integer(code));
			}
		}
		if (buddy.isAllowed()) {
			listScreen.add(buddy, null);
		}
		registry.update();
	}

	private void onPresence(Result result, String status) {
		Buddy buddy = registry.getItem(result.getId());
		if (buddy == null) {
			return;
		}
		buddy.setPresence(status);
		if (result.getName() != null) {
			buddy.setStatusMessage(Codec.decode(result.getName()));
		}
		registry.update();
		listScreen.update();
	}

	/** Starts the session that asked for this switchboard with the transaction id. */
	private void onTransfer(Result result) {
		String key = "" + result.getTransactionId();
		ImSession session = (ImSession) ImSession.sessions.remove(key);
		// the session is put in the table just after nextSessionId returns
		for (int i = 0; session == null && i < 50; i++) {
			Util.sleep(20);
			session = (ImSession) ImSession.sessions.remove(key);
		}
		if (session == null) {
			return;
		}
		connect(session, true, result.getArgument(3), null, result.getArgument(5));
	}

	/** A contact calls: answer with a session of our own, and have its chat ready. */
	private void onRing(Result result) {
		String id = result.getId();
		ImSession session = getSession(findOrAdd(id));
		connect(session, false, result.getArgument(2), result.getArgument(1), result.getArgument(4));
		getChat(session);
	}

	/** Starts the session on the switchboard at "host:port"; group mode calls, else it answers. */
	private static void connect(ImSession session, boolean groupMode, String address, String sessionId,
			String cookie) {
		int colon = address.indexOf(':');
		session.groupMode = groupMode;
		session.setConnectInfo(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1)), sessionId, cookie);
		session.startSession();
	}

	public final boolean canOpenSession() {
		return loggedIn;
	}

	/** The next transaction id; asks the server for a switchboard with it. */
	public final int nextSessionId() {
		return send(33, new String[] { "SB" });
	}

	private ImSession getSession(Buddy buddy) {
		ImSession session = (ImSession) sessions.get(buddy.name);
		if (session == null) {
			session = new ImSession(userId, buddy.name, this);
			sessions.put(buddy.name, session);
		}
		return session;
	}

	private MediaSendForm getChat(ImSession session) {
		MediaSendForm chat = (MediaSendForm) chats.get(session.contactKey);
		if (chat == null) {
			Buddy buddy = findOrAdd(session.contactKey);
			chat = new MediaSendForm(midlet, session, buddy, new ChatModel());
			chats.put(session.contactKey, chat);
		}
		return chat;
	}

	/** Shows the chat with the buddy. */
	public final void openChat(Buddy buddy) {
		MediaSendForm chat = getChat(getSession(buddy));
		currentContact = buddy.name;
		chat.activate();
	}

	public final String getCurrentContact() {
		return currentContact;
	}

	public final void onContactAdded(ImSession session, String id, String name) {
		WorkerThread.obtain().post(7, getChat(session), Codec.decode(name) + Strings.text[59]);
	}

	public final void onContactRemoved(ImSession session, String id) {
		Buddy buddy = registry.getItem(id);
		String name = buddy == null ? id : buddy.toString();
		WorkerThread.obtain().post(7, getChat(session), name + Strings.text[60]);
	}

	public final void onMessageReceived(ImSession session, String id, String name, String text) {
		getChat(session).handleIncoming(id, name, text);
		midlet.notifyUser();
	}

	public final void showMain() {
		midlet.showMainScreen();
	}

	/** Takes the buddy off the list and tells the server. */
	public final void removeFromList(Buddy buddy, int list) {
		buddy.flags.remove(new Integer(list));
		send(27, new String[] { StyleRegistry.getName(list), buddy.name });
		registry.update();
		listScreen.update();
	}

	/** Puts the buddy on the list and tells the server. */
	public final void addToList(Buddy buddy, int list) {
		buddy.flags.put(new Integer(list), new Integer(list));
		send(2, new String[] { StyleRegistry.getName(list), buddy.name, buddy.name });
		registry.update();
		listScreen.update();
	}
}
