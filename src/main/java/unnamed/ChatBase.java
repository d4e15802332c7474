/*
 * Draws a chat's lines, which are stored as plain strings in a ChatModel, on a canvas, turning
 * smiley codes into images and wrapping words to the width. One listener serves the canvas, the
 * text box, the shared smiley list and the invite list, choosing by which screen sent the command.
 * Sending is posted to WorkerThread with code 6, and flush sends the text box and adds the line. A
 * read-only chat (editable false) gets only the back command and none of the writing screens.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat screen: the lines of a chat with smileys drawn as images, and the commands to write,
 * insert smileys, attach, see the history and invite.
 */
public class ChatBase extends Canvas implements CommandListener {

	public QuickIMMidlet midlet;
	public ImSession session;
	public Buddy buddy;
	public ChatModel history;
	public boolean editable;

	public Command writeCommand;
	public Command smileyCommand;
	public Command attachCommand;
	public Command historyCommand;
	public Command inviteCommand;
	public Command backCommand;

	public TextBox textBox;
	public Command sendCommand;
	public Command cancelCommand;

	public List inviteList;
	/**
	 * Kept parallel to inviteList: row i of the list is element i here.
	 */
	public Vector invitees = new Vector();

	public ChatBase(QuickIMMidlet midlet, ImSession session, Buddy buddy, ChatModel history) {
		this(midlet, session, buddy, history, true);
	}

	public ChatBase(QuickIMMidlet midlet, ImSession session, Buddy buddy, ChatModel history,
			boolean editable) {
		this.midlet = midlet;
		this.session = session;
		this.buddy = buddy;
		this.history = history;
		this.editable = editable;
		setTitle(buddy.toString());
		addCommands();
		setCommandListener(this);
	}

