/*
 * Runs posted actions on reusable threads. obtain pops an idle worker from Util's RecycledThread
 * pool or starts a new one; post stores an action code, target and argument under lock and wakes
 * it. run then dispatches the code by casting the target, clears the fields and pushes the worker
 * back for the next obtain. A post made before the worker picks it up overwrites any earlier one.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

public class WorkerThread extends Thread {
   /**
    * -1 means idle; run waits on lock while it stays -1.
    */
   public int action = -1;
   public Object target;
   public Object arg;
   public Object lock = new Object();

   public WorkerThread() {
   }

   /**
    * Fields are set under the lock before notifyAll. A post made before the thread waits is kept
    * in action, and run tells it by action not being -1.
    */
   public final WorkerThread post(int action, Object target, Object arg) {
      synchronized(this.lock) {
         this.action = action;
         this.target = target;
         this.arg = arg;
         this.lock.notifyAll();
      }

      return this;
   }

   /**
    * Each code needs a target of its own type, e.g. 2 an ImSession for flushPending; a wrong type
    * throws ClassCastException, which run catches and prints. Unknown codes are only logged.
    */
   public void dispatch() {
      switch(this.action) {
      case 1:
         ((Connection)this.target).disconnect();
         return;
      case 2:
         ((ImSession)this.target).flushPending();
         return;
      case 3:
         ((Refresher)this.target).refresh();
         return;
      case 4:
         ((Refresher)this.target).reconnect();
         return;
      case 5:
         ((Loader)this.target).load();
         return;
      case 6:
         ((ChatBase)this.target).flush();
         return;
      case 7:
         ((ChatBase)this.target).addText((String)this.arg);
         return;
      case 8:
         ((Poller)this.target).poll();
         return;
      case 9:
         ((QuickIMMidlet)this.target).runBackgroundTask();
         return;
      case 10:
         ((AccountForm)this.target).submitRegistration();
         return;
      case 11:
         ((QuickIMMidlet)this.target).runBackgroundUpdate();
         return;
      default:
         System.out.println("Unexpected action:" + this.action);
         return;
      }
   }

   public void run() {
      while(true) {
         try {
            synchronized(this.lock) {
               while (this.action == -1) {
                  this.lock.wait();
               }
            }

            // Clearing before recycling keeps an idle pooled thread from holding the last target;
            // it is done when the action throws too.
            try {
               this.dispatch();
            } finally {
               this.action = -1;
               this.target = null;
               this.arg = null;
               recycle(this);
            }
            // Skipped when the action throws.
            Util.collectGarbageIfLow();
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * A new worker is started and the caller sleeps 500 ms before getting it.
    */
   public static RecycledWorker obtain() {
      RecycledWorker worker;
      if((worker = (RecycledWorker)Util.pop("RecycledThread")) == null) {
         worker = new RecycledWorker();
         worker.start();
         Util.sleep(500L);
      }

      return worker;
   }

   private static void recycle(WorkerThread worker) {
      Util.push("RecycledThread", worker);
   }
}
