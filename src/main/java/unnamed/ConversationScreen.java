/*
 * A ChatBase view over a fresh ChatModel that appends batches of lines and, when its history is
 * cleared, hands the display back to the thread screen it was built with.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ConversationScreen extends ChatBase {
   public QuickIMMidlet midlet;
   public ChatBase thread;

   public ConversationScreen(QuickIMMidlet midlet, ChatBase thread, Buddy buddy) {
      super(null, null, buddy, new ChatModel(), false);
      this.midlet = midlet;
      this.thread = thread;
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
   }

   public final void clearHistory() {
      this.history = new ChatModel();
      Display.getDisplay(this.midlet).setCurrent(this.thread);
   }

   public final void addMessages(Vector messages) {
      for(int index = 0; index < messages.size(); ++index) {
         // Every element must be a String; the first two addLine fields stay empty.
         this.addLine("", "", (String)messages.elementAt(index));
      }

      this.redraw();
   }
}
