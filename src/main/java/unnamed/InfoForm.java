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
      // Command type 4 is OK and 3 is CANCEL; commandAction tells the two apart by identity.
      this.okCommand = new Command(Strings.text[32], 4, 1);
      this.cancelCommand = new Command(Strings.text[33], 3, 2);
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
            String text = Strings.text[50] + ": " + this.contact.describe();
            String state;
            String action;
            if(this.contact.isAway()) {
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
         SessionHost.listScreen.remove(this.contact, Strings.text[65]);
      } else {
         flag = 0;
         other = 1;
         SessionHost.listScreen.add(this.contact, Strings.text[62]);
      }

      this.app.updateFlag(this.contact, flag);
      this.app.updateOther(this.contact, other);
      this.app.showMain();
   }
}
