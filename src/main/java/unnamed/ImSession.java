/*
 * Manages one chat session with a server for a contact. setConnectInfo then startSession open a
 * Connection on a SessionStarter thread and log in, and server results come back through onResult,
 * whose result type picks the handler. Outgoing ServerMessages are queued by enqueue when canSend
 * allows it and sent oldest first by flushPending on a pooled WorkerThread. stateLock makes a
 * reset run once, and ackLock lets flushPending wait until ping marks the session connected or a
 * reset wakes it.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public final class ImSession implements Callback {
   /**
    * Key of the session's own contact: canSend looks it up in the owner's registry and callContact
    * sends it in a type 8 message.
    */
   public String contactKey;
   public String host;
   public String address;
   public Integer port;
   public String sessionId;
   public String cookie;
   public Hashtable contacts;
   /**
    * Outgoing messages, oldest first; flushPending removes each only after it is delivered,
    * holding this Vector's monitor while it sends.
    */
   public Vector pending;
   public Connection connection;
   public boolean groupMode = false;
   /**
    * Set true only by ping, on a type 4 or 16 result; cleared by setConnectInfo, clearFlags and a
    * reset.
    */
   public boolean connected = false;
   public int msgCounter = 0;
   public SessionHost owner;
   public static Hashtable sessions = new Hashtable();
   public boolean flushing = true;
   public long lastFlush = 0L;
   public TimerTask flushTask;
   public boolean started = false;
   public long lastSendTime = 0L;
   public long lastKeepAlive = 0L;
   public Object ackLock = new Object();
   public Object stateLock = new Object();
   public boolean resetting = false;
   public boolean closed = false;
   public boolean reconnecting = false;
   public int contactCount = 0;
   public int maxContacts = 0;

   /**
    * resetSession leaves resetting true, so further resets do nothing until startSession or
    * registerSession calls clearFlags.
    */
   public ImSession(String address, String contactKey, SessionHost owner) {
      this.address = address;
      this.contactKey = contactKey;
      this.pending = new Vector();
      this.owner = owner;
      this.resetSession();
   }

   private void resetContacts() {
      this.contacts = new Hashtable();
   }

   /**
    * Joins each contact's Codec-encoded status message with commas, in Hashtable order: two
    * contacts give 'x,y' and none give an empty result.
    */
   public final String encodeContacts() {
      Enumeration keys = this.contacts.keys();
      String result = "";

      while(keys.hasMoreElements()) {
         Buddy buddy = (Buddy)this.contacts.get(keys.nextElement());
         result = result + Codec.encode(buddy.statusMessage, Codec.LETTERS | Codec.DIGITS);
         if(keys.hasMoreElements()) {
            result = result + ",";
         }
      }

      return result;
   }

   private Buddy findContact(String key) {
      return (Buddy)this.contacts.get(key);
   }

   private void refreshContact() {
      this.findContact(this.contactKey);
   }

   private void updateCount() {
      this.contactCount = this.contacts.size();
      if(this.contactCount > this.maxContacts) {
         this.maxContacts = this.contactCount;
      }

   }

   /**
    * Must precede startSession, since openConnection builds the Connection from host and port.
    */
   public final void setConnectInfo(String host, int port, String sessionId, String cookie) {
      this.host = host;
      this.port = new Integer(port);
      this.sessionId = sessionId;
      this.cookie = cookie;
      this.connected = false;
   }

   /**
    * started is set after clearFlags, which clears it; the connection opens on a SessionStarter
    * thread, so this returns at once.
    */
   public final void startSession() {
      this.clearFlags();
      this.started = true;
      SessionStarter starter = new SessionStarter(this);
      starter.start();
   }

   /**
    * An IOException leaves no open connection and the method returns false. Group mode sends USR
    * (31) with address and cookie; otherwise ANS (4) also carries the session id.
    */
   public final boolean openConnection() {
      boolean opened = false;

      try {
         this.connection = new Connection(this.host, this.port, this);
      } catch (IOException e) {
      }

      if(this.connection != null && this.connection.open) {
         opened = true;
         ServerMessage message;
         if(this.groupMode) {
            message = new ServerMessage(31, this.nextMsgId());
            message.addArgument(this.address);
            message.addArgument(this.cookie);
            this.connection.send(message);
         } else {
            message = new ServerMessage(4, this.nextMsgId());
            message.addArgument(this.address);
            message.addArgument(this.cookie);
            message.addArgument(this.sessionId);
            this.connection.send(message);
         }
      }

      return opened;
   }

   /**
    * Gate for enqueue: true when connected, false while SessionHost is busy, otherwise true only
    * for a contact in the registry that is not blocked. That last case also registers the session,
    * but while reconnecting only once 30 seconds have passed since lastSendTime; 10 seconds after
    * a registration it returns true without registering again.
    */
   private boolean canSend() {
      if(this.connected) {
         return true;
      } else if(SessionHost.isBusy()) {
         return false;
      } else {
         Buddy buddy = this.owner.registry.getItem(this.contactKey);
         if(buddy != null && !buddy.isBlocked()) {
            if(!this.reconnecting || System.currentTimeMillis() - this.lastSendTime > 30000L) {
               this.registerSession();
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean sendRequest(String argument) {
      ServerMessage message = new ServerMessage(8, this.nextMsgId());
      message.addArgument(argument);
      return this.enqueue(message);
   }

   public final void onResult(Result result) {
      switch(result.type) {
      case 4:
         this.ping();
         return;
      case 7:
         this.removeContact(result);
         return;
      case 8:
         this.setSessionId(result);
         return;
      case 15:
         this.handleContactUpdated(result);
         return;
      case 16:
         this.handleContactAdded(result);
         return;
      case 19:
         this.handleMessage(result);
         return;
      // A type 31 result, the type group mode logs in with, makes callContact send the contact
      // key.
      case 31:
         this.callContact();
      default:
      }
   }

   public final void onCancel() {
      this.resetSession();
   }

   private void removeContact(Result result) {
      try {
         String id = result.getId();
         this.contacts.remove(id);
         this.refreshContact();
         this.updateCount();
         this.owner.onContactRemoved(this, id);
         if(this.contacts.size() <= 0) {
            this.markFinished();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Does nothing unless the owner allows another session; stores this one in the shared table
    * under the owner's next id as a decimal string, and stamps the time canSend throttles by.
    */
   private void registerSession() {
      if(this.owner.canOpenSession()) {
         this.clearFlags();
         this.lastSendTime = System.currentTimeMillis();
         String key = "" + this.owner.nextSessionId();
         sessions.put(key, this);
      }
   }

   public final void markFinished() {
      if(!this.closed) {
         this.closed = true;
         this.resetSession();
      }
   }

   /**
    * reconnecting turns on canSend's 30-second throttle; clearing resetting and closed lets the
    * next reset and markFinished take effect.
    */
   private void clearFlags() {
      this.reconnecting = true;
      this.started = false;
      this.resetting = false;
      this.closed = false;
      this.connected = false;
   }

   /**
    * Runs on type 4 and 16 results: marks the session connected and wakes a flushPending waiting
    * on ackLock. At most every 30 minutes (1800000 ms) it also sends the midlet's status text;
    * blank text becomes null, which sendText turns into a plain flush of the queue.
    */
   private void ping() {
      if(this.connection != null) {
         this.started = false;
         this.connected = true;
         this.notifyAck();
         long now = System.currentTimeMillis();
         if(now - this.lastKeepAlive > 1800000L) {
            this.lastKeepAlive = now;
            String status = QuickIMMidlet.getStatusText();
            if(status != null && status.trim().length() == 0) {
               status = null;
            }

            this.sendText(status);
         }
      }

   }

   /**
    * The resetting check under stateLock makes repeated or concurrent resets run once; ackLock
    * waiters are woken before the connection is closed and dropped.
    */
   private void resetSession() {
      synchronized(this.stateLock) {
         if(!this.resetting) {
            this.resetting = true;
            this.signalAck();
            this.resetContacts();
            this.refreshContact();
            this.updateCount();
            this.maxContacts = 0;
            this.groupMode = false;
            this.reconnecting = false;
            this.connected = false;
            this.started = false;
            this.msgCounter = 0;
            this.lastSendTime = 0L;
            if(this.connection != null) {
               this.connection.close();
               this.connection = null;
            }
         }

      }
   }

   private void signalAck() {
      this.notifyAck();
   }

   private void notifyAck() {
      synchronized(this.ackLock) {
         this.ackLock.notifyAll();
      }
   }

   /**
    * Sends straight on the connection, outside the queue and canSend, so a connection must exist.
    */
   private void callContact() {
      ServerMessage message = new ServerMessage(8, this.nextMsgId());
      message.addArgument(this.contactKey);
      this.connection.send(message);
   }

   private void setSessionId(Result result) {
      try {
         this.sessionId = result.getSessionId();
      } catch (IllegalArgumentException e) {
      }

   }

   private void handleContactAdded(Result result) {
      this.storeContact(result, true);
      this.ping();
   }

   private void handleContactUpdated(Result result) {
      this.storeContact(result, false);
   }

   /**
    * Reuses the registry's Buddy for a known id, else builds one whose status message is the
    * result's name. A repeated id replaces its entry without raising the count; any parse error
    * drops the result.
    */
   private void storeContact(Result result, boolean notifyOwner) {
      try {
         String id = result.getId();
         String name = result.getName();
         Buddy buddy = this.owner.registry.getItem(id);
         if(buddy == null) {
            buddy = new Buddy(id);
            buddy.setStatusMessage(name);
         }

         this.contacts.put(id, buddy);
         this.refreshContact();
         this.updateCount();
         if(notifyOwner) {
            this.owner.onContactAdded(this, id, name);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Text starts after the first blank line following the format header, or the plain-text content
    * type if that header is absent: a body ending 'X-MMS-IM-Format: FN=x\r\n\r\nhi' gives 'hi'.
    * Any exception drops the message.
    */
   private void handleMessage(Result result) {
      try {
         int index = result.body.indexOf("X-MMS-IM-Format");
         if(index < 0) {
            index = result.body.indexOf("text/plain;");
         }

         if(index >= 0) {
            int bodyStart = result.body.indexOf("\r\n\r\n", index + 1);
            String message = result.body.substring(bodyStart + 4);
            this.owner.onMessageReceived(this, result.getId(), Codec.decode(result.getName()), message);
         }
      } catch (Exception e) {
      }

   }

   private int nextMsgId() {
      ++this.msgCounter;
      return this.msgCounter;
   }

   public final boolean isReady() {
      return this.connected && this.connection != null;
   }

   public final boolean hasFewContacts() {
      return this.maxContacts <= 1;
   }

   /**
    * Builds a type 19 message with argument U and the payload's length in UTF-8 bytes, not chars,
    * so the text 'é' counts 2; the header block plus text is the suffix. A null message queues
    * nothing but still triggers a flush.
    */
   public final boolean sendText(String message) {
      if(message != null) {
         ServerMessage request = new ServerMessage(19, this.nextMsgId());
         String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=MS%20Shell%20Dlg; EF=; CO=0; CS=0; PF=0\r\n\r\n" + message;
         request.addArgument("U");

         try {
            request.addArgument(new Integer(payload.getBytes("UTF-8").length).toString());
            request.setSuffix(payload);
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }

         return this.enqueue(request);
      } else {
         return this.enqueue(null);
      }
   }

   private boolean deliver(ServerMessage message) {
      return this.isReady()?this.connection.send(message):false;
   }

   public static boolean enqueueFor(ImSession session, ServerMessage message) {
      return session.enqueue(message);
   }

   private boolean enqueue(ServerMessage message) {
      if(!this.canSend()) {
         return false;
      } else {
         if(message != null) {
            this.pending.addElement(message);
         }

         this.kickWorker();
         return true;
      }
   }

   private void kickWorker() {
      if(this.pending.size() > 0 && this.flushing) {
         WorkerThread.obtain().post(2, this, null);
      }

   }

   /**
    * Runs on a worker thread. If not connected it first waits up to 10 seconds for ping or a reset
    * to notify ackLock. A failed send calls resetSession and keeps the head message, and the loop
    * goes on only while connected stays true.
    */
   public final void flushPending() {
      this.flushing = false;
      if(!this.connected) {
         try {
            synchronized(this.ackLock) {
               this.ackLock.wait(10000L);
            }
         } catch (Exception e) {
         }
      }

      try {
         if(this.connected) {
            synchronized(this.pending) {
               while(this.pending.size() > 0 && this.connected) {
                  if(!this.deliver((ServerMessage)this.pending.elementAt(0))) {
                     this.resetSession();
                     continue;
                  }

                  this.pending.removeElementAt(0);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      long now = System.currentTimeMillis();
      // Leftovers get a retry 5 seconds out, but no more than one per 5 seconds: 3 seconds after
      // the last scheduled retry, none is added.
      if(this.pending.size() > 0 && now - this.lastFlush > 5000L) {
         this.lastFlush = now;
         this.flushTask = new TimerTask() {
            public final void run() {
               ImSession.enqueueFor(ImSession.this, null);
            }
         };
         Util.timer.schedule(this.flushTask, 5000L);
      }

      this.flushing = true;
   }
}
