/*
 * Two callbacks: onText for each text update, onClosed on close.
 */
package unnamed;

public interface StatusListener {
   void onClosed();

   void onText(String text);
}
