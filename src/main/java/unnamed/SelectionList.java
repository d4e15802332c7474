/*
 * Lists folder entries and opens the FileTransferForm behind the chosen one. commandAction maps
 * the label equal to Strings.text[178] to folder 2 and Strings.text[177] to folder 1, and
 * openFolder shows netScreen for 2 or localScreen for 1, first handing both the MediaSendForm that
 * AttachmentMenu returns to, if it is one. saveMessage writes into the same two screens under a
 * lock, and show and goBack switch between this list and the screen that opened it.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * An IMPLICIT list, so choosing an item also arrives as SELECT_COMMAND.
 */
public class SelectionList extends List implements CommandListener {
   public QuickIMMidlet midlet;
   /**
    * Folder 2 screen, with localScreen as folder 1; subclasses set both, and openFolder and
    * saveMessage need them.
    */
   public FileTransferForm netScreen;
   public FileTransferForm localScreen;
   public Displayable returnScreen;
   public Command openCommand;
   public Command backCommand;
   /**
    * Serialises saveMessage calls across threads.
    */
   public Object lock = new Object();

   public SelectionList(QuickIMMidlet midlet, String title, String firstItem) {
      super(title, List.IMPLICIT);
      this.midlet = midlet;
      this.openCommand = new Command(Strings.text[24], Command.OK, 1);
      this.backCommand = new Command(Strings.text[35], Command.CANCEL, 4);
      this.addCommand(this.openCommand);
      this.addCommand(this.backCommand);
      this.append(firstItem, this.midlet.listIcon);
      this.setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      if(displayable == this) {
         if(command == this.openCommand || command == SELECT_COMMAND) {
            // Any other label falls back to folder 2.
            int folder = 2;
            String label;
            if((label = this.getString(this.getSelectedIndex())).compareTo(Strings.text[178]) == 0) {
               folder = 2;
            } else if(label.compareTo(Strings.text[177]) == 0) {
               folder = 1;
            }

            this.openFolder(folder, this);
            return;
         }

         if(command == this.backCommand) {
            this.goBack();
            return;
         }
      }

   }

   public final void openFolder(int folder, Displayable displayable) {
      FileTransferForm screen = null;
      // Both are cleared first so a MediaSendForm from an earlier open is not kept.
      this.netScreen.setMediaForm(null);
      this.localScreen.setMediaForm(null);
      if(AttachmentMenu.returnScreen != null && AttachmentMenu.returnScreen instanceof MediaSendForm) {
         this.netScreen.setMediaForm((MediaSendForm)AttachmentMenu.returnScreen);
         this.localScreen.setMediaForm((MediaSendForm)AttachmentMenu.returnScreen);
      }

      if(folder == 2) {
         screen = this.netScreen;
      } else if(folder == 1) {
         screen = this.localScreen;
      }

      // Folders other than 1 and 2 show nothing.
      if(screen != null) {
         screen.showData(displayable);
      }
   }

   /**
    * Folder 2 saves tagged net and folder 1 tagged local; any other folder saves nothing.
    */
   public final void saveMessage(String key, int folder, String url, byte[] data, String contactId, String contactName) throws Exception {
      synchronized(this.lock) {
         if(folder == 2) {
            this.netScreen.saveMessage(key, "net", url, data, contactId, contactName);
         } else if(folder == 1) {
            this.localScreen.saveMessage(key, "local", url, data, contactId, contactName);
         }

      }
   }

   public final void goBack() {
      Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
   }

   public final void show(Displayable returnScreen) {
      this.returnScreen = returnScreen;
      Display.getDisplay(this.midlet).setCurrent(this);
   }
}