	public void addCommands() {
		// Added in every case, so a read-only chat can still be left.
		backCommand = new Command(Strings.text[35], Command.BACK, 10);
		addCommand(backCommand);
		if (!editable) {
			return;
		}
		writeCommand = new Command(Strings.text[56], Command.OK, 1);
		smileyCommand = new Command(Strings.text[78], Command.SCREEN, 2);
		attachCommand = new Command(Strings.text[171], Command.SCREEN, 3);
		historyCommand = new Command(Strings.text[58], Command.SCREEN, 4);
		inviteCommand = new Command(Strings.text[57], Command.SCREEN, 5);
		addCommand(writeCommand);
		addCommand(smileyCommand);
		addCommand(attachCommand);
		addCommand(historyCommand);
		addCommand(inviteCommand);

		// Holds at most 500 characters.
		textBox = new TextBox(Strings.text[56], "", 500, TextField.ANY);
		sendCommand = new Command(Strings.text[36], Command.OK, 1);
		// Shared by the text box and the invite list; either one uses it to go back to the chat.
		cancelCommand = new Command(Strings.text[18], Command.BACK, 3);
		textBox.addCommand(sendCommand);
		textBox.addCommand(smileyCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);

		inviteList = new List(Strings.text[57], List.IMPLICIT);
		inviteList.addCommand(cancelCommand);
		inviteList.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == backCommand) {
				// Back from a ConversationScreen clears its history, and back from any other chat
				// goes to the main screen.
				if (this instanceof ConversationScreen) {
					((ConversationScreen) this).clearHistory();
				} else {
					SessionHost.getInstance().showMain();
				}
			} else if (c == writeCommand) {
				show(textBox);
			} else if (c == smileyCommand) {
				showSmileys();
			} else if (c == historyCommand) {
				// History opens a new ConversationScreen filled with this chat's lines, with this
				// chat passed to it.
				ConversationScreen screen = new ConversationScreen(midlet, this, buddy);
				screen.addMessages(history);
				show(screen);
			} else if (c == inviteCommand) {
				showInvite();
			}
		} else if (d == textBox) {
			if (c == sendCommand) {
				// The chat is shown again at once, without waiting for the posted send.
				WorkerThread.obtain().post(6, this, null);
				activate();
			} else if (c == smileyCommand) {
				showSmileys();
			} else {
				activate();
			}
		} else if (d == SmileyRegistry.smileyList) {
			if (c == SmileyRegistry.insertCommand || c == List.SELECT_COMMAND) {
				// The chosen code goes in at the cursor, and the text box comes back whether or
				// not anything was inserted.
				insertText(SmileyRegistry.getSelectedCode());
			}
			show(textBox);
		} else if (d == inviteList) {
			int index = inviteList.getSelectedIndex();
			// The index is used with invitees, which showInvite filled in the same order as the
			// rows.
			if (c == List.SELECT_COMMAND && index >= 0) {
				session.sendRequest(((Buddy) invitees.elementAt(index)).name);
			}
			activate();
		}
	}

	private void show(Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	private void showSmileys() {
		// The smiley list is shared, so its listener is set to this chat each time it opens.
		SmileyRegistry.smileyList.setCommandListener(this);
		show(SmileyRegistry.smileyList);
	}

	/** Lists the online contacts other than this chat's. */
	private void showInvite() {
		// Both are cleared together to keep row and element indices aligned.
		inviteList.deleteAll();
		invitees.removeAllElements();
		Vector buddies = QuickIMMidlet.contactList.buddies;
		for (int i = 0; i < buddies.size(); i++) {
			Buddy other = (Buddy) buddies.elementAt(i);
			if (other != buddy && !other.isOffline()) {
				invitees.addElement(other);
				inviteList.append(other.toString(), other.getIcon());
			}
		}
		show(inviteList);
	}

	/** Adds a line to the history, without drawing it. */
	public void addLine(String from, String name, String text) {
		// from is not used; an empty name stores the text alone, as addText does.
		history.addElement(name.length() > 0 ? name + ": " + text : text);
	}

	public void redraw() {
		repaint();
	}

	public void addText(String text) {
		addLine("", "", text);
		redraw();
	}

	/** Sends the written text and adds it as an own line, or says that it was not sent. */
	public void flush() {
		String text = textBox.getString();
		// Empty text sends nothing and adds no line.
		if (text.length() == 0) {
			return;
		}
		// With no session, or when sendText fails, the line is marked with text[61] and the box
		// keeps the text so it can be sent again.
		if (session != null && session.sendText(text)) {
			textBox.setString("");
			addLine(session.address, SessionHost.getInstance().userName, text);
		} else {
			addLine("", "", Strings.text[61] + text);
		}
		redraw();
	}

	public void handleIncoming(String from, String name, String text) {
		addLine(from, name, text);
		redraw();
	}

	/** Inserts the text where the cursor of the text being written is. */
	public void insertText(String text) {
		int caret = textBox.getCaretPosition();
		String written = textBox.getString();
		// Adds a space before the insert unless the cursor is at the start or after a space, and
		// always adds one after. For example, "hi" with the cursor at the end and ":)" gives "hi
		// :) ".
		if (caret > 0 && written.charAt(caret - 1) != ' ') {
			text = " " + text;
		}
		textBox.insert(text + " ", caret);
	}

	public void activate() {
		show(this);
	}

	/** Breaks the history into rows of words and smileys that fit the width. */
	private Vector layoutRows(Font font, int width) {
		Vector rows = new Vector();
		for (int i = 0; i < history.size(); i++) {
			InlineItemRow row = new InlineItemRow();
			// Each history line starts a new row. Words are split on spaces, and a word is drawn
			// as an image only when it is a smiley code and its image exists.
			Tokenizer words = new Tokenizer((String) history.elementAt(i), " ");
			while (words.hasMoreTokens()) {
				String word = words.nextToken();
				String code = SmileyRegistry.findCode(word);
				Image image = code == null ? null : SmileyRegistry.getImage(code);
				Object item;
				int itemWidth;
				if (image != null) {
					item = image;
					itemWidth = image.getWidth();
				} else {
					TextLine line = new TextLine(word + " ", font, 0x000000);
					item = line;
					itemWidth = line.getWidth();
				}
				// Wraps only when the row already has an item, so an item wider than the screen
				// still goes on a row by itself. For example, with width 100, a row at 80 and an
				// item of 30, a new row starts.
				if (row.size() > 0 && row.totalWidth + itemWidth > width) {
					rows.addElement(row);
					row = new InlineItemRow();
				}
				row.addElement(item);
			}
			// Adds the last row of each line even when it is empty, so an empty line still takes a
			// row.
			rows.addElement(row);
		}
		return rows;
	}

	/** The newest row at the bottom, older ones above it as far as they fit. */
	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Rows are laid out on each paint, 4 pixels narrower than the canvas and drawn from x = 2,
		// which leaves a 2-pixel margin on each side.
		Vector rows = layoutRows(font, getWidth() - 4);
		int y = getHeight();
		for (int i = rows.size() - 1; i >= 0 && y > 0; i--) {
			InlineItemRow row = (InlineItemRow) rows.elementAt(i);
			// Each row is at least one font line high. Drawing stops once y reaches 0, so the top
			// row may be cut off.
			int height = Math.max(row.maxHeight, font.getHeight());
			y -= height;
			row.paintRow(y, 2, g);
		}
	}
}
