package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of attachment options each as a simple selection item.
 * Clicking on one of these brings up a new form for that attachment type.
 */
public final class AttachmentMenu extends List implements CommandListener
{
    public QuickIMMidlet midlet;

    /**
     * These are rebuilt on every construction and stay null until the first AttachmentMenu exists,
     * which is why callers check for null.
     */
    public static ImageHistoryMenu imageList;
    public static AudioListScreen audioList;

	/** Screen to return to */
	public static Displayable returnScreen;

	/** Command to select the highlighted attachment choice */
	public Command selectCommand;

	/** Command to return back one screen */
	public Command backCommand;

	/**
	 * Created only once across all instances, unlike the lists.
	 */
	public static MediaUploadScreen uploadScreen = null;

    /**
     * Shows the base list of the Attachment menu: image or audio.
     *
     * @param midlet the base MIDlet class
     */
    public AttachmentMenu(QuickIMMidlet midlet)
    {
        super(Strings.text[171], List.IMPLICIT);
        
        this.midlet = midlet;

        if (uploadScreen == null)
        {
            uploadScreen = new MediaUploadScreen(this.midlet);
        }
        
        imageList = new ImageHistoryMenu(this.midlet);
        audioList = new AudioListScreen(this.midlet);

		// Build the menu with a simple selection choice, and the back button
        selectCommand = new Command(Strings.text[24], Command.OK, 1);
        backCommand   = new Command(Strings.text[35], Command.CANCEL, 4);
        this.addCommand(selectCommand);
        this.addCommand(backCommand);
        // Items are matched by their text in commandAction, so these two strings must differ.
        this.append(Strings.text[179], midlet.menuIcon);
        this.append(Strings.text[180], midlet.menuIcon);
        setCommandListener(this);
	}

    /**
     * Handles events from this menu. If the user has just selected an
     * attachment type, opens the relevant sub form.
     *
     * @param command the command that triggered the interruption
     * @param d the screen where the user invoked that command
     */
    public final void commandAction(Command command, Displayable d)
    {
		// Check this is mine before dealing with it
        if (d == this)
        {
			// If the user has just selected an item, open the screen for that attachment type
            if (command == this.selectCommand || command == List.SELECT_COMMAND)
            {
                // The default is 1, so text matching neither item opens the picture list.
                int attachType = 1;
                String attach = getString(getSelectedIndex());

                if (attach.compareTo(Strings.text[179]) == 0)
                {
                    attachType = 1;
                }
                else
                if (attach.compareTo(Strings.text[180]) == 0)
                {
                    attachType = 2;
                }

                // The list returns to this menu, not to returnScreen.
                openList(attachType, this);
            }
			else 
				// Likewise, if the user wants to go back, route them to the previous screen
				if (command == this.backCommand)
				{
					goBackToReturn();
				} 
        }
    }

    /**
     * Moves back to the screen this menu was opened from.
     */
    private void goBackToReturn()
    {
        Display.getDisplay(midlet).setCurrent(returnScreen);
    }

    /**
     * Shows the list for the specified attachment selection.
     *
     * @param type attachment type, 1 for image, 2 for audio
     * @param returnScreen the parent to return to
     */
    private static void openList(int type, Displayable returnScreen)
    {
        // Types other than 1 and 2 do nothing.
        if (type == 1)
        {
            imageList.show(returnScreen);
        }
        else if (type == 2)
        {
            audioList.show(returnScreen);
        }
    }

	/**
	 * Sets the particular form that this menu should return to.
	 * 
	 * @param returnScreen the form we should use as our parent
	 */
	public final void setReturnScreen(Displayable returnScreen)
	{
		// Remember who to return to, and make sure we're the one on show
		AttachmentMenu.returnScreen = returnScreen;
        // Callers such as MediaSendForm rely on this call to show the menu.
        Display.getDisplay(midlet).setCurrent(this);
	}

    /**
     * Returns the image attachment screen.
     *
     * @return the image attachment screen
     */
    public static ImageHistoryMenu getImageList()
    {
        return imageList;
    }

    public static AudioListScreen getAudioList()
    {
        return audioList;
    }

	/**
	 * Builds some text which identifies details of the device that it allows us
	 * to send different attachment types through.
	 *
	 * @return lines detailing the attachment abilities available
	 */
	public static String getDeviceReport()
	{
		String report = "";
		// A missing property is concatenated as the text "null".
		report += "audio capture: "+System.getProperty("supports.audio.capture")+"\n\n";
		report += "audio recording: "+System.getProperty("supports.recording")+"\n\n";
		report += "audio encoding: "+MediaUploadScreen.audioEncodings+"\n\n";
		report += "image capture: "+MediaUploadScreen.videoSnapshotEncodings;
		return report;
	}
}
