/**
 * Background SMS sender. Each instance starts its own worker thread, which sends
 * one pending message at a time and reports the outcome to a {@code PurchaseListener}.
 */
public final class SmsSender implements Runnable {
  /**
   * Each instance starts a worker thread that loops forever. The worker holds this object's lock
   * for a whole send, so setPrefix and enqueue block until it finishes.
   */
  private String prefix;
  private String phone;
  private String message;
  private String suffix;
  private PurchaseListener callback = null;
  private boolean pending = false;
  private Thread worker = null;

  public SmsSender() throws ClassNotFoundException {
    /* throws ClassNotFoundException when the messaging class is missing */
    Class.forName("javax.wireless.messaging.MessageConnection");
    callback = null;
    if (worker == null) {
      worker = new Thread(this);
      worker.start();
    }
  }

  public SmsSender(PurchaseListener listener) throws ClassNotFoundException {
    Class.forName("javax.wireless.messaging.MessageConnection");
    callback = listener;
    if (worker == null) {
      worker = new Thread(this);
      worker.start();
    }
  }

  /** Sets the prefix prepended to every destination number. */
  public final synchronized void setPrefix(String prefixPort) {
    prefix = prefixPort;
  }

  /** Hands a message to the worker if it is idle; returns false while a send is
   * still pending. */
  public final synchronized boolean enqueue(String destNumber, String body) {
    boolean accepted = true;
    if (!pending) {
      phone = destNumber;
      message = body;
      pending = true;
      // Each enqueue clears suffix, so the address gets a ":" part only if suffix is set after
      // this.
      suffix = null;
      notify();
    } else {
      accepted = false;
    }
    return accepted;
  }

  /**
   * Worker loop: waits until enqueue() posts work, strips a leading "+86" or "+"
   * from the number, sends the message to prefix + number (plus ":" + suffix when
   * set) and reports the outcome to the listener.
   */
  @Override
  public final void run() {
    while (true) {
      synchronized (this) {
        if (!pending) {
          try {
            wait();
          } catch (Exception e) {
          }
        }
        String number;
        int sl = phone.length();
        // For example, "+8613..." becomes "13..." and "+1..." becomes "1...".
        number = sl >= 3 && phone.substring(0, 3).equals("\u002b\u0038\u0036") ? phone.substring(3)
            : sl > 0 && phone.substring(0, 1).equals("\u002b") ? phone.substring(1) : phone;
        try {
          String address;
          if (suffix == null) {
            // A null prefix is appended as the text "null", so call setPrefix before sending.
            address = new StringBuffer().append(prefix).append(number).toString();
          } else {
            address = new StringBuffer().append(prefix).append(number).append(":").append(suffix).toString();
          }
          javax.microedition.io.Connection client = null;
          boolean sent = false;
          try {
            javax.wireless.messaging.MessageConnection conn = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open(address);
            client = conn;
            javax.wireless.messaging.TextMessage msg = (javax.wireless.messaging.TextMessage) conn.newMessage("text");
            msg.setAddress(address);
            msg.setPayloadText(message);
            conn.send(msg);
            sent = true;
          } catch (Exception ex) {
            System.out.println(ex.getMessage());
          } finally {
            if (client != null) {
              client.close();
            }
            // The listener hears false on any failure and true only after the send returns.
            // pending is still true here, so enqueue called from onPurchaseResult returns false.
            if (callback != null) {
              callback.onPurchaseResult(sent);
            }
          }
        } catch (java.io.IOException e) {
          System.out.println(e.getMessage());
        } catch (Exception ex) {
          System.out.println(ex.getMessage());
        } finally {
          // pending is cleared even after a failure, so the next enqueue is accepted.
          pending = false;
        }
      }
    }
  }
}
