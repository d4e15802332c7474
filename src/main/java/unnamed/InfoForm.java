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
   public MainApp app;
   public Buddy contact;

   public InfoForm(MainApp app) {
      this.app = app;
      this.form = new Form("");
      // Command type 4 is OK and 3 is CANCEL; commandAction tells the two apart by identity.
      this.okCommand = new Command(Strings.table[32], 4, 1);
      this.cancelCommand = new Command(Strings.table[33], 3, 2);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
   }

   /**
    * Does nothing for a null buddy. Otherwise the form is cleared and rebuilt for this contact, so
    * repeat calls never stack text from an earlier one.
    */
   public final void show(Buddy buddy) {
      label54: {
         if(buddy != null) {
            this.contact = buddy;
            Util.clearForm(this.form);
            String text = Strings.table[50] + ": " + this.contact.describe();
            String state;
            String action;
            if(this.contact.isAway()) {
               state = Strings.table[62];
               action = Strings.table[63];
            } else {
               state = Strings.table[65];
               action = Strings.table[64];
            }

            text = text + "\n" + Strings.table[52] + state + "\n";
            text = text + Strings.table[67] + action.toLowerCase() + " ?";
            this.form.setTitle(action);
            this.form.append(text);
            Display.getDisplay(this.app.midlet).setCurrent(this.form);
            break label54;
         }

         return;
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.cancelCommand) {
         this.app.showMain();
      } else if(command == this.okCommand) {
         this.toggleState();
      }
   }

   /**
    * Requires show to have set contact first. flag and other are always opposite: an away contact
    * gets 1 and 0 and leaves the list screen, any other gets 0 and 1 and is added.
    */
   private void toggleState() {
      int flag;
      int other;
      if(this.contact.isAway()) {
         flag = 1;
         other = 0;
         MainApp.listScreen.remove(this.contact, Strings.table[65]);
      } else {
         flag = 0;
         other = 1;
         MainApp.listScreen.add(this.contact, Strings.table[62]);
      }

      this.app.updateFlag(this.contact, flag);
      this.app.updateOther(this.contact, other);
      this.app.showMain();
   }
}
