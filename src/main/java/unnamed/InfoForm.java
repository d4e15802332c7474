/*
 * Asks the user to confirm moving a contact between host lists 1 and 0. show fills the form with
 * the contact's description, its state and a question naming the action; OK then updates
 * SessionHost.listScreen and the host lists and returns to the main screen, while cancel returns
 * there with no change.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class InfoForm implements CommandListener {
   public Form form;
   public Command okCommand;
   public Command cancelCommand;
   public SessionHost app;
   public Buddy contact;

   public InfoForm(SessionHost app) {
      this.app = app;
      this.form = new Form("");
      // commandAction tells the two apart by identity.
      this.okCommand = new Command(Strings.text[32], Command.OK, 1);
      this.cancelCommand = new Command(Strings.text[33], Command.CANCEL, 2);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
   }

   /**
    * A null buddy is ignored and nothing is shown, so contact keeps any earlier value.
    */
   public final void show(Buddy buddy) {
      if(buddy != null) {
         this.contact = buddy;
         Util.clearForm(this.form);
         String text = Strings.text[50] + ": " + this.contact.describe();
         String state;
         String action;
         // isAllowed picks both texts; the action also becomes the form title and appears
         // lowercased in the question.
         if(this.contact.isAllowed()) {
            state = Strings.text[62];
            action = Strings.text[63];
         } else {
            state = Strings.text[65];
            action = Strings.text[64];
         }

         text = text + "\n" + Strings.text[52] + state + "\n";
         text = text + Strings.text[67] + action.toLowerCase() + " ?";
         this.form.setTitle(action);
         this.form.append(text);
         Display.getDisplay(this.app.midlet).setCurrent(this.form);
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.cancelCommand) {
         // Cancel leaves the contact and both lists untouched.
         this.app.showMain();
      } else if(command == this.okCommand) {
         this.toggleState();
      }
   }

   /**
    * Requires show to have set contact first. from and to are always opposite: an allowed contact
    * goes from 1 to 0 and leaves the list screen, any other from 0 to 1 and is added.
    */
   private void toggleState() {
      int from;
      int to;
      if(this.contact.isAllowed()) {
         from = 1;
         to = 0;
         SessionHost.listScreen.remove(this.contact, Strings.text[65]);
      } else {
         from = 0;
         to = 1;
         SessionHost.listScreen.add(this.contact, Strings.text[62]);
      }

      this.app.removeFromList(this.contact, from);
      this.app.addToList(this.contact, to);
      this.app.showMain();
   }
}
