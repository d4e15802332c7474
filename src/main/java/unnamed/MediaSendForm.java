/*
 * Extends the chat form with commands that start image or audio uploads. For incoming messages
 * from another address, it stores plain http links ending in known image or audio extensions on
 * the attachment lists and replaces the shown text with a placeholder string. The upload commands
 * go through AttachmentMenu's shared upload screen, so that screen must already exist when they
 * are used.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Chat form that adds send-image and send-audio commands and turns incoming http links to image or
 * audio files into entries on the attachment lists.
 */
public final class MediaSendForm
extends ChatBase {
    public static Command sendImageCommand;
    public static Command sendAudioCommand;

    public MediaSendForm(QuickIMMidlet midlet, ImSession session, Buddy buddy, ChatModel context) {
        super(midlet, session, buddy, context);
    }

    public final void addCommands() {
        super.addCommands();
        // The two commands are static and are created once, on the first addCommands call, then
        // shared by every instance.
        if (sendImageCommand == null) {
            sendImageCommand = new Command(Strings.text[169], Command.OK, 7);
            sendAudioCommand = new Command(Strings.text[170], Command.OK, 9);
        }
        if (MediaUploadScreen.videoSupported) {
            this.addCommand(sendImageCommand);
        }
        if (MediaUploadScreen.audioSupported) {
            this.addCommand(sendAudioCommand);
        }
    }

    public final void commandAction(Command command, Displayable d) {
        // When markActivity returns true, the command is dropped entirely, including any command
        // meant for the base class.
        if (BackgroundMessageScreen.markActivity()) {
            return;
        }
        if (d == this) {
            if (command == attachCommand) {
                QuickIMMidlet.attachmentMenu.setReturnScreen(this);
                return;
            }
            if (command == sendImageCommand) {
                // The third argument selects the upload kind: 2 here for images, 3 below for
                // audio.
                AttachmentMenu.uploadScreen.open(this, this, 2);
                return;
            }
            if (command == sendAudioCommand) {
                AttachmentMenu.uploadScreen.open(this, this, 3);
                return;
            }
        }
        super.commandAction(command, d);
    }

    private static void saveLink(SelectionList menu, String url, String from, String name) {
        try {
            // Saves under a fresh id, with no data. Any failure is ignored, so the message is
            // still displayed.
            menu.saveMessage(Util.newId(), 2, url, null, from, name);
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void handleIncoming(String from, String name, String text) {
        if (this.session != null && !from.equals(this.session.address)) {
            // urlLower is only used for matching; the stored link keeps its original case and is
            // only trimmed.
            String urlLower = text;
            if (text != null) {
                urlLower = urlLower.toLowerCase().trim();
            }
            ImageHistoryMenu imageMenu = AttachmentMenu.getImageList();
            // After an image match, urlLower still holds the URL, so the audio check below also
            // runs on it. The extension sets do not overlap, so at most one list receives the
            // link.
            if (imageMenu != null && urlLower != null && urlLower.startsWith("http://") && (urlLower.endsWith(".png") || urlLower.endsWith(".gif") || urlLower.endsWith(".jpg") || urlLower.endsWith(".bmp"))) {
                MediaSendForm.saveLink(imageMenu, text.trim(), from, name);
                text = Strings.text[173];
            }
            AudioListScreen audioMenu = AttachmentMenu.getAudioList();
            if (audioMenu != null && urlLower != null && urlLower.startsWith("http://")) {
                if (urlLower.endsWith(".wav") || urlLower.endsWith(".amr") || urlLower.endsWith(".gsm") || urlLower.endsWith(".au")) {
                    MediaSendForm.saveLink(audioMenu, text.trim(), from, name);
                    text = Strings.text[172];
                }
            }
        }
        super.handleIncoming(from, name, text);
    }

    public final void showText(String url) {
        this.insertText(url);
    }
}
