/*
 * Holds every user-interface text in one static array that screens index by number, such as
 * text[35] for the Back command; the static block fills all 200 slots with empty strings before
 * assigning the used ones, so an unassigned index reads as an empty string.
 */
package unnamed;

/**
 * The text table of the user interface: every screen reads its texts from here by index.
 */
public final class Strings {
	/**
	 * Indices 0 to 199 only; an index past 199 throws, and duplicates such as "Cancel" at 18 and
	 * 33 are separate slots.
	 */
	public static String[] text = new String[200];

	static {
		// Without this fill an unassigned slot would be null, and concatenating it would put the
		// word null into a label.
		for (int i = 0; i < text.length; i++) {
			text[i] = "";
		}
		text[9] = "Please wait";
		text[10] = "Chat";
		text[11] = "Info";
		text[12] = "Account";
		text[13] = "Login";
		text[14] = "Password";
		text[15] = "Save";
		text[16] = "Upload";
		text[18] = "Cancel";
		text[21] = "Continue";
		text[22] = "Register";
		text[24] = "Open";
		text[25] = "Insert";
		text[31] = "Done";
		text[32] = "OK";
		text[33] = "Cancel";
		text[34] = "Hide";
		text[35] = "Back";
		text[36] = "Send";
		text[38] = "Error";
		text[39] = "Information";
		text[40] = "Send media";
		text[45] = "Working...";
		text[46] = "Action";
		text[50] = "Contact";
		text[52] = "State: ";
		text[55] = "Message";
		text[56] = "Write";
		text[57] = "Invite";
		text[58] = "History";
		// The leading space lets these follow a contact name directly, as SessionHost posts name +
		// text[59] or text[60] to the chat.
		text[59] = " joined";
		text[60] = " left";
		text[61] = "Not sent: ";
		text[62] = "Allowed";
		text[63] = "Block";
		text[64] = "Unblock";
		text[65] = "Blocked";
		text[66] = "Close";
		text[67] = "Do you want to ";
		text[68] = "Online";
		text[69] = "Away";
		text[70] = "Offline";
		text[72] = "Status";
		text[78] = "Smileys";
		text[92] = "Download failed";
		text[109] = "Home";
		text[111] = "Name";
		text[131] = "Exit";
		text[142] = "Login failed";
		text[144] = "Registration";
		text[145] = "User name";
		text[146] = "Unregistered version";
		// The account form puts the day count after this, on a line of its own: "100\n" on a first
		// start, "97\n" after three and a half days.
		text[147] = "Days left: ";
		text[148] = "The trial is over";
		text[149] = "Register to go on using it";
		text[150] = " or choose Continue.";
		text[151] = "Registering...";
		text[152] = "Registration refused";
		text[153] = "Unknown reply";
		text[154] = "Server error";
		text[155] = "Registered";
		text[169] = "Picture";
		text[170] = "Sound";
		text[171] = "Attachments";
		text[172] = "[sound]";
		text[173] = "[picture]";
		text[175] = "Upload failed";
		text[176] = "Camera";
		text[177] = "Sent";
		text[178] = "Received";
		text[179] = "Pictures";
		text[180] = "Sounds";
		text[181] = "Downloading...";
		text[182] = "Upload error";
		text[184] = "Type";
		text[185] = "Size";
		text[186] = "Recording...";
		text[189] = "Press fire for a picture";
		text[198] = "Media error";
		text[199] = "Still transferring: stop?";
	}
}
