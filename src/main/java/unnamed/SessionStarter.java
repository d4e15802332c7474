/*
 * Thread that runs the session's openConnection once, discarding its result.
 */
package unnamed;

public final class SessionStarter extends Thread {
   public ImSession session;

   public SessionStarter(ImSession session) {
      this.session = session;
   }

   public final void run() {
      this.session.openConnection();
   }
}
